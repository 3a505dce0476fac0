/*
 * Typed accessors over a Parse "AnchorObject" record: name, type, thumbnail and Android model file
 * paths, and a list of per-file sizes. String fields are trimmed and blank paths become null, so
 * callers test for null rather than emptiness. The asset paths, the model path and the size list
 * together give the total download size. They also give the set of file keys that cached-file
 * cleanup keeps or deletes.
 */
package io.pridevo.sdk.domain;

import android.text.TextUtils;

import com.parse.ParseClassName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@ParseClassName("AnchorObject")
public class AnchorObjectEntity extends CatalogAwareEntity {

  public String getName() {
    String result = getString("name");
    return result != null ? result.trim() : "";
  }

  public AnchorObjectType getType() {
    AnchorObjectType result = AnchorObjectType.fromValue(getString("type"));
    // A missing or unrecognized type string falls back to OBJECT.
    return result != null ? result : AnchorObjectType.OBJECT;
  }

  public String getThumbnailFilePath() {
    String result = getString("thumbnailFilePath");
    result = result != null ? result.trim() : null;
    return !TextUtils.isEmpty(result) ? result : null;
  }

  public boolean isThumbnailFileExist() {
    return getThumbnailFilePath() != null;
  }
  

  public String getAndroidModelFilePath() {
    String result = getString("androidModelFilePath");
    result = result != null ? result.trim() : null;
    return !TextUtils.isEmpty(result) ? result : null;
  }

  public boolean isAndroidModelFileExist() {
    return getAndroidModelFilePath() != null;
  }
  

  public Set<String> getAndroidModelAssetFilePaths() {
    List<String> list = getList("androidModelAssetFilePaths");
    if (list == null) {
      return new HashSet<>();
    }
    
    Set<String> result = new HashSet<>();
    // Entries are trimmed, null or blank ones are dropped, and duplicates collapse in the set.
    for (String s : list) {
      s = s != null ? s.trim() : null;
      if (!TextUtils.isEmpty(s)) {
        result.add(s);
      }
    }
    
    return result;
  }

  public boolean isAndroidModelAssetFilesExist() {
    return !getAndroidModelAssetFilePaths().isEmpty();
  }


  // region File sizes

  public List<FileSizeEntity> getFileSizes() {
    List<FileSizeEntity> result = new ArrayList<>();

    JSONArray jsonArray = getJSONArray("fileSizes");
    if (jsonArray == null || jsonArray.length() == 0) {
      return result;
    }

    for (int i=0; i < jsonArray.length(); i++) {
      try {

        // An element that is not a JSON object makes getJSONObject throw and is skipped; the
        // remaining elements are still read.
        JSONObject o = jsonArray.getJSONObject(i);
        result.add(new FileSizeEntity(o));

      } catch (JSONException ignored) {}
    }

    return result;
  }

  protected Map<String, Long> getFileSizesAsMap() {
    Map<String, Long> result = new HashMap<>();
    for (FileSizeEntity fileSize : getFileSizes()) {
      // If two entries share a path, the later one wins.
      result.put(fileSize.getFilePath(), fileSize.getSize());
    }
    return result;
  }

  /**
   * Sums the recorded sizes of each distinct asset path plus the model file, and a path with no
   * size entry adds 0. For example, assets sized 100 and 200 with a model sized 500 give 800.
   */
  public long getTotalSize() {
    long result = 0;

    Map<String, Long> fileSizes = getFileSizesAsMap();

    for (String filePath : getAndroidModelAssetFilePaths()) {
      long size = 0;
      Long s = fileSizes.get(filePath);
      if (s != null) {
        size = s;
      }
      result += size;
    }

    long size = 0;
    Long s = fileSizes.get(getAndroidModelFilePath());
    if (s != null) {
      size = s;
    }
    result += size;

    return result;
  }


  // endregion


  @Override
  public Set<String> getAllFileKeys() {
    Set<String> result = new HashSet<>(getAndroidModelAssetFilePaths());

    String modelFilePath = getAndroidModelFilePath();
    if (modelFilePath != null) {
      result.add(modelFilePath);
    }

    return result;
  }


}
