/*
 * checkForUpdates starts an AsyncTask. The task downloads and parses the manifest on a background
 * thread, then reads the fields on the main thread and calls the listener once for that check.
 * Each call starts a new, separate task.
 */
package de.ralrorix.catalog.updater;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import de.ralrorix.catalog.BuildConfig;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the update manifest, a JSON object with versionCode, versionName, changelog (a list of
 * lines) and apkUrl, and tells the listener whether it names a newer version than this one.
 * Nothing is reported when the manifest can't be had.
 */
public class AppUpdateChecker {

    private final Context mContext;
    private final String mManifestUrl;
    private final OnAppUpdateListener mListener;

    public AppUpdateChecker(Context context, String manifestUrl, OnAppUpdateListener listener) {
        mContext = context;
        mManifestUrl = manifestUrl;
        mListener = listener;
    }

    public void checkForUpdates() {
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... params) {
                try {
                    // Runs on the background thread, because network access on the main thread is
                    // refused.
                    InputStream in = new URL(mManifestUrl).openStream();
                    try {
                        return new JSONObject(StreamUtils.inputStreamToString(in));
                    } finally {
                        // Closes the stream even when parsing throws.
                        in.close();
                    }
                } catch (Exception e) {
                    // Any failure, network or JSON, becomes null, and onPostExecute drops it
                    // without calling the listener.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(JSONObject manifest) {
                if (manifest == null) {
                    return;
                }
                List<String> changelog = new ArrayList<>();
                JSONArray lines = manifest.optJSONArray("changelog");
                // With no changelog array the loop never runs and the list stays empty.
                for (int i = 0; lines != null && i < lines.length(); i++) {
                    // optString turns entries that are not strings into text instead of throwing.
                    changelog.add(lines.optString(i));
                }
                // A missing or non-numeric versionCode reads as 0. A manifest with 42 against
                // build 41 reports an update, and one with 41 does not.
                boolean available = manifest.optInt("versionCode") > BuildConfig.VERSION_CODE;
                // A missing versionName or apkUrl is passed on as an empty string and a Uri of the
                // empty string.
                mListener.appUpdateStatus(available, manifest.optString("versionName"), changelog,
                        Uri.parse(manifest.optString("apkUrl")));
            }
        }.execute();
    }
}
