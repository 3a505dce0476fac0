/*
 * Maps stored item type strings to list item kinds. fromValue trims and upper-cases its input and
 * returns null for blank or unknown values.
 */
package io.pridevo.sdk.domain;

import android.text.TextUtils;

public enum AppListItemType {
  OVERLAY_IMAGE,
  NAVIGATION_ITEM,
  MAIN_PRODUCT;

  public static AppListItemType fromValue(String value) {
    if (TextUtils.isEmpty(value)) {
      return null;
    }
    value = value.trim().toUpperCase();
    try {
      return AppListItemType.valueOf(value);
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  public String value() {
    return name();
  }

}
