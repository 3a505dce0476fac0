/*
 * Exposes a Parse "Material" record's trimmed name; its file keys are its texture paths, which are
 * always a new empty set, so it reports no files.
 */
package io.pridevo.sdk.domain;

import com.parse.ParseClassName;

import java.util.HashSet;
import java.util.Set;

@ParseClassName("Material")
public class MaterialEntity extends CatalogAwareEntity {

    public String getName() {
        String name = getString("name");
        if (name != null) {
            name = name.trim();
        } else {
            name = "";
        }
        return name;
    }

    public Set<String> getTextureFilePaths() {
        return new HashSet<>();
    }

    @Override
    public Set<String> getAllFileKeys() {
        return getTextureFilePaths();
    }
}
