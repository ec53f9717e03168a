package de.ralrorix.catalog.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;

import de.ralrorix.catalog.R;
import de.ralrorix.catalog.SLUBApp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * Helper class
 */
@SuppressLint("SimpleDateFormat")
public class Helper {

    public static final String PREFS_NAME = "SLUBPrefs";
    public static final String FILENAME_STRING = "accountinfo_data";
    /**
     * Request code passed back with the camera permission result. It stays below 65536, as
     * support-library request codes must.
     */
    public static final int CAMERA_PERMISSION_REQUEST_CONSTANT = 19629;

    /**
     * Searchest for <code>openToken</code> in input <code>string</code> and takes content from right
     * behind this token until it finds <code>closeToken</code> and takes everything in between
     * 
     * @param string <code>String</code>
     * @param openToken <code>String</code> content will be returned starting right behind this token
     * @param closeToken <code>String</code> content will be returned until this String has been
     *                   found
     * @return content that lies between <code>openToken</code> and <code>closeToken</code> in
     *         <code>string</code>
     */
    public static String substringFromString(String string, String openToken, String closeToken) {
        // Null input gives "" instead of throwing, which is the same result as a token that is not
        // found.
        if (openToken == null || closeToken == null || string == null)
            return "";

        int openl = openToken.length();

        int valueLoc = 0;
        String finalString;
        int openLoc = string.indexOf(openToken);
        if (openLoc < 0)
            finalString = "";
        else {
            valueLoc = openLoc + openl;
            // The close token is searched only after the open token, and only the first pair is
            // used. Example: "a[b]c[d]" with "[" and "]" gives "b".
            int closeLoc = string.indexOf(closeToken, valueLoc);
            if (closeLoc < 0)
                finalString = "";
            else
                finalString = string.substring(valueLoc, closeLoc);
        }
        return finalString;
    }

    /**
     * Strips given <code>input</code> from of html tags and certain phrases which are not needed
     * for app display
     * 
     * @param input <code>String</code>
     * @return clean <code>String</code> which won't display html or unnecessary phrases
     */
    public static String cleanStringFromString(String input) {
        if (input == null)
            return "";
        // Whole tags are removed before the bare "/b>" and "/span>" fragments, so "</b>" leaves
        // nothing behind. Runs of whitespace then collapse to one space and the ends are trimmed.
        // Example: "<b>Titel</b>  ¬Teil " gives "Titel Teil".
        return input.replace("<b>", "")
                .replace("</b>", "")
                .replace("<span>", "")
                .replace("</span>", "")
                .replace("/b>", "")
                .replace("/span>", "")
                .replace("¬", "")
                .replaceAll("\\s+", " ")
                .trim();
    }

    /**
     * Strips html tags from given <code>String</code>
     * 
     * @param input html tagged <code>String</code> to be stripped of tags
     * @return HTML stripped text
     */
    @SuppressWarnings("deprecation")
    public static Spanned stripHTMLFromString(String input) {
        // FROM_HTML_MODE_LEGACY keeps the behaviour of the older one-argument call, so the output
        // is the same on every API level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return Html.fromHtml(input, Html.FROM_HTML_MODE_LEGACY);
        else
            return Html.fromHtml(input);
    }

    /**
     * Reads the <code>InputStream</code> and returns its content as a String. The Stream is assumed
     * to be UTF-8 encoded
     * 
     * @param is <code>InputStream</code> input stream to decode into String
     * @return decoded String
     * @throws IOException
     */
    public static String stringFromInputStream(InputStream is) throws IOException {
        StringWriter writer = new StringWriter();
        // IOUtils.copy does not close the stream, so the caller still owns it.
        IOUtils.copy(is, writer, "utf-8");
        return writer.toString();
    }

    /**
     * Reads the <code>InputStream</code> and returns its content as a String
     * 
     * @param is <code>InputStream</code> input stream to decode into String
     * @param encoding <code>String</code> defining the encoding that is to be written into resulting
     *            String
     * @return decoded String
     * @throws IOException
     */
    public static String stringFromInputStreamWithEncoding(InputStream is, String encoding)
            throws IOException {
        StringWriter writer = new StringWriter();
        // An unknown encoding name makes the copy fail with an exception instead of falling back
        // to a default.
        IOUtils.copy(is, writer, encoding);
        return writer.toString();
    }

    /**
     * Creates a <code>String</code> in German date format from the given <code>Date</code>
     * 
     * @param date <code>Date</code> to be converted to String
     * @param showTime if set to <b>true</b>, time as hours and minutes will also be displayed
     * @return <code>String</code> with date in format "dd.MM.yyyy" if <code>showTime</code> is set to
     *         false and "dd.MM.yyyy HH:mm" if it is set to true
     */
    public static String germanStringFromDate(Date date, boolean showTime) {
        // A null date gives null, not "" as the string helpers here do.
        if (date == null)
            return null;

        String dateformat;
        if (!showTime)
            dateformat = "dd.MM.yyyy";
        else
            dateformat = "dd.MM.yyyy HH:mm";
        // A new formatter is made per call, since SimpleDateFormat is not thread-safe. It uses the
        // device's default time zone.
        SimpleDateFormat df = new SimpleDateFormat(dateformat);
        return df.format(date);
    }

    /**
     * Creates date <code>String</code> in German format "dd.MM.yyyy" from the given
     * <code>dayOfMonth</code>, <code>monthOfYear</code> and <code>year</code>
     * 
     * @param dayOfMonth
     * @param monthOfYear zero-based month
     * @param year
     * @return date <code>String</code> in format "dd.MM.yyyy"
     */
    public static String dateStringFromComponents(int dayOfMonth, int monthOfYear, int year) {
        // Day and month are zero-padded by hand, and the month is shifted from zero-based.
        // Example: (5, 0, 2024) gives "05.01.2024" and (12, 11, 2023) gives "12.12.2023". The year
        // is not padded.
        String dateString = "";
        if (dayOfMonth < 10)
            dateString = "0";

        dateString += (dayOfMonth + ".");

        if (monthOfYear + 1 < 10)
            dateString += "0";

        dateString += (monthOfYear + 1) + ".";
        dateString += year;
        return dateString;
    }

    /**
     * Returns pixels on device for given padding in density independent pixels
     * 
     * @param padding int as density independent num
     * @return padding in pixels for device
     */
    public static int getPixelValueInDP(int padding) {
        Context context = SLUBApp.getAppContext();

        float scale = context.getResources().getDisplayMetrics().density;
        // Converts dp to pixels and rounds to the nearest pixel for non-negative input. Example:
        // 10 at density 1.5 gives 15.5, cut to 15. 3 at density 1.5 gives 5.0, so 5.
        return (int) (padding * scale + 0.5f);
    }

    /**
     * Writes given <code>String</code> to <code>SharedPreferences</code> with given key
     * 
     * @param key <code>String</code> under which <code>value</code> will be written to
     * <code>SharedPreferences</code>
     * @param value <code>String</code> to be written into <code>SharedPreferences</code>
     */
    public static void writeStringToSharedPreferences(String key, String value) {
        // Null is refused. Writing "" is how deleteSignUpPreferences clears an entry.
        if (key == null || value == null)
            throw new IllegalArgumentException();

        Context context = SLUBApp.getAppContext();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        // commit writes to disk on the calling thread before it returns. Its success flag is not
        // checked.
        editor.commit();
    }

    /**
     * Returns value from <code>SharedPreferences</code> for given <code>key</code> or an empty
     * <code>String</code> if <code>key</code> is not found in SharedPreferences
     * 
     * @param key <code>String</code> for the value to be returned
     * @return value as <code>String</code>
     */
    public static String stringFromSharedPreferences(String key) {
        Context context = SLUBApp.getAppContext();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // A missing key and a stored "" both give "".
        return sharedPreferences.getString(key, "");
    }

    /**
     * Writes given <code>int</code> to <code>SharedPreferences</code> with given key
     * 
     * @param key <code>String</code> under which <code>value</code> will be written to
     * <code>SharedPreferences</code>
     * @param value <code>int</code> to be written into <code>SharedPreferences</code>
     */
    public static void writeIntToSharedPreferences(String key, int value) {
        if (key == null)
            throw new IllegalArgumentException();

        Context context = SLUBApp.getAppContext();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * Returns <code>int</code> value from <code>SharedPreferences</code> for given <code>key</code> or
     * -1 if <code>key</code> is not found in SharedPreferences
     * 
     * @param key <code>String</code> for the value to be returned
     * @return value as <code>int</code>
     */
    public static int intFromSharedPreferences(String key) {
        Context context = SLUBApp.getAppContext();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A stored -1, as written by deleteSignUpPreferences, looks the same as a missing key.
        return sharedPreferences.getInt(key, -1);

    }

    /**
     * Writes given <code>long</code> to <code>SharedPreferences</code> with given key
     * 
     * @param key <code>String</code> under which <code>value</code> will be written to
     * <code>SharedPreferences</code>
     * @param value <code>long</code> to be written into <code>SharedPreferences</code>
     */
    public static void writeLongToSharedPreferences(String key, long value) {
        if (key == null)
            throw new IllegalArgumentException();

        Context context = SLUBApp.getAppContext();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    /**
     * Returns <code>long</code> value from <code>SharedPreferences</code> for given <code>key</code> or
     * -1 if <code>key</code> is not found in SharedPreferences
     * 
     * @param key <code>String</code> for the value to be returned
     * @return value as <code>long</code>
     */
    public static long longFromSharedPreferences(String key) {
        Context context = SLUBApp.getAppContext();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // As for int values, a missing key and a stored -1 both give -1.
        return sharedPreferences.getLong(key, -1);
    }

    /**
     * Sets background for <code>View</code> to show that field has been successfully filled in.
     * 
     * @param context
     * @param view <code>View</code> that shall get new background
     */
    public static void setValidFormFieldBackground(Context context, View view) {
        // On Lollipop and later the drawable is resolved against the context's theme. Older
        // versions use the one-argument call.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
            view.setBackground(context.getResources().getDrawable(R.drawable.formbgvalid,
                    context.getTheme()));
        else
            view.setBackground(context.getResources().getDrawable(R.drawable.formbgvalid));

        // This must follow setBackground. A new background can replace the view's padding with the
        // drawable's own padding.
        setPaddingForView(view);
    }

    /**
     * Sets background for <code>View</code> to show that field has not been or is not successfully
     * filled in.
     * 
     * @param context
     * @param view <code>View</code> that shall get new background
     */
    public static void setInvalidFormFieldBackground(Context context, View view) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
            view.setBackground(context.getResources().getDrawable(R.drawable.formbg,
                    context.getTheme()));
        else
            view.setBackground(context.getResources().getDrawable(R.drawable.formbg));

        // Same order as above: the padding is reapplied after the background changes.
        setPaddingForView(view);
    }

    /**
     * Sets background for <code>View</code> to show that field does not exist and is therefore
     * barred to be filled in.
     * 
     * @param context
     * @param view <code>View</code> that shall get new background
     */
    public static void setTrulyInvalidFormFieldBackground(Context context,
            View view) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
            view.setBackground(context.getResources().getDrawable(R.drawable.formbginvalid,
                    context.getTheme()));
        else
            view.setBackground(context.getResources().getDrawable(R.drawable.formbginvalid));

        // Same order as above: the padding is reapplied after the background changes.
        setPaddingForView(view);

    }

    /**
     * Sets fixed padding (10 density independent pixels) on the left and right side of the given
     * <code>view</code>
     * 
     * @param view
     */
    public static void setPaddingForView(View view) {
        // 10 dp on the left and right. Top and bottom are set to 0, so any vertical padding is
        // removed.
        int padding = Helper.getPixelValueInDP(10);

        view.setPadding(padding, 0, padding, 0);
    }

    /**
     * Deletes all sign up related entries from <code>SharedPreferences</code>.
     * <p>
     * CALL MULTIPLE TIMES WITH CAUTION AS THIS METHOD PERFORMS A COMMIT OPERATION FOR EVERY
     * <code>SharedPreferences</code> ENTRY THAT IS BEING DELETED.
     * </p>
     */
    public static void deleteSignUpPreferences() {
        // Entries are overwritten with "" or -1, not removed. Readers then get the same values as
        // for absent keys. Each line performs its own commit, 25 in total.
        Helper.writeStringToSharedPreferences("signuptitle", "");
        Helper.writeStringToSharedPreferences("signupgender", "");
        Helper.writeStringToSharedPreferences("signuplastname", "");
        Helper.writeStringToSharedPreferences("signupfirstname", "");
        Helper.writeStringToSharedPreferences("signupbirthday", "");
        Helper.writeStringToSharedPreferences("signupnotification", "");
        Helper.writeStringToSharedPreferences("signupemail", "");
        Helper.writeStringToSharedPreferences("signupstreet", "");
        Helper.writeStringToSharedPreferences("signupsecondstreet", "");
        Helper.writeStringToSharedPreferences("signupaddition", "");
        Helper.writeStringToSharedPreferences("signupsecondaddition", "");
        Helper.writeStringToSharedPreferences("signupzip", "");
        Helper.writeStringToSharedPreferences("signupsecondzip", "");
        Helper.writeStringToSharedPreferences("signupcity", "");
        Helper.writeStringToSharedPreferences("signupsecondcity", "");
        Helper.writeStringToSharedPreferences("signupfaculty", "");
        Helper.writeStringToSharedPreferences("signupcategory", "");
        Helper.writeStringToSharedPreferences("signupcode", "");
        Helper.writeStringToSharedPreferences("signupunderage", "");
        Helper.writeStringToSharedPreferences("signuplessthan14yearsold", "");
        Helper.writeIntToSharedPreferences("signuptitleraw", -1);
        Helper.writeIntToSharedPreferences("signupgenderraw", -1);
        Helper.writeIntToSharedPreferences("signupnotificationraw", -1);
        Helper.writeIntToSharedPreferences("signupfacultyraw", -1);
        Helper.writeIntToSharedPreferences("signupcategoryraw", -1);
    }

    /**
     * Creates bold Spannable from string stored in SharedPreferences for given key.
     * 
     * @param key String specifying under which preference key looked value shall be found.
     * @return Spannable with bold methodology.
     */
    public static Spannable boldSpannableFromPreferencesWithKey(String key) {
        // A missing key gives an empty string. The bold span always covers the whole text.
        Spannable spannable = new SpannableString(stringFromSharedPreferences(key));

        spannable.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, spannable.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    /**
     * Checks if there exists an activity to handle the given Intent on the device
     * 
     * @param ctx context to retrieve PackageManager from
     * @param intent for potentially handling action
     * @return true if there is an app which can handle the intent
     */
    public static boolean isAvailable(Context ctx, Intent intent) {
        final PackageManager mgr = ctx.getPackageManager();
        // MATCH_DEFAULT_ONLY keeps only activities with CATEGORY_DEFAULT, which are the ones
        // startActivity can resolve.
        List<ResolveInfo> list =
                mgr.queryIntentActivities(intent,
                        PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * Writes the object with Java serialization and encodes the bytes with encodeBytes. Null gives
     * "". A failure while writing is thrown, so nothing is stored in place of the object.
     */
    public static String serialize(Serializable o) throws IOException {
        if (o == null)
            return "";
        String result = "";
        try {
            ByteArrayOutputStream serializedObject = new ByteArrayOutputStream();

            ObjectOutputStream objectOutputStream = new ObjectOutputStream(serializedObject);
            objectOutputStream.writeObject(o);
            objectOutputStream.close();

            result = encodeBytes(serializedObject.toByteArray());
        } catch (Exception e) {
            throw new IOException(e);
        }
        return result;
    }

    public static Object deserialize(String serializedObjectString) throws IOException {

        // Null or "" gives null. A failure while reading is caught and null is returned too, so
        // the caller's cast holds and its getter makes a fresh object.
        if (serializedObjectString == null || serializedObjectString.length() == 0)
            return null;
        try {
            ByteArrayInputStream serializedObject = new ByteArrayInputStream(
                    decodeBytes(serializedObjectString));
            ObjectInputStream objectInputStream = new ObjectInputStream(serializedObject);
            return objectInputStream.readObject();
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Encodes each byte as two characters from 'a' to 'p', high nibble first
     */
    public static String encodeBytes(byte[] bytes) {
        // Output is twice as long as the input. Example: byte 0x3C gives "dm". Negative bytes are
        // masked, so -1 (0xFF) gives "pp".
        StringBuffer strBuf = new StringBuffer();

        for (int i = 0; i < bytes.length; i++) {
            strBuf.append((char) (((bytes[i] >> 4) & 0xF) + 'a'));
            strBuf.append((char) (((bytes[i]) & 0xF) + 'a'));
        }

        return strBuf.toString();
    }

    public static byte[] decodeBytes(String str) {
        // Expects the even-length 'a' to 'p' text from encodeBytes. With an odd length, charAt on
        // the last pair reads past the end and throws.
        byte[] bytes = new byte[str.length() / 2];
        for (int i = 0; i < str.length(); i += 2) {

            char c = str.charAt(i);
            bytes[i / 2] = (byte) ((c - 'a') << 4);
            c = str.charAt(i + 1);
            // The compound assignment casts back to byte. Example: "pp" gives (15 << 4) = 240,
            // stored as -16, and adding 15 gives -1, which is 0xFF.
            bytes[i / 2] += (c - 'a');
        }
        return bytes;
    }
}
