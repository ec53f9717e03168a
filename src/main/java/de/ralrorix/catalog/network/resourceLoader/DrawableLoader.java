package de.ralrorix.catalog.network.resourceLoader;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import de.ralrorix.catalog.listener.SimpleLoaderListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Simple AsyncTask for an given URL and a success listener
 * Usage:
 * call constructor of class specifying the listener
 * and execute the task with the URLs
 * on success, the listener will be called with the downloaded data
 */
public class DrawableLoader extends AsyncTask<String, Void, Drawable> {

    private SimpleLoaderListener listener;

    /**
     * The listener is called on the UI thread from onPostExecute.
     */
    public DrawableLoader(SimpleLoaderListener listener) {
        this.listener = listener;
    }

    @Override
    protected Drawable doInBackground(String... params) {
        // Null entries are skipped. Only the first non-null URL is tried, because the loop returns
        // after one attempt whether it succeeds or fails.
        for (String param: params) {
            if(param == null) //No nil param parsing or loading
                continue;
            try{
                URL newurl = new URL (param);
                InputStream stream = newurl.openStream();
                Drawable drawable = Drawable.createFromStream(stream, "src");
                stream.close();
                return drawable;
            }
            catch(IOException e){
            }

            return null;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Drawable drawable) {
        if(drawable != null){
            listener.fetchedDrawable(drawable);
        } else {
            // Called with an empty description when all params were null, none were given, or
            // loading failed.
            listener.failureWhileLoading("");
        }
    }
}
