/*
 * Exposes a Parse "Component" record: trimmed text fields, an optional product link and file paths
 * (blank becomes null), and several JSON array fields parsed into embedded wrappers such as
 * FileSizeEntity, SnappingAreaEntity, NodeToTagEntity, TagToMaterialsEntity and CombinationEntity.
 * Each JSON array getter re-parses its array on every call and skips items that are not JSON
 * objects, so the lookup helpers and the is...Exist checks each pay for a fresh parse. The model
 * file and its asset files form the component's file keys, which feed size totals and the local
 * cache check through DownloadingService.
 */
package io.pridevo.sdk.domain;

import android.net.Uri;
import android.text.TextUtils;

import com.parse.ParseClassName;
import com.parse.ParseRelation;

import io.pridevo.sdk.services.DownloadingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@ParseClassName("Component")
public class ComponentEntity extends CatalogAwareEntity {

    /**
     * Cast without a check: the "parent" pointer must be absent or hold a ComponentEntity.
     */
    public ComponentEntity getParent() {
        return (ComponentEntity) getParseObject("parent");
    }

    public String getName() {
        String name = getString("name");
        if (name != null) {
            name = name.trim();
        } else {
            name = "";
        }
        return name;
    }

    public String getAppName() {
        String appName = getString("appName");
        if (appName != null) {
            appName = appName.trim();
        } else {
            appName = "";
        }
        return appName;
    }

    /**
     * Prefers the trimmed appName and falls back to name when appName is blank; neither getter
     * returns null, so the result is at worst "".
     */
    public String getGenericName() {
        String name = getAppName();
        if (TextUtils.isEmpty(name)) {
            name = getName();
        }
        return name;
    }

    public String getProductNumber() {
        String number = getString("productNumber");
        if (number != null) {
            number = number.trim();
        } else {
            number = "";
        }
        return number;
    }

    public double getPrice() {
        return getDouble("price");
    }

    public String getProductLink() {
        String link = getString("productLink");
        if (link != null) {
            link = link.trim();
        }
        if (!TextUtils.isEmpty(link)) {
            return link;
        } else {
            return null;
        }
    }

    /**
     * Null when no link is stored; Uri.parse failures are caught and also give null, so
     * isProductUriExist is false in both cases.
     */
    public Uri getProductUri() {
        String link = getProductLink();
        if (link == null) {
            return null;
        }

        try {
            return Uri.parse(link);
        } catch (Exception e) {
            return null;
        }
    }

    public boolean isProductUriExist() {
        return getProductUri() != null;
    }

    public String getDescription() {
        String description = getString("description");
        if (description != null) {
            description = description.trim();
        } else {
            description = "";
        }
        return description;
    }

    public boolean isFloating() {
        return getBoolean("isFloating");
    }

    public String getThumbnailFilePath() {
        String path = getString("thumbnailFilePath");
        if (path != null) {
            path = path.trim();
        }
        if (!TextUtils.isEmpty(path)) {
            return path;
        } else {
            return null;
        }
    }

    public boolean isThumbnailFileExist() {
        return getThumbnailFilePath() != null;
    }

    public String getAndroidModelFilePath() {
        String path = getString("androidModelFilePath");
        if (path != null) {
            path = path.trim();
        }
        if (!TextUtils.isEmpty(path)) {
            return path;
        } else {
            return null;
        }
    }

    public boolean isAndroidModelFileExist() {
        return getAndroidModelFilePath() != null;
    }

    /**
     * Trims each entry, drops null and blank ones, and collapses duplicates; a missing list gives
     * an empty set. Insertion order is not kept.
     */
    public Set<String> getAndroidModelAssetFilePaths() {
        List<String> list = getList("androidModelAssetFilePaths");
        if (list == null) {
            return new HashSet<String>();
        }
        Set<String> set = new HashSet<String>();
        for (String path : list) {
            if (path != null) {
                path = path.trim();
            }
            if (!TextUtils.isEmpty(path)) {
                set.add(path);
            }
        }
        return set;
    }

    public boolean isAndroidModelAssetFilesExist() {
        return !getAndroidModelAssetFilePaths().isEmpty();
    }

    /**
     * Entries that getJSONObject rejects are skipped, so the result can be shorter than the stored
     * array; an absent or empty array gives an empty list.
     */
    public List<FileSizeEntity> getFileSizes() {
        List<FileSizeEntity> list = new ArrayList<>();
        JSONArray array = getJSONArray("fileSizes");
        if (array == null || array.length() == 0) {
            return list;
        }
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject object = array.getJSONObject(i);
                FileSizeEntity entity = new FileSizeEntity(object);
                list.add(entity);
            } catch (JSONException e) {
                // Do nothing
            }
        }
        return list;
    }

    /**
     * Keyed by trimmed file path; if two entries share a path, the later size wins.
     */
    protected Map<String, Long> getFileSizesAsMap() {
        Map<String, Long> sizes = new HashMap<>();
        List<FileSizeEntity> list = getFileSizes();
        for (FileSizeEntity entity : list) {
            sizes.put(entity.getFilePath(), entity.getSize());
        }
        return sizes;
    }

    /**
     * Adds the recorded size of each asset path plus the model file; a path with no entry in
     * fileSizes adds 0. Example: sizes {a.glb=100, t.png=20}, model a.glb, assets {t.png, u.png}
     * gives 20 + 0 + 100 = 120. A null model path finds no entry, because FileSizeEntity paths are
     * never null.
     */
    public long getTotalSize() {
        long totalSize = 0;
        Map<String, Long> sizes = getFileSizesAsMap();
        Set<String> paths = getAndroidModelAssetFilePaths();
        for (String path : paths) {
            Long size = sizes.get(path);
            totalSize += size != null ? size : 0;
        }
        Long size = sizes.get(getAndroidModelFilePath());
        totalSize += size != null ? size : 0;
        return totalSize;
    }

    public List<SnappingAreaEntity> getSnappingAreas() {
        List<SnappingAreaEntity> list = new ArrayList<>();
        // Follows the same parse-and-skip pattern as getFileSizes; isSnappingAreasExist parses the
        // whole array just to test emptiness.
        JSONArray array = getJSONArray("snappingAreas");
        if (array == null || array.length() == 0) {
            return list;
        }
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject object = array.getJSONObject(i);
                SnappingAreaEntity entity = new SnappingAreaEntity(object);
                list.add(entity);
            } catch (JSONException e) {
                // Do nothing
            }
        }
        return list;
    }

    public boolean isSnappingAreasExist() {
        return !getSnappingAreas().isEmpty();
    }

    public List<AnchorObjectConnectionEntity> getAnchorObjectConnections() {
        List<AnchorObjectConnectionEntity> list = new ArrayList<>();
        JSONArray array = getJSONArray("anchorObjectConnections");
        if (array == null || array.length() == 0) {
            return list;
        }
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject object = array.getJSONObject(i);
                AnchorObjectConnectionEntity entity = new AnchorObjectConnectionEntity(object);
                list.add(entity);
            } catch (JSONException e) {
                // Do nothing
            }
        }
        return list;
    }

    public boolean isAnchorObjectConnectionsExist() {
        return !getAnchorObjectConnections().isEmpty();
    }

    public List<NodeToTagEntity> getNodeToTags() {
        List<NodeToTagEntity> list = new ArrayList<>();
        JSONArray array = getJSONArray("nodeToTags");
        if (array == null || array.length() == 0) {
            return list;
        }
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject object = array.getJSONObject(i);
                NodeToTagEntity entity = new NodeToTagEntity(object);
                list.add(entity);
            } catch (JSONException e) {
                // Do nothing
            }
        }
        return list;
    }

    public boolean isNodeToTagsExist() {
        return !getNodeToTags().isEmpty();
    }

    /**
     * The stored tag is trimmed but the argument is not, and matching is case-sensitive; every
     * matching node is returned in array order.
     */
    public List<NodeToTagEntity> getNodesByTag(String tag) {
        List<NodeToTagEntity> nodes = new ArrayList<>();
        List<NodeToTagEntity> list = getNodeToTags();
        for (NodeToTagEntity node : list) {
            if (node != null && node.getTag().equals(tag)) {
                nodes.add(node);
            }
        }
        return nodes;
    }

    public List<TagToMaterialsEntity> getTagsToMaterials() {
        List<TagToMaterialsEntity> list = new ArrayList<>();
        JSONArray array = getJSONArray("tagsToMaterials");
        if (array == null || array.length() == 0) {
            return list;
        }
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject object = array.getJSONObject(i);
                TagToMaterialsEntity entity = new TagToMaterialsEntity(object);
                list.add(entity);
            } catch (JSONException e) {
                // Do nothing
            }
        }
        return list;
    }

    public boolean isTagsToMaterialsExist() {
        return !getTagsToMaterials().isEmpty();
    }

    /**
     * Returns the ids of the first entry whose tag equals the argument exactly; later entries with
     * the same tag are ignored, and no match gives a new empty list.
     */
    public List<String> getMaterialIdsByTag(String tag) {
        List<TagToMaterialsEntity> list = getTagsToMaterials();
        for (TagToMaterialsEntity item : list) {
            if (item != null && item.getTag().equals(tag)) {
                return item.getMaterialIds();
            }
        }
        return new ArrayList<String>();
    }

    /**
     * The argument is trimmed before matching, so it must not be null; an entry is added once even
     * if it lists the id several times.
     */
    public List<TagToMaterialsEntity> getTagsToMaterialsByMaterialId(String materialId) {
        List<TagToMaterialsEntity> tags = new ArrayList<>();
        materialId = materialId.trim();
        List<TagToMaterialsEntity> list = getTagsToMaterials();
        for (TagToMaterialsEntity item : list) {
            if (item != null && item.getMaterialIds().contains(materialId)) {
                tags.add(item);
            }
        }
        return tags;
    }

    /**
     * True when any tag entry lists this material id.
     */
    public boolean isMaterialAssigned(String materialId) {
        return !getTagsToMaterialsByMaterialId(materialId).isEmpty();
    }

    public List<CombinationEntity> getCombinations() {
        List<CombinationEntity> list = new ArrayList<>();
        JSONArray array = getJSONArray("combinations");
        if (array == null || array.length() == 0) {
            return list;
        }
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject object = array.getJSONObject(i);
                CombinationEntity entity = new CombinationEntity(object);
                list.add(entity);
            } catch (JSONException e) {
                // Do nothing
            }
        }
        return list;
    }

    public boolean isCombinationsExist() {
        return !getCombinations().isEmpty();
    }

    /**
     * False without a model path; otherwise the model path serves as the cache key, the same key
     * that getAllFileKeys reports.
     */
    public boolean isAndroidModelFileCached() {
        String key = getAndroidModelFilePath();
        return key != null && DownloadingService.getInstance().isLocallyCachedFileExists(key);
    }

    public ParseRelation<ComponentEntity> getVariancesRelation() {
        return getRelation("variances");
    }

    /**
     * The model path is added to the asset set, so a model also listed as an asset appears once.
     */
    @Override
    public Set<String> getAllFileKeys() {
        Set<String> fileKeys = new HashSet<>(getAndroidModelAssetFilePaths());
        String fileKey = getAndroidModelFilePath();
        if (fileKey != null) {
            fileKeys.add(fileKey);
        }
        return fileKeys;
    }

}
