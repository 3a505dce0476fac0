// Stand-in for Sceneform's com.google.ar.sceneform.assets.RenderableSource: where a glTF 2.0 model is
// read from (a Uri, or a stream opener), its type (GLTF2 JSON or GLB binary; null = by its first bytes),
// scale and recentering. readBounds() parses the model's JSON and gives the box of its meshes (the
// POSITION accessors' min / max through the scene's node transforms).
package com.google.ar.sceneform.assets;

import android.content.Context;
import android.net.Uri;

import com.google.ar.sceneform.collision.Box;
import com.google.ar.sceneform.math.Vector3;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

public class RenderableSource {
    public enum SourceType {
        GLTF2, GLB
    }

    public enum RecenterMode {
        NONE, CENTER, ROOT
    }

    private static final int GLB_MAGIC = 0x46546C67; // "glTF"
    private static final int GLB_JSON_CHUNK = 0x4E4F534A; // "JSON"

    private final Callable<InputStream> opener;
    private final SourceType sourceType;
    private final float scale;
    private final RecenterMode recenterMode;

    private RenderableSource(Builder builder) {
        opener = builder.opener;
        sourceType = builder.sourceType;
        scale = builder.scale;
        recenterMode = builder.recenterMode;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private Callable<InputStream> opener;
        private SourceType sourceType;
        private float scale = 1f;
        private RecenterMode recenterMode = RecenterMode.NONE;

        public Builder setSource(Context context, Uri uri, SourceType sourceType) {
            this.opener = () -> "file".equals(uri.getScheme())
                    ? new FileInputStream(uri.getPath())
                    : context.getContentResolver().openInputStream(uri);
            this.sourceType = sourceType;
            return this;
        }

        public Builder setSource(Context context, Callable<InputStream> inputStreamCreator, SourceType sourceType) {
            this.opener = inputStreamCreator;
            this.sourceType = sourceType;
            return this;
        }

        public Builder setScale(float scale) {
            this.scale = scale;
            return this;
        }

        public Builder setRecenterMode(RecenterMode recenterMode) {
            this.recenterMode = recenterMode;
            return this;
        }

        public RenderableSource build() {
            if (opener == null) {
                throw new IllegalStateException("RenderableSource source is not set.");
            }
            return new RenderableSource(this);
        }
    }

    /**
     * Stand-in glue for ModelRenderable: reads the model and returns its bounds as a Box, after
     * recentering and scale (null when it has no mesh positions). Throws on anything that is not a
     * glTF 2.0 model of the given type.
     */
    public Box readBounds() throws Exception {
        byte[] bytes;
        try (InputStream in = opener.call()) {
            if (in == null) {
                throw new IOException("Unable to open the model.");
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            bytes = out.toByteArray();
        }
        ByteBuffer data = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        boolean isGlb = bytes.length >= 4 && data.getInt(0) == GLB_MAGIC;
        SourceType type = sourceType != null ? sourceType : (isGlb ? SourceType.GLB : SourceType.GLTF2);
        String json;
        if (type == SourceType.GLB) {
            if (!isGlb || bytes.length < 20 || data.getInt(4) != 2 || data.getInt(8) != bytes.length
                    || data.getInt(16) != GLB_JSON_CHUNK || data.getInt(12) < 0 || 20 + data.getInt(12) > bytes.length) {
                throw new IOException("Not a glTF 2.0 binary (GLB) model.");
            }
            json = new String(bytes, 20, data.getInt(12), StandardCharsets.UTF_8);
        } else {
            json = new String(bytes, StandardCharsets.UTF_8);
        }
        JSONObject gltf = new JSONObject(json);
        if (!gltf.getJSONObject("asset").getString("version").startsWith("2.")) {
            throw new IOException("Not a glTF 2.0 model.");
        }

        float[] bounds = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE,
                -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        JSONArray nodes = gltf.optJSONArray("nodes");
        JSONArray scenes = gltf.optJSONArray("scenes");
        if (nodes != null && scenes != null && scenes.length() > 0) {
            JSONArray roots = scenes.getJSONObject(gltf.optInt("scene", 0)).optJSONArray("nodes");
            for (int i = 0; roots != null && i < roots.length(); i++) {
                addNodeBounds(gltf, roots.getInt(i), identity(), bounds, 0);
            }
        }
        if (bounds[0] > bounds[3]) {
            return null;
        }

        Vector3 center = new Vector3((bounds[0] + bounds[3]) / 2, (bounds[1] + bounds[4]) / 2, (bounds[2] + bounds[5]) / 2);
        Vector3 size = new Vector3(bounds[3] - bounds[0], bounds[4] - bounds[1], bounds[5] - bounds[2]);
        if (recenterMode == RecenterMode.CENTER) {
            center = Vector3.zero();
        } else if (recenterMode == RecenterMode.ROOT) {
            center = new Vector3(0, size.y / 2, 0);
        }
        return new Box(size.scaled(scale), center.scaled(scale));
    }

    private static void addNodeBounds(JSONObject gltf, int nodeIndex, float[] parentMatrix, float[] bounds, int depth)
            throws JSONException {
        if (depth > 64) {
            throw new JSONException("glTF node hierarchy is too deep or cyclic.");
        }
        JSONObject node = gltf.getJSONArray("nodes").getJSONObject(nodeIndex);
        float[] matrix = multiply(parentMatrix, localMatrix(node));
        if (node.has("mesh")) {
            JSONArray primitives = gltf.getJSONArray("meshes").getJSONObject(node.getInt("mesh")).getJSONArray("primitives");
            for (int p = 0; p < primitives.length(); p++) {
                JSONObject attributes = primitives.getJSONObject(p).getJSONObject("attributes");
                if (!attributes.has("POSITION")) {
                    continue;
                }
                JSONObject accessor = gltf.getJSONArray("accessors").getJSONObject(attributes.getInt("POSITION"));
                JSONArray min = accessor.getJSONArray("min");
                JSONArray max = accessor.getJSONArray("max");
                for (int corner = 0; corner < 8; corner++) {
                    float[] point = new float[3];
                    for (int axis = 0; axis < 3; axis++) {
                        point[axis] = (float) ((corner >> axis & 1) == 0 ? min : max).getDouble(axis);
                    }
                    for (int axis = 0; axis < 3; axis++) {
                        float v = matrix[axis] * point[0] + matrix[4 + axis] * point[1] + matrix[8 + axis] * point[2]
                                + matrix[12 + axis];
                        bounds[axis] = Math.min(bounds[axis], v);
                        bounds[3 + axis] = Math.max(bounds[3 + axis], v);
                    }
                }
            }
        }
        JSONArray children = node.optJSONArray("children");
        for (int i = 0; children != null && i < children.length(); i++) {
            addNodeBounds(gltf, children.getInt(i), matrix, bounds, depth + 1);
        }
    }

    /** The node's column-major matrix, given or from translation, rotation and scale. */
    private static float[] localMatrix(JSONObject node) throws JSONException {
        float[] m = identity();
        JSONArray given = node.optJSONArray("matrix");
        if (given != null) {
            for (int i = 0; i < 16; i++) {
                m[i] = (float) given.getDouble(i);
            }
            return m;
        }
        float[] t = floats(node.optJSONArray("translation"), new float[] {0, 0, 0});
        float[] q = floats(node.optJSONArray("rotation"), new float[] {0, 0, 0, 1});
        float[] s = floats(node.optJSONArray("scale"), new float[] {1, 1, 1});
        float x = q[0], y = q[1], z = q[2], w = q[3];
        float[] r = {
                1 - 2 * (y * y + z * z), 2 * (x * y + z * w), 2 * (x * z - y * w),
                2 * (x * y - z * w), 1 - 2 * (x * x + z * z), 2 * (y * z + x * w),
                2 * (x * z + y * w), 2 * (y * z - x * w), 1 - 2 * (x * x + y * y)};
        for (int column = 0; column < 3; column++) {
            for (int row = 0; row < 3; row++) {
                m[column * 4 + row] = r[column * 3 + row] * s[column];
            }
            m[12 + column] = t[column];
        }
        return m;
    }

    private static float[] floats(JSONArray array, float[] defaults) throws JSONException {
        for (int i = 0; array != null && i < defaults.length; i++) {
            defaults[i] = (float) array.getDouble(i);
        }
        return defaults;
    }

    private static float[] identity() {
        return new float[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
    }

    private static float[] multiply(float[] a, float[] b) {
        float[] result = new float[16];
        for (int column = 0; column < 4; column++) {
            for (int row = 0; row < 4; row++) {
                float sum = 0;
                for (int k = 0; k < 4; k++) {
                    sum += a[k * 4 + row] * b[column * 4 + k];
                }
                result[column * 4 + row] = sum;
            }
        }
        return result;
    }
}
