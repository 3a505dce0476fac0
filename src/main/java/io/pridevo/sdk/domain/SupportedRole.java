package io.pridevo.sdk.domain;

import android.text.TextUtils;

/**
 * Input to fromValue is trimmed and upper-cased before matching. Empty or unknown input returns
 * null.
 */
public enum SupportedRole {
    ROLE_SYSTEM_ADMIN,
    ROLE_SYSTEM_SALES,
    ROLE_SYSTEM_FINANCE,
    ROLE_COMPANY_MANAGER,
    ROLE_COMPANY_EMPLOYEE,
    ROLE_COMPANY_AUTH_TOKEN;

    public static SupportedRole fromValue(String v) {
        if (TextUtils.isEmpty(v)) {
            return null;
        }
        v = v.trim().toUpperCase();
        try {
            return SupportedRole.valueOf(v);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public String value() {
        return name();
    }
}
