/*
 * Dialog that lets the user choose a pickup location and then reserve or request the item whose
 * barcode and action came in as arguments. If no credentials are stored, it shows a spinner and a
 * LoginFragment first, and after authentication it rebuilds the list dialog. For a reservation the
 * location list is fixed; for a request PickUpPointsForRequestTask fetches it from the account
 * service. Choosing a row starts ReserveItemRequest or RequestItemTask, which sends the request
 * off the main thread and posts the response message as a toast. setContext must be called before
 * any task runs, because the tasks use mContext for handlers and toasts.
 */
package de.ralrorix.catalog.search.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.ralrorix.catalog.R;
import de.ralrorix.catalog.SLUBApp;
import de.ralrorix.catalog.account.fragments.LoginFragment;
import de.ralrorix.catalog.account.model.Credentials;
import de.ralrorix.catalog.helper.JSONToInternalDataModel;
import de.ralrorix.catalog.helper.SLUBToast;
import de.ralrorix.catalog.listener.AccountControllerListener;
import de.ralrorix.catalog.listener.LoginListener;
import de.ralrorix.catalog.network.SLUBAccountRequest;
import de.ralrorix.catalog.network.account.AccountController;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemActionFragment extends DialogFragment implements LoginListener, AccountControllerListener {

	/**
	 * Both argument keys are read in onCreate, so getArguments must be non-null and should hold
	 * both.
	 */
	public static final String BARCODE_KEY = "BARCODE";
	public static final String ACTION_KEY = "ACTION";

	/**
	 * These are the two values ACTION_KEY may hold. Any other action leaves the list empty, and
	 * tapping a row does nothing.
	 */
	public static final String sReserveActionKey = "reserve";
	public static final String sRequestActionKey = "request";

	private AlertDialog mAlertDialog;

	private ProgressDialog mProgressDialog;

	/**
	 * Set through setContext, not from the attached activity. The tasks use it for their main
	 * looper, toasts and resources.
	 */
	private Context mContext;

	private PickUpPointsForRequestTask task;

	private String mAction;

	private String mBarcode;

	private LocationAdapter mListAdapter;

	public void setContext(Context context) {
		mContext = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The retained instance keeps the barcode, the action and the dialog fields across
		// configuration changes.
		setRetainInstance(true);
		Bundle bundle = this.getArguments();
		mBarcode = bundle.getString(BARCODE_KEY);
		mAction = bundle.getString(ACTION_KEY);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The progress dialog is created here; prepareDialog and the tasks show and dismiss it.
		mProgressDialog = new ProgressDialog(getActivity());
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setCanceledOnTouchOutside(false);
		return prepareDialog();
	}

	private AlertDialog prepareDialog() {

		// Dismissing first lets userIsAuthenticated run prepareDialog again without leaving the
		// spinner up.
		mProgressDialog.dismiss();

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		mListAdapter = new LocationAdapter(getActivity(), R.layout.pickuppointspinneritem, new ArrayList<String>());

		// Without stored credentials the dialog gets no list, only the title and the cancel
		// button. The spinner stays until login succeeds or is cancelled.
		if (!Credentials.getInstance().storedInPrefs()) {
			mProgressDialog.show();
			showLoginDialog();
		} else {
			if (mAction.equals(sReserveActionKey)) {
				ArrayList<String> mLocationNames = new ArrayList<>();

				// Fixed reservation locations. getView shows each one as the matching string
				// resource, if one exists, or as the shortcut itself.
				mLocationNames.add("zell1");
				mLocationNames.add("bebel1");
				mLocationNames.add("berg1");
				mLocationNames.add("fied1");
				mLocationNames.add("tha1");
				mLocationNames.add("zell9");

				mListAdapter.updateList(mLocationNames);
			} else if (mAction.equals(sRequestActionKey)) {
				// Request mode starts with an empty list, which the task fills asynchronously.
				task = new PickUpPointsForRequestTask(mContext);
				task.execute();
			}

			// which is the row index into the adapter's current list, so it maps to the shortcut
			// shown in that row.
			builder.setAdapter(mListAdapter, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (mAction.equals(sReserveActionKey)) {
						ReserveItemRequest reserveTask = new ReserveItemRequest(mListAdapter.getObject(which), mBarcode);
						reserveTask.execute();
					} else if (mAction.equals(sRequestActionKey)) {
						RequestItemTask requestTask = new RequestItemTask(mListAdapter.getObject(which));
						requestTask.execute();
					}
				}
			});
		}
		builder.setTitle(R.string.selectPickUpPoint);
		builder.setCancelable(true);
		mAlertDialog = builder.create();
		// The cancel button is added in both branches, so the login path can be backed out of too.
		mAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getActivity().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		return mAlertDialog;
	}

	/**
	 * The host must be a FragmentActivity; LoginFragment is shown with the platform
	 * FragmentManager, not the support one.
	 */
	void showLoginDialog() {
		FragmentActivity fragmentActivity = (FragmentActivity) getActivity();
		FragmentManager fragmentManager = fragmentActivity.getFragmentManager();
		LoginFragment slubLoginFragment = new LoginFragment();
		// This fragment receives the login callbacks that follow.
		slubLoginFragment.setLoginListener(this);
		slubLoginFragment.show(fragmentManager, null);
	}

	@Override
	public void loginInformationEntered() {
		// The outcome comes back through userIsAuthenticated or userIsNotAuthenticated.
		AccountController.getInstance().authenticateUser(this);
	}

	@Override
	public void userIsAuthenticated() {
		// The dialog without a list is replaced by a freshly built one, which now takes the
		// credentials branch and is shown directly.
		mAlertDialog.dismiss();
		mAlertDialog = prepareDialog();
		mAlertDialog.show();

	}

	@Override
	public void userIsNotAuthenticated() {
		// A failed authentication asks for the login again, and the spinner stays visible.
		showLoginDialog();
	}

	@Override
	public void needsLoginInformation() {
		showLoginDialog();
	}

	@Override
	public void didCancelLogin() {
		// Cancelling the login closes both the spinner and this dialog.
		mProgressDialog.dismiss();
		dismiss();
	}

	private class PickUpPointsForRequestTask extends AsyncTask<Void, Void, Boolean> {

		private JSONObject response;
		private final Context mContext;
		private ArrayList<String> locationNames;

		/**
		 * Creates a task loading the pickup points for requesting an item.
		 */
		public PickUpPointsForRequestTask(Context context) {
			mContext = context;
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			// doInBackground runs off the main thread, so showing the spinner is posted to the
			// main looper.
			Handler mainHandler = new Handler(mContext.getMainLooper());

			Runnable myRunnable = new Runnable() {
				@Override
				public void run() {
					mProgressDialog.show();
				}
			};
			mainHandler.post(myRunnable);

			HashMap<String, String> parameters = new HashMap<>();
			parameters.put("tx_slubaccount_account[barcode]", mBarcode);
			response = SLUBAccountRequest.requestWithActionAndParameters("pickup", parameters);

			// A null response counts as a failure, and onPostExecute then shows the network error
			// toast.
			if (response == null) {
				return false;
			} else {
				return true;
			}
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			super.onPostExecute(success);

			// Each run starts a fresh list. On failure the adapter gets an empty list; on a JSON
			// error it keeps the entries read before the error.
			locationNames = new ArrayList<>();

			if (success) {
				try {
					// The response is expected to hold a "PickupPoints" array of strings.
					JSONArray pickupPointArray = response.getJSONArray("PickupPoints");
					for (int i = 0; i < pickupPointArray.length(); i++) {
						String locationName = pickupPointArray.getString(i);
						locationNames.add(locationName);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				SLUBToast.showSLUBToast(mContext.getString(R.string.networkFailure), false, mContext);
			}

			Handler mainHandler = new Handler(mContext.getMainLooper());
			Runnable myRunnable = new Runnable() {
				@Override
				public void run() {
					mListAdapter.updateList(locationNames);
					mProgressDialog.dismiss();
				}
			};
			mainHandler.post(myRunnable);
		}
	}

	private class ReserveItemRequest extends AsyncTask<Void, Void, Boolean> {

		private String mLocation;
		/**
		 * This task carries its own barcode, whereas RequestItemTask reads the fragment's
		 * mBarcode.
		 */
		private String mBarcode;

		public ReserveItemRequest(String location, String barcode) {
			mLocation = location;
			mBarcode = barcode;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			HashMap<String, String> parameters = new HashMap<String, String>();
			parameters.put("tx_slubaccount_account[barcode]", mBarcode);
			parameters.put("tx_slubaccount_account[PickupBranch]", mLocation);

			final JSONObject response = SLUBAccountRequest.requestWithActionAndParameters("reserve", parameters);

			// The request runs on the background thread, and the toast is posted to the main
			// looper.
			Handler mainHandler = new Handler(mContext.getMainLooper());

			Runnable myRunnable = new Runnable() {
				@Override
				public void run() {
					String message = JSONToInternalDataModel.JSONObjectToString("message", response);
					// Each "|" in the server message becomes a line break, so "a|b" shows as two
					// lines.
					message = message.replace("|", "\n");
					SLUBToast.showSLUBToast(message, true, mContext);
				}
			};
			mainHandler.post(myRunnable);

			// The task always returns true; the outcome is reported only through the toast text.
			return true;
		}
	}

	private class RequestItemTask extends AsyncTask<Void, Void, Boolean> {

		private String mLocation;

		public RequestItemTask(String location) {
			mLocation = location;
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			HashMap<String, String> parameters = new HashMap<String, String>();
			parameters.put("tx_slubaccount_account[barcode]", mBarcode);
			// The pickup point uses the key pickupPoint here, while a reservation uses
			// PickupBranch; the action is "stackRequest".
			parameters.put("tx_slubaccount_account[pickupPoint]", mLocation);

			final JSONObject response = SLUBAccountRequest.requestWithActionAndParameters("stackRequest", parameters);

			Handler mainHandler = new Handler(mContext.getMainLooper());

			Runnable myRunnable = new Runnable() {
				@Override
				public void run() {
					String message = JSONToInternalDataModel.JSONObjectToString("message", response);
					message = message.replace("|", "\n");
					SLUBToast.showSLUBToast(message, true, mContext);
				}
			};
			mainHandler.post(myRunnable);

			return true;
		}
	}

	/**
	 * Keeps its own list reference, which updateList swaps out. getCount, getObject and getView
	 * all read that reference, not ArrayAdapter's internal list.
	 */
	private class LocationAdapter extends ArrayAdapter<String> {

		private ArrayList<String> objects;

		public LocationAdapter(Context context, int textViewResourceId, ArrayList<String> objects) {
			super(context, textViewResourceId, objects);
			this.objects = objects;
		}

		public void updateList(ArrayList<String> locationList) {
			objects = locationList;
			// notifyDataSetChanged makes the dialog list re-read getCount and getView for the new
			// list.
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return objects.size();
		}

		public String getObject(int index) {
			return objects.get(index);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A new row is inflated on every call; convertView is not reused.
			View v = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.pickuppointspinneritem, null);

			String locationShortcut = objects.get(position);

			if (locationShortcut != null) {

				TextView locationTextView = (TextView) v.findViewById(R.id.spinnerItem);
				locationTextView.setText(locationShortcut);

				// show the localized name if a string resource exists for the shortcut
				int id = SLUBApp.getAppContext().getResources()
						.getIdentifier(locationShortcut, "string", SLUBApp.getAppContext().getPackageName());
				// An id of 0 means no resource is named like the shortcut. The second test catches
				// a shortcut whose text equals the returned id. Either way the raw text is shown,
				// with each " ; " turned into a line break.
				if (id == 0 || locationShortcut.equals("" + id)) {
					locationTextView.setText(locationShortcut.replace(" ; ", "\n"));
				} else {
					locationTextView.setText(SLUBApp.getAppContext().getString(id));
				}

			}
			return v;
		}
	}
}
