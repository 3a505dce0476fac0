/*
 * Represents a Parse "Scene" record that reports no file keys of its own.
 */
package io.pridevo.sdk.domain;

import com.parse.ParseClassName;

import java.util.HashSet;
import java.util.Set;

@ParseClassName("Scene")
public class SceneEntity extends CatalogAwareEntity {

    @Override
    public Set<String> getAllFileKeys() {
        return new HashSet<>();
    }
}
