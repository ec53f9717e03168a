package de.ralrorix.catalog.account;

import de.ralrorix.catalog.account.model.IssuedItem;
import de.ralrorix.catalog.listener.AccountActionListener;
import de.ralrorix.catalog.listener.AccountItemActionListener;
import de.ralrorix.catalog.network.itemActions.RenewPoster;

import java.util.ArrayList;

//////////////////////////////////////////////////////////////////
//
//  This Controller manages actions on the user account like
//  delete, renew..
//  Actions are implemented in the RenewPoster class
//
/////////////////////////////////////////////////////////////////

public class AccountActionManager implements AccountItemActionListener {

    /**
     * Receives every outcome. This manager passes itself to RenewPoster as the callback and
     * forwards each result here.
     */
    private AccountActionListener mActionListener;

    /////////////////////////////////////////////////////////////////////////////////
    //
    //  Constructor
    //
    //   @param listener
    //   class which is informed about success or failure of an action
    //
    ////////////////////////////////////////////////////////////////////////////////

    public AccountActionManager(AccountActionListener listener) {
        mActionListener = listener;
    }

    //////////////////////////////////////////////////////////////////
    //
    //  Renews all the selected Items on the account
    //  List contains only IssuedItems, all Orders are left out
    //
    //  @param selectedIssuedItems
    //  Array with items to renew
    //
    //////////////////////////////////////////////////////////////////

    public void renewSelectedItems(ArrayList<IssuedItem> selectedIssuedItems) {
        mActionListener.actionInProgress();
        // An LLRequest takes its own renewal call only when it is the sole selected item. Inside a
        // larger selection it goes through the batch renewal with the others.
        if (selectedIssuedItems.size() == 1) {
            IssuedItem issuedItem = selectedIssuedItems.get(0);
            if (issuedItem.isLLRequest()) {
                // renewSelectedLLRequest reports actionInProgress again, so on this path the
                // listener hears it twice.
                renewSelectedLLRequest(issuedItem);
                return;
            }
        }
        // An empty list also ends up here, with the in-progress state already reported.
        RenewPoster.getInstance().renewSelectedIssuedItems(selectedIssuedItems, this);
    }

    //////////////////////////////////////////////////////////////////
    //
    //  Renews the selected LLRequest
    //
    //  @param selectedLLRequestItem
    //   ILL Request to renew
    //
    //////////////////////////////////////////////////////////////////

    public void renewSelectedLLRequest(IssuedItem selectedLLRequestItem) {
        mActionListener.actionInProgress();
        RenewPoster.getInstance().renewSelectedLLRequest(selectedLLRequestItem, this);
    }

    //////////////////////////////////////////////////////////////////
    //
    //  Delete all the selected Items on the account. Multiple kinds of Items possible.
    //
    //  @param selectedReservedItems
    //  Array with items to delete
    //
    //////////////////////////////////////////////////////////////////

    public void deleteSelectedItems(ArrayList selectedReservedItems) {
        mActionListener.actionInProgress();
        RenewPoster.getInstance().deleteReservedItems(selectedReservedItems, this);
    }

    /**
     * RenewPoster callbacks map one to one onto the listener, with differently named methods.
     */
    @Override
    public void actionDidFinish() {
        mActionListener.didFinishAction();
    }

    @Override
    public void actionFailed() {
        mActionListener.actionDidFail();
    }

    @Override
    public void actionInProgress() {
        mActionListener.actionInProgress();
    }

    /**
     * Does nothing here, so alert requests are dropped.
     */
    @Override
    public void showAlertView() {

    }

    @Override
    public void illRequestFinished(String LLRequestMessage) {
        mActionListener.didFinishLLRequestAction(LLRequestMessage);
    }
}
