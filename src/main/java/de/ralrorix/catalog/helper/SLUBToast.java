/*
 * Shows a message in a custom toast. It inflates its own layout, puts the text into that layout's
 * message view, and shows it for the long duration at the bottom of the screen.
 */
package de.ralrorix.catalog.helper;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import de.ralrorix.catalog.R;

public class SLUBToast {

    /**
     * Displays a custom Toast dialog within current context
     *
     * @param message to be displayed in Toast
     */
    public static void showSLUBToast(String message, boolean success, Context context) {

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.slubtoast, null);
        TextView messageTextView = (TextView) layout.findViewById(R.id.toastMessage);
        messageTextView.setText(message);

        Toast customToast = new Toast(context);
        // Toast offsets are given in pixels, so the 25 lifts the toast by a different physical
        // distance on screens of different density.
        customToast.setGravity(Gravity.BOTTOM, 0, 25);
        customToast.setDuration(Toast.LENGTH_LONG);
        customToast.setView(layout);
        customToast.show();
    }

}
