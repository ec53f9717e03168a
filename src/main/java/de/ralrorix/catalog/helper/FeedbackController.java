/*
 * Builds an email send intent once in the constructor, with a fixed recipient and subject.
 * sendContactEmail starts that intent from the stored context. If no installed app can handle it,
 * a long toast reports that no email client is available.
 */
package de.ralrorix.catalog.helper;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import de.ralrorix.catalog.R;

/**
 * Controller that allows to send feedback to the developers
 * 
 */
public class FeedbackController {

    private Intent emailIntent;
    private Context mContext;

    public FeedbackController(Context context) {
        mContext = context;

        emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL,
                new String[] {
                "App-Entwicklung Katalog <feedback@library-app.example>"
                }
                );
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Kontaktanfrage: SLUBApp");
        emailIntent.setType("message/rfc822");
    }

    public void sendContactEmail() {
        try {
            mContext.startActivity(emailIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(mContext,
                    mContext.getString(R.string.noEmailClientError),
                    Toast.LENGTH_LONG).show();
        }
    }

}
