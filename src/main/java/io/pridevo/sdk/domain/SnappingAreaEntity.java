/*
 * Wraps one snappingAreas item from a component: the id of the component to snap to, plus an
 * offset position and rotation stored as comma-separated number strings. The two offset getters
 * build a fresh Sceneform value on every call and fill it component by component, so a missing
 * field, a short list or an unparseable number leaves the remaining components at their defaults
 * instead of failing.
 */
package io.pridevo.sdk.domain;

import android.text.TextUtils;

import com.google.ar.sceneform.math.Quaternion;
import com.google.ar.sceneform.math.Vector3;

import org.json.JSONException;
import org.json.JSONObject;

public class SnappingAreaEntity extends EmbeddedEntity {

    public SnappingAreaEntity(JSONObject jsonObject) {
        super(jsonObject);
    }

    /**
     * Returns "" rather than null when the id is absent, so an empty result means there is no
     * target component.
     */
    public String getConnectToComponentId() {
        String id = null;
        try {
            if (!jsonObject.isNull("connectToComponentId")) {
                id = jsonObject.getString("connectToComponentId");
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

    /**
     * Starts from the zero vector; up to three parts fill x, y and z in order, and extra parts are
     * ignored. Float.parseFloat ignores surrounding whitespace, so "1, 2 ,x,9" gives (1, 2, 0):
     * the bad z stays 0 and the fourth part is dropped.
     */
    public Vector3 getOffsetPosition() {
        Vector3 position = Vector3.zero();
        String str = null;
        try {
            if (!jsonObject.isNull("offsetPosition")) {
                str = jsonObject.getString("offsetPosition");
            }
        } catch (JSONException e) {
            // Do nothing
        }
        if (str != null) {
            str = str.trim();
        } else {
            str = "";
        }
        if (TextUtils.isEmpty(str)) {
            return position;
        }
        // split drops trailing empty strings, so text like "," yields no parts and the default is
        // returned.
        String[] parts = str.split(",");
        if (parts.length == 0) {
            return position;
        }
        // Each part is parsed in its own try, so one bad number does not discard the others; e.g.
        // "a,5" sets only y, to 5.
        if (parts.length == 1) {
            try {
                position.x = Float.parseFloat(parts[0]);
            } catch (NumberFormatException e) {
                // Do nothing
            }
        } else if (parts.length == 2) {
            try {
                position.x = Float.parseFloat(parts[0]);
            } catch (NumberFormatException e) {
                // Do nothing
            }
            try {
                position.y = Float.parseFloat(parts[1]);
            } catch (NumberFormatException e) {
                // Do nothing
            }
        } else if (parts.length >= 3) {
            try {
                position.x = Float.parseFloat(parts[0]);
            } catch (NumberFormatException e) {
                // Do nothing
            }
            try {
                position.y = Float.parseFloat(parts[1]);
            } catch (NumberFormatException e) {
                // Do nothing
            }
            try {
                position.z = Float.parseFloat(parts[2]);
            } catch (NumberFormatException e) {
                // Do nothing
            }
        }
        return position;
    }

    /**
     * Starts from Sceneform's identity quaternion (0, 0, 0, 1); up to four parts fill x, y, z and
     * w in order. Values are stored as given, with no normalization here, so "0,1,0" gives (0, 1,
     * 0, 1) because w keeps its default.
     */
    public Quaternion getOffsetRotation() {
        Quaternion rotation = new Quaternion();
        String str = null;
        try {
            if (!jsonObject.isNull("offsetRotation")) {
                str = jsonObject.getString("offsetRotation");
            }
        } catch (JSONException e) {
            // Do nothing
        }
        if (str != null) {
            str = str.trim();
        } else {
            str = "";
        }
        if (TextUtils.isEmpty(str)) {
            return rotation;
        }
        String[] parts = str.split(",");
        if (parts.length == 0) {
            return rotation;
        }
        if (parts.length == 1) {
            try {
                rotation.x = Float.parseFloat(parts[0]);
            } catch (NumberFormatException e) {
                // Do nothing
            }
        } else if (parts.length == 2) {
            try {
                rotation.x = Float.parseFloat(parts[0]);
            } catch (NumberFormatException e) {
                // Do nothing
            }
            try {
                rotation.y = Float.parseFloat(parts[1]);
            } catch (NumberFormatException e) {
                // Do nothing
            }
        } else if (parts.length == 3) {
            try {
                rotation.x = Float.parseFloat(parts[0]);
            } catch (NumberFormatException e) {
                // Do nothing
            }
            try {
                rotation.y = Float.parseFloat(parts[1]);
            } catch (NumberFormatException e) {
                // Do nothing
            }
            try {
                rotation.z = Float.parseFloat(parts[2]);
            } catch (NumberFormatException e) {
                // Do nothing
            }
        } else if (parts.length >= 4) {
            try {
                rotation.x = Float.parseFloat(parts[0]);
            } catch (NumberFormatException e) {
                // Do nothing
            }
            try {
                rotation.y = Float.parseFloat(parts[1]);
            } catch (NumberFormatException e) {
                // Do nothing
            }
            try {
                rotation.z = Float.parseFloat(parts[2]);
            } catch (NumberFormatException e) {
                // Do nothing
            }
            try {
                rotation.w = Float.parseFloat(parts[3]);
            } catch (NumberFormatException e) {
                // Do nothing
            }
        }
        return rotation;
    }

}
