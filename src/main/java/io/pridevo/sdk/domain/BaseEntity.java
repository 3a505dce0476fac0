/*
 * Base for Parse-backed entities whose equality follows the objectId. Two instances of the same
 * class are equal when their ids match, and hashCode also uses the id.
 */
package io.pridevo.sdk.domain;

import com.parse.ParseObject;

import java.util.Objects;

public abstract class BaseEntity extends ParseObject {

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    BaseEntity that = (BaseEntity) o;

    if (this.getObjectId() == null && that.getObjectId() == null) {
      return super.equals(o);
    }

    return Objects.equals(this.getObjectId(), that.getObjectId());
  }

  @Override
  public int hashCode() {
    String objectId = getObjectId();
    return objectId != null ? objectId.hashCode() : super.hashCode();
  }

}
