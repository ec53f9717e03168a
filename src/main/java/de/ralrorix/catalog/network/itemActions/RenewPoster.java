/*
 * Sends account item actions in the background on Android: renewing a list of issued items,
 * sending a renewal wish for one issued item, and deleting a list of reservations. Each public
 * method stores the caller's listener, cancels the previous task of the same kind, and starts a
 * new AsyncTask whose result reaches the listener on the UI thread. The renewal and delete tasks
 * go through SLUBAccountRequest and read a JSON status. The renewal wish posts a form body
 * directly and turns the returned HTML page into a plain message. All three task kinds share the
 * single listener field of the one shared instance.
 */
package de.ralrorix.catalog.network.itemActions;

import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.util.Log;

import de.ralrorix.catalog.account.model.AccountInformations;
import de.ralrorix.catalog.account.model.IssuedItem;
import de.ralrorix.catalog.account.model.ReservedItem;
import de.ralrorix.catalog.helper.Helper;
import de.ralrorix.catalog.listener.AccountItemActionListener;
import de.ralrorix.catalog.network.SLUBAccountRequest;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RenewPoster {
    /**
     * Created lazily by getInstance, so every caller uses the same object and the same task
     * fields.
     */
    private static RenewPoster instance;
    /**
     * Shared by all three task kinds and replaced on each call, so a task still running from an
     * earlier call reports to whichever listener was set last.
     */
    private AccountItemActionListener mItemActionListener;
    private RenewPosterTask mRenewPosterTask;
    private DeletePosterTask mDeletePosterTask;
    private RenewLLRequestPosterTask mRenewLLRequestPosterTask;
    private final static String RENEWILLREQUESTURL = "https://renewals.example/cgi-bin/renewWish.pl";
    private final static String RENEWURL = "https://renewals.example/cgi-bin/renew.pl";

    public static RenewPoster getInstance(){
        if(RenewPoster.instance == null){
            RenewPoster.instance = new RenewPoster();
        }
        return RenewPoster.instance;
    }

    private RenewPoster(){

    }

    public void renewSelectedIssuedItems(List<IssuedItem> toBeRenewedIssuedItems, AccountItemActionListener itemActionListener) {
        this.mItemActionListener = itemActionListener;
        // Cancelling with interruption means the earlier task's onPostExecute is not run, because
        // AsyncTask calls onCancelled instead, so only the newest renewal reaches the listener.
        if(mRenewPosterTask != null)
            mRenewPosterTask.cancel(true);
        mRenewPosterTask = new RenewPosterTask(toBeRenewedIssuedItems);
        mRenewPosterTask.execute();
    }

    public void renewSelectedLLRequest(IssuedItem toBeRenewedIssuedItem, AccountItemActionListener itemActionListener){
        this.mItemActionListener = itemActionListener;
        // The replace-the-previous rule is kept per task kind, so starting a renewal wish does not
        // cancel a running renewal or delete.
        if(this.mRenewLLRequestPosterTask != null)
            this.mRenewLLRequestPosterTask.cancel(true);
        this.mRenewLLRequestPosterTask = new RenewLLRequestPosterTask(toBeRenewedIssuedItem);
        this.mRenewLLRequestPosterTask.execute();
    }

    public void deleteReservedItems(List<ReservedItem>toBeDeletedReservedItems, AccountItemActionListener itemActionListener) {
        this.mItemActionListener = itemActionListener;
        if(this.mDeletePosterTask != null)
            this.mDeletePosterTask.cancel(true);
        this.mDeletePosterTask = new DeletePosterTask(toBeDeletedReservedItems);
        this.mDeletePosterTask.execute();
    }

    /**
     * Opens a POST connection to actionURLString and writes inputString as its UTF-8 body before
     * returning, so the caller only has to read the response. getOutputStream already connects, so
     * a later connect() has no further effect. I/O failures are thrown to the caller, which turns
     * them into a failed result.
     */
    @NonNull
    private HttpURLConnection getItemActionURLConnection(String inputString, String actionURLString) throws IOException {
        //Create URL

        URL actionURL = new URL(actionURLString);

        //Create connection
        HttpURLConnection conn = (HttpURLConnection) actionURL.openConnection();
        // Reading waits up to 20 s and connecting up to 30 s before a SocketTimeoutException ends
        // the request.
        conn.setReadTimeout(20000 /* milliseconds */);
        conn.setConnectTimeout(30000 /* milliseconds */);
        conn.setRequestMethod("POST");
        conn.setDoInput(true);
        conn.setDoOutput(true);

        OutputStream os = conn.getOutputStream();
        BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(os, "UTF-8"));
        writer.write(inputString);
        writer.flush();
        // Closing the writer flushes and ends the request body, and the response can only be read
        // after this.
        writer.close();
        os.close();
        return conn;
    }
    /*
    AsyncTask that posts a renewal request, loads the returned message and passes it on to be displayed to the user
     */
    private class RenewLLRequestPosterTask extends AsyncTask<Void, Void, Boolean>{
        private IssuedItem mToBeRenewedIssuedItem;
        private String mLLRequestMessage;

        public RenewLLRequestPosterTask(IssuedItem selectedIssuedItem) {
            this.mToBeRenewedIssuedItem = selectedIssuedItem;
            this.mLLRequestMessage = "";
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The builder holds only query parameters, so getEncodedQuery yields a form body such
            // as bc=...&clang=de&action=send&uid=..., with each value percent-encoded.
            Uri.Builder b = new Uri.Builder();
            b.appendQueryParameter("bc", this.mToBeRenewedIssuedItem.getBarcode());
            b.appendQueryParameter("clang", "de");
            b.appendQueryParameter("action", "send");
            // The member number comes from the stored account data, so member information must be
            // available before a renewal wish is sent.
            b.appendQueryParameter("uid", AccountInformations.getMemberInformation().getNumber());
            String inputString = b.build().getEncodedQuery();

            try {
                HttpURLConnection conn = getItemActionURLConnection(inputString, RENEWILLREQUESTURL);
                conn.connect();
                // Reading the input stream sends the request and waits for the reply, and an HTTP
                // error status makes getInputStream throw, which ends in the catch below.
                String httpResponseData = Helper.stringFromInputStream(conn.getInputStream());
                // The message is the text after the first closing table tag; adding 8, the length
                // of "</table>", starts the substring just past the tag.
                mLLRequestMessage = httpResponseData.substring(httpResponseData.indexOf("</table>")+8,httpResponseData.length());
                mLLRequestMessage = Helper.cleanStringFromString(String.valueOf(Helper.stripHTMLFromString(mLLRequestMessage)));
            }catch(Exception e){
                // Any failure, including a reply that cannot be cut as expected, is logged and
                // reported as false.
                Log.e("RenewPosterTask", "Exception", e);
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            // A failed request is reported as a failed action.
            if(success) {
                mItemActionListener.illRequestFinished(this.mLLRequestMessage);
            } else {
                failureWhileLoading(null);
            }
        }

        /**
         * The listener only learns that the action failed, because the description is not passed
         * on.
         */
        public void failureWhileLoading(String description){
            mItemActionListener.actionFailed();
        }
    }

    private class RenewPosterTask extends AsyncTask<Void, Void, Boolean>{
        private List<IssuedItem> mToBeRenewedIssuedItems;

        public RenewPosterTask(List<IssuedItem> selectedIssuedItems) {
            this.mToBeRenewedIssuedItems = selectedIssuedItems;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Each barcode goes under its own index key, counted from 0 in list order. For
            // example, two items give tx_slubaccount_account[renewals][0] and
            // tx_slubaccount_account[renewals][1], each holding its barcode.
            HashMap<String, String> parameters = new HashMap<String, String>();
            int counter= 0;
            for (IssuedItem currentIssuedItem:mToBeRenewedIssuedItems) {
                parameters.put("tx_slubaccount_account[renewals]["+counter+"]", currentIssuedItem.getBarcode());
                counter++;
            }
            JSONObject response = SLUBAccountRequest.requestWithActionAndParameters("renew", parameters);
            // A null response means the request failed, which counts as a failed renewal.
            if (response == null) {
                return false;
            }
            try {
                // The status may arrive as a number or as text, and both 1 and "1" count as
                // success. Any other value or type gives false, as does a missing status key,
                // which makes get throw JSONException.
                Object status  = response.get("status");
                if(status instanceof Integer){
                    return (Integer)status == 1; //=== 1 means success
                }else if(status instanceof String){
                    return status.equals("1"); //=== 1 means success
                }
            } catch (JSONException e) {

            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            if(success) {
                mItemActionListener.actionDidFinish();
            } else {
                failureWhileLoading(null);
            }
        }

        public void failureWhileLoading(String description){
            mItemActionListener.actionFailed();
        }
    }

    private class DeletePosterTask extends AsyncTask<Void, Void, Boolean>{
        private List<ReservedItem> mToBeDeletedItems;

        public DeletePosterTask(List<ReservedItem> selectedReservedItems) {
            this.mToBeDeletedItems = selectedReservedItems;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            HashMap<String, String> parameters = new HashMap<String, String>();
            int counter= 0;
            for (ReservedItem currentReservedItem:mToBeDeletedItems) {
                // The value joins barcode and position with an underscore, so barcode 123 at
                // position 2 gives "123_2".
                parameters.put("tx_slubaccount_account[delete]["+counter+"]", currentReservedItem.getBarcode()+"_"+currentReservedItem.getPos());
                counter++;
            }
            JSONObject response = SLUBAccountRequest.requestWithActionAndParameters("delete", parameters);
            // A null response means the request failed, and it counts as a failed delete.
            if (response == null) {
                return false;
            }
            try {
                Object status  = response.get("status");
                if(status instanceof Integer){
                    return (Integer)status == 1; //=== 1 means success
                }else if(status instanceof String){
                    return status.equals("1"); //=== 1 means success
                }
            } catch (JSONException e) {
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            // Success and failure both go to the listener that is shared with the renewal tasks.
            if(success) {
                mItemActionListener.actionDidFinish();
            } else {
                failureWhileLoading(null);
            }
        }

        public void failureWhileLoading(String description){
            mItemActionListener.actionFailed();
        }
    }
}
