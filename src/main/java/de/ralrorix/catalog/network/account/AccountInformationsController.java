/*
 * A singleton that loads account data in the background. getAccountInformation stores a listener.
 * When both username and password are present, it runs a task that requests the "account" action
 * and parses the response into AccountInformations. On success it saves the data to disk, records
 * the refresh time and calls didFetchAccountInformation. Any exception instead leads to
 * accountInformationsFetchFailed. As an AccountControllerListener it routes authentication results
 * to the same listener.
 */
package de.ralrorix.catalog.network.account;

import android.os.AsyncTask;

import de.ralrorix.catalog.account.model.AccountInformations;
import de.ralrorix.catalog.account.model.Credentials;
import de.ralrorix.catalog.helper.Helper;
import de.ralrorix.catalog.listener.AccountControllerListener;
import de.ralrorix.catalog.listener.AccountInformationsListener;
import de.ralrorix.catalog.network.SLUBAccountRequest;

import java.util.Date;

import org.json.JSONObject;

public class AccountInformationsController implements AccountControllerListener {

    /**
     * Preference key under which the time of the last successful refresh is stored, in
     * milliseconds since the epoch.
     */
    public static final String LASTREFRESHPREFERENCEKEY = "lastAccountInformationRefresh";

    private static AccountInformationsController sInstance;
    /**
     * Only one listener is kept. A later getAccountInformation call replaces it, and a running
     * task reports to the newest one.
     */
    private AccountInformationsListener mAccountInformationsListener;

    public static AccountInformationsController getInstance() {
        if (sInstance == null) {
            sInstance = new AccountInformationsController();
        }
        return sInstance;
    }

    private AccountInformationsController() { }

    public void getAccountInformation(AccountInformationsListener listener) {
        this.mAccountInformationsListener = listener;
        loadAccountInformation();
    }

    private AsyncTask<Void, Void, Boolean>  loadAccountInformation() {
        AsyncTask<Void, Void, Boolean> task = null;
        // Missing credentials are reported to the listener synchronously, and the method then
        // returns null instead of a task.
        if (Credentials.getInstance().getUsername() != null && Credentials.getInstance().getPassword() != null) {
            task = new AccountInformationsControllerTask().execute();
        } else {
            this.mAccountInformationsListener.needLoginInformation();
        }
        return task;
    }

    ////////////////////////////////////////////
    // TASKS
    ////////////////////////////////////////////
    private class AccountInformationsControllerTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... v) {
            try {
                JSONObject response = SLUBAccountRequest.requestWithAction("account");
                AccountInformationsParser parser = new AccountInformationsParser();
                // Any exception thrown by the request or the parser makes the task return false
                // and end in the failure callback.
                parser.accountInformationFromJSONObject(response);
            } catch (Exception e) {
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                // Runs on the main thread after a successful parse. The data is saved and the
                // refresh time stored before the listener is told.
                AccountInformations.saveAccountInformationOnDisk();
                long now = new Date().getTime();
                Helper.writeLongToSharedPreferences(LASTREFRESHPREFERENCEKEY, now);
                mAccountInformationsListener.didFetchAccountInformation();
            } else {
                mAccountInformationsListener.accountInformationsFetchFailed();
            }
        }
    }

    ////////////////////////////////////////////
    // Account Controller listener methods
    ///////////////////////////////////////////
    @Override
    public void userIsAuthenticated() {
        // Reuses the listener stored by the last getAccountInformation call, which must have
        // happened before authentication results arrive here.
        loadAccountInformation();
    }

    @Override
    public void userIsNotAuthenticated() {
        this.mAccountInformationsListener.accountInformationsFetchFailed();
    }

    @Override
    public void needsLoginInformation() {
        this.mAccountInformationsListener.needLoginInformation();
    }
}
