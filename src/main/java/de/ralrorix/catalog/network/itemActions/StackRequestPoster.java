/*
 * Holds the one shared request state for a stack request and reports its outcome through a
 * StackRequestPosterListener. performActionOfItem stores the item, pickup choice, record ID and
 * listener, resets the network-failure flag, and then replaces any running task with a new one.
 * The task's onPostExecute reads these fields from the outer instance on the UI thread.
 */
package de.ralrorix.catalog.network.itemActions;

import android.os.AsyncTask;

import de.ralrorix.catalog.listener.StackRequestPosterListener;

import org.json.JSONObject;

public class StackRequestPoster  {
    private int selectedPickupSTO;
    private String recordID;
    private boolean networkFailure;
    private StackRequestPosterListener listener;
    private JSONObject item;
    private StackRequestPosterTask stackRequestPosterTask;
    private String message;
    private static StackRequestPoster instance;


    public static StackRequestPoster getInstance(){
        if(StackRequestPoster.instance == null){
            StackRequestPoster.instance = new StackRequestPoster();
        }
        return StackRequestPoster.instance;
    }

    private StackRequestPoster(){

    }

    public void performActionOfItem(JSONObject item, int selectedPickupSTO, String recordID, StackRequestPosterListener listener) {
        this.item = item;
        this.selectedPickupSTO = selectedPickupSTO;
        this.recordID = recordID;
        this.networkFailure = false;
        this.listener = listener;
        // Without a listener the fields are still stored, but no task starts, because the result
        // could not be delivered.
        if(listener != null){
            if(this.stackRequestPosterTask != null)
                this.stackRequestPosterTask.cancel(true);
            this.stackRequestPosterTask = new StackRequestPosterTask();
            this.stackRequestPosterTask.execute((Void[])null);
        }
    }


    private class StackRequestPosterTask extends AsyncTask<Void,Void, Boolean> {
        public StackRequestPosterTask(){

        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // On success the stored message is passed on. On failure the listener is called only
            // when no network failure was flagged.
            if (success) {
                listener.stackRequestMessage(message);
            }else{
                if(!networkFailure){
                    listener.failureWhileLoading(null);
                }
            }
        }

    }
}
