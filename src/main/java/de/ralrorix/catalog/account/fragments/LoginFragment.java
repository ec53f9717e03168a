/*
 * Shows a login dialog with user number, password and a stay-logged-in option, and reports the
 * result to a LoginListener set by the caller. The positive button runs performLogin. It copies
 * the entered text into the shared Credentials instance, saves the checkbox state under "alwaysOn"
 * in "SLUBPrefs", and starts the account background alarm when the box is ticked, before it calls
 * loginInformationEntered. Cancelling through the negative button or back goes through onCancel to
 * didCancelLogin. Both callbacks do nothing when no listener has been set.
 */
package de.ralrorix.catalog.account.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;

import de.ralrorix.catalog.R;
import de.ralrorix.catalog.account.model.Credentials;
import de.ralrorix.catalog.listener.LoginListener;
import de.ralrorix.catalog.network.account.AccountBackgroundLoader;

public class LoginFragment extends DialogFragment {

    //region Fields
    private EditText mUserNumberEditText;
    private EditText mPasswordEditText;
    private CheckBox mStoreCredentialsCheckbox;
    private LoginListener mListener;
    //endregion

    //region Overriden methods
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes, so mListener, which is only set
        // through setLoginListener, survives a rotation.
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.login, null);

        mUserNumberEditText = (EditText) view.findViewById(R.id.userText);
        mPasswordEditText = (EditText) view.findViewById(R.id.passwordText);

        mStoreCredentialsCheckbox = (CheckBox) view.findViewById(R.id.stayLoggedInCB);
        // Each newly built dialog starts unticked, whatever was saved under "alwaysOn" before.
        mStoreCredentialsCheckbox.setChecked(false);

        RelativeLayout saveLoginRelativeLayout = (RelativeLayout) view.findViewById(R.id.saveLoginLayout);
        // A tap anywhere on the row flips the checkbox, not only a tap on the box itself.
        saveLoginRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mStoreCredentialsCheckbox.setChecked(!mStoreCredentialsCheckbox.isChecked());
            }
        });

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(view);

        builder.setPositiveButton(R.string.loginButtonLabel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                performLogin();
            }
        });

        builder.setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // cancel() rather than dismiss(), so that onCancel runs and the listener hears of
                // the cancellation.
                dialog.cancel();
            }
        });

        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        didCancelLogin();
    }
    //endregion

    //region Convenience methods
    public void setLoginListener(LoginListener listener){
        mListener = listener;
    }
    //endregion

    //region callbacks
    protected void performLogin(){
        if (mListener != null){
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the keyboard before the listener takes over, using the password field's
            // window.
            imm.hideSoftInputFromWindow(mPasswordEditText.getWindowToken(), 0);

            Credentials.getInstance().setUsername(mUserNumberEditText.getText().toString());
            Credentials.getInstance().setPassword(mPasswordEditText.getText().toString());

            SharedPreferences.Editor editor = getActivity().getSharedPreferences("SLUBPrefs", Context.MODE_PRIVATE).edit();
            // Written on every login, so an unticked box stores false and replaces an earlier
            // true.
            editor.putBoolean("alwaysOn", mStoreCredentialsCheckbox.isChecked());
            editor.apply();

            if (mStoreCredentialsCheckbox.isChecked()){
                AccountBackgroundLoader.setServiceAlarm(getActivity(), true);
            }

            // Called last, after credentials and preference are in place, so the listener can
            // already read them.
            mListener.loginInformationEntered();
        }
    }

    protected void didCancelLogin(){
       if (mListener != null){
           mListener.didCancelLogin();
        }
    }
    //endregion

}
