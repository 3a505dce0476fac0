/*
 * Maps the company status string stored on CompanyEntity to a fixed set of states, each paired
 * with an Android string resource id for display.
 */
package io.pridevo.sdk.domain;

import android.text.TextUtils;

import io.pridevo.sdk.R;

public enum CompanyStatus {
    ACTIVE(R.string.company_status_active),
    INACTIVE(R.string.company_status_inactive),
    WAITING_CONFIRMATION(R.string.company_status_waiting_for_confirmation),
    UNKNOWN(R.string.company_status_unknown),
    ;

    private int stringResId;

    CompanyStatus(int stringResId) {
        this.stringResId = stringResId;
    }

    /**
     * Trims and upper-cases before valueOf, so " waiting_confirmation" matches; blank or unknown
     * text returns null instead of throwing.
     */
    public static CompanyStatus fromValue(String value) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        value = value.trim().toUpperCase();
        try {
            return CompanyStatus.valueOf(value);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public String value() {
        return name();
    }

    public int stringResId() {
        return stringResId;
    }
}
