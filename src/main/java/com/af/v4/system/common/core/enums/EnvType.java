package com.af.v4.system.common.core.enums;

/**
 * The environment the service runs in, taken from spring.profiles.active.
 */
public enum EnvType {
    DEV,
    PROD;

    /**
     * The constant whose name matches the profile, ignoring case; DEV for any other profile,
     * an empty value or null.
     */
    public static EnvType toType(String profile) {
        for (EnvType type : values()) {
            // equalsIgnoreCase returns false for null, so a null profile falls through to DEV
            // without a separate check.
            if (type.name().equalsIgnoreCase(profile)) {
                return type;
            }
        }
        return DEV;
    }
}
