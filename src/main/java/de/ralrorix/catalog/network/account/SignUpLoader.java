/*
 * Sends the sign-up form data kept in shared preferences to the registration server and reports
 * the assigned ID to a listener. signUpUser starts a SignUpTask. Its background step POSTs the
 * form-encoded fields, follows at most one HTTPS redirect and cuts the ID out of the returned HTML
 * into mSignUpCode. onPostExecute then calls signUpSuccess with that code or signUpFailed, so the
 * field is written on the worker thread and read only after the task has completed.
 */
package de.ralrorix.catalog.network.account;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.Log;

import de.ralrorix.catalog.helper.Helper;
import de.ralrorix.catalog.listener.SignUpFlowListener;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class SignUpLoader {

    private final SignUpFlowListener mCallBack;
    /**
     * Written by the background step and read by the success callback; nothing clears it between
     * runs.
     */
    private String mSignUpCode;

    private static final String SIGNUPURL = "https://signup.example/anmeldungapp";

    public SignUpLoader(SignUpFlowListener callback) {
        mCallBack = callback;
    }

    /**
     * Each call starts a new task and returns it; results arrive only through the listener.
     */
    public AsyncTask<Void, Void, Boolean> signUpUser() {
       return new SignUpTask().execute();
    }

    private class SignUpTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... unused) {
            // The builder percent-encodes each key and value, and getEncodedQuery below joins them
            // into a form body of the shape "lang=de&anrede=…" in this order.
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("lang", "de")
                    .appendQueryParameter("anrede", Helper.stringFromSharedPreferences("signuptitle"))
                    .appendQueryParameter("geschlecht", Helper.stringFromSharedPreferences("signupgender"))
                    .appendQueryParameter("nachname", Helper.stringFromSharedPreferences("signuplastname"))
                    .appendQueryParameter("vorname", Helper.stringFromSharedPreferences("signupfirstname"))
                    .appendQueryParameter("geburtsdatum", Helper.stringFromSharedPreferences("signupbirthday"))
                    .appendQueryParameter("benachrichtigung", Helper.stringFromSharedPreferences("signupnotification"))
                    .appendQueryParameter("email", Helper.stringFromSharedPreferences("signupemail"))
                    .appendQueryParameter("strasse1", Helper.stringFromSharedPreferences("signupstreet"))
                    .appendQueryParameter("strasse2", Helper.stringFromSharedPreferences("signupsecondstreet"))
                    .appendQueryParameter("zusatz1", Helper.stringFromSharedPreferences("signupaddition"))
                    .appendQueryParameter("zusatz2", Helper.stringFromSharedPreferences("signupsecondaddition"))
                    .appendQueryParameter("plz1", Helper.stringFromSharedPreferences("signupzip"))
                    .appendQueryParameter("plz2", Helper.stringFromSharedPreferences("signupsecondzip"))
                    .appendQueryParameter("ort1", Helper.stringFromSharedPreferences("signupcity"))
                    .appendQueryParameter("ort2", Helper.stringFromSharedPreferences("signupsecondcity"))
                    .appendQueryParameter("fakultat", Helper.stringFromSharedPreferences("signupfaculty"))
                    .appendQueryParameter("kategorie", Helper.stringFromSharedPreferences("signupcategory"))
                    .appendQueryParameter("action", "Weiter >>");

            String queryParameters = builder.build().getEncodedQuery();

            InputStream inputStream;

            try {
                // The request body is written while the connection is built, so the POST has
                // already been sent when the status is read.
                HttpURLConnection conn = getSignUpURLConnection(queryParameters, SIGNUPURL);
                boolean redirect = false;

                // normally, 3xx is redirect
                int status = conn.getResponseCode();
                // Only 301, 302 and 303 count as redirects. Other non-200 codes fall through to
                // getInputStream, which throws for 4xx and 5xx codes and so ends in failure.
                if (status != HttpURLConnection.HTTP_OK) {
                    if (status == HttpURLConnection.HTTP_MOVED_TEMP
                            || status == HttpURLConnection.HTTP_MOVED_PERM
                            || status == HttpURLConnection.HTTP_SEE_OTHER)
                        redirect = true;
                }

                if (redirect) {
                    // get redirect url from "location" header field
                    String newUrl = conn.getHeaderField("Location");
                    // Resolving against the current URL also accepts a relative Location value.
                    URL redirectUrl = new URL(conn.getURL(), newUrl);
                    // A redirect to anything other than HTTPS throws, and the catch below turns
                    // that into failure.
                    if (!"https".equalsIgnoreCase(redirectUrl.getProtocol())) {
                        throw new IOException("Redirect to non-HTTPS location not followed");
                    }
                    // The same body is POSTed again to the redirect target. Only one redirect is
                    // followed: a second 3xx from there is read as an ordinary response.
                    conn = getSignUpURLConnection(queryParameters, redirectUrl.toString());
                }

                conn.connect();

                inputStream = conn.getInputStream();
            }
            catch(Exception e) {
                Log.e("SignUpLoaderTask", "Exception", e);

                return false;
            }

            String httpString;

            try {
                // The page is decoded as ISO-8859-1, while the request body was written as UTF-8.
                httpString = Helper.stringFromInputStreamWithEncoding(inputStream, "ISO-8859-1");
            } catch (Exception e) {
                Log.e("SignUpLoaderTask", "Exception", e);

                return false;
            }

            try {
                String before = "Ihrer Anmeldung wurde folgende ID zugeordnet: <p id=ID_blue>";
                // The ID is the six characters right after the marker. If the marker is missing,
                // indexOf gives -1 and idBegin becomes one less than the marker length, so six
                // characters from near the page start are taken. A page too short for that throws,
                // and the method returns false.
                int idBegin = httpString.indexOf(before) + before.length();
                int idEnd = idBegin + 6;
                mSignUpCode = httpString.substring(idBegin, idEnd);
            } catch (Exception e) {
                return false;
            }

            // Success is reported unless the six extracted characters equal this literal.
            return !mSignUpCode.equals("C '-//");
        }

        @NonNull
        private HttpURLConnection getSignUpURLConnection(String queryParameters, String newUrl) throws IOException {
            URL url = new URL(newUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Reads time out after 20 seconds and connecting times out after 30.
            conn.setReadTimeout(20000);
            conn.setConnectTimeout(30000);
            conn.setRequestMethod("POST");
            // With automatic redirects off, a 3xx reaches the status check in doInBackground,
            // which decides whether to follow it.
            conn.setInstanceFollowRedirects(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            OutputStream os = conn.getOutputStream();
            // The body is written as UTF-8, and both streams are closed before the connection is
            // returned.
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(queryParameters);
            writer.flush();
            writer.close();
            os.close();
            return conn;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Both outcomes are posted to the main looper, so the listener runs in a later
            // main-thread message instead of inside onPostExecute.
            if (success) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        mCallBack.signUpSuccess(mSignUpCode);
                    }
                });
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        mCallBack.signUpFailed();
                    }
                });
            }
        }
    }
}
