/*
 * Subclass of AndroidX FileProvider that adds no behaviour of its own.
 */
package io.pridevo.android.providers;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
