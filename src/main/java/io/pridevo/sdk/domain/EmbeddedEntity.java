/*
 * Base for value wrappers that read their fields on demand from one held JSONObject.
 */
package io.pridevo.sdk.domain;

import org.json.JSONObject;

public abstract class EmbeddedEntity {

    protected final JSONObject jsonObject;

    public EmbeddedEntity(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

}
