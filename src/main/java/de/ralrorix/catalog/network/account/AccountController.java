/*
 * A singleton that checks whether the stored credentials are accepted and that performs logout.
 * authenticateUser stores the listener. If credentials are stored, it starts an
 * AuthenticationTask, which sends the "validate" action off the main thread and reports
 * userIsAuthenticated or userIsNotAuthenticated. Otherwise it reports needsLoginInformation at
 * once. performLogout clears the credentials, cancels the background alarm, deletes the account
 * data and empties the notified-items record.
 */
package de.ralrorix.catalog.network.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;

import de.ralrorix.catalog.SLUBApp;
import de.ralrorix.catalog.account.model.AccountInformations;
import de.ralrorix.catalog.account.model.Credentials;
import de.ralrorix.catalog.listener.AccountControllerListener;
import de.ralrorix.catalog.listener.AuthenticationControllerListener;
import de.ralrorix.catalog.network.SLUBAccountRequest;

import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountController extends AppCompatActivity {

    // variables
    private static AccountController instance;
    /**
     * Replaced by each authenticateUser call, so a running task reports to whichever listener was
     * set last.
     */
    private AccountControllerListener mListener;

    private class AuthenticationTask extends AsyncTask<AuthenticationControllerListener, Void, Boolean> {

        @Override
        protected Boolean doInBackground(AuthenticationControllerListener... authListener) {
            return this.authenticateUser();
        }

        @NonNull
        private Boolean authenticateUser() {
            try {
                // Example: a status of 1 or "1" counts as authenticated. A status of 0, "0" or any
                // other type does not.
                JSONObject response = SLUBAccountRequest.requestWithAction("validate");
                // A null response means the request failed.
                if (response == null) {
                    return false;
                }
                // get throws JSONException when the response has no status key, and the catch
                // below turns that into false.
                Object status = response.get("status");
                if (status instanceof Integer) {
                    return ((Integer) status == 1);
                } else if (status instanceof String) {
                    return status.equals("1");
                } else {
                    return false;
                }
            } catch (JSONException e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Context context = SLUBApp.getAppContext();
            SharedPreferences sharedPref = context.getSharedPreferences("SLUBPrefs", Context.MODE_PRIVATE);
            boolean alwaysOn = sharedPref.getBoolean("alwaysOn", false);

            if (result) {
                mListener.userIsAuthenticated();
            } else {
                mListener.userIsNotAuthenticated();
            }
        }
    }

    // singleton methods
    public static AccountController getInstance() {
        // Created on the first call and shared by every later caller.
        if (instance == null) {
            instance = new AccountController();
        }
        return instance;
    }

    public void authenticateUser(AccountControllerListener listener) {
        this.mListener = listener;
        if (Credentials.getInstance().storedInPrefs()) {
            authenticate();
        } else {
            mListener.needsLoginInformation();
        }
    }

    protected AsyncTask<AuthenticationControllerListener, Void, Boolean> authenticate() {
        return new AuthenticationTask().execute();
    }

    public void performLogout() {
        // reset the credentials
        Credentials.getInstance().reset();

        // Cancelling the alarm stops the background loader from fetching after logout.
        AccountBackgroundLoader.setServiceAlarm(SLUBApp.getAppContext(), false);
        AccountInformations.delete();
        Context context = SLUBApp.getAppContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        // With an empty record, every hold, ready request and due loan is notified again after the
        // next login.
        edit.putStringSet("alreadyNotifiedItems", new HashSet<String>());
        edit.apply();
    }
}
