/*
 * Holds a token reply's type, expiry and access token, read from top-level JSON keys and written
 * back in the same layout.
 */
package io.pridevo.android.data.dto;

import org.json.JSONException;
import org.json.JSONObject;

public final class TokenResponse {

    public final String tokenType;
    public final int expiresIn;
    public final String accessToken;

    public TokenResponse(String tokenType, int expiresIn, String accessToken) {
        this.tokenType = tokenType;
        this.expiresIn = expiresIn;
        this.accessToken = accessToken;
    }

    public String toJson() {
        return "{ \"token_type\": \"" + tokenType + "\", \"expires_in\": " + expiresIn + ", \"access_token\": \"" + accessToken + "\" }";
    }

    public static TokenResponse fromJson(String json) throws JSONException {
        // Only malformed JSON throws here, because the opt reads below turn a missing key into an
        // empty string or 0, so a reply like {} yields tokenType "" and expiresIn 0.
        final JSONObject jsonObject = new JSONObject(json);
        final String tokenType = jsonObject.optString("token_type");
        final int expiresIn = jsonObject.optInt("expires_in");
        final String accessToken = jsonObject.optString("access_token");
        return new TokenResponse(tokenType, expiresIn, accessToken);
    }

    @Override
    public String toString() {
        return toJson();
    }

}
