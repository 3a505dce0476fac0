/*
 * Request body holding one email address, written as a single-key JSON object.
 */
package io.pridevo.android.data.dto;

import org.json.JSONObject;

public final class SendContactVerificationEmailRequest {

    public final String email;

    public SendContactVerificationEmailRequest(String email) {
        this.email = email;
    }

    public String toJson() {
        // A null email becomes the quoted string "null" via String.valueOf.
        return "{ \"email\": " + JSONObject.quote(String.valueOf(email)) + " }";
    }

    @Override
    public String toString() {
        return toJson();
    }

}
