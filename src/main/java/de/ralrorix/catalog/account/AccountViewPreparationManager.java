/*
 * Builds and fills the row views of an expandable account list, with section headers plus one row
 * type for each kind of account entry. The constructor stores a Context and a LayoutInflater in
 * static fields that every method reads, including the static header methods. An instance must
 * therefore exist before any view is requested, and each new instance replaces both fields for all
 * callers. Every row method follows the holder pattern: it inflates a layout and caches its child
 * views in a holder stored as the view's tag, or reuses the holder of a recycled view, then copies
 * model fields into the views with spoken content descriptions. Section headers take their title
 * and arrow from the group type code in AccountListAdapter.getmVisibleGroups(), and the three
 * stack request variants all start from getStackRequestView.
 */
package de.ralrorix.catalog.account;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import de.ralrorix.catalog.R;
import de.ralrorix.catalog.account.adapter.AccountListAdapter;
import de.ralrorix.catalog.account.model.AccountStatus;
import de.ralrorix.catalog.account.model.HoldItem;
import de.ralrorix.catalog.account.model.IssuedItem;
import de.ralrorix.catalog.account.model.LLRequest;
import de.ralrorix.catalog.account.model.MemberInformation;
import de.ralrorix.catalog.account.model.PermaLoan;
import de.ralrorix.catalog.account.model.ReservedItem;
import de.ralrorix.catalog.account.model.StackRequest;
import de.ralrorix.catalog.helper.DateUtils;
import de.ralrorix.catalog.helper.Helper;
import de.ralrorix.catalog.network.account.BuchboxPositionDownloader;

import java.util.Date;
import java.util.List;

public class AccountViewPreparationManager {
    /**
     * Shared by all instances and by the static header methods; it is set only by the constructor
     * and is null until one has run, so a view request before construction throws a
     * NullPointerException here.
     */
    private static LayoutInflater mLayoutInflater;
    /**
     * Used for resource strings, text and colours; like the inflater, it is overwritten by every
     * new instance.
     */
    private static Context mContext;

    /**
     * Caches the four value views of the member row so a reused row skips findViewById; as a
     * non-static inner class it can only be created from instance methods.
     */
    private class MemberInformationViewHolder {
        public TextView numberValue;
        public TextView cardExpiryValue;
        public TextView lastBorrowedValue;
        public TextView statusValue;
    }

    /**
     * Holds the issued-item row's views; the barcode label is not cached here and is looked up on
     * each bind.
     */
    private class IssuedItemViewHolder {
        public TextView creatorTextView;
        public TextView barcodeTextView;
        public TextView titleTextView;
        public TextView renewalValue;
        public TextView dueDateValue;
        public TextView exemplInfo;
    }

    private class ReservedItemViewHolder {
        public TextView creator;
        public TextView title;
        public TextView reserveDateValue;
        public TextView positionValue;
    }

    private class HoldItemViewHolder {
        public TextView creator;
        public TextView title;
        public TextView dateReceivedValue;
        public TextView branchValue;
    }

    private class LLRequestViewHolder {
        public TextView creator;
        public TextView title;
        public TextView dateRequestedValue;
        public TextView statusValue;
    }

    private class PermaLoanViewHolder {
        public TextView creator;
        public TextView title;
        public TextView dateReceivedValue;
    }

    /**
     * Holds the stack request row's views, including the status row and date label that the three
     * stack variants change after the shared bind.
     */
    private class StackRequestViewHolder {
        public TextView creator;
        public TextView title;
        public TextView dateReceivedValue;
        public TextView branchValue;
        public TextView statusValue;
        public TableRow statusRow;
        public TextView dateReceivedLabel;
    }

    private class AccountStatusViewHolder {
        public TextView amountTotalValue;
        public TextView amountPaidValue;
        public TextView amountOutStandingValue;
    }

    /**
     * Static, unlike the other holders, because getSectionHeaderView is static and has no
     * enclosing instance with which to create an inner class.
     */
    private static class SectionHeaderViewHolder {
        public TextView titleTextView;
        public ImageView stateView;
    }

    /**
     * Gets the inflater system service from the given context and writes both into the static
     * fields, affecting every other instance as well.
     */
    public AccountViewPreparationManager(Context context) {
        mContext = context;
        mLayoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Unlike the row methods, this checks only for a null convertView, so a non-null view must
     * carry a SectionHeaderViewHolder tag or the cast fails; title and arrow are set on every
     * call, so a recycled header is fully rebound for its new position.
     */
    @NonNull
    public static View getSectionHeaderView(int groupPosition, boolean isExpanded, View convertView) {
        // create view from resource
        SectionHeaderViewHolder sectionHeaderViewHolder;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.list_groupheader, null);
            sectionHeaderViewHolder = new SectionHeaderViewHolder();
            sectionHeaderViewHolder.titleTextView = (TextView) convertView.findViewById(R.id.grouptitle);
            sectionHeaderViewHolder.stateView = (ImageView) convertView.findViewById(R.id.groupArrow);
            convertView.setTag(sectionHeaderViewHolder);
        } else {
            sectionHeaderViewHolder = (SectionHeaderViewHolder) convertView.getTag();
        }
        setSectionTitleString(groupPosition, sectionHeaderViewHolder);
        setSectionIndicator(groupPosition, isExpanded, sectionHeaderViewHolder);
        return convertView;
    }

    private static void setSectionIndicator(int groupPosition, boolean isExpanded, SectionHeaderViewHolder sectionHeaderViewHolder) {
        // groupPosition indexes the adapter's visible group list; a position outside it makes
        // List.get throw IndexOutOfBoundsException.
        List<Short> mVisibleGroups = AccountListAdapter.getmVisibleGroups();
        // only set the indicator (arrows) for groups whose type is not 0
        if (mVisibleGroups.get(groupPosition) != AccountListAdapter.METADATA) {
            int sectionStateID;
            // Expanded groups get the downward arrow and collapsed ones the right-pointing arrow,
            // so the icon tracks the current expansion state on each bind.
            sectionStateID = isExpanded ? R.drawable.arrow_down : R.drawable.arrow_right;
            sectionHeaderViewHolder.stateView.setImageResource(sectionStateID);
        }
    }

    private static void setSectionTitleString(int groupPosition, SectionHeaderViewHolder sectionHeaderViewHolder) {
        // Stays 0 for any type the switch does not handle; 0 names no resource, so getString would
        // throw Resources.NotFoundException, and only the listed group types may reach this
        // method.
        int titleStringID = 0;
        List<Short> mVisibleGroups = AccountListAdapter.getmVisibleGroups();
        // group type codes as stored in the adapter's visible groups
        switch (mVisibleGroups.get(groupPosition)) {
            case AccountListAdapter.MEMBERINFORMATION:
                titleStringID = R.string.memberInformation;
                break;
            case AccountListAdapter.ACCOUNTSTATUS:
                titleStringID = R.string.accountStatus;
                break;
            case AccountListAdapter.LLREQUESTS:
                titleStringID = R.string.llRequests;
                break;
            case AccountListAdapter.PERMALOANS:
                titleStringID = R.string.permaloans;
                break;
            case AccountListAdapter.HOLDITEMS:
                titleStringID = R.string.holdItems;
                break;
            case AccountListAdapter.RESERVEDITEMS:
                titleStringID = R.string.reservedItems;
                break;
            case AccountListAdapter.ISSUEDITEMS:
                titleStringID = R.string.issuedItems;
                break;
            case AccountListAdapter.STACKREQUESTS_READY:
                titleStringID = R.string.stackRequestsready;
                break;
            case AccountListAdapter.STACKREQUESTS_READINGROOM:
                titleStringID = R.string.stackRequestsreadingroom;
                break;
            case AccountListAdapter.STACKREQUESTS_INPROGRESS:
                titleStringID = R.string.stackRequestsinprogress;
                break;
        }
        sectionHeaderViewHolder.titleTextView.setText(mContext.getString(titleStringID));
    }

    /**
     * Binds member number, card expiry, last borrowed date and card status into the member row,
     * creating or reusing the holder first.
     */
    public View getMemberInformationView(MemberInformation item, View convertView) {
        MemberInformationViewHolder memberInformationViewHolder;
        // A view with no tag, such as one from getLoadingView, is handled like no view and a fresh
        // row is inflated; a tagged view must come from this same method, because its tag is cast
        // to this holder type.
        if (convertView == null || convertView.getTag() == null) {
            convertView = mLayoutInflater.inflate(R.layout.account_memberitem, null);
            memberInformationViewHolder = new MemberInformationViewHolder();
            memberInformationViewHolder.numberValue = (TextView) convertView.findViewById(R.id.accountNumberValue);
            memberInformationViewHolder.cardExpiryValue = (TextView) convertView.findViewById(R.id.accountCardExpiryDateValue);
            memberInformationViewHolder.lastBorrowedValue = (TextView) convertView.findViewById(R.id.accountLastBorrowedValue);
            memberInformationViewHolder.statusValue = (TextView) convertView.findViewById(R.id.accountStatusValue);
            convertView.setTag(memberInformationViewHolder);
        } else {
            memberInformationViewHolder = (MemberInformationViewHolder) convertView.getTag();
        }

        // Each field is written only when present; on null, the view keeps its current text from
        // the layout or an earlier bind.
        if (null != item.getNumber()) {
            memberInformationViewHolder.numberValue.setText(item.getNumber());
            // The description is the label string, a space and the displayed value, so a screen
            // reader announces both the field name and its content.
            memberInformationViewHolder.numberValue.setContentDescription(mContext.getText(R.string.userNumberLabel) + " " + memberInformationViewHolder.numberValue.getText());
        }
        if (null != item.getCardExpiryDate()) {
            String date = Helper.germanStringFromDate(item.getCardExpiryDate(), false);
            memberInformationViewHolder.cardExpiryValue.setText(date);
            memberInformationViewHolder.cardExpiryValue.setContentDescription(mContext.getText(R.string.cardExpiryDateLabel) + " " + memberInformationViewHolder.cardExpiryValue.getText());
            // The expiry turns red when it falls today or on any earlier day: an expiry of today
            // or yesterday is red, while one of tomorrow leaves the colour as it was.
            if (DateUtils.isToday(item.getCardExpiryDate()) || DateUtils.isBeforeDay(item.getCardExpiryDate(), new Date())) {
                memberInformationViewHolder.cardExpiryValue.setTextColor(mContext.getResources().getColor(R.color.slubStatusRed));
            }
        }
        if (null != item.getLastBorrowed()) {
            String date = Helper.germanStringFromDate(item.getLastBorrowed(), false);
            memberInformationViewHolder.lastBorrowedValue.setText(date);
            memberInformationViewHolder.lastBorrowedValue.setContentDescription(mContext.getText(R.string.lastBorrowedLabel) + " " + memberInformationViewHolder.lastBorrowedValue.getText());
        }
        if (null != item.getCardStatus()) {
            memberInformationViewHolder.statusValue.setText(item.getCardStatus());
            memberInformationViewHolder.statusValue.setContentDescription(mContext.getText(R.string.cardStatusLabel) + " " + memberInformationViewHolder.statusValue.getText());
        }

        return convertView;
    }

    /**
     * Binds one borrowed item, hides author, barcode and extra copy info when they are missing,
     * colours the due date, and picks the background from isSelected.
     */
    public View getIssuedItemView(IssuedItem item, View convertView, boolean isSelected) {
        IssuedItemViewHolder issuedItemViewHolder;
        // Same tag rule as the member row: tagless views are replaced, and tagged ones must hold
        // an IssuedItemViewHolder.
        if (convertView == null || convertView.getTag() == null) {
            convertView = mLayoutInflater.inflate(R.layout.account_issueditem, null);
            issuedItemViewHolder = new IssuedItemViewHolder();
            issuedItemViewHolder.creatorTextView = (TextView) convertView.findViewById(R.id.creator);
            issuedItemViewHolder.barcodeTextView = (TextView) convertView.findViewById(R.id.barcodeValue);
            issuedItemViewHolder.titleTextView = (TextView) convertView.findViewById(R.id.title);
            issuedItemViewHolder.dueDateValue = (TextView) convertView.findViewById(R.id.dueDateValue);
            issuedItemViewHolder.renewalValue = (TextView) convertView.findViewById(R.id.renewalValue);
            issuedItemViewHolder.exemplInfo = (TextView) convertView.findViewById(R.id.exemplInfoText);

            convertView.setTag(issuedItemViewHolder);
        } else {
            issuedItemViewHolder = (IssuedItemViewHolder) convertView.getTag();
        }
        if (item.getTitleVolRef() != null) {
            issuedItemViewHolder.titleTextView.setText(item.getTitleVolRef());
            issuedItemViewHolder.titleTextView.setContentDescription(mContext.getText(R.string.title) + " " + item.getTitleVolRef());
        }

        // An author counts as absent when null or empty; the text is then cleared and the view set
        // to GONE, so a reused row neither shows the old author nor leaves blank space.
        if (item.getAuthor() != null && !item.getAuthor().equals("")) {
            issuedItemViewHolder.creatorTextView.setText(item.getAuthor());
            issuedItemViewHolder.creatorTextView.setVisibility(View.VISIBLE);
            issuedItemViewHolder.creatorTextView.setContentDescription(mContext.getText(R.string.creator) + " " + item.getAuthor());

        } else {
            issuedItemViewHolder.creatorTextView.setText("");
            issuedItemViewHolder.creatorTextView.setVisibility(View.GONE);
        }

        // The barcode label and value are shown or hidden together; when hidden, the value keeps
        // its old text but takes no space.
        if (item.getBarcode() != null && item.getBarcode().length() != 0) {
            issuedItemViewHolder.barcodeTextView.setText(item.getBarcode());
            // The label is not in the holder, so findViewById runs on every bind.
            convertView.findViewById(R.id.barcodeLabel).setVisibility(View.VISIBLE);
            issuedItemViewHolder.barcodeTextView.setVisibility(View.VISIBLE);
        } else {
            convertView.findViewById(R.id.barcodeLabel).setVisibility(View.GONE);
            issuedItemViewHolder.barcodeTextView.setVisibility(View.GONE);
        }

        if (item.getDueDate() != null) {
            issuedItemViewHolder.dueDateValue.setText(Helper.germanStringFromDate(item.getDueDate(), false));
            issuedItemViewHolder.dueDateValue.setContentDescription(mContext.getString(R.string.dueDateLabel) + " " + issuedItemViewHolder.dueDateValue.getText());
            // Due today or earlier shows red and later shows black; the explicit black matters
            // because a reused row may still be red from an overdue item.
            if (DateUtils.isToday(item.getDueDate()) || DateUtils.isBeforeDay(item.getDueDate(), new Date())) {
                issuedItemViewHolder.dueDateValue.setTextColor(mContext.getResources().getColor(R.color.slubStatusRed));
            } else {
                issuedItemViewHolder.dueDateValue.setTextColor(mContext.getResources().getColor(R.color.slub_black_text));
            }
        }

        if (item.getNumRenewals() != null) {
            issuedItemViewHolder.renewalValue.setText(item.getNumRenewals());
            issuedItemViewHolder.renewalValue.setContentDescription(mContext.getText(R.string.renewalsLabel) + " " + issuedItemViewHolder.renewalValue.getText());
        }

        // Same rule as the author: null or empty copy info is cleared and removed from the layout.
        if (item.getExemplInfo() != null && !item.getExemplInfo().equals("")) {
            issuedItemViewHolder.exemplInfo.setText(item.getExemplInfo());
            issuedItemViewHolder.exemplInfo.setVisibility(View.VISIBLE);
        } else {
            issuedItemViewHolder.exemplInfo.setText("");
            issuedItemViewHolder.exemplInfo.setVisibility(View.GONE);
        }

        // isSelected only chooses the background, alternating for true and plain for false; one of
        // the two is always set, so a reused row never keeps the other.
        if (isSelected) {
            convertView.setBackgroundResource(R.drawable.cellalternatingbackground);
        } else {
            convertView.setBackgroundResource(R.drawable.cellbackground);
        }
        return convertView;
    }

    /**
     * Binds title, author, reservation date and queue position; childPosition is used only to tell
     * the position downloader which child row it belongs to.
     */
    public View getReservedItemView(ReservedItem reserveditem, View convertView, boolean isSelected, int childPosition) {
        ReservedItemViewHolder reservedItemViewHolder;
        if (convertView == null || convertView.getTag() == null) {
            convertView = mLayoutInflater.inflate(R.layout.account_reserveditem, null);
            reservedItemViewHolder = new ReservedItemViewHolder();
            reservedItemViewHolder.creator = (TextView) convertView.findViewById(R.id.creator);
            reservedItemViewHolder.title = (TextView) convertView.findViewById(R.id.title);
            reservedItemViewHolder.reserveDateValue = (TextView) convertView.findViewById(R.id.reserveDateValue);
            reservedItemViewHolder.positionValue = (TextView) convertView.findViewById(R.id.positionValue);
            convertView.setTag(reservedItemViewHolder);
        } else {
            reservedItemViewHolder = (ReservedItemViewHolder) convertView.getTag();
        }

        if (reserveditem.getTitle() != null) {
            reservedItemViewHolder.title.setText(reserveditem.getTitle());
            reservedItemViewHolder.title.setContentDescription(mContext.getText(R.string.title) + " " + reserveditem.getTitle());
        }

        // Only null is checked here, so an empty author is written as empty text and stays
        // visible, unlike the issued-item row.
        if (reserveditem.getAuthor() != null) {
            reservedItemViewHolder.creator.setText(reserveditem.getAuthor());
            reservedItemViewHolder.creator.setContentDescription(mContext.getText(R.string.creator) + " " + reservedItemViewHolder.creator.getText());
        }

        if (reserveditem.getReserveDate() != null) {
            reservedItemViewHolder.reserveDateValue.setText(Helper.germanStringFromDate(reserveditem.getReserveDate(), false));
            reservedItemViewHolder.reserveDateValue.setContentDescription(mContext.getText(R.string.reserveDateLabel) + " " + reservedItemViewHolder.reserveDateValue.getText());
        }

        if (reserveditem.getPos() != null) {
            // Only the exact string "-" starts a download; any other non-null value, including an
            // empty string, is shown directly.
            if (reserveditem.getPos().equals("-")) {
                // position unknown yet, load it in the background
                BuchboxPositionDownloader loader = new BuchboxPositionDownloader(convertView, reserveditem, childPosition);
                String[] params = new String[1];
                params[0] = "";
                loader.execute(params);
            } else {
                reservedItemViewHolder.positionValue.setText(reserveditem.getPos());
                reservedItemViewHolder.positionValue.setContentDescription(mContext.getText(R.string.positionLabel) + " " + reserveditem.getPos());
            }
        }
        // Same background choice as the issued-item row.
        if (isSelected) {
            convertView.setBackgroundResource(R.drawable.cellalternatingbackground);
        } else {
            convertView.setBackgroundResource(R.drawable.cellbackground);
        }
        return convertView;
    }

    /**
     * Binds title, author, date received and branch, each only when non-null; this row type has no
     * selection background.
     */
    public View getHoldItemView(HoldItem holdItem, View convertView) {
        HoldItemViewHolder holdItemViewHolder;
        if (convertView == null || convertView.getTag() == null) {
            convertView = mLayoutInflater.inflate(R.layout.account_holditem, null);
            holdItemViewHolder = new HoldItemViewHolder();
            holdItemViewHolder.creator = (TextView) convertView.findViewById(R.id.creator);
            holdItemViewHolder.title = (TextView) convertView.findViewById(R.id.title);
            holdItemViewHolder.dateReceivedValue = (TextView) convertView.findViewById(R.id.dateReceivedValue);
            holdItemViewHolder.branchValue = (TextView) convertView.findViewById(R.id.branchValue);
            convertView.setTag(holdItemViewHolder);
        } else {
            holdItemViewHolder = (HoldItemViewHolder) convertView.getTag();
        }

        if (holdItem.getTitle() != null) {
            holdItemViewHolder.title.setText(holdItem.getTitle());
            holdItemViewHolder.title.setContentDescription(mContext.getText(R.string.title) + " " + holdItem.getTitle());
        }

        if (holdItem.getAuthor() != null) {
            holdItemViewHolder.creator.setText(holdItem.getAuthor());
            holdItemViewHolder.creator.setContentDescription(mContext.getText(R.string.creator) + " " + holdItemViewHolder.creator.getText());
        }

        if (holdItem.getDateReceived() != null) {
            holdItemViewHolder.dateReceivedValue.setText(Helper.germanStringFromDate(holdItem.getDateReceived(), false));
            holdItemViewHolder.dateReceivedValue.setContentDescription(mContext.getText(R.string.dateReceivedLabel) + " " + holdItemViewHolder.dateReceivedValue.getText());
        }

        if (holdItem.getBranch() != null) {
            holdItemViewHolder.branchValue.setText(holdItem.getBranch());
            holdItemViewHolder.branchValue.setContentDescription(mContext.getText(R.string.branchLabel) + " " + holdItemViewHolder.branchValue.getText());
        }
        return convertView;
    }

    /**
     * Binds title, author, request date and current status of one request, each only when
     * non-null.
     */
    public View getLLReqView(LLRequest llreq, View convertView) {
        LLRequestViewHolder llRequestViewHolder;
        if (convertView == null || convertView.getTag() == null) {
            convertView = mLayoutInflater.inflate(R.layout.account_llreqitem, null);
            llRequestViewHolder = new LLRequestViewHolder();
            llRequestViewHolder.creator = (TextView) convertView.findViewById(R.id.creator);
            llRequestViewHolder.title = (TextView) convertView.findViewById(R.id.title);
            llRequestViewHolder.dateRequestedValue = (TextView) convertView.findViewById(R.id.dateRequestedValue);
            llRequestViewHolder.statusValue = (TextView) convertView.findViewById(R.id.statusValue);
            convertView.setTag(llRequestViewHolder);
        } else {
            llRequestViewHolder = (LLRequestViewHolder) convertView.getTag();
        }

        if (llreq.getTitle() != null) {
            llRequestViewHolder.title.setText(llreq.getTitle());
            llRequestViewHolder.title.setContentDescription(mContext.getText(R.string.title) + " " + llreq.getTitle());
        }

        if (llreq.getAuthor() != null) {
            llRequestViewHolder.creator.setText(llreq.getAuthor());
            llRequestViewHolder.creator.setContentDescription(mContext.getText(R.string.creator) + " " + llRequestViewHolder.creator.getText());
        }

        if (llreq.getDateRequested() != null) {
            llRequestViewHolder.dateRequestedValue.setText(Helper.germanStringFromDate(llreq.getDateRequested(), false));
        }

        if (llreq.getCurrentStatus() != null) {
            llRequestViewHolder.statusValue.setText(llreq.getCurrentStatus());
            // The status description reuses the stack request status label string.
            llRequestViewHolder.statusValue.setContentDescription(mContext.getText(R.string.stackRequestStatusLabel) + " " + llRequestViewHolder.statusValue.getText());
        }
        return convertView;
    }

    /**
     * Works like the hold row without a branch: title, author and date received, each only when
     * non-null.
     */
    public View getPermaLoanView(PermaLoan permaLoan, View convertView) {
        PermaLoanViewHolder permaLoanViewHolder;
        if (convertView == null || convertView.getTag() == null) {
            convertView = mLayoutInflater.inflate(R.layout.account_permaloan, null);
            permaLoanViewHolder = new PermaLoanViewHolder();
            permaLoanViewHolder.creator = (TextView) convertView.findViewById(R.id.creator);
            permaLoanViewHolder.title = (TextView) convertView.findViewById(R.id.title);
            permaLoanViewHolder.dateReceivedValue = (TextView) convertView.findViewById(R.id.dateReceivedValue);
            convertView.setTag(permaLoanViewHolder);
        } else {
            permaLoanViewHolder = (PermaLoanViewHolder) convertView.getTag();
        }

        if (permaLoan.getTitle() != null) {
            permaLoanViewHolder.title.setText(permaLoan.getTitle());
            permaLoanViewHolder.title.setContentDescription(mContext.getText(R.string.title) + " " + permaLoan.getTitle());
        }

        if (permaLoan.getAuthor() != null) {
            permaLoanViewHolder.creator.setText(permaLoan.getAuthor());
            permaLoanViewHolder.creator.setContentDescription(mContext.getText(R.string.creator) + " " + permaLoanViewHolder.creator.getText());
        }

        if (permaLoan.getDateReceived() != null) {
            permaLoanViewHolder.dateReceivedValue.setText(Helper.germanStringFromDate(permaLoan.getDateReceived(), false));
            permaLoanViewHolder.dateReceivedValue.setContentDescription(mContext.getText(R.string.dateReceivedLabel) + " " + permaLoanViewHolder.dateReceivedValue.getText());
        }
        return convertView;
    }

    /**
     * Binds the three account amounts; unlike the other rows, no value is checked before it is
     * written.
     */
    public View getAccountStatusView(AccountStatus item, View convertView) {
        AccountStatusViewHolder accountStatusViewHolder;

        if (convertView == null || convertView.getTag() == null) {
            convertView = mLayoutInflater.inflate(R.layout.account_statusitem, null);
            accountStatusViewHolder = new AccountStatusViewHolder();
            accountStatusViewHolder.amountOutStandingValue = (TextView) convertView.findViewById(R.id.amountOutstandingValue);
            accountStatusViewHolder.amountPaidValue = (TextView) convertView.findViewById(R.id.amountPaidValue);
            accountStatusViewHolder.amountTotalValue = (TextView) convertView.findViewById(R.id.amountTotalValue);
            convertView.setTag(accountStatusViewHolder);
        } else {
            accountStatusViewHolder = (AccountStatusViewHolder) convertView.getTag();
        }

        // Each amount is the getter's string form followed by the euro sign with no space, so a
        // value printing as 3.50 becomes 3.50€, and the description repeats that text after the
        // label.
        accountStatusViewHolder.amountTotalValue.setText(item.getAmountTotal() + "\u20ac");
        accountStatusViewHolder.amountTotalValue.setContentDescription(mContext.getText(R.string.amountTotalLabel) + " " + accountStatusViewHolder.amountTotalValue.getText());
        accountStatusViewHolder.amountPaidValue.setText(item.getAmountPaid() + "\u20ac");
        accountStatusViewHolder.amountPaidValue.setContentDescription(mContext.getText(R.string.amountPaidLabel) + " " + accountStatusViewHolder.amountPaidValue.getText());
        accountStatusViewHolder.amountOutStandingValue.setText(item.getAmountOutstanding() + "\u20ac");
        accountStatusViewHolder.amountOutStandingValue.setContentDescription(mContext.getText(R.string.amountOutstandingLabel) + " " + accountStatusViewHolder.amountOutStandingValue.getText());
        return convertView;
    }

    /**
     * Always inflates a new view and sets no tag, so a loading cell later passed back as
     * convertView fails the tag check in the row methods and is replaced, not reused.
     */
    public View getLoadingView() {
        return mLayoutInflater.inflate(R.layout.loadingcell, null);
    }

    /**
     * Shared first step of the three stack request variants: it binds title, author and pickup
     * point, the last into the branch view, and returns a view whose tag is a
     * StackRequestViewHolder, which the variants rely on when they cast getTag; status, date and
     * the status row are left alone.
     */
    public View getStackRequestView(StackRequest req, View convertView) {
        StackRequestViewHolder stackRequestViewHolder;
        if (convertView == null || convertView.getTag() == null) {
            convertView = mLayoutInflater.inflate(R.layout.account_stackitem, null);
            stackRequestViewHolder = new StackRequestViewHolder();
            stackRequestViewHolder.creator = (TextView) convertView.findViewById(R.id.creator);
            stackRequestViewHolder.title = (TextView) convertView.findViewById(R.id.title);
            stackRequestViewHolder.dateReceivedValue = (TextView) convertView.findViewById(R.id.dateReceivedValue);
            stackRequestViewHolder.branchValue = (TextView) convertView.findViewById(R.id.branchValue);
            stackRequestViewHolder.statusValue = (TextView) convertView.findViewById(R.id.statusValue);
            stackRequestViewHolder.statusRow = (TableRow) convertView.findViewById(R.id.statusRow);
            stackRequestViewHolder.dateReceivedLabel = (TextView) convertView.findViewById(R.id.dateReceivedLabel);
            convertView.setTag(stackRequestViewHolder);
        } else {
            stackRequestViewHolder = (StackRequestViewHolder) convertView.getTag();
        }
        if (req.getTitleVolRef() != null) {
            stackRequestViewHolder.title.setText(req.getTitleVolRef());
            stackRequestViewHolder.title.setContentDescription(mContext.getText(R.string.title) + " " + req.getTitleVolRef());
        }

        if (req.getAuthor() != null) {
            stackRequestViewHolder.creator.setText(req.getAuthor());
            stackRequestViewHolder.creator.setContentDescription(mContext.getText(R.string.creator) + " " + stackRequestViewHolder.creator.getText());
        }

        if (req.getPickupPoint() != null) {
            stackRequestViewHolder.branchValue.setText(req.getPickupPoint());
            stackRequestViewHolder.branchValue.setContentDescription(mContext.getText(R.string.branchLabel) + " " + stackRequestViewHolder.branchValue.getText());
        }
        return convertView;
    }

    /**
     * Ready variant: writes the status text and, when a date exists, labels the date as the
     * request date; it then hides the status row.
     */
    public View getStackRequestReadyView(StackRequest stackRequest, View convertView) {
        View v = getStackRequestView(stackRequest, convertView);
        StackRequestViewHolder stackRequestViewHolder = (StackRequestViewHolder) v.getTag();
        stackRequestViewHolder.statusValue.setText(stackRequest.getStackRequestStatus());
        stackRequestViewHolder.statusValue.setContentDescription(mContext.getText(R.string.stackRequestStatusLabel) + " " + stackRequestViewHolder.statusValue.getText());
        if (stackRequest.getDateTime() != null) {
            // The label changes only together with a date, so without a date it keeps the text
            // from the layout or a previous bind.
            stackRequestViewHolder.dateReceivedLabel.setText(R.string.dateRequestedLabel);
            stackRequestViewHolder.dateReceivedValue.setText(Helper.germanStringFromDate(stackRequest.getDateTime(), false));
            stackRequestViewHolder.dateReceivedValue.setContentDescription(mContext.getText(R.string.dateRequestedLabel) + " " + stackRequestViewHolder.dateReceivedValue.getText());
        }
        // All three variants hide this row on every call, and none of them makes it visible again.
        stackRequestViewHolder.statusRow.setVisibility(View.GONE);
        return v;
    }

    /**
     * Reading room variant: sets no status text; with a date, the row is labelled as the provided
     * date while its spoken description uses the date received label.
     */
    public View getStackRequestReadingRoomView(StackRequest stackRequest, View convertView) {

        View v = getStackRequestView(stackRequest, convertView);
        StackRequestViewHolder stackRequestViewHolder = (StackRequestViewHolder) v.getTag();
        if (stackRequest.getDateTime() != null) {
            stackRequestViewHolder.dateReceivedLabel.setText(R.string.dateProvidedLabel);
            stackRequestViewHolder.dateReceivedValue.setText(Helper.germanStringFromDate(stackRequest.getDateTime(), false));
            stackRequestViewHolder.dateReceivedValue.setContentDescription(mContext.getText(R.string.dateReceivedLabel) + " " + stackRequestViewHolder.dateReceivedValue.getText());
        }
        stackRequestViewHolder.statusRow.setVisibility(View.GONE);
        return v;
    }

    /**
     * Takes the same steps as the ready variant, except that the date's spoken description uses
     * the date received label instead of the request date label.
     */
    public View getStackRequestInProgressView(StackRequest stackRequest, View convertView) {
        View v = getStackRequestView(stackRequest, convertView);
        StackRequestViewHolder stackRequestViewHolder = (StackRequestViewHolder) v.getTag();
        stackRequestViewHolder.statusValue.setText(stackRequest.getStackRequestStatus());
        stackRequestViewHolder.statusValue.setContentDescription(mContext.getText(R.string.stackRequestStatusLabel) + " " + stackRequestViewHolder.statusValue.getText());
        if (stackRequest.getDateTime() != null) {
            stackRequestViewHolder.dateReceivedLabel.setText(R.string.dateRequestedLabel);
            stackRequestViewHolder.dateReceivedValue.setText(Helper.germanStringFromDate(stackRequest.getDateTime(), false));
            stackRequestViewHolder.dateReceivedValue.setContentDescription(mContext.getText(R.string.dateReceivedLabel) + " " + stackRequestViewHolder.dateReceivedValue.getText());
        }
        stackRequestViewHolder.statusRow.setVisibility(View.GONE);
        return v;
    }
}
