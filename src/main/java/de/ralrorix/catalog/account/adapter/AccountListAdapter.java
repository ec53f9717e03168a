package de.ralrorix.catalog.account.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import de.ralrorix.catalog.account.AccountActivity;
import de.ralrorix.catalog.account.AccountViewPreparationManager;
import de.ralrorix.catalog.account.fragments.AccountFragment;
import de.ralrorix.catalog.account.model.AccountInformations;
import de.ralrorix.catalog.account.model.IssuedItem;
import de.ralrorix.catalog.account.model.ReservedItem;
import de.ralrorix.catalog.helper.SLUBExpandableListAdapter;
import de.ralrorix.catalog.helper.SLUBToast;
import de.ralrorix.catalog.listener.AccountActionListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

public class AccountListAdapter extends SLUBExpandableListAdapter implements AccountActionListener {

    /**
     * group pointer.
     */
    public static final short METADATA                      = 0;
    /**
     * group pointer.
     */
    public static final short ISSUEDITEMS                   = 1;
    /**
     * group pointer.
     */
    public static final short RESERVEDITEMS                 = 2;
    /**
     * group pointer.
     */
    public static final short HOLDITEMS                     = 3;
    /**
     * group pointer.
     */
    public static final short STACKREQUESTS_READY           = 4;
    /**
     * group pointer.
     */
    public static final short STACKREQUESTS_READINGROOM     = 5;
    /**
     * group pointer.
     */
    public static final short STACKREQUESTS_INPROGRESS      = 6;
    /**
     * group pointer.
     */
    public static final short PERMALOANS                    = 7;
    /**
     * group pointer.
     */
    public static final short LLREQUESTS                    = 8;
    /**
     * group pointer.
     */
    public static final short ACCOUNTSTATUS                 = 9;
    /**
     * group pointer.
     */
    public static final short MEMBERINFORMATION             = 10;

    /**
     * hashset to save selections (group / childposition)
     */
    private HashSet<Long> mSelectedItems;

    /**
     * list of visible groups.
     */
    private static List<Short> mVisibleGroups;

    /**
     * AccountFragment
     */
    private final AccountFragment mAccountFragment;

    /**
     * ExpandableListView field.
     */
    private final ExpandableListView mExpandableListView;

    /**
     * string to save expanded groups
     */
    private String mExpandedIds;

    /**
     * ActionState (LOADING, ACTIONINPROGRESS, IDLE)
     * default initialization is IDLE
     */
    private ActionState mCurrentActionState;

    /**
     * the account activity
     */
    private AccountActivity mAccountActivity;

    /**
     * the views preparation manager
     */
    private AccountViewPreparationManager mAccountViewPreparationManager;

    /**
     * fetches all selected issued items into an arraylist
     *
     * @return an arraylist with currently selected issued items
     */
    public ArrayList<IssuedItem> getSelectedIssuedItems() {
        // Packed positions hold the visible group position, so each one is mapped through
        // mVisibleGroups to find the issued-items group. The child index then points straight into
        // the issued-items list, which that group shows in full and in order.
        ArrayList<IssuedItem> selectedIssuedItems = new ArrayList<IssuedItem>();
        for (Long selectedItem: mSelectedItems) {
            int group = ExpandableListView.getPackedPositionGroup(selectedItem);
            ArrayList<IssuedItem> issuedItems = AccountInformations.getIssuedItems();
            if (isIssuedItemAtPosition(group)) {
                int child = ExpandableListView.getPackedPositionChild(selectedItem);
                selectedIssuedItems.add(issuedItems.get(child));
            }
        }
        return selectedIssuedItems;
    }


    /**
     * Same mapping as getSelectedIssuedItems, applied to the reserved-items group.
     */
    public ArrayList getSelectedReservedItems() {
        ArrayList<ReservedItem> selectedReservedItems = new ArrayList<ReservedItem>();
        for (Long selectedItem: mSelectedItems) {
            int group = ExpandableListView.getPackedPositionGroup(selectedItem);
            ArrayList<ReservedItem> reservedItems = AccountInformations.getReservedItems();
            if (isReservedItemAtPosition(group)) {
                int child = ExpandableListView.getPackedPositionChild(selectedItem);
                selectedReservedItems.add(reservedItems.get(child));
            }
        }
        return selectedReservedItems;
    }

    public static List<Short> getmVisibleGroups() {
        return mVisibleGroups;
    }

    /**
     * method to fetch current action state
     * @return the current action state
     */
    private ActionState getCurrentActionState() {
        return mCurrentActionState;
    }

    /**
     * method to set current action state
     */
    private void setCurrentActionState(ActionState currentActionState) {
        // Visible groups are recomputed on every state change because loading uses a fixed
        // placeholder set while idle shows only non-empty sections.
        this.mCurrentActionState = currentActionState;
        determineVisibles();
        notifyDataSetChanged();
    }

    /**
     * The constructor for the adapter.
     */
    public AccountListAdapter(
            AccountActivity pAccountActivity,
            AccountFragment pAccountFragment,
            ExpandableListView pExpandableListView
    ) {
        // The state is set to IDLE before determineVisibles so the idle branch builds the first
        // layout. mVisibleGroups is static, so this assignment replaces the list for every
        // instance.
        this.mAccountActivity = pAccountActivity;
        this.mAccountFragment = pAccountFragment;
        this.mExpandableListView = pExpandableListView;
        this.mCurrentActionState = ActionState.IDLE;
        this.mAccountViewPreparationManager = new AccountViewPreparationManager(pAccountActivity);
        mVisibleGroups = new LinkedList<Short>();
        determineVisibles();
    }

    /**
     * Skipped while loading because the ten placeholder groups are shown then, and their positions
     * would not match the real layout that the stored indices are later applied to.
     */
    public void saveExpandedSectionState() {
        if (getCurrentActionState() != ActionState.LOADING) {
            SharedPreferences settings = mAccountActivity.getSharedPreferences("SLUBPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("expandedIds", getExpandedIds());
            editor.apply();
        }
    }

    private void loadExpandedSectionState() {
        SharedPreferences settings = mAccountActivity.getSharedPreferences("SLUBPrefs", Context.MODE_PRIVATE);
        mExpandedIds = settings.getString("expandedIds", "");
    }

    /**
     * Restores expanded groups state
     */
    public void restoreExpandedState() {
        // Stored values are group positions, not group constants, so they only line up while
        // determineVisibles produces the same order and set of groups. An empty stored string
        // splits into one empty entry that matches no index, so every group collapses.
        loadExpandedSectionState();
        if (mExpandedIds != null) {
            String[] expandedIdList = mExpandedIds.split(",");
            for (int i = 0; i < this.getGroupCount(); i++) {
                if (inArray(expandedIdList, i)) {
                    mExpandableListView.expandGroup(i);
                } else {
                    mExpandableListView.collapseGroup(i);
                }
            }
        }
    }

    /**
     * Compares as strings, so the whole entry must match: "1" does not match an entry of "10".
     */
    private boolean inArray(String[] pArray, int pElement) {
        boolean lResult = false;
        for (String s : pArray) {
            if (s.equals(Integer.toString(pElement))) {
                lResult = true;
                break;
            }
        }
        return lResult;
    }

    /**
     * Builds a comma-separated list of expanded group positions, for example groups 0 and 2
     * expanded gives "0,2," and the trailing comma is cut to "0,2". The result is empty when no
     * group is expanded.
     */
    private String getExpandedIds() {
        String expandedIds = "";
        for (int i = 0; i < this.getGroupCount(); i++) {
            if (mExpandableListView.isGroupExpanded(i)) {
                expandedIds += i + ",";
            }
        }
        if (expandedIds.contains(",")) {
            expandedIds = expandedIds.substring(0, expandedIds.length() - 1);
        }
        return expandedIds;
    }

    /**
     * method to initialize / fetch currently selected items
     *
     * @return a list with selected items
     */
    public HashSet<Long> getSelectedItems() {
        // Created lazily on first access, so callers going through this method never get null.
        if (this.mSelectedItems == null) {
            this.mSelectedItems = new HashSet<Long>();
        }
        return this.mSelectedItems;
    }

    /**
     * Switches the adapter into the loading state.
     */
    public void fetchAccountInformation() {
        setCurrentActionState(ActionState.LOADING);
    }

    /**
     * method to unmark all selected items
     */
    public void clearSelection() {
        this.getSelectedItems().clear();
        this.notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        // Ten matches the ten placeholder groups that determineVisibles adds while loading.
        return isLoading() ? 10 : mVisibleGroups.size();
    }

    @Override
    public View getGroupView(
            int index,
            boolean pIsExpanded,
            View pConvertView,
            ViewGroup pParent
    ) {
        return AccountViewPreparationManager.getSectionHeaderView(index, pIsExpanded, pConvertView);
    }

    @Override
    public int getChildTypeCount() {
        // Child types are the group constants 0 to 10, so the count must cover the highest
        // constant plus one.
        return 11;
    }

    @Override
    public int getChildType(int pGroupPosition, int pChildPosition) {
        // The type is the group constant at this position, so rows of different groups are not
        // handed each other's recycled views.
        return mVisibleGroups.get(pGroupPosition);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        ActionState currState = this.getCurrentActionState();
        // No selection while data is loading or an action runs, and only issued and reserved items
        // can be selected.
        if (currState == ActionState.LOADING || currState == ActionState.ACTIONINPROGRESS) {
            return false;
        }

        switch (mVisibleGroups.get(groupPosition)) {
            case ISSUEDITEMS:
            case RESERVEDITEMS:
                return true;
            default:
                return false;
        }
    }

    @Override
    public int getChildrenCount(int i) {
        // While loading every placeholder group shows a single loading row.
        if (isLoading()) {
            return 1;
        }
        switch (mVisibleGroups.get(i)) {
            case METADATA:
                return 0;
            case ISSUEDITEMS:
                return AccountInformations.getIssuedItems().size();
            case RESERVEDITEMS:
                return AccountInformations.getReservedItems().size();
            case HOLDITEMS:
                return AccountInformations.getHoldItems().size();
            case STACKREQUESTS_READY:
                return AccountInformations.getStackRequestsReady().size();
            case STACKREQUESTS_READINGROOM:
                return AccountInformations.getStackRequestsReadingroom().size();
            case STACKREQUESTS_INPROGRESS:
                return AccountInformations.getStackRequestsInProgress().size();
            case LLREQUESTS:
                return AccountInformations.getLLRequests().size();
            case PERMALOANS:
                return AccountInformations.getPermaLoans().size();
            case ACCOUNTSTATUS:
                return 1;
            case MEMBERINFORMATION:
                return 1;
            default:
                return 0;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getChildView(
            int pGroupPosition,
            int pChildPosition,
            boolean pIsLastChild,
            View pConvertView,
            ViewGroup pParent
    ) {
        View result = null;

        // Selections are packed positions, so a row counts as selected only when both its group
        // and child position match a stored entry.
        boolean selState = determineSelectionState(pGroupPosition, pChildPosition);

        // During an action only the selected rows show a loading view; the others keep their
        // normal content.
        if (isLoading() || (getCurrentActionState() == ActionState.ACTIONINPROGRESS && selState)) {
            result = mAccountViewPreparationManager.getLoadingView();
        } else {
            // A METADATA group, or any constant not listed, leaves the result null;
            // determineVisibles never adds METADATA, and getChildrenCount gives it no children.
            switch (mVisibleGroups.get(pGroupPosition)) {
                case ISSUEDITEMS:
                    result = mAccountViewPreparationManager.getIssuedItemView(AccountInformations
                            .getIssuedItems()
                            .get(pChildPosition), pConvertView, selState);
                    break;
                case RESERVEDITEMS:
                    result = mAccountViewPreparationManager.getReservedItemView(AccountInformations
                            .getReservedItems()
                            .get(pChildPosition), pConvertView, selState, pChildPosition);
                    break;
                case HOLDITEMS:
                    result = mAccountViewPreparationManager.getHoldItemView(AccountInformations
                            .getHoldItems()
                            .get(pChildPosition), pConvertView);
                    break;
                case STACKREQUESTS_READY:
                    result = mAccountViewPreparationManager.getStackRequestReadyView(AccountInformations
                            .getStackRequestsReady()
                            .get(pChildPosition), pConvertView);
                    break;
                case STACKREQUESTS_READINGROOM:
                    result = mAccountViewPreparationManager.getStackRequestReadingRoomView(AccountInformations
                            .getStackRequestsReadingroom()
                            .get(pChildPosition), pConvertView);
                    break;
                case STACKREQUESTS_INPROGRESS:
                    result = mAccountViewPreparationManager.getStackRequestInProgressView(AccountInformations
                            .getStackRequestsInProgress()
                            .get(pChildPosition), pConvertView);
                    break;
                case PERMALOANS:
                    result = mAccountViewPreparationManager.getPermaLoanView(AccountInformations
                            .getPermaLoans()
                            .get(pChildPosition), pConvertView);
                    break;
                case LLREQUESTS:
                    result = mAccountViewPreparationManager.getLLReqView(AccountInformations
                            .getLLRequests()
                            .get(pChildPosition), pConvertView);
                    break;
                case ACCOUNTSTATUS:
                    result = mAccountViewPreparationManager.getAccountStatusView(AccountInformations.getAccountStatus(), pConvertView);
                    break;
                case MEMBERINFORMATION:
                    result = mAccountViewPreparationManager.getMemberInformationView(AccountInformations
                            .getMemberInformation(), pConvertView);
                    break;
            }
        }
        return result;
    }

    /**
     * this method writes current group- and childposition into the hashset
     *
     * @param pSelectedItemPosition is the packed position of the item that was selected by the user
     */
    public void didSelectItemAtPosition(Long pSelectedItemPosition) {
        // Toggles the entry: selecting an already selected position removes it.
        if (this.mSelectedItems.contains(pSelectedItemPosition)) {
            this.mSelectedItems.remove(pSelectedItemPosition);
        } else {
            this.mSelectedItems.add(pSelectedItemPosition);
        }
        this.notifyDataSetChanged();
    }

    /**
     * method to determine if a selected item is a reserved item
     *
     * @param pGroupPosition value of the packed position to check or get value from
     * @return true if item is a reserved item
     */
    public boolean isReservedItemAtPosition(int pGroupPosition) {
        return (mVisibleGroups.get(pGroupPosition) == RESERVEDITEMS);
    }

    /**
     * method to determine if a selected item is an issued item
     *
     * @param pGroupPosition value of the packed position to check or get value from
     * @return true if item is an issued item
     */
    public boolean isIssuedItemAtPosition(int pGroupPosition) {
        return (mVisibleGroups.get(pGroupPosition) == ISSUEDITEMS);
    }


    /**
     * Tries to parse an IssuedItem out of pPosition; If Item is not of type IssuedItem null is returned
     *
     * @param pPosition is the packed position of the IssuedItem
     * @return the IssuedItem at position pPosition or null if pPosition does not contain an IssuedItem.
     */
    public IssuedItem getIssuedItem(Long pPosition) {
        // Returns null when the group at this position is not the issued-items group; otherwise
        // the child index is used directly in the issued-items list.
        int lGroupPosition = ExpandableListView.getPackedPositionGroup(pPosition);
        int lChildPosition = ExpandableListView.getPackedPositionChild(pPosition);

        return this.isIssuedItemAtPosition(lGroupPosition) ? AccountInformations
                .getIssuedItems()
                .get(lChildPosition) : null;
    }

    /**
     * method to determine if an issued item is renewable
     *
     * @param pGroupposition value of the packed position to check or get value from
     * @return true if issued item is renewable
     */
    public boolean isRenewableIssuedItem(int pGroupposition, int pChildPosition) {
        // Returns false for any group other than issued items.
        return this.isIssuedItemAtPosition(pGroupposition) ? AccountInformations
                .getIssuedItems()
                .get(pChildPosition).isRenewable() : false;
    }


    /**
     * simple error message
     *
     * @param pError is the error message coming from handler
     */
    public void failureWhileLoading(String pError) {
        System.out.print(pError);
        // The loading rows go, and the list shows what it held before.
        setCurrentActionState(ActionState.IDLE);
        notifyDataSetChanged();
    }

    /**
     * method that searches item in selection hashset
     *
     * @param pGrouppos the current groupposition
     * @param pChildpos the current childposition
     * @return a value to indicate selected or not selected
     */
    private boolean determineSelectionState(int pGrouppos, int pChildpos) {
        boolean lResult = false;

        int lGroup;
        int lChild;
        for (Long selPos: this.getSelectedItems()) {
            lGroup = ExpandableListView.getPackedPositionGroup(selPos);
            lChild = ExpandableListView.getPackedPositionChild(selPos);
            if (pGrouppos == lGroup && pChildpos == lChild) {
                lResult = true;
                break;
            }
        }
        return lResult;
    }

    /**
     * Determines which groups will be displayed
     */
    private void determineVisibles() {
        AccountListAdapter.mVisibleGroups.clear();
        if (isLoading()) {
            mVisibleGroups.add(MEMBERINFORMATION);
            mVisibleGroups.add(ISSUEDITEMS);
            mVisibleGroups.add(RESERVEDITEMS);
            mVisibleGroups.add(HOLDITEMS);
            mVisibleGroups.add(STACKREQUESTS_READY);
            mVisibleGroups.add(STACKREQUESTS_READINGROOM);
            mVisibleGroups.add(STACKREQUESTS_INPROGRESS);
            mVisibleGroups.add(LLREQUESTS);
            mVisibleGroups.add(PERMALOANS);
            mVisibleGroups.add(ACCOUNTSTATUS);
        } else {
            //always add MEMBERINFORMATION
            mVisibleGroups.add(MEMBERINFORMATION);
            // The other sections are added only when they have content, so their positions shift
            // as lists become empty or filled.
            if (AccountInformations.getIssuedItems().size() > 0) {
                mVisibleGroups.add(ISSUEDITEMS);
            }
            if (AccountInformations.getReservedItems().size() > 0) {
                mVisibleGroups.add(RESERVEDITEMS);
            }
            if (AccountInformations.getHoldItems().size() > 0) {
                mVisibleGroups.add(HOLDITEMS);
            }
            if (AccountInformations.getStackRequestsReady().size() > 0) {
                mVisibleGroups.add(STACKREQUESTS_READY);
            }
            if (AccountInformations.getStackRequestsReadingroom().size() > 0) {
                mVisibleGroups.add(STACKREQUESTS_READINGROOM);
            }
            if (AccountInformations.getStackRequestsInProgress().size() > 0) {
                mVisibleGroups.add(STACKREQUESTS_INPROGRESS);
            }
            if (AccountInformations.getLLRequests().size() > 0) {
                mVisibleGroups.add(LLREQUESTS);
            }
            if (AccountInformations.getPermaLoans().size() > 0) {
                mVisibleGroups.add(PERMALOANS);
            }
            // The account status section depends on a non-null status rather than a list size.
            if (AccountInformations.getAccountStatus() != null) {
                mVisibleGroups.add(ACCOUNTSTATUS);
            }
        }
    }

    /**
     * method to check current action state
     *
     * @return true if current action state is equal to LOADING
     */
    private boolean isLoading() {
        return getCurrentActionState() == ActionState.LOADING;
    }

    /**
     * method to clear the stored account information
     */
    public void clearItems() {
        AccountInformations.clear();
        this.notifyDataSetChanged();
    }

    public void didFetchAccountInformation() {
        // The selection is cleared first because its packed positions refer to the layout that is
        // about to be rebuilt.
        clearSelection();
        // Leaving LOADING before restoring expansion makes getGroupCount return the real number of
        // groups instead of the ten placeholders.
        setCurrentActionState(ActionState.IDLE);
        restoreExpandedState();
        determineVisibles();
        notifyDataSetChanged();
    }

    /**
     * Reloads account after action was finished.
     * This method gets invoked when an action is finished.
     */
    @Override
    public void didFinishAction() {
        // After an action the whole account is fetched again rather than patched locally.
        mAccountFragment.fetchAccountInformationInBackground();
    }

    @Override
    public void didFinishLLRequestAction(String pLLRequestMessage) {
        // Unlike didFinishAction, this resets the state and clears the selection without fetching
        // the account again.
        setCurrentActionState(ActionState.IDLE);
        mSelectedItems.clear();
        notifyDataSetChanged();
        SLUBToast.showSLUBToast(pLLRequestMessage, true, mAccountActivity);
    }

    /**
     * The method override from AccountActionListener.
     */
    @Override
    public void actionInProgress() {
        // Selected rows switch to the loading view through getChildView while this state holds.
        setCurrentActionState(ActionState.ACTIONINPROGRESS);
        notifyDataSetChanged();
    }

    /**
     * The method override from AccountActionListener.
     */
    @Override public void actionDidFail()
    {
        // A failed action returns to IDLE and drops the selection, so the next action starts with
        // an empty selection.
        setCurrentActionState(ActionState.IDLE);
        mSelectedItems.clear();
        notifyDataSetChanged();
    }

    /**
     * The method override from AccountActionListener.
     */
    @Override public void didCancelAccountAction()
    {
        // A cancelled action ends the same way as a failed one: IDLE state and an empty selection.
        setCurrentActionState(ActionState.IDLE);
        mSelectedItems.clear();
        notifyDataSetChanged();
    }

    private enum ActionState {
        IDLE,
        LOADING,
        ACTIONINPROGRESS
    }
}
