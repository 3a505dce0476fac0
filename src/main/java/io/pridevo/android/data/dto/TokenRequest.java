/*
 * Immutable token request body whose fields are written by hand as a JSON object with snake_case
 * keys; there is no parsing side, and toString returns the JSON.
 */
package io.pridevo.android.data.dto;

import org.json.JSONObject;

public final class TokenRequest {

    public final String grantType;
    public final String clientId;
    public final String clientSecret;

    public TokenRequest(String grantType, String clientId, String clientSecret) {
        this.grantType = grantType;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    public String toJson() {
        // Each value goes through JSONObject.quote for escaping; a null field is written as the
        // quoted text "null", not JSON null.
        return "{ \"grant_type\": " + JSONObject.quote(String.valueOf(grantType)) + ", \"client_id\": " + JSONObject.quote(String.valueOf(clientId)) + ", \"client_secret\": " + JSONObject.quote(String.valueOf(clientSecret)) + " }";
    }

    @Override
    public String toString() {
        return toJson();
    }

}
