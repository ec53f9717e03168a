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
    int childPosition;

    public BuchboxPositionDownloader(View view, ReservedItem item, int childPosition) {
        this.view = view;
        this.item = item;
        this.childPosition = childPosition;
    }

    @Override
    protected String doInBackground(String ... params) {
        String s = null;

        try {
            URL url = new URL("http://catalog-proxy.example/cgi-bin/bc2katalog.pl?bc=" + item.getBarcode());

            InputStream is = url.openStream();

            BuchboxPositionParser parser = new BuchboxPositionParser();
            s = parser.parsePosition(is);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return s;
    }

    @Override
    protected void onPostExecute(String position) {
        if (view != null && position != null) {
            TextView positionTextView = view.findViewById(R.id.positionValue);
            positionTextView.setText(position);

            ReservedItem item = AccountInformations.getReservedItems().get(childPosition);
            item.setPos(position);
            AccountInformations.getReservedItems().set(childPosition, item);

            AccountInformations.saveAccountInformationOnDisk();
        }
    }

    private class BuchboxPositionParser {
        public String parsePosition(InputStream is)
        {
            String s = null;

            if (is != null) {
                String httpString;
                try {
                    httpString = Helper.stringFromInputStream(is);
                } catch (IOException e) {
                    Log.e(getClass().getName(), "BuchboxPositionParser Exception:", e);
                    return s;
                }

                if (httpString.length() == 0)
                    s = "-";
                else
                    try {
                        s = "-";
                        String pattern = "<span class='gi_info_bc'>.*?" + item.getBarcode() + ".*?Vormerkliste:\\s*([0123456789]*)<\\/span>";
                        Pattern r = Pattern.compile(pattern);
                        Matcher m = r.matcher(httpString);
                        if (m.find());
                        s = m.group(1);
                    } catch (Exception e) {
                        //do nothing
                    }
            }
            return s;
        }
    }
}
