package io.pridevo.sdk.domain;

import android.text.TextUtils;

/**
 * Watermark position.
 */
public enum WatermarkPosition {
    /** Middle of image */
    CENTER,
    /** Left-bottom corner of image */
    BOTTOM_LEFT,
    /** Right-bottom corner of image */
    BOTTOM_RIGHT,
    /** Watermark is disabled */
    NONE;

    /**
     * Defines object by value.
     *
     * @param value the value to determine {@link WatermarkPosition} instance.
     * @return the matching {@link WatermarkPosition} or {@code null}.
     */
    public static WatermarkPosition fromValue(String value) {
        // Null or empty input gives null rather than an exception. Blank input such as "  " passes
        // this check, then trims to "" and falls through to null below.
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        // Matching ignores surrounding whitespace and case, so " bottom_left " resolves to
        // BOTTOM_LEFT.
        String s = value.trim().toUpperCase();
        WatermarkPosition result;
        try {
            result = WatermarkPosition.valueOf(s);
        } catch (IllegalArgumentException e) {
            /* ignoring */
            result = null;
        }
        // Unknown names give null, so callers must handle null as a separate case from NONE.
        return result;
    }

    /**
     * Returns the value for marshalling.
     *
     * @return the {@link String} value.
     */
    public String value() {
        return this.name();
    }
}
