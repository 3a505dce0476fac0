/*
 * Reads how an anchor object is placed relative to another from a wrapped JSON object: the target
 * id, a position offset, a rotation offset and a scale. Offsets and scale are stored as
 * comma-separated number strings. Each getter starts from a default value and overwrites as many
 * components as the string supplies, in order. Any component that is missing or fails to parse
 * keeps its default, so no getter throws on missing, null or malformed data.
 */
package io.pridevo.sdk.domain;

import android.text.TextUtils;

import com.google.ar.sceneform.math.Quaternion;
import com.google.ar.sceneform.math.Vector3;

import io.pridevo.sdk.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class AnchorObjectConnectionEntity extends EmbeddedEntity {

  public AnchorObjectConnectionEntity(JSONObject jsonObject) {
    super(jsonObject);
  }

  /**
   * Returns the trimmed id, or an empty string when the key is absent or JSON null.
   */
  public String getAnchorObjectId() {
    String result = null;

    try {
      if (!jsonObject.isNull("anchorObjectId")) {
        result = jsonObject.getString("anchorObjectId");
      }
    } catch (JSONException ignored) {}

    return result != null ? result.trim() : "";
  }


  /**
   * The default offset has y 0, and x and z from Utils.randomFloat(1, 1.5f), so a call with no
   * stored offset gives a new value each time. For example, "2.5" sets only x, and "1,abc,3" sets
   * x to 1 and z to 3 while y stays 0; values past the third are ignored.
   */
  public Vector3 getOffsetPosition() {
    Vector3 result = new Vector3(
        Utils.randomFloat(1, 1.5f),
        0,
        Utils.randomFloat(1, 1.5f)
    );

    String value = null;
    try {
      if (!jsonObject.isNull("offsetPosition")) {
        value = jsonObject.getString("offsetPosition");
      }
    } catch (JSONException ignored) {}

    value = value != null ? value.trim() : "";
    if (TextUtils.isEmpty(value)) {
      return result;
    }

    // Float.parseFloat ignores surrounding whitespace, so "1, 2, 3" still parses all three parts.
    String[] values = value.split(",");
    // split drops trailing empty strings, so an input such as ",," yields no elements and the
    // default is returned.
    if (values.length == 0) {
      return result;
    }

    if (values.length == 1) {

      try {
        result.x = Float.parseFloat(values[0]);
      } catch (NumberFormatException ignored) {}

    } else if (values.length == 2) {

      try {
        result.x = Float.parseFloat(values[0]);
      } catch (NumberFormatException ignored) {}

      try {
        result.y = Float.parseFloat(values[1]);
      } catch (NumberFormatException ignored) {}

    } else if (values.length >= 3) {

      try {
        result.x = Float.parseFloat(values[0]);
      } catch (NumberFormatException ignored) {}

      try {
        result.y = Float.parseFloat(values[1]);
      } catch (NumberFormatException ignored) {}

      try {
        result.z = Float.parseFloat(values[2]);
      } catch (NumberFormatException ignored) {}

    }

    return result;
  }


  /**
   * Parses like the position offset but with four components in x, y, z, w order. Unset components
   * keep the values of a default-constructed Quaternion, and parsed numbers are stored as given,
   * with no normalization.
   */
  public Quaternion getOffsetRotation() {
    Quaternion result = new Quaternion();

    String value = null;
    try {
      if (!jsonObject.isNull("offsetRotation")) {
        value = jsonObject.getString("offsetRotation");
      }
    } catch (JSONException ignored) {}

    value = value != null ? value.trim() : "";
    if (TextUtils.isEmpty(value)) {
      return result;
    }

    String[] values = value.split(",");
    if (values.length == 0) {
      return result;
    }

    if (values.length == 1) {

      try {
        result.x = Float.parseFloat(values[0]);
      } catch (NumberFormatException ignored) {}

    } else if (values.length == 2) {

      try {
        result.x = Float.parseFloat(values[0]);
      } catch (NumberFormatException ignored) {}

      try {
        result.y = Float.parseFloat(values[1]);
      } catch (NumberFormatException ignored) {}

    } else if (values.length == 3) {

      try {
        result.x = Float.parseFloat(values[0]);
      } catch (NumberFormatException ignored) {}

      try {
        result.y = Float.parseFloat(values[1]);
      } catch (NumberFormatException ignored) {}

      try {
        result.z = Float.parseFloat(values[2]);
      } catch (NumberFormatException ignored) {}

    } else if (values.length >= 4) {

      try {
        result.x = Float.parseFloat(values[0]);
      } catch (NumberFormatException ignored) {}

      try {
        result.y = Float.parseFloat(values[1]);
      } catch (NumberFormatException ignored) {}

      try {
        result.z = Float.parseFloat(values[2]);
      } catch (NumberFormatException ignored) {}

      try {
        result.w = Float.parseFloat(values[3]);
      } catch (NumberFormatException ignored) {}

    }

    return result;
  }


  /**
   * Unlike the offsets, the default is the zero vector, so a missing scale string yields (0,0,0)
   * and "2" yields (2,0,0).
   */
  public Vector3 getScale() {
    Vector3 result = Vector3.zero();
    
    String value = null;
    try {
      if (!jsonObject.isNull("scale")) {
        value = jsonObject.getString("scale");
      }
    } catch (JSONException ignored) {}

    value = value != null ? value.trim() : "";
    if (TextUtils.isEmpty(value)) {
      return result;
    }

    String[] values = value.split(",");
    if (values.length == 0) {
      return result;
    }

    if (values.length == 1) {

      try {
        result.x = Float.parseFloat(values[0]);
      } catch (NumberFormatException ignored) {}

    } else if (values.length == 2) {

      try {
        result.x = Float.parseFloat(values[0]);
      } catch (NumberFormatException ignored) {}

      try {
        result.y = Float.parseFloat(values[1]);
      } catch (NumberFormatException ignored) {}

    } else if (values.length >= 3) {

      try {
        result.x = Float.parseFloat(values[0]);
      } catch (NumberFormatException ignored) {}

      try {
        result.y = Float.parseFloat(values[1]);
      } catch (NumberFormatException ignored) {}

      try {
        result.z = Float.parseFloat(values[2]);
      } catch (NumberFormatException ignored) {}

    }

    return result;
  }

}
