/*
 * Immutable error body with code, status_code and message. toJson writes it by string
 * concatenation, fromJson reads it back with org.json, and toString returns the JSON form.
 */
package io.pridevo.android.data.dto;

import org.json.JSONException;
import org.json.JSONObject;

public final class ErrorResponse {

    public final int code;
    public final int statusCode;
    public final String message;

    public ErrorResponse(int code, int statusCode, String message) {
        this.code = code;
        this.statusCode = statusCode;
        this.message = message;
    }

    public String toJson() {
        // JSONObject.quote escapes the message; String.valueOf turns a null message into the text
        // "null", which is then quoted as a string.
        return "{ \"code\": " + code + ", \"status_code\": " + statusCode + ", \"message\": " + JSONObject.quote(String.valueOf(message)) + " }";
    }

    /**
     * Missing fields take the optInt/optString defaults; only text that is not a JSON object
     * raises JSONException.
     */
    public static ErrorResponse fromJson(String json) throws JSONException {
        final JSONObject jsonObject = new JSONObject(json);
        // optInt yields 0 when the field is missing or not numeric, and optString yields "" for a
        // missing message.
        final int code = jsonObject.optInt("code");
        final int statusCode = jsonObject.optInt("status_code");
        final String message = jsonObject.optString("message");
        return new ErrorResponse(code, statusCode, message);
    }

    @Override
    public String toString() {
        return toJson();
    }

}
