/*
 * Holds the message of a contact verification email reply. toJson and fromJson both use the shape
 * {"data": {"message": ...}}, so for a non-null message the output of toJson parses back to the
 * same text.
 */
package io.pridevo.android.data.dto;

import org.json.JSONException;
import org.json.JSONObject;

public final class SendContactVerificationEmailResponse {

    public final String message;

    public SendContactVerificationEmailResponse(String message) {
        this.message = message;
    }

    public String toJson() {
        return "{ \"data\": { \"message\": " + JSONObject.quote(String.valueOf(message)) + " } }";
    }

    /**
     * A missing "data" object throws, but a missing message inside it yields the optString default.
     */
    public static SendContactVerificationEmailResponse fromJson(String json) throws JSONException {
        final String message = new JSONObject(json).getJSONObject("data").optString("message");
        return new SendContactVerificationEmailResponse(message);
    }

    @Override
    public String toString() {
        return toJson();
    }

}
