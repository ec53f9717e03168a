/*
 * Shows a static map for a location in a given view, loading it in the background. The image is
 * read from a PNG cached in the app's files directory under the location name. If no such file
 * exists, the image is fetched from the Google static maps service at the screen width, decoded
 * and written to that file for next time. onPostExecute then hides the spinner and puts the image
 * into the map view.
 */
package de.ralrorix.catalog.network.resourceLoader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import de.ralrorix.catalog.R;
import de.ralrorix.catalog.SLUBApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class MapsDownloader extends AsyncTask<String, Void, Bitmap> {
    /**
     * When this is null, onPostExecute leaves the UI untouched.
     */
    private View view;
    private String latitudeString;
    private String longitudeString;
    /**
     * This names the cache file, so two locations with the same name share one stored map.
     */
    private String locationNameString;

    public MapsDownloader(View view, String locationNameString, String latitudeString, String longitudeString) {
        this.view = view;
        this.latitudeString = latitudeString;
        this.longitudeString = longitudeString;
        this.locationNameString = locationNameString;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        try {
            File mapsImageFile = new File(SLUBApp.getAppContext().getFilesDir(), locationNameString + "_mapsImage.png");
            // A cached file is decoded without any network access.
            if(mapsImageFile.exists()){ //If image already stored in file
                return BitmapFactory.decodeFile(mapsImageFile.getAbsolutePath());
            }else{  //download image
                WindowManager wm = (WindowManager) SLUBApp.getAppContext().getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();

                int windowWidth;
                // getSize exists from API 13, and older devices fall back to the deprecated
                // getWidth; both give the width in pixels.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                    Point size = new Point();
                    display.getSize(size);
                    windowWidth = size.x;
                } else {
                    windowWidth = display.getWidth();  // deprecated
                }

                // The map is centred on and marked at the given coordinates. With a
                // 1080-pixel-wide screen the size part reads 1080x400, and scale=2 asks for
                // double-density pixels.
                URL googleMapsImageURL = new URL("https://maps.google.com/maps/api/staticmap?center=" + latitudeString + "," + longitudeString + "&zoom=16&size=" + windowWidth + "x400&sensor=false&format=png32&scale=2&markers=color:red|"+latitudeString+","+longitudeString);
                URLConnection ucon = googleMapsImageURL.openConnection();
                InputStream mapStream = ucon.getInputStream();
                Bitmap mapImage = BitmapFactory.decodeStream(mapStream);
                mapStream.close();
                // An answer that is no image, such as an error page, is not stored.
                if (mapImage == null) {
                    return null;
                }
                FileOutputStream fos = new FileOutputStream(mapsImageFile);
                try {
                    // PNG is lossless, so the quality value 90 has no effect on the stored file.
                    mapImage.compress(Bitmap.CompressFormat.PNG, 90, fos);
                } finally {
                    fos.close();
                }
                return mapImage;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // On any error null is returned, and the view shows no map.
        return null;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        // The spinner is hidden once the load has ended, and the map set when an image arrived.
        if (view != null) {
            ProgressBar loadingSpinner = (ProgressBar) view.findViewById(R.id.loadingSpinner);
            loadingSpinner.setVisibility(View.GONE);
            if (result != null) {
                ImageView mapImageView = (ImageView) view.findViewById(R.id.mapView);
                mapImageView.setImageBitmap(result);
            }
        }
    }
}
