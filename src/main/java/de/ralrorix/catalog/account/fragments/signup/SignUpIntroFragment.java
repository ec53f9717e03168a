package de.ralrorix.catalog.account.fragments.signup;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import de.ralrorix.catalog.R;
import de.ralrorix.catalog.base_components.SLUBBaseFragment;
import de.ralrorix.catalog.listener.SignUpFlowListener;

/**
 * First screen of the sign-up flow; its only action hands over to the person step through the
 * host's SignUpFlowListener.
 */
public class SignUpIntroFragment extends SLUBBaseFragment {
    //region Fields
    private SignUpFlowListener mCallback;
    //endregion

    //region Overriden Methods
    @Override
    protected int getFragmentLayout() {
        return R.layout.fragment_signup_intro;
    }

    @Override
    public int fragmentIndex() {
        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = super.onCreateView(inflater, container, savedInstanceState);

        Button nextButton = (Button) fragmentView.findViewById(R.id.signupshowpersonbutton);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mCallback is set in onAttach, which runs before any click can arrive.
                mCallback.onPersonSelected();
            }
        });

        return fragmentView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // A host that does not implement SignUpFlowListener fails here at attach, with its
            // name in the message, rather than at the button tap.
            mCallback = (SignUpFlowListener) mActivity;
        } catch (ClassCastException e) {
            throw new ClassCastException(mActivity.toString()
                    + " must implement SignUpFlowListener");
        }
    }

    @Override
    public void onAttach(Context context) {
        // Same check for the Context overload, so the callback is set whichever overload the
        // platform calls.
        super.onAttach(context);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mCallback = (SignUpFlowListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement SignUpFlowListener");
        }
    }
    //endregion
}
