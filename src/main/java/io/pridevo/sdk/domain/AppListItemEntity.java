/*
 * Parse-backed "MarketingListItem" record for one entry in an app list, which may link to a parent
 * item and a component. Its type decides where display data comes from. A MAIN_PRODUCT item takes
 * its label, description and image from the linked component, while other types use their own
 * stored fields. The reference and image setters remove the key on null instead of storing null.
 */
package io.pridevo.sdk.domain;

import android.graphics.Color;
import android.text.TextUtils;

import com.parse.ParseClassName;

import java.util.HashSet;
import java.util.Set;

@ParseClassName("MarketingListItem")
public class AppListItemEntity extends CatalogAwareEntity {

  public AppListItemEntity getParent() {
    return (AppListItemEntity) getParseObject("parent");
  }
  public void setParent(AppListItemEntity parent) {
    if (parent != null) {
      put("parent", parent);
    } else {
      remove("parent");
    }
  }


  public ComponentEntity getComponent() {
    return (ComponentEntity) getParseObject("component");
  }
  public void setComponent(ComponentEntity component) {
    if (component != null) {
      put("component", component);
    } else {
      remove("component");
    }
  }


  public int getIndex() {
    return getInt("index");
  }
  public void setIndex(int index) {
    put("index", index);
  }


  public AppListItemType getType() {
    AppListItemType result = AppListItemType.fromValue(getString("type"));
    // Missing or unknown type strings count as MAIN_PRODUCT, so an item with no type reads its
    // display data from its component.
    return result != null ? result : AppListItemType.MAIN_PRODUCT;
  }
  public void setType(AppListItemType type) {
    put("type", type.value());
  }

  public boolean isOverlayImage() {
    return getType() == AppListItemType.OVERLAY_IMAGE;
  }
  public boolean isNavigationItem() {
    return getType() == AppListItemType.NAVIGATION_ITEM;
  }
  public boolean isMainProduct() {
    return getType() == AppListItemType.MAIN_PRODUCT;
  }


  public String getLabel() {
    // For a main product the stored label field is ignored, and with no component the result is an
    // empty string.
    if (isMainProduct()) {
      ComponentEntity component = getComponent();
      return component != null ? component.getGenericName() : "";
    }
    String result = getString("label");
    return result != null ? result.trim() : "";
  }
  public void setLabel(String label) {
    put("label", label);
  }


  public String getDescription() {
    if (isMainProduct()) {
      ComponentEntity component = getComponent();
      return component != null ? component.getDescription() : "";
    }
    String result = getString("description");
    return result != null ? result.trim() : "";
  }
  public void setDescription(String description) {
    put("description", description);
  }


  public String getImagePath() {
    if (isMainProduct()) {
      ComponentEntity component = getComponent();
      // The component's thumbnail path is returned as is and may be null.
      return component != null ? component.getThumbnailFilePath() : null;
    }
    String result = getString("imagePath");
    result = result != null ? result.trim() : null;
    return !TextUtils.isEmpty(result) ? result : null;
  }
  public void setImagePath(String imagePath) {
    if (imagePath != null) {
      put("imagePath", imagePath);
    } else {
      remove("imagePath");
    }
  }

  public boolean isImageExist() {
    return getImagePath() != null;
  }

  public boolean isEnabled() {
    // An item without the key counts as enabled; showPreview likewise defaults to true, and
    // automaticDownloadingVariances to false.
    return has("enabled") ? getBoolean("enabled") : true;
  }
  public void setEnabled(boolean isEnabled) {
    put("enabled", isEnabled);
  }

  public boolean isShowPreview() {
    return has("showPreview") ? getBoolean("showPreview") : true;
  }
  public void setShowPreview(boolean isShowPreview) {
    put("showPreview", isShowPreview);
  }

  /**
   * Parses the text color with Color.parseColor; an empty value, or one the parser rejects, gives
   * null instead of an exception.
   */
  public Integer getColorOfText() {
    String value = getTextColor();
    Integer result = null;
    try {
      if (!value.isEmpty()) {
        result = Color.parseColor(value);
      }
    } catch (Exception ignored) {}
    return result;
  }

  public String getTextColor() {
    String result = getString("textColor");
    return result != null ? result.trim() : "";
  }
  public void setTextColor(String color) {
    put("textColor", color);
  }

  public boolean isAutomaticDownloadingVariances() {
    return has("automaticDownloadingVariances") ? getBoolean("automaticDownloadingVariances") : false;
  }
  public void setAutomaticDownloadingVariances(boolean isAutomaticDownloadingVariances) {
    put("automaticDownloadingVariances", isAutomaticDownloadingVariances);
  }


  @Override
  public Set<String> getAllFileKeys() {
    Set<String> result = new HashSet<>();
    // A main product's image belongs to its component, so only other item types contribute their
    // own image key.
    if (!isMainProduct()) {
      String imagePath = getImagePath();
      if (imagePath != null) {
        result.add(imagePath);
      }
    }
    return result;
  }


  /**
   * Builds a new instance with the same objectId, so BaseEntity.equals treats it as equal to the
   * source. Values are copied through the getters. For a main product, the label, description and
   * image derived from the component are therefore written into the copy's own fields.
   */
  public static AppListItemEntity spawn(AppListItemEntity source) {
    AppListItemEntity result = new AppListItemEntity();
    result.setObjectId(source.getObjectId());
    result.setComponent(source.getComponent());
    result.setType(source.getType());
    result.setIndex(source.getIndex());
    result.setLabel(source.getLabel());
    result.setDescription(source.getDescription());
    result.setImagePath(source.getImagePath());
    result.setTextColor(source.getTextColor());
    result.setEnabled(source.isEnabled());
    result.setShowPreview(source.isShowPreview());
    result.setAutomaticDownloadingVariances(source.isAutomaticDownloadingVariances());
    result.setParent(source.getParent());
    return result;
  }

}
