package de.ralrorix.catalog.helper;

import android.content.Context;

import de.ralrorix.catalog.updater.AppUpdateChecker;
import de.ralrorix.catalog.updater.OnUpdateDialog;

public class CheckForUpdate {

    /**
     * Creates an update dialog informing the user about the newest version of the app
     * 
     * @param ctx from the initiating activity
     */
    public static void checkForUpdate(Context ctx) {
        // Each call builds a new dialog and checker. The app name and manifest URL are fixed here.
        OnUpdateDialog onUpdateDialog = new OnUpdateDialog(ctx, "SLUB-App");
        AppUpdateChecker updateChecker = new AppUpdateChecker(ctx,
                "https://catalog-updates.example/fileadmin/app/update_manifest.json",
                onUpdateDialog);
        updateChecker.checkForUpdates();
    }

}
