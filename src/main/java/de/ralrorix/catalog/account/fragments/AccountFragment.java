/*
 * Shows a library account either as a login form or as an expandable list of issued and reserved
 * items, switching between them as account data loads, fails or is cleared. onResume calls
 * checkIfRefreshIsNeeded, which reuses data saved on disk if it is under three hours old and
 * otherwise calls fetchAccountInformation. That method locks the refresh and logout controls,
 * starts the spinner and asks AccountInformationsController for data, with this fragment as the
 * listener. The listener callbacks then unlock the controls or bring back the login form. Tapping
 * child rows opens a multi-select action mode, and a long press opens a context menu. Both act on
 * the selection held by AccountListAdapter and pass it to AccountActionManager to renew or delete.
 */
package de.ralrorix.catalog.account.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.ActionMode;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.ContextMenu;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import de.ralrorix.catalog.R;
import de.ralrorix.catalog.SLUBApp;
import de.ralrorix.catalog.account.AccountActionManager;
import de.ralrorix.catalog.account.AccountActivity;
import de.ralrorix.catalog.account.SignUpActivity;
import de.ralrorix.catalog.account.adapter.AccountListAdapter;
import de.ralrorix.catalog.account.model.AccountInformations;
import de.ralrorix.catalog.account.model.Credentials;
import de.ralrorix.catalog.account.model.IssuedItem;
import de.ralrorix.catalog.base_components.SLUBBaseFragment;
import de.ralrorix.catalog.helper.Helper;
import de.ralrorix.catalog.helper.SLUBSwipeRefreshLayout;
import de.ralrorix.catalog.listener.AccountInformationsListener;
import de.ralrorix.catalog.listener.LoginListener;
import de.ralrorix.catalog.network.account.AccountBackgroundLoader;
import de.ralrorix.catalog.network.account.AccountController;
import de.ralrorix.catalog.network.account.AccountInformationsController;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;

public class AccountFragment extends SLUBBaseFragment implements SwipeRefreshLayout.OnRefreshListener, AccountInformationsListener, LoginListener {

    /**
     * Item ids for the long-press context menu, added in onCreateContextMenu and matched in
     * onContextItemSelected; the action mode uses menu resource ids instead.
     */
    public static final short MENU_RENEW = 0;
    public static final short MENU_CALENDAR = 1;
    public static final short MENU_DELETE = 2;

    /**
     * Scroll position saved in onPause: mIndex is the first visible row and mTop its pixel offset;
     * -1 means nothing was saved, and setMenuVisibility restores only when mIndex is not -1.
     */
    private int mTop;
    private int mIndex = -1;

    private EditText mUserNumberText;
    private EditText mUserPasswordText;
    private CheckBox mStayLoggedInCheckbox;
    private Button mSignInButton;
    private ScrollView mEmptyAccountScrollViewContainer;
    private SwipeRefreshLayout mListViewContainer;

    private Animation mAnimation;

    private AccountActionManager mAccountActionManager;

    private ExpandableListView mExpandableListView;
    private AccountListAdapter mAccountListAdapter;
    private SLUBSwipeRefreshLayout mSwipeLayout;

    /**
     * Non-null only while the multi-select action mode is showing; the first child tap creates it
     * and onDestroyActionMode clears it.
     */
    private ActionMode mActionMode;
    private ActionMode.Callback mActionModeCallback;

    /**
     * The custom action views are inflated once in prepareOptionMenuActionViews and kept across
     * later menu preparations; the refresh view carries the spinning animation.
     */
    private ImageView mRefreshActionView;
    private ImageView mRefreshTransparentImageView;
    private ImageView mLogoutActionView;
    private ImageView mLogoutTransparentImageView;
    /**
     * Null until onPrepareOptionsMenu runs, which is why fetchAccountInformation,
     * showEmptyAccountView and didFetchAccountInformation check for null before changing menu
     * state.
     */
    private MenuItem mRefreshItem;
    private MenuItem mLogoutItem;


    @Override
    protected int getFragmentLayout() {
        return R.layout.fragment_account;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the fragment's onCreateOptionsMenu and onPrepareOptionsMenu would not be
        // called.
        setHasOptionsMenu(true);
        actionBarTitle = getString(R.string.Account);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The action mode callback is created before the list is wired up, so it already exists
        // when the first child tap passes it to startSupportActionMode.
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        initActionModeCallback();
        initExpandableListView(rootView);

        mEmptyAccountScrollViewContainer = (ScrollView) rootView.findViewById(R.id.emptyAccountScrollViewContainer);
        mUserNumberText = (EditText) rootView.findViewById(R.id.userText);
        mUserPasswordText = (EditText) rootView.findViewById(R.id.passwordText);
        mStayLoggedInCheckbox = (CheckBox) rootView.findViewById(R.id.stayLoggedInCB);

        // One watcher serves both fields and checks the button again after every edit, so the
        // button is enabled only while both fields are non-empty.
        TextWatcher textChangedWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                shouldEnableSignInButton();
            }
        };

        mUserNumberText.addTextChangedListener(textChangedWatcher);
        mUserPasswordText.addTextChangedListener(textChangedWatcher);

        mSignInButton = (Button) rootView.findViewById(R.id.signinbutton);
        mSignInButton.setOnClickListener(signInButtonClickListener());

        TextView signUpMessageView = (TextView) rootView.findViewById(R.id.signupmessage);
        // The view is null-checked, so a layout without it simply gets no sign-up link.
        if (signUpMessageView != null) {
            Spannable spannableMessageString;
            // If no "signupcode" is stored, the text has two lines and only the first is coloured
            // and underlined. With a 12-character first line, the spans cover indices 0 to 11 and
            // leave out the newline and the second line. If a code is stored, one coloured line
            // points to the saved sign-up details; either way a tap opens SignUpActivity.
            if (Helper.stringFromSharedPreferences("signupcode").equals("")) {
                String noUserString = getResources().getString(R.string.noUserYetString);
                String simplyRegisterString = getResources().getString(R.string.simplyRegisterString);
                spannableMessageString = new SpannableString(noUserString + "\n" + simplyRegisterString);
                spannableMessageString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.slubDarkBlue)), 0, noUserString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableMessageString.setSpan(new UnderlineSpan(), 0, noUserString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                // The trailing newline is part of the string, so the colour span, which runs to
                // its length, covers it too.
                String seeSignUpDetailsString = getResources().getString(R.string.showsignupdetails) + "\n";
                spannableMessageString = new SpannableString(seeSignUpDetailsString);
                spannableMessageString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.slubDarkBlue)), 0, seeSignUpDetailsString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            signUpMessageView.setText(spannableMessageString);
            signUpMessageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSignUpFlow();
                }
            });
        }
        return rootView;
    }

    @NonNull
    private View.OnClickListener signInButtonClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // HIDE_IMPLICIT_ONLY hides the keyboard only if it was not opened explicitly.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
                // The typed values go into the Credentials singleton before
                // loginInformationEntered starts the fetch.
                Credentials.getInstance().setUsername(mUserNumberText.getText().toString());
                Credentials.getInstance().setPassword(mUserPasswordText.getText().toString());
                SharedPreferences prefs = getActivity().getSharedPreferences("SLUBPrefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                // "alwaysOn" is saved in SLUBPrefs, and onStop reads it to decide whether to reset
                // Credentials; when it is checked, the AccountBackgroundLoader alarm is also
                // enabled.
                editor.putBoolean("alwaysOn", mStayLoggedInCheckbox.isChecked());
                editor.apply();
                if (mStayLoggedInCheckbox.isChecked()) {
                    AccountBackgroundLoader.setServiceAlarm(getActivity(), true);
                }
                loginInformationEntered();
            }
        };
    }

    public void showSignUpFlow() {
        this.startActivity(new Intent(mActivity, SignUpActivity.class));
    }

    public void shouldEnableSignInButton() {
        // For example, a user number "123" with an empty password leaves the button disabled.
        mSignInButton.setEnabled(mUserPasswordText.getText().length() != 0 && mUserNumberText.getText().length() != 0);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * This is called on every resume, and each call wraps the current adapter in a new
     * AccountActionManager. Example: at 15:00 the cutoff is 12:00, so a last refresh at 11:59
     * triggers a network fetch, while one at 12:30 loads from disk.
     */
    private void checkIfRefreshIsNeeded() {
        mAccountActionManager = new AccountActionManager(mAccountListAdapter);
        // First check if there are no information in the sharedprefs or if they are too old to reuse them.
        long epochMillis = Helper.longFromSharedPreferences("lastAccountInformationRefresh");
        Calendar cal = Calendar.getInstance();
        // Subtracting three from HOUR_OF_DAY moves the whole timestamp back three hours, rolling
        // over into the previous day when needed.
        cal.add(Calendar.HOUR_OF_DAY, -3);
        long epochMillis3HBefore = cal.getTimeInMillis();
        if (epochMillis < epochMillis3HBefore) {
            fetchAccountInformation();
        } else {
            AccountInformations.loadAccountInformationFromDisk();
            // The adapter is refreshed from the data just loaded from disk. A missing or empty
            // member number still forces a network fetch, so an empty cache never hides the login.
            mAccountListAdapter.didFetchAccountInformation();
            if (AccountInformations.getMemberInformation().getNumber() == null || AccountInformations.getMemberInformation().getNumber().equals("")) {
                fetchAccountInformation();
            } else {
                hideEmptyAccountView();
            }
        }
    }

    private void initExpandableListView(View rootView) {
        mListViewContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.accountSwipeContainer);
        mExpandableListView = (ExpandableListView) rootView.findViewById(R.id.AccountExpandableList);
        // A null group indicator and divider remove the list's default arrow and separator lines.
        mExpandableListView.setGroupIndicator(null);
        mExpandableListView.setDivider(null);
        // The cast means this fragment must be hosted by an AccountActivity, or a
        // ClassCastException is thrown.
        mAccountListAdapter = new AccountListAdapter((AccountActivity) mActivity, this, mExpandableListView);
        mExpandableListView.setAdapter(mAccountListAdapter);
        mExpandableListView.setChoiceMode(ExpandableListView.CHOICE_MODE_MULTIPLE);
        // The context menu starts out registered. Child taps unregister it while the action mode
        // is open, so a long press does not open a second selection UI over it.
        registerForContextMenu(mExpandableListView);
        setupOnChildViewListener();
        initSwipeLayout(rootView);
        setupOnScrollListener();
        // Brings back the group expansion that onPause and onStop saved.
        mAccountListAdapter.restoreExpandedState();
    }

    private void setupOnChildViewListener() {
        mExpandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                // The first tap starts the action mode and turns off long-press menus. invalidate
                // then makes onPrepareActionMode recheck renew and delete for the new selection.
                if (mActionMode == null) {
                    mActionMode = mActivity.startSupportActionMode(mActionModeCallback);
                    unregisterForContextMenu(mExpandableListView);
                }
                long packedPosition = ExpandableListView.getPackedPositionForChild(groupPosition, childPosition);
                mAccountListAdapter.didSelectItemAtPosition(packedPosition);
                mActionMode.invalidate();
                // If the adapter's selection is empty after handling the tap, the action mode is
                // closed and the long-press menu is registered again.
                if (mAccountListAdapter.getSelectedItems().size() == 0) {
                    if (mActionMode != null) {
                        mActionMode.finish();
                        registerForContextMenu(mExpandableListView);
                    }
                }

                return true;
            }
        });
    }

    private void setupOnScrollListener() {
        mExpandableListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Pull-to-refresh is allowed only when the list is at its very top. For example,
                // if firstVisibleItem is 0 but that row's top is at -15px, it is disabled so the
                // gesture scrolls the list instead. An empty list counts as position 0, so refresh
                // stays enabled.
                int topRowVerticalPosition =
                        (mExpandableListView == null || mExpandableListView.getChildCount() == 0) ?
                                0 : mExpandableListView.getChildAt(0).getTop();
                mSwipeLayout.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
            }
        });
    }

    private void initSwipeLayout(View rootView) {
        // This is the same view id as mListViewContainer: one reference controls visibility, and
        // this one, typed as the subclass, receives the list and the refresh callback.
        mSwipeLayout = (SLUBSwipeRefreshLayout) rootView.findViewById(R.id.accountSwipeContainer);
        mSwipeLayout.setExpandableListView(mExpandableListView);
        mSwipeLayout.setOnRefreshListener(this);
    }

    private void initActionModeCallback() {
        mActionModeCallback = new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.actionmodemenu, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Both actions start disabled. Renew is enabled if any selected issued item is
                // renewable, and delete if any selected item is in the reserved group. Each packed
                // position is split into its group and child.
                MenuItem renewItem = menu.findItem(R.id.menu_renew);
                renewItem.setEnabled(false);
                MenuItem deleteItem = menu.findItem(R.id.menu_delete);
                deleteItem.setEnabled(false);
                for (long selectedItem : mAccountListAdapter.getSelectedItems()) {
                    int groupPos = ExpandableListView.getPackedPositionGroup(selectedItem);
                    int childPos = ExpandableListView.getPackedPositionChild(selectedItem);

                    if (mAccountListAdapter.isIssuedItemAtPosition(groupPos)) {
                        if (mAccountListAdapter.isRenewableIssuedItem(groupPos, childPos)) {
                            renewItem.setEnabled(true);
                        }
                    } else if (mAccountListAdapter.isReservedItemAtPosition(groupPos)) {
                        deleteItem.setEnabled(true);
                    }
                }
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_delete:
                        // Both actions take the adapter's current selection and then finish the
                        // mode, which runs onDestroyActionMode.
                        ArrayList itemsToDelete = mAccountListAdapter.getSelectedReservedItems();
                        mAccountActionManager.deleteSelectedItems(itemsToDelete);
                        mode.finish();
                        return true;
                    case R.id.menu_renew:
                        ArrayList<IssuedItem> itemsToBeRenewed = mAccountListAdapter.getSelectedIssuedItems();
                        mAccountActionManager.renewSelectedItems(itemsToBeRenewed);
                        mode.finish();
                        return true;
                    default:
                        return false;
                }
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Cleared so the next child tap starts a fresh action mode rather than reusing a
                // finished one; the long-press context menu is back however the mode ended.
                mActionMode = null;
                registerForContextMenu(mExpandableListView);
            }
        };

    }

    @Override
    public void onRefresh() {
        // The list is disabled so it cannot be tapped during the refresh;
        // didFetchAccountInformation enables it again.
        mExpandableListView.setEnabled(false);
        fetchAccountInformation();
    }

    @Override
    public void onPause() {
        super.onPause();
        mAccountListAdapter.saveExpandedSectionState();
        // Any error while reading the position is printed and swallowed, and mIndex and mTop keep
        // their earlier values.
        try {
            mIndex = mExpandableListView.getFirstVisiblePosition();
            View v = mExpandableListView.getChildAt(0);
            mTop = (v == null) ? 0 : v.getTop();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        mAccountListAdapter.saveExpandedSectionState();
        // The default is false, so if the preference was never written, the credentials are reset
        // whenever the fragment stops.
        if (!SLUBApp.getAppContext().getSharedPreferences("SLUBPrefs", Context.MODE_PRIVATE).getBoolean("alwaysOn", false)) {
            Credentials.getInstance().reset();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        checkIfRefreshIsNeeded();
        mAccountListAdapter.restoreExpandedState();
    }


    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        if (menuVisible && isResumed()) {
            // Only null triggers a fetch here, while checkIfRefreshIsNeeded also treats an empty
            // number as missing.
            if (AccountInformations.getMemberInformation().getNumber() == null) {
                fetchAccountInformation();
            }
            if (mIndex != -1) {
                hideEmptyAccountView();
                mExpandableListView.setSelectionFromTop(mIndex, mTop);
            }
        }

        if (!menuVisible) {
            if (mActionMode != null) {
                mActionMode.finish();
            }
            if (mRefreshActionView != null) {
                mRefreshActionView.clearAnimation();
            }
        }
    }

    @Override
    public int fragmentIndex() {
        return 2;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The base class check stops the account items from being inflated twice into the same
        // menu.
        if (!super.menuItemsAlreadyVisible(menu)) {
            inflater.inflate(R.menu.accountactionbarmenu, menu);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The action views must exist before the refresh item is looked up, so the item can take
        // the custom spinning view.
        prepareOptionMenuActionViews();
        mRefreshItem = menu.findItem(R.id.menu_refresh);
        if (mRefreshItem != null) {
            mRefreshItem.setActionView(mRefreshActionView);
        }
        mLogoutItem = menu.findItem(R.id.menu_logout);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean eventConsumed = true;
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // The enabled checks stop a second fetch while one is running, because
                // fetchAccountInformation disables the refresh item until the result arrives.
                if (mRefreshItem.isEnabled()) {
                    fetchAccountInformation();
                }
                break;
            case R.id.menu_logout:
                if (mLogoutItem.isEnabled()) {
                    performLogout();
                }
                break;
            default:
                eventConsumed = super.onOptionsItemSelected(item);
                break;
        }
        return eventConsumed;
    }

    /**
     * Clears the list, logs out through the controller and shows the login form, which also
     * disables logout and re-enables refresh.
     */
    private void performLogout() {
        mAccountListAdapter.clearItems();
        AccountController.getInstance().performLogout();
        showEmptyAccountView();
    }

    private void prepareOptionMenuActionViews() {

        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (mRefreshActionView == null) {
            mRefreshActionView = (ImageView) inflater.inflate(R.layout.refreshactionview, null);
            mRefreshActionView.setContentDescription(getText(R.string.actionbar_refresh));

            // Taps on the custom view do not reach onOptionsItemSelected, so the same enabled
            // check is repeated here.
            mRefreshActionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mRefreshItem.isEnabled()) {
                        fetchAccountInformation();
                    }
                }
            });
        }
        if (mAnimation == null) {
            mAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.refreshrotation);
            // INFINITE keeps the icon spinning until clearAnimation is called by
            // didFetchAccountInformation, showEmptyAccountView or setMenuVisibility.
            mAnimation.setRepeatCount(Animation.INFINITE);
        }
        if (mLogoutActionView == null) {
            mLogoutActionView = (ImageView) inflater.inflate(R.layout.logoutactionview, null);
            // Taps on the custom logout view call the controller's logout directly, guarded by the
            // menu item's enabled state.
            mLogoutActionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mLogoutItem.isEnabled()) {
                        AccountController.getInstance().performLogout();
                    }
                }
            });
        }
        if (mRefreshTransparentImageView == null) {
            mRefreshTransparentImageView = (ImageView) inflater.inflate(R.layout.transparentactionview, null);
        }
        if (mLogoutTransparentImageView == null) {
            mLogoutTransparentImageView = (ImageView) inflater.inflate(R.layout.transparentactionview, null);
        }
    }

    /**
     * Keeps only the selected positions the adapter resolves to an issued item and skips any null
     * result. It then opens one calendar editor per item, as an all-day event at the due date
     * titled with getTitleVolRef; three items open three editors.
     */
    public void addItemsToCalendar() {
        LinkedList<IssuedItem> itemsToBeAddedToCalendar = new LinkedList<IssuedItem>();
        for (long selectedItem : mAccountListAdapter.getSelectedItems()) {
            IssuedItem issuedItem = mAccountListAdapter.getIssuedItem(selectedItem);
            if (issuedItem != null) {
                itemsToBeAddedToCalendar.add(issuedItem);
            }
        }
        for (IssuedItem item : itemsToBeAddedToCalendar) {
            Intent intent = new Intent(Intent.ACTION_EDIT);
            intent.setData(CalendarContract.Events.CONTENT_URI);
            intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, item.getDueDate().getTime());
            intent.putExtra(CalendarContract.Events.ALL_DAY, true);
            intent.putExtra(CalendarContract.Events.TITLE, item.getTitleVolRef());
            try {
                mActivity.startActivity(intent);
            } catch (Exception e) {
                // If no activity handles the events URI, the intent is retried with the event MIME
                // type; setType clears the data URI set earlier. If that also fails, a toast is
                // shown.
                intent.setAction(Intent.ACTION_EDIT);
                intent.setType("vnd.android.cursor.item/event");
                try {
                    mActivity.startActivity(intent);
                } catch (Exception e2) {
                    Toast.makeText(mActivity, R.string.calendarStoreFailureMessage, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
        int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
        int childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);
        // Only child rows get menu entries. An issued child gets calendar, plus renew if it is
        // renewable, and a reserved child gets delete; the two group checks are independent.
        if (ExpandableListView.getPackedPositionType(info.packedPosition) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
            if (mAccountListAdapter.isIssuedItemAtPosition(groupPos)) {
                menu.setHeaderTitle(mActivity.getString(R.string.issuedItemActionTitle));
                if (mAccountListAdapter.isRenewableIssuedItem(groupPos, childPos)) {
                    menu.add(Menu.NONE, MENU_RENEW, Menu.NONE, mActivity.getString(R.string.renew_button));
                }
                menu.add(Menu.NONE, MENU_CALENDAR, Menu.NONE, mActivity.getString(R.string.calendar_button));
            }
            if (mAccountListAdapter.isReservedItemAtPosition(groupPos)) {
                menu.setHeaderTitle(mActivity.getString(R.string.deleteSheetTitle));
                menu.add(Menu.NONE, MENU_DELETE, Menu.NONE, mActivity.getString(R.string.deleteSheetDeleteButton));
            }
            // Marks the long-pressed row as the only selected one, because the context item
            // handlers below act on the adapter's selection, not on the menu info.
            long packedPosition = ExpandableListView.getPackedPositionForChild(groupPos, childPos);
            mAccountListAdapter.clearSelection();
            mAccountListAdapter.didSelectItemAtPosition(packedPosition);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Delete and renew act on the adapter selection that onCreateContextMenu narrowed to the
        // long-pressed row.
        if (item.getItemId() == MENU_DELETE) {
            ArrayList itemsToDelete = mAccountListAdapter.getSelectedReservedItems();
            mAccountActionManager.deleteSelectedItems(itemsToDelete);
        }
        if (item.getItemId() == MENU_RENEW) {
            ArrayList<IssuedItem> itemsToBeRenewed = mAccountListAdapter.getSelectedIssuedItems();
            // A single selected item for which isLLRequest is true goes to renewSelectedLLRequest
            // and returns early; anything else goes to the batch renew.
            if (itemsToBeRenewed.size() == 1) {
                IssuedItem issuedItem = itemsToBeRenewed.get(0);
                if (issuedItem.isLLRequest()) {
                    mAccountActionManager.renewSelectedLLRequest(issuedItem);
                    return super.onContextItemSelected(item);
                }
            }
            mAccountActionManager.renewSelectedItems(itemsToBeRenewed);
        } else if (item.getItemId() == MENU_CALENDAR) {
            addItemsToCalendar();
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Order: show the list, rebuild the menu, have the adapter start its fetch, then lock refresh
     * and logout and start the spinner if the menu has been prepared. After that every group is
     * expanded and the request is sent, with the result coming back through this fragment's
     * listener methods.
     */
    public void fetchAccountInformation() {
        hideEmptyAccountView();
        mActivity.invalidateOptionsMenu();
        mAccountListAdapter.fetchAccountInformation();
        if (mLogoutItem != null) {
            mLogoutItem.setEnabled(false);
            mLogoutActionView.setEnabled(false);
            mRefreshItem.setEnabled(false);
            mRefreshActionView.setAnimation(mAnimation);
            mRefreshActionView.startAnimation(mAnimation);
        }
        for (int numGroup = 0; numGroup < mAccountListAdapter.getGroupCount(); numGroup++) {
            mExpandableListView.expandGroup(numGroup);
        }
        AccountInformationsController.getInstance().getAccountInformation(this);
    }

    /**
     * Sends the same request without touching views or menu state.
     */
    public void fetchAccountInformationInBackground() {
        AccountInformationsController.getInstance().getAccountInformation(this);
    }

    /**
     * Shows the login form. Refresh is enabled and stops spinning, while logout is disabled.
     */
    private void showEmptyAccountView() {
        mEmptyAccountScrollViewContainer.setVisibility(View.VISIBLE);
        mListViewContainer.setVisibility(View.GONE);
        if (mRefreshItem != null) {
            mRefreshItem.setEnabled(true);
            mRefreshActionView.clearAnimation();
        }
        if (mLogoutItem != null) {
            mLogoutItem.setEnabled(false);
            mLogoutActionView.setEnabled(false);
        }
    }

    private void hideEmptyAccountView() {
        mEmptyAccountScrollViewContainer.setVisibility(View.GONE);
        mListViewContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void didFetchAccountInformation() {
        // The menu items exist once the options menu has been prepared, which may come after a
        // fetch started on resume.
        mSwipeLayout.setRefreshing(false);
        mExpandableListView.setEnabled(true);
        if (mLogoutItem != null) {
            mLogoutItem.setEnabled(true);
            mLogoutActionView.setEnabled(true);
            mRefreshItem.setEnabled(true);
            mRefreshActionView.clearAnimation();
        }
        // The form fields are cleared after a successful load; the Credentials singleton still
        // holds the values.
        mUserNumberText.setText("");
        mUserPasswordText.setText("");
        mAccountListAdapter.didFetchAccountInformation();
    }

    @Override
    public void accountInformationsFetchFailed() {
        // The adapter is told of the failure, then the login form comes back so the credentials
        // can be entered again.
        mAccountListAdapter.failureWhileLoading("");
        showEmptyAccountView();
    }

    @Override
    public void needLoginInformation() {
        showEmptyAccountView();
    }

    @Override
    public void loginInformationEntered() {
        // Called from the sign-in button after the credentials are stored; it starts a full
        // visible fetch.
        fetchAccountInformation();
    }

    @Override
    public void didCancelLogin() {
        showEmptyAccountView();
    }
}
