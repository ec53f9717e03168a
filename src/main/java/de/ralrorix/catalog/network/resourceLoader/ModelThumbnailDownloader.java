/*
 * Downloads the image at the given URL in the background and saves it as the note's location
 * thumbnail through NotesDatabaseHelper. On the UI thread it then hides the spinner and shows the
 * image in the view.
 */
package de.ralrorix.catalog.network.resourceLoader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import de.ralrorix.catalog.R;
import de.ralrorix.catalog.notes.model.Note;
import de.ralrorix.catalog.notes.model.NotesDatabaseHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class ModelThumbnailDownloader extends AsyncTask<String, Void, Bitmap> {
    URL url;
    View view;
    Note note;

    public ModelThumbnailDownloader(URL url, View view, Note note) {
        this.url = url;
        this.view = view;
        this.note = note;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        Bitmap image = null;
        try {
            // An I/O failure here jumps past the save, is printed, and leaves the result null.
            URLConnection ucon = url.openConnection();
            InputStream imageStream = ucon.getInputStream();
            image = BitmapFactory.decodeStream(imageStream);
            imageStream.close();
            NotesDatabaseHelper.get().saveLocationThumbnail(note, image);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return image;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        // A null view or a null image leaves the UI unchanged, spinner included.
        if (view != null && result != null) {
            ProgressBar loadingSpinner = (ProgressBar) view.findViewById(R.id.loadingSpinner);
            loadingSpinner.setVisibility(View.GONE);
            ImageView imageView = (ImageView) view.findViewById(R.id.image);
            imageView.setImageBitmap(result);
        }
    }
}
