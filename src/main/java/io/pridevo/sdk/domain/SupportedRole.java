/*
 * Lists the role names the SDK recognizes; fromValue trims and upper-cases its input, so "
 * role_company_manager" parses, while blank or unknown text gives null.
 */
package io.pridevo.sdk.domain;

import android.text.TextUtils;

public enum SupportedRole {
    ROLE_SYSTEM_ADMIN,
    ROLE_SYSTEM_SALES,
    ROLE_SYSTEM_FINANCE,
    ROLE_COMPANY_MANAGER,
    ROLE_COMPANY_EMPLOYEE,
    ROLE_COMPANY_AUTH_TOKEN;

    public static SupportedRole fromValue(String value) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        value = value.trim().toUpperCase();
        try {
            return SupportedRole.valueOf(value);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public String value() {
        return name();
    }
}
