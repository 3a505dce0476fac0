/*
 * Wraps a JSON object holding a named combination and its item list, each item returned as a
 * CombinationItemEntity. Missing or malformed data yields an empty name or an empty list rather
 * than an exception.
 */
package io.pridevo.sdk.domain;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CombinationEntity extends EmbeddedEntity {

  public CombinationEntity(JSONObject jsonObject) {
    super(jsonObject);
  }

  public String getName() {
    String result = null;

    try {
      if (!jsonObject.isNull("name")) {
        result = jsonObject.getString("name");
      }
    } catch (JSONException ignored) {}

    return result != null ? result.trim() : "";
  }

  public List<CombinationItemEntity> getCombinationItems() {
    List<CombinationItemEntity> result = new ArrayList<>();

    try {

      // getJSONArray throws when the key is absent or not an array, and the outer catch turns that
      // into an empty list. An element that is not an object is skipped on its own.
      JSONArray jsonArray = jsonObject.getJSONArray("combinationItems");
      if (jsonArray == null || jsonArray.length() == 0) {
        return result;
      }

      for (int i = 0; i < jsonArray.length(); i++) {
        try {

          JSONObject itemObject = jsonArray.getJSONObject(i);
          result.add(new CombinationItemEntity(itemObject));

        } catch (JSONException ignored) {
        }
      }

    } catch (JSONException ignored) {}

    return result;
  }

  public boolean isCombinationItemsExist() {
    return !getCombinationItems().isEmpty();
  }

}
