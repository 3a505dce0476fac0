/*
 * Reads a combination item's tag and material id from its wrapped JSON object. Each value is
 * trimmed and becomes an empty string when the key is absent or JSON null.
 */
package io.pridevo.sdk.domain;

import org.json.JSONException;
import org.json.JSONObject;

public class CombinationItemEntity extends EmbeddedEntity {

  public CombinationItemEntity(JSONObject jsonObject) {
    super(jsonObject);
  }

  public String getTag() {
    String result = null;

    try {
      if (!jsonObject.isNull("tag")) {
        result = jsonObject.getString("tag");
      }
    } catch (JSONException ignored) {}

    return result != null ? result.trim() : "";
  }

  public String getMaterialId() {
    String result = null;

    try {
      if (!jsonObject.isNull("materialId")) {
        result = jsonObject.getString("materialId");
      }
    } catch (JSONException ignored) {}

    return result != null ? result.trim() : "";
  }

}
