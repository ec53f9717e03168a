/*
 * Receives either the loaded drawable or a message saying why loading failed.
 */
package de.ralrorix.catalog.listener;

import android.graphics.drawable.Drawable;

/**
 * Result of a DrawableLoader.
 */
public interface SimpleLoaderListener {
    void fetchedDrawable(Drawable drawable);

    void failureWhileLoading(String message);
}
