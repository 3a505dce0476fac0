/*
 * Immutable request body that pairs an email with a login code. toJson quotes both values, writing
 * a null field as the text "null", and toString returns that JSON.
 */
package io.pridevo.android.data.dto;

import org.json.JSONObject;

public final class VerifyLoginCodeRequest {

    public final String email;
    public final String code;

    public VerifyLoginCodeRequest(String email, String code) {
        this.email = email;
        this.code = code;
    }

    public String toJson() {
        return "{ \"email\": " + JSONObject.quote(String.valueOf(email)) + ", \"code\": " + JSONObject.quote(String.valueOf(code)) + " }";
    }

    @Override
    public String toString() {
        return toJson();
    }

}
