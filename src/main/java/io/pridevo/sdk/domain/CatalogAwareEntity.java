/*
 * Base for entities owned by a catalog that also tracks draft ownership and can remove its locally
 * cached files. Subclasses list their file keys through getAllFileKeys, which
 * cleanLocallyCachedData uses to decide what to delete.
 */
package io.pridevo.sdk.domain;

import com.parse.boltsinternal.Task;

import io.pridevo.sdk.services.DownloadingService;

import java.util.HashSet;
import java.util.Set;

public abstract class CatalogAwareEntity extends BaseEntity {

  public CatalogEntity getCatalog() {
    CatalogEntity catalog = (CatalogEntity) getParseObject("catalog");
    if (catalog == null) {
      // A missing catalog pointer is treated as broken data and thrown as IllegalStateException.
      throw new IllegalStateException("Broken data integrity "
          + "'catalog' is null of " + this.getClass().getSimpleName()
          + "[" + this.getObjectId() + "].");
    }
    return catalog;
  }

  public String getInDraftBy() {
    String result = getString("inDraftBy");
    result = result != null ? result.trim() : "";
    return result.isEmpty() ? null : result;
  }

  public boolean isInDraft() {
    return getInDraftBy() != null;
  }

  public Task<Void> cleanLocallyCachedData(final Set<String> keepFileKeys) {
    // Runs in the background. Each key of this entity not in keepFileKeys goes to
    // DownloadingService for deletion, and an exception here faults the returned task.
    return Task.callInBackground(() -> {
      Set<String> deletingKeys = new HashSet<>();
      for (String fileKey : getAllFileKeys()) {
        if (!keepFileKeys.contains(fileKey)) {
          deletingKeys.add(fileKey);
        }
      }
      DownloadingService.getInstance().deleteLocallyCachedFiles(deletingKeys);
      return null;
    });
  }

  /**
   * @return set of file keys tied to this entity
   */
  public abstract Set<String> getAllFileKeys();

}
