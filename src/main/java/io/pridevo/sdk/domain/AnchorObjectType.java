/*
 * Maps stored type strings to anchor object kinds. fromValue trims and upper-cases its input and
 * returns null for blank or unknown strings.
 */
package io.pridevo.sdk.domain;

import android.text.TextUtils;

public enum AnchorObjectType {
  OBJECT,
  MEASUREMENT;

  public static AnchorObjectType fromValue(String value) {
    if (TextUtils.isEmpty(value)) {
      return null;
    }
    value = value.trim().toUpperCase();
    try {
      return AnchorObjectType.valueOf(value);
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  public String value() {
    return name();
  }

}
