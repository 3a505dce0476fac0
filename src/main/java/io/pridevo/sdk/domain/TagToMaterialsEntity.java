/*
 * Wraps one tagsToMaterials item from a component: a trimmed tag and the material ids assigned to
 * it. ComponentEntity uses it for lookups from tag to materials and from material to tags.
 */
package io.pridevo.sdk.domain;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagToMaterialsEntity extends EmbeddedEntity {

    public TagToMaterialsEntity(JSONObject jsonObject) {
        super(jsonObject);
    }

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

    /**
     * A missing or non-array materialIds field makes getJSONArray throw, which yields an empty
     * list. Otherwise ids are trimmed and blank ones dropped, with order and duplicates kept; e.g.
     * ["m1", " m2 ", ""] gives [m1, m2]. Because ids are trimmed here,
     * getTagsToMaterialsByMaterialId trims its argument to match.
     */
    public List<String> getMaterialIds() {
        List<String> ids = new ArrayList<>();
        try {
            JSONArray array = jsonObject.getJSONArray("materialIds");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    try {
                        String id = array.getString(i);
                        if (id != null) {
                            id = id.trim();
                        } else {
                            id = "";
                        }
                        if (!TextUtils.isEmpty(id)) {
                            ids.add(id);
                        }
                    } catch (JSONException e) {
                        // Do nothing
                    }
                }
            }
        } catch (JSONException e) {
            // Do nothing
        }
        return ids;
    }

}
