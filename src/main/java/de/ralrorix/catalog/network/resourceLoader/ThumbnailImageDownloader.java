/*
 * Downloads the image at the given URL in the background. On the UI thread it hides the spinner in
 * the given view and shows the image there; nothing is cached or stored.
 */
package de.ralrorix.catalog.network.resourceLoader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import de.ralrorix.catalog.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class ThumbnailImageDownloader extends AsyncTask<String, Void, Bitmap> {
    URL url;
    /**
     * When this is null, the downloaded image is dropped after loading.
     */
    View view;

    public ThumbnailImageDownloader(URL url, View view) {
        this.url = url;
        this.view = view;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        Bitmap image = null;
        try {
            // An I/O failure is printed, and the task returns null.
            URLConnection ucon = url.openConnection();
            InputStream imageStream = ucon.getInputStream();
            image = BitmapFactory.decodeStream(imageStream);
            imageStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return image;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        // Both a view and a decoded image are needed before the UI is touched.
        if (view != null && result != null) {
            ProgressBar loadingSpinner = (ProgressBar) view.findViewById(R.id.loadingSpinner);
            loadingSpinner.setVisibility(View.GONE);
            ImageView imageView = (ImageView) view.findViewById(R.id.image);
            imageView.setImageBitmap(result);
        }
    }
}
