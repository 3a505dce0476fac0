/*
 * Models a contact with two balances, parsed from a JSON reply wrapped in a data object and
 * rendered back to JSON text.
 */
package io.pridevo.android.data.dto;

import org.json.JSONException;
import org.json.JSONObject;

public final class ContactDto {

    public final String uuid;
    public final String email;
    public final int creditBalance;
    public final int prepaidBalance;

    public ContactDto(String uuid, String email, int creditBalance, int prepaidBalance) {
        this.uuid = uuid;
        this.email = email;
        this.creditBalance = creditBalance;
        this.prepaidBalance = prepaidBalance;
    }

    /**
     * Builds the JSON by concatenation at top level, nesting the balances in
     * credit_balance.balance and prepaid_balance.balance_in_cents as fromJson reads them.
     */
    public String toJson() {
        return "{ \"uuid\": \"" + uuid + "\", \"email\": \"" + email + "\", \"credit_balance\": { \"balance\": " + creditBalance + " }, \"prepaid_balance\": { \"balance_in_cents\": " + prepaidBalance + " } }";
    }

    public static ContactDto fromJson(String json) throws JSONException {
        // Throws JSONException when data, uuid or email is absent, since these use the get
        // methods.
        final JSONObject contactJson = new JSONObject(json).getJSONObject("data");
        final String uuid = contactJson.getString("uuid");
        final String email = contactJson.getString("email");
        final JSONObject creditBalanceJson = contactJson.optJSONObject("credit_balance");
        // A missing balance object gives 0, and so does a missing or non-numeric key through
        // optInt, e.g. {"credit_balance":{}} yields 0.
        final int creditBalance = creditBalanceJson != null ? creditBalanceJson.optInt("balance") : 0;
        final JSONObject prepaidBalanceJson = contactJson.optJSONObject("prepaid_balance");
        final int prepaidBalance = prepaidBalanceJson != null ? prepaidBalanceJson.optInt("balance_in_cents") : 0;
        return new ContactDto(uuid, email, creditBalance, prepaidBalance);
    }

    @Override
    public String toString() {
        return toJson();
    }

}
