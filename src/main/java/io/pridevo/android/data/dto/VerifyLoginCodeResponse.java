/*
 * Carries a single uuid read from inside a response's data object and writes it back as flat JSON.
 */
package io.pridevo.android.data.dto;

import org.json.JSONException;
import org.json.JSONObject;

public final class VerifyLoginCodeResponse {

    public final String uuid;

    public VerifyLoginCodeResponse(String uuid) {
        this.uuid = uuid;
    }

    public String toJson() {
        return "{ \"uuid\": \"" + uuid + "\" }";
    }

    public static VerifyLoginCodeResponse fromJson(String json) throws JSONException {
        // A missing data object throws JSONException, but a missing uuid inside it becomes an
        // empty string.
        final String uuid = new JSONObject(json).getJSONObject("data").optString("uuid");
        return new VerifyLoginCodeResponse(uuid);
    }

    @Override
    public String toString() {
        return toJson();
    }

}
