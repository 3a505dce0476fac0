/*
 * Immutable loyalty card identifier holding value, name and active. toJson writes a flat object,
 * whereas fromJson reads the fields from inside a top-level "data" object; toString returns the
 * toJson form.
 */
package io.pridevo.android.data.dto;

import org.json.JSONException;
import org.json.JSONObject;

public final class LoyaltyCardDto {

    public final String value;
    public final String name;
    public final boolean active;

    public LoyaltyCardDto(String value, String name, boolean active) {
        this.value = value;
        this.name = name;
        this.active = active;
    }

    public String toJson() {
        // active is written unquoted, as a JSON boolean; a null value or name is written as the
        // quoted text "null".
        return "{ \"value\": " + JSONObject.quote(String.valueOf(value)) + ", \"name\": " + JSONObject.quote(String.valueOf(name)) + ", \"active\": " + active + " }";
    }

    /**
     * The identifier must sit under a top-level "data" object; a missing data or value throws
     * JSONException.
     */
    public static LoyaltyCardDto fromJson(String json) throws JSONException {
        final JSONObject identifierJson = new JSONObject(json).getJSONObject("data");
        final String value = identifierJson.getString("value");
        // name and active are optional: when missing they become "" and false, unlike value, which
        // must be present.
        final String name = identifierJson.optString("name");
        final boolean active = identifierJson.optBoolean("active");
        return new LoyaltyCardDto(value, name, active);
    }

    @Override
    public String toString() {
        return toJson();
    }

}
