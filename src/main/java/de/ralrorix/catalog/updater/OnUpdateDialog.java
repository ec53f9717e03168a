/*
 * Serves as the listener for AppUpdateChecker. When no update is reported it does nothing.
 * Otherwise it shows an AlertDialog on the held Context, titled with the app name and new version,
 * with one changelog entry per line. Download opens the APK address; cancel only closes the
 * dialog.
 */
package de.ralrorix.catalog.updater;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import de.ralrorix.catalog.R;

import java.util.List;

/**
 * Shows a dialog with the new version's name and changelog when an update is available; its
 * button opens the APK's address.
 */
public class OnUpdateDialog implements OnAppUpdateListener {

    private final Context mContext;
    private final String mAppName;

    public OnUpdateDialog(Context context, String appName) {
        mContext = context;
        mAppName = appName;
    }

    @Override
    public void appUpdateStatus(boolean appUpdateAvailable, String newAppVersion, List<String> app_changelog, final Uri apkFileUrl) {
        // No dialog appears for an up-to-date app, so a check with no update shows nothing.
        if (!appUpdateAvailable) {
            return;
        }
        // Showing a dialog needs a Context with a window, such as an Activity; an application
        // context cannot show it.
        new AlertDialog.Builder(mContext)
                .setTitle(mContext.getString(R.string.updateAvailableTitle, mAppName, newAppVersion))
                .setMessage(TextUtils.join("\n", app_changelog))
                .setPositiveButton(R.string.updateDownload, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The download is left to whichever app handles the address; if none can,
                        // startActivity throws ActivityNotFoundException.
                        mContext.startActivity(new Intent(Intent.ACTION_VIEW, apkFileUrl));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
