/*
 * A background service, started by a repeating alarm, that refreshes the account data and posts
 * notifications for hold items, ready stack requests and loans due soon. onHandleIntent starts a
 * fetch through AccountInformationsController with the service itself as listener. The success
 * callback runs the three checks, and each of the three listener callbacks stops the service.
 * Every notification has a string key, and posted keys are kept in the default preferences under
 * alreadyNotifiedItems so the same item is notified once. setServiceAlarm switches the schedule on
 * or off.
 */
package de.ralrorix.catalog.network.account;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import de.ralrorix.catalog.R;
import de.ralrorix.catalog.SLUBApp;
import de.ralrorix.catalog.account.AccountActivity;
import de.ralrorix.catalog.account.model.AccountInformations;
import de.ralrorix.catalog.account.model.Credentials;
import de.ralrorix.catalog.account.model.HoldItem;
import de.ralrorix.catalog.account.model.IssuedItem;
import de.ralrorix.catalog.account.model.StackRequest;
import de.ralrorix.catalog.helper.DateUtils;
import de.ralrorix.catalog.helper.Helper;
import de.ralrorix.catalog.listener.AccountInformationsListener;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

public class AccountBackgroundLoader extends IntentService implements AccountInformationsListener {

    private static final String TAG = "BackgroundLoader";
    /**
     * Number of days ahead that checkForDueItems counts a loan as due.
     */
    private static final int DUE_DAYS = 3;

    /**
     * Static and assigned on every onHandleIntent, before any fetch starts; notifyOnce reads it
     * when posting.
     */
    private static NotificationManager mNotificationManager;

    public AccountBackgroundLoader() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i(TAG, "Received an intent: " + intent);

        mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Without stored credentials nothing is fetched and the service stops at once.
        if (Credentials.getInstance().storedInPrefs()) {
            AccountInformationsController.getInstance().getAccountInformation(this);
        } else {
            this.stopSelf();
        }
    }

    public static void setServiceAlarm(Context context, boolean isOn) {
        Intent i = new Intent(context, AccountBackgroundLoader.class);
        // Both branches build the same intent with request code 0, so they get matching
        // PendingIntents and cancel removes the alarm set earlier.
        PendingIntent pi = PendingIntent.getService(context, 0, i, 0);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if (isOn) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            // interval is stored in seconds
            int checkIntervall = Integer.parseInt(sharedPrefs.getString("prefUpdateIntervall", "3600"));
            // Example: the default "3600" becomes 3,600,000 ms, so the first alarm fires an hour
            // from now and then every hour. A non-numeric value makes parseInt throw
            // NumberFormatException.
            checkIntervall = checkIntervall * 1000;
            // RTC alarms do not wake a sleeping device. They are delivered when the device next
            // wakes.
            alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + checkIntervall, checkIntervall ,pi);
        } else {
            alarmManager.cancel(pi);
            pi.cancel();
        }
    }

    @Override
    public void didFetchAccountInformation() {
        Context mContext = this.getApplicationContext();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        boolean enableNotifications = prefs.getBoolean("prefEnableNotifications", true);

        if (enableNotifications) {
            // The account data is held statically and has no old and new instances: what was
            // notified before is recorded in alreadyNotifiedItems instead.
            checkForNewHoldItems(null, null);
            checkForAvailableStackRequests(null, null);
            checkForDueItems(null, null);
        }
        stopSelf();
    }

    private void checkForAvailableStackRequests(AccountInformations oldInformations, AccountInformations newInformations) {
        for (StackRequest stackRequest : AccountInformations.getStackRequestsReady()) {
            // The key is "stackrequest" plus the barcode, so each ready request is announced once
            // until the record is cleared at logout.
            notifyOnce("stackrequest" + stackRequest.getBarcode(), getString(R.string.notificationStackRequestReady, stackRequest.getTitleVolRef()));
        }
    }

    private void checkForNewHoldItems(AccountInformations oldInformations, AccountInformations newInformations) {
        for (HoldItem holdItem : AccountInformations.getHoldItems()) {
            // The key is "hold" plus the barcode, so each hold item is announced once until
            // performLogout empties the record.
            notifyOnce("hold" + holdItem.getBarcode(), getString(R.string.notificationHoldItem, holdItem.getTitle()));
        }
    }

    /**
     * Loans due within the next DUE_DAYS days, or overdue. A renewed loan has a new due date and
     * is notified again.
     */
    private void checkForDueItems(AccountInformations oldInformations, AccountInformations newInformations) {
        Calendar limit = Calendar.getInstance();
        // Example: a run on day 10 of a month sets the limit to day 13. A loan counts if
        // isBeforeDay puts its due date before the limit, which includes loans already overdue.
        limit.add(Calendar.DAY_OF_MONTH, DUE_DAYS);
        for (IssuedItem issuedItem : AccountInformations.getIssuedItems()) {
            if (DateUtils.isBeforeDay(issuedItem.getDueDate(), limit.getTime())) {
                String dueDate = Helper.germanStringFromDate(issuedItem.getDueDate(), false);
                notifyOnce("due" + issuedItem.getBarcode() + dueDate, getString(R.string.notificationDueItem, dueDate, issuedItem.getTitleVolRef()));
            }
        }
    }

    /**
     * Posts a notification with text unless alreadyNotifiedItems holds key, and records key there.
     */
    private void notifyOnce(String key, String text) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The stored set is copied because a set returned by getStringSet must not be changed in
        // place.
        Set<String> notifiedItems = new HashSet<>(prefs.getStringSet("alreadyNotifiedItems", new HashSet<String>()));
        // add returns false for a key that is already recorded, so a repeated key posts nothing
        // and leaves the preferences unwritten.
        if (notifiedItems.add(key)) {
            NotificationCompat.Builder builder = getNotificationBuilder();
            builder.setContentTitle(getString(R.string.app_name));
            builder.setContentText(text);
            // The id is the hash of today's date string joined with the key, so different keys
            // normally get different ids and do not replace each other's notifications.
            mNotificationManager.notify((getID() + key).hashCode(), builder.build());
            prefs.edit().putStringSet("alreadyNotifiedItems", notifiedItems).apply();
        }
    }

    @Override
    public void accountInformationsFetchFailed() {
        stopSelf();
    }

    @Override
    public void needLoginInformation() {
        stopSelf();
    }
    private NotificationCompat.Builder getNotificationBuilder() {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);

        Intent resultIntent = new Intent(this, AccountActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(AccountActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        // Tapping the notification opens AccountActivity on top of its parent stack.
        // FLAG_UPDATE_CURRENT reuses an existing PendingIntent and updates its extras.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);

        mBuilder.setAutoCancel(true);

        mBuilder.setColor(SLUBApp.getAppContext().getResources().getColor(R.color.slubDarkRed));
        mBuilder.setSmallIcon(R.drawable.book);

        return mBuilder;
    }

    private String getID() {

        Calendar calendar = Calendar.getInstance();
        long yearLong = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, hence the +1.
        long monthLong = calendar.get(Calendar.MONTH) + 1;
        long dayLong = calendar.get(Calendar.DAY_OF_MONTH);

        // The digits are joined without separators. For example, day 1 of month 12 and day 11 of
        // month 2 both produce a string starting "112".
        return "" + dayLong + monthLong + yearLong;
    }
}
