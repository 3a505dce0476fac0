/*
 * Parse "Catalog" record whose getCompany throws IllegalStateException when the company pointer is
 * missing.
 */
package io.pridevo.sdk.domain;

import com.parse.ParseClassName;

@ParseClassName("Catalog")
public class CatalogEntity extends BaseEntity {

  public CompanyEntity getCompany() {
    CompanyEntity company = (CompanyEntity) getParseObject("company");
    if (company == null) {
      throw new IllegalStateException("Broken data integrity "
          + "'company' is null of catalog entity"
          + " [" + this.getObjectId() + "].");
    }
    return company;
  }

}
