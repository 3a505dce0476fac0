/*
 * Wraps one fileSizes item from a component, giving a trimmed file path and a size.
 */
package io.pridevo.sdk.domain;

import org.json.JSONException;
import org.json.JSONObject;

public class FileSizeEntity extends EmbeddedEntity {

    public FileSizeEntity(JSONObject jsonObject) {
        super(jsonObject);
    }

    /**
     * An absent or JSON-null path becomes "", which ComponentEntity then uses as a map key.
     */
    public String getFilePath() {
        String path = null;
        try {
            if (!jsonObject.isNull("filePath")) {
                path = jsonObject.getString("filePath");
            }
        } catch (JSONException e) {
            // Do nothing
        }
        if (path != null) {
            path = path.trim();
        } else {
            path = "";
        }
        return path;
    }

    /**
     * An absent, null or non-numeric size gives 0; getLong also coerces numeric strings, so "2048"
     * reads as 2048.
     */
    public long getSize() {
        long size = 0;
        try {
            if (!jsonObject.isNull("size")) {
                size = jsonObject.getLong("size");
            }
        } catch (JSONException e) {
            // Do nothing
        }
        return size;
    }

}
