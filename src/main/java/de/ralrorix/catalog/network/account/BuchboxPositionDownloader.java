/*
 * Looks up a reserved item's queue position on a web page in the background and writes it into the
 * stored reservation list. doInBackground fetches the page for the item's barcode and passes the
 * stream to the inner parser, which extracts the number after "Vormerkliste:" near that barcode.
 * onPostExecute then runs on the UI thread: it shows the result in the row's text view, replaces
 * the position of the reservation at childPosition in AccountInformations and saves the store to
 * disk.
 */
package de.ralrorix.catalog.network.account;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import de.ralrorix.catalog.R;
import de.ralrorix.catalog.account.model.AccountInformations;
import de.ralrorix.catalog.account.model.ReservedItem;
import de.ralrorix.catalog.helper.Helper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BuchboxPositionDownloader extends AsyncTask<String, Void, String> {

    ReservedItem item;

    View view;
    /**
     * Index into AccountInformations.getReservedItems(); the result is written to whichever entry
     * sits at this index when the task finishes.
     */
    int childPosition;

    public BuchboxPositionDownloader(View view, ReservedItem item, int childPosition) {
        this.view = view;
        this.item = item;
        this.childPosition = childPosition;
    }

    @Override
    protected String doInBackground(String ... params) {
        String position = null;

        try {
            // The barcode is appended as the bc value. An IOException here or while opening the
            // stream is printed and null is returned, and onPostExecute ignores null.
            URL url = new URL("http://catalog-proxy.example/cgi-bin/bc2katalog.pl?bc=" + item.getBarcode());

            InputStream is = url.openStream();

            BuchboxPositionParser parser = new BuchboxPositionParser();
            position = parser.parsePosition(is);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return position;
    }

    @Override
    protected void onPostExecute(String position) {
        // Nothing is shown or stored when the view is gone or the download returned null.
        if (view != null && position != null) {
            TextView positionTextView = view.findViewById(R.id.positionValue);
            positionTextView.setText(position);

            ReservedItem reservedItem = AccountInformations.getReservedItems().get(childPosition);
            reservedItem.setPos(position);
            AccountInformations.getReservedItems().set(childPosition, reservedItem);

            AccountInformations.saveAccountInformationOnDisk();
        }
    }

    private class BuchboxPositionParser {
        public String parsePosition(InputStream is)
        {
            String position = null;

            if (is != null) {
                String httpString;
                try {
                    httpString = Helper.stringFromInputStream(is);
                } catch (IOException e) {
                    Log.e(getClass().getName(), "BuchboxPositionParser Exception:", e);
                    return position;
                }

                // An empty page gives "-".
                if (httpString.length() == 0)
                    position = "-";
                else
                    try {
                        position = "-";
                        // The lazy .*? parts match the first gi_info_bc span that contains the
                        // barcode, then the digits after "Vormerkliste:", so "Vormerkliste:
                        // 4</span>" gives "4". Without DOTALL the dots do not cross line breaks,
                        // so the barcode and the count must sit on one line of the page.
                        String pattern = "<span class='gi_info_bc'>.*?" + item.getBarcode() + ".*?Vormerkliste:\\s*([0123456789]*)<\\/span>";
                        Pattern r = Pattern.compile(pattern);
                        Matcher m = r.matcher(httpString);
                        if (m.find());
                        // If nothing matched, group(1) throws and the catch leaves position at
                        // "-". A match with no digits gives an empty string.
                        position = m.group(1);
                    } catch (Exception e) {
                        //do nothing
                    }
            }
            return position;
        }
    }
}
