/*
 * Callback that reports whether an app update exists, with its version, changelog and APK Uri.
 */
package de.ralrorix.catalog.updater;

import android.net.Uri;

import java.util.List;

public interface OnAppUpdateListener {
    void appUpdateStatus(boolean appUpdateAvailable, String newAppVersion, List<String> app_changelog, Uri apkFileUrl);
}
