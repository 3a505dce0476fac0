/*
 * Wraps one nodeToTags item from a component, linking a node id and name to a tag. Each getter
 * reads its field on demand, trims it, and turns an absent or JSON-null value into "", so callers
 * such as ComponentEntity.getNodesByTag can call equals without a null check.
 */
package io.pridevo.sdk.domain;

import org.json.JSONException;
import org.json.JSONObject;

public class NodeToTagEntity extends EmbeddedEntity {

    public NodeToTagEntity(JSONObject jsonObject) {
        super(jsonObject);
    }

    public String getNodeId() {
        String id = null;
        try {
            if (!jsonObject.isNull("nodeId")) {
                id = jsonObject.getString("nodeId");
            }
        } catch (JSONException e) {
            // Do nothing
        }
        if (id != null) {
            id = id.trim();
        } else {
            id = "";
        }
        return id;
    }

    public String getNodeName() {
        String name = null;
        try {
            if (!jsonObject.isNull("nodeName")) {
                name = jsonObject.getString("nodeName");
            }
        } catch (JSONException e) {
            // Do nothing
        }
        if (name != null) {
            name = name.trim();
        } else {
            name = "";
        }
        return name;
    }

    /**
     * A non-string tag is coerced to text by getString, so 5 reads as "5" and can still match a
     * string tag.
     */
    public String getTag() {
        String tag = null;
        try {
            if (!jsonObject.isNull("tag")) {
                tag = jsonObject.getString("tag");
            }
        } catch (JSONException e) {
            // Do nothing
        }
        if (tag != null) {
            tag = tag.trim();
        } else {
            tag = "";
        }
        return tag;
    }

}
