/*
 * Fetches a location preview image for a note in two requests and shows it in a view. The query
 * part of the given URL is sent to a location lookup service, and the location ID is cut out of
 * the XML reply. That ID selects the preview PNG to download. The decoded image is saved for the
 * note through NotesDatabaseHelper and then placed in the view on the UI thread.
 */
package de.ralrorix.catalog.network.resourceLoader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import de.ralrorix.catalog.R;
import de.ralrorix.catalog.helper.Helper;
import de.ralrorix.catalog.notes.model.Note;
import de.ralrorix.catalog.notes.model.NotesDatabaseHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class ModelImageDownloader extends AsyncTask<String, Void, Bitmap> {
    /**
     * Only the query of this URL is used, and doInBackground then overwrites the field with the
     * lookup URL and the image URL.
     */
    URL url;
    View view;
    Note note;
    private class IDParser {
        /**
         * Returns null for a null stream or a read failure. Otherwise it returns what
         * Helper.substringFromString finds between the location id marker and the closing quote
         * and bracket.
         */
        public String parseID(InputStream stream) {
            String result = null;
            if (stream != null) {
                String responseStr;
                try {
                    responseStr = Helper.stringFromInputStream(stream);
                } catch (IOException e) {
                    Log.e(this.getClass().getName(), "AvailabilityParser Exception:", e);
                    return result;
                }
                return Helper.substringFromString(responseStr, "<location id=\"", "\">");
            }
            return result;
        }
    }

    public ModelImageDownloader(URL url, View view, Note note) {
        this.url = url;
        this.view = view;
        this.note = note;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        String parameterString = url.getQuery();
        Bitmap image = null;
        try {
            // The given query is appended after project_id=3, so a query of a=1 gives
            // find_locations.xml?project_id=3&a=1.
            url = new URL("http://models3d.example/api/find_locations.xml?project_id=3&" + parameterString);
            InputStream urlStream = url.openStream();
            IDParser iDParser = new IDParser();
            String locationID = iDParser.parseID(urlStream);
            urlStream.close();
            url = new URL("http://models3d.example/preview_images/projects/3/mobile_zoomed_in_location_" + locationID + ".png");
            URLConnection ucon = url.openConnection();
            InputStream imageStream = ucon.getInputStream();
            image = BitmapFactory.decodeStream(imageStream);
            imageStream.close();
            NotesDatabaseHelper.get().saveLocationImage(note, image);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return image;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        // The spinner is hidden and the image set only when both a view and an image are present;
        // otherwise the view is left as it is.
        if (view != null && result != null) {
            ProgressBar loadingSpinner = (ProgressBar) view.findViewById(R.id.loadingSpinner);
            loadingSpinner.setVisibility(View.GONE);
            ImageView imageView = (ImageView) view.findViewById(R.id.image);
            imageView.setImageBitmap(result);
        }
    }
}
