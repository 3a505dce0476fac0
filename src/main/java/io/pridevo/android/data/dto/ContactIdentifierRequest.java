/*
 * Request body pairing a contact UUID with a named identifier and its value, serialized as a flat
 * JSON object.
 */
package io.pridevo.android.data.dto;

import org.json.JSONObject;

public final class ContactIdentifierRequest {

    public final String contactUuid;
    public final String contactIdentifierName;
    public final String contactIdentifierValue;

    public ContactIdentifierRequest(String contactUuid, String contactIdentifierName, String contactIdentifierValue) {
        this.contactUuid = contactUuid;
        this.contactIdentifierName = contactIdentifierName;
        this.contactIdentifierValue = contactIdentifierValue;
    }

    public String toJson() {
        // JSONObject.quote escapes and wraps each value, and String.valueOf turns a null field
        // into the text "null", so it is sent as the quoted string "null" rather than JSON null.
        return "{ \"contact_uuid\": " + JSONObject.quote(String.valueOf(contactUuid)) + ", \"contact_identifier_name\": " + JSONObject.quote(String.valueOf(contactIdentifierName)) + ", \"contact_identifier_value\": " + JSONObject.quote(String.valueOf(contactIdentifierValue)) + " }";
    }

    @Override
    public String toString() {
        return toJson();
    }

}
