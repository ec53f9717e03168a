package de.ralrorix.catalog.search.adapter;

import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import de.ralrorix.catalog.R;
import de.ralrorix.catalog.SLUBApp;
import de.ralrorix.catalog.base_components.SLUBBaseActivity;
import de.ralrorix.catalog.helper.Helper;
import de.ralrorix.catalog.helper.JSONToInternalDataModel;
import de.ralrorix.catalog.helper.SLUBExpandableListAdapter;
import de.ralrorix.catalog.helper.SLUBToast;
import de.ralrorix.catalog.network.helper.SLUBRequestState;
import de.ralrorix.catalog.notes.NotesActivity;
import de.ralrorix.catalog.notes.model.Note;
import de.ralrorix.catalog.notes.model.NotesDatabaseHelper;
import de.ralrorix.catalog.search.SLUBResultDetailController;
import de.ralrorix.catalog.search.SearchActivity;
import de.ralrorix.catalog.search.fragments.ItemActionFragment;
import de.ralrorix.catalog.search.listener.DetailRequestListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
* Class that takes the information of a detail search request and maps it for the corresponding view.
* This class provides a basic list of groups with hardcoded headers and also sub types of views that will be added to each group.
*/
public class ResultDetailAdapter extends SLUBExpandableListAdapter implements DetailRequestListener {
    /***
     * Currently visible groups
     */
    private List<Short> mVisibleGroups;
    private SLUBBaseActivity mContext;
    /**
     * Runs during field initialisation, before the constructor body has set mContext. This is why
     * initHeaderHeight uses the application context.
     */
    private final int GROUPHEADER_HEIGHT = initHeaderHeight();

    public boolean didFetchInformation = false;

    /**
     * These constants are group identifiers and also child view types. They must stay distinct and
     * below 5, which is taken by the loading cell.
     */
    public final short DETAILINFO = 0;
    public final short LINKS = 1;
    public final short REFERENCES = 2;
    public final short COPIES = 3;
    public final short PARTS = 4;

    /***
     * Controller that holds the data model
     */
    private SLUBResultDetailController mResultDetailController;
    private LayoutInflater mLayoutInflater;

    public ResultDetailAdapter(SLUBBaseActivity context) {
        super();

        mResultDetailController = new SLUBResultDetailController();
        // The controller reports start, success and error of every request back to this adapter.
        mResultDetailController.attachListener(this);

        // All five groups start visible so that positions resolve before the first fetch replaces
        // this list.
        mVisibleGroups = new LinkedList<>();
        mVisibleGroups.add(DETAILINFO);
        mVisibleGroups.add(LINKS);
        mVisibleGroups.add(REFERENCES);
        mVisibleGroups.add(COPIES);
        mVisibleGroups.add(PARTS);

        mContext = context;
        didFetchInformation = false;
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Points the adapter at the activity that now shows it, as the retained fragment that holds
     * the adapter outlives its activity.
     */
    public void setContext(SLUBBaseActivity context) {
        mContext = context;
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Finalization has no fixed timing, so the controller may keep calling this adapter until it
     * is collected.
     */
    @Override
    protected void finalize() throws Throwable {
        mResultDetailController.detachListener(this);
        super.finalize();
    }

    /***
     * Calculates the height of the Headerview
     * @return Returns the height of the header view
     */
    private int initHeaderHeight() {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) SLUBApp.getAppContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        // Converts 34 dp to pixels, e.g. density 2.0 gives 68 px and density 1.5 gives 51 px.
        return (int)(34 * metrics.density);
    }

    /***
     * Performs a detail search request for a desired id
     * @param recordID the id of the record which detail information are desired
     */
    public void fetchDetailsForSearchResult(String recordID) {
        // The result arrives through the listener callbacks, not as a return value.
        mResultDetailController.requestDetailsForID(recordID);
    }

    /***
     * Performs a detail search request for a desired barcode
     * @param recordBarcode the barcode of the record which detail information are desired
     */
    public void fetchDetailsForBarcode(String recordBarcode) {
        mResultDetailController.requestDetailsForBarcode(recordBarcode);
    }

    /***
     * Performs a detail search request for a desired rsn
     * @param recordRSN the rsn of the record which detail information are desired
     */
    public void fetchDetailsForRSN(String recordRSN) {
        mResultDetailController.requestDetailsForRSN(recordRSN);
    }

    /***
     * Performs a detail search request for a desired ppn
     * @param recordPPN the ppn of the record which detail information are desired
     */
    public void fetchDetailsForPPN(String recordPPN) {
        mResultDetailController.requestDetailsForPPN(recordPPN);
    }


    @Override
    public int getGroupCount() {
        // While a request runs, the list shows a single group holding one loading child.
        // getChildrenCount, getChildType and getChildView must agree with this count.
        if (mResultDetailController.getState() == SLUBRequestState.Running) {
            return 1;
        } else {
            return mVisibleGroups.size();
        }
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A new header is inflated on every call and convertView is ignored, so no recycled state
        // can leak between groups.
        convertView = mLayoutInflater.inflate(R.layout.list_groupheader_withoutindicator, parent, false);
        setViewHeight(convertView, GROUPHEADER_HEIGHT);

        TextView grouptitle = (TextView) convertView.findViewById(R.id.grouptitle);
        // groupPosition indexes mVisibleGroups, not the constants. During loading only position 0
        // is asked for, which is DETAILINFO both before the first fetch and after didFetchDetails.
        switch (mVisibleGroups.get(groupPosition)) {
            case DETAILINFO:
                grouptitle.setText(SLUBApp.getAppContext().getString(R.string.recorddetails));
                break;

            case LINKS:
                grouptitle.setText(SLUBApp.getAppContext().getString(R.string.weblinks));
                break;

            case REFERENCES:
                grouptitle.setText(SLUBApp.getAppContext().getString(R.string.references));
                break;

            case COPIES:
                grouptitle.setText(SLUBApp.getAppContext().getString(R.string.copies));
                break;

            case PARTS:
                // The controller's parts title is used only once the request is Complete; before
                // that the generic label is shown.
                switch (mResultDetailController.getState()) {
                    case Complete:
                        grouptitle.setText(mResultDetailController.getsPartsTitle());
                        break;

                    default:
                        grouptitle.setText(SLUBApp.getAppContext().getString(R.string.parts));
                }
                break;
        }

        ExpandableListView elv = (ExpandableListView) parent;
        // Every header expands its group as it is drawn, so groups cannot stay collapsed.
        elv.expandGroup(groupPosition);
        return convertView;
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        if (mResultDetailController.getState() == SLUBRequestState.Running) {
            // Type 5 marks the loading cell, so recycled loading views are never handed to a group
            // cell, or the reverse.
            return 5;
        } else {
            return mVisibleGroups.get(groupPosition);
        }
    }

    @Override
    public int getChildTypeCount() {
        // Must stay greater than every value getChildType returns: the five group constants 0 to 4
        // plus the loading type 5.
        return 6;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        if (mResultDetailController.getState() == SLUBRequestState.Running) {
            return 1;
        } else {
            switch (mVisibleGroups.get(groupPosition)) {
                case DETAILINFO:
                    return 1;

                case LINKS:
                    // Child counts equal the array lengths. didFetchDetails hides these groups
                    // when the length is zero.
                    return mResultDetailController.getsLinks().length();

                case REFERENCES:
                    return mResultDetailController.getsReferences().length();

                case COPIES:
                    return mResultDetailController.getCopies().length();

                case PARTS:
                    return mResultDetailController.getsPartRecords().length();

                default:
                    return 1;
            }
        }
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // The loading cell and the details table never react to clicks; only list entries do.
        if (mResultDetailController.getState() == SLUBRequestState.Running) {
            return false;
        } else {
            switch (mVisibleGroups.get(groupPosition)) {
                case REFERENCES:
                case LINKS:
                case COPIES:
                case PARTS:
                    return true;

                default:
                    return false;
            }
        }
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (mResultDetailController.getState() == SLUBRequestState.Running) {
            convertView = mLayoutInflater.inflate(R.layout.loadingcell, parent, false);
            // The loading cell fills the list height minus one header. It depends on the parent
            // having been measured already.
            setViewHeight(convertView, parent.getMeasuredHeight() - GROUPHEADER_HEIGHT);
        } else {
            switch (mVisibleGroups.get(groupPosition)) {
                case DETAILINFO:
                    convertView = getRecordDetailsView(convertView, parent);
                    break;

                case LINKS:
                    convertView = getLinkView(childPosition, parent);
                    break;

                case REFERENCES:
                    convertView = getReferenceView(childPosition, parent);
                    break;

                case COPIES:
                    convertView = getCopyView(childPosition, parent);
                    break;

                case PARTS:
                    convertView = getPartsView(childPosition, parent);
                    break;

                default:
                    convertView = mLayoutInflater.inflate(R.layout.loadingcell, null);
                    break;
            }
        }
        return convertView;
    }

    /***
     * Creates the view that shall be displayed as parts of a parent record
     * @param childPosition The position at which in information is displayed
     * @param parent parent view that may be used to compute or change the view
     * @return an actual view made of label(s) and text(s), or text when the entry is a plain string
     */
    private View getPartsView(int childPosition, ViewGroup parent) {
        JSONArray parts = mResultDetailController.getsPartRecords();
        Object partData = new JSONObject();
        View convertView;

        try {
            partData = parts.get(childPosition);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Parts entries can be plain strings or objects. If get throws, partData stays the empty
        // JSONObject and is rendered through the object branch.
        if (partData.getClass() == String.class) {
            String text = (String) partData;
            convertView = mLayoutInflater.inflate(R.layout.infotextcell, parent, false);
            TextView linkTextView = (TextView) convertView.findViewById(R.id.infotextview);
            linkTextView.setText(text);
        } else {
            JSONObject part = (JSONObject) partData;
            convertView = mLayoutInflater.inflate(R.layout.partscell, parent, false);

            TextView authorTextView = (TextView) convertView.findViewById(R.id.authorlabel);
            TextView partTextView = (TextView) convertView.findViewById(R.id.partlabel);
            TextView imprintTextView = (TextView) convertView.findViewById(R.id.imprintLabel);
            // Both pairs are joined with a space even when one side is empty.
            String author = JSONToInternalDataModel.JSONObjectToString("author", part) + " " + JSONToInternalDataModel.JSONObjectToString("author2", part);
            String partString = JSONToInternalDataModel.JSONObjectToString("part", part) + " " + JSONToInternalDataModel.JSONObjectToString("name", part);
            String imprint = JSONToInternalDataModel.JSONObjectToString("imprint", part);

            authorTextView.setText(author);
            partTextView.setText(partString);
            imprintTextView.setText(imprint);
        }
        return convertView;
    }

    /***
     * Creates the view that shall be displayed as references of a parent record
     * @param childPosition The position at which in information is displayed
     * @param parent parent view that may be used to compute or change the view
     * @return an actual view made of label(s) and text(s), or null when the information is malformed
     */
    private View getReferenceView(int childPosition, ViewGroup parent) {
        JSONArray references = mResultDetailController.getsReferences();
        View convertView = null;

        try {
            JSONObject reference = references.getJSONObject(childPosition);

            convertView = mLayoutInflater.inflate(R.layout.infotextcell, parent, false);
            TextView linkTextView = (TextView) convertView.findViewById(R.id.infotextview);
            String linkText = JSONToInternalDataModel.JSONObjectToString("text", reference) + ":\n" + JSONToInternalDataModel.JSONObjectToString("name", reference) + " (" + JSONToInternalDataModel.JSONObjectToString("target", reference) + ")";
            linkTextView.setText(linkText);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return convertView;
    }

    /***
     * Creates the view that shall be displayed as links of a parent record
     * @param childPosition The position at which in information is displayed
     * @param parent parent view that may be used to compute or change the view
     * @return an actual view made of label(s) and text(s), or null when the information is malformed
     */
    private View getLinkView(int childPosition, ViewGroup parent) {
        final JSONArray links = mResultDetailController.getsLinks();
        View convertView = null;

        try {
            final JSONObject link = links.getJSONObject(childPosition);
            convertView = mLayoutInflater.inflate(R.layout.infotextcell, parent, false);
            TextView linkTextView = (TextView) convertView.findViewById(R.id.infotextview);
            linkTextView.setText(link.getString("note"));

            // The link object is captured, and its uri is read only when the cell is tapped.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse(JSONToInternalDataModel.JSONObjectToString("uri",link)));
                    // Required because the activity is started from the application context, not
                    // from an activity.
                    browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    SLUBApp.getAppContext().startActivity(browserIntent);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return convertView;
    }

    /***
     * Creates the view that shall be displayed as copies of a parent record
     * @param childPosition The position at which in information is displayed
     * @param parent parent view that may be used to compute or change the view
     * @return an actual view made of label(s) and text(s), or text when the entry is a plain string
     */
    private View getCopyView(int childPosition, ViewGroup parent) {
        JSONArray copies = mResultDetailController.getCopies();
        Object copyData = new JSONObject();
        View convertView;

        try {
            copyData = copies.get(childPosition);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (copyData.getClass() == String.class) {
            String text = (String) copyData;
            convertView = mLayoutInflater.inflate(R.layout.infotextcell, parent, false);
            TextView linkTextView = (TextView) convertView.findViewById(R.id.infotextview);
            linkTextView.setText(text);
        } else {
            final JSONObject copy = (JSONObject) copyData;
            convertView = mLayoutInflater.inflate(R.layout.availabilitycell, parent, false);

            final TextView copyStatus = (TextView) convertView.findViewById(R.id.availableStatus);
            TextView copyShelfLabel = (TextView) convertView.findViewById(R.id.availableOnShelfLabel);
            TextView copyShelf = (TextView) convertView.findViewById(R.id.availableOnShelf);
            TextView copyLocation = (TextView) convertView.findViewById(R.id.availableInLocation);
            TextView copyBarcode = (TextView) convertView.findViewById(R.id.availableBarcode);
            TextView copyIssueLabel = (TextView) convertView.findViewById(R.id.issueLabel);
            TextView copyIssueValue = (TextView) convertView.findViewById(R.id.issueValue);

            // Only the listed keys are handled, in the copy's own key order. Shelf and issue rows
            // are hidden only when their key is present with an empty value.
            Iterator<String> copyKeys = copy.keys();
            while (copyKeys.hasNext()) {
                String copyKey = copyKeys.next();
                switch (copyKey) {
                    case "statusphrase":
                        final SpannableString statusPhrase = SpannableString.valueOf(Helper.stripHTMLFromString(JSONToInternalDataModel.JSONObjectToString(copyKey, copy)));
                        copyStatus.setText(statusPhrase);

                        // Parse the spannable string for an URLSpan. If an URL has found, set an OnClickListener to the link and create an Intent to open a browser.
                        final URLSpan[] spans = statusPhrase.getSpans(0, statusPhrase.length(), URLSpan.class);
                        if (spans.length != 0) {
                            copyStatus.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Only the first URL found in the status phrase is opened.
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(spans[0].getURL()));
                                    browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    SLUBApp.getAppContext().startActivity(browserIntent);
                                }
                            });
                        }
                        break;

                    case "location":
                        // Location and sublocation are joined before HTML is stripped from the
                        // combined string.
                        copyLocation.setText(Helper.stripHTMLFromString(JSONToInternalDataModel.JSONObjectToString(copyKey, copy) + " " + JSONToInternalDataModel.JSONObjectToString("sublocation", copy)));
                        break;

                    case "barcode":
                        copyBarcode.setText(JSONToInternalDataModel.JSONObjectToString(copyKey, copy));
                        break;

                    case "shelfmark":
                        String shelfmark = JSONToInternalDataModel.JSONObjectToString(copyKey, copy);
                        // An empty shelfmark hides both the label and the value.
                        if (shelfmark.equals("")) {
                            copyShelf.setVisibility(View.GONE);
                            copyShelfLabel.setVisibility(View.GONE);
                        } else {
                            // With a non-empty 3d_link the shelfmark is shown as a link and
                            // tapping it opens that address.
                            final String modelLink = JSONToInternalDataModel.JSONObjectToString("3d_link", copy);
                            if (modelLink.equals("")) {
                                copyShelf.setText(shelfmark);
                            } else {
                                copyShelf.setText(Helper.stripHTMLFromString(String.format("<a href='%s'>%s</a>", modelLink, shelfmark)));
                                copyShelf.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(modelLink));
                                        browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        SLUBApp.getAppContext().startActivity(browserIntent);
                                    }
                                });
                            }
                        }

                        break;

                    case "issue":
                        String issue = JSONToInternalDataModel.JSONObjectToString(copyKey, copy);
                        if (issue.equals("")) {
                            copyIssueLabel.setVisibility(View.GONE);
                            copyIssueValue.setVisibility(View.GONE);
                        } else {
                            copyIssueValue.setText(issue);
                        }
                        break;
                }
            }

            // The copy must carry an integer colorcode, as Integer.parseInt throws otherwise.
            // Values outside 0 to 3 keep the layout's colours.
            int colorcode = Integer.parseInt(JSONToInternalDataModel.JSONObjectToString("colorcode", copy));
            switch (colorcode) {
                // Code 0 colours only the location; codes 1 to 3 colour status and location green,
                // yellow and red.
                case 0:
                    copyLocation.setTextColor(mContext.getResources().getColor(R.color.slubDarkBlue));
                    break;
                case 1:
                    copyStatus.setTextColor(mContext.getResources().getColor(R.color.slubStatusGreen));
                    copyLocation.setTextColor(mContext.getResources().getColor(R.color.slubStatusGreen));
                    break;
                case 2:
                    copyStatus.setTextColor(mContext.getResources().getColor(R.color.slubStatusYellow));
                    copyLocation.setTextColor(mContext.getResources().getColor(R.color.slubStatusYellow));
                    break;
                case 3:
                    copyStatus.setTextColor(mContext.getResources().getColor(R.color.slubStatusRed));
                    copyLocation.setTextColor(mContext.getResources().getColor(R.color.slubStatusRed));
                    break;
            }
        }

        return convertView;
    }

    /**
     * Only for views inflated with a parent root. Without one, getLayoutParams returns null.
     */
    private void setViewHeight(View convertView, int height) {
       ViewGroup.LayoutParams convertParams = convertView.getLayoutParams();
        convertParams.height = height;
        convertView.setLayoutParams(convertParams);
    }

    /***
     * Creates the view that shall be displayed as details of a parent record
     * @param resultDetailsView recycled view that may be reused for the details
     * @param parent parent view that may be used to compute or change the view
     * @return an actual view made of label(s) and text(s)
     */
    @NonNull
    private View getRecordDetailsView(View resultDetailsView, ViewGroup parent) {
        JSONObject record = mResultDetailController.getRecord();

        // A recycled view is reused only when it carries a tag; otherwise a fresh details cell is
        // inflated.
        if (resultDetailsView == null || resultDetailsView.getTag() == null) {
            resultDetailsView = mLayoutInflater.inflate(R.layout.recorddetailscell, parent, false);
        }

        TextView resultDetailTitleTextView = (TextView) resultDetailsView.findViewById(R.id.title);
        TextView resultDetailCreatorTextView = (TextView) resultDetailsView.findViewById(R.id.creator);
        TableLayout resultDetailTableLayout = (TableLayout) resultDetailsView.findViewById(R.id.recordDetailTableLayout);
        // A reused view still holds the rows of the previous record, so they are cleared first.
        resultDetailTableLayout.removeAllViews();

        // Rows appear in the record's key order. Title and contributor are shown in the header and
        // also as table rows.
        Iterator<String> recordKeys = record.keys();
        while (recordKeys.hasNext()) {
            String recordKey = recordKeys.next();
            switch (recordKey) {
                case "contributor":
                    String author = JSONToInternalDataModel.JSONObjectToString(recordKey, record);
                    // An empty contributor hides the creator line and adds no row.
                    if (author.length() != 0) {
                        resultDetailCreatorTextView.setText(author);
                        addTableRowToLayout(resultDetailTableLayout, recordKey, author, parent);
                    } else {
                        resultDetailCreatorTextView.setVisibility(View.GONE);
                    }
                    break;

                case "title":
                    resultDetailTitleTextView.setText(JSONToInternalDataModel.JSONObjectToString(recordKey, record));
                    addTableRowToLayout(resultDetailTableLayout, recordKey, JSONToInternalDataModel.JSONObjectToString(recordKey, record), parent);
                    break;

                case "ispartof":
                    try {
                        // Only the first ispartof entry is shown, and it must be a JSON object.
                        JSONObject partOf = (JSONObject) record.getJSONArray(recordKey).get(0);
                        addTableRowToLayout(resultDetailTableLayout, recordKey, partOf, parent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;

                default:
                    addTableRowToLayout(resultDetailTableLayout, recordKey, JSONToInternalDataModel.JSONObjectToString(recordKey, record), parent);
            }
        }
        return resultDetailsView;
    }

    /***
     * Helper method to add a key and a value to the recorddetails view
     * @param table table to add label and value
     * @param label key that shall be translated
     * @param value value that may be translated
     * @param parent parent view that layoutparams may be used
     */
    private void addTableRowToLayout(TableLayout table, String label, String value, ViewGroup parent) {
        // Empty values add no row at all.
        if (!value.equals("")) {
            final TableRow tableRow = (TableRow) mLayoutInflater.inflate(R.layout.recorddetailrow, parent, false);
            TextView labelTextView = (TextView) tableRow.findViewById(R.id.label);
            TextView valueTextView = (TextView) tableRow.findViewById(R.id.value);

            // The key is looked up as a string resource of the same name. getIdentifier returns 0
            // when none exists, and the raw key is shown instead.
            int id = SLUBApp.getAppContext().getResources().getIdentifier(label, "string", SLUBApp.getAppContext().getPackageName());
            if (id != 0) {
                labelTextView.setText(SLUBApp.getAppContext().getString(id));
            } else {
                labelTextView.setText(label);
            }

            // getIdentifier also turns a value that parses as an integer into that number, so
            // "2015" yields id 2015. The equality check keeps such values as plain text, and only
            // real resource names are translated. Plain text has " ; " separators turned into line
            // breaks, e.g. "A ; B" becomes two lines.
            if ((id = SLUBApp.getAppContext().getResources().getIdentifier(value, "string", SLUBApp.getAppContext().getPackageName())) == 0 || value.equals("" + id)) {
                valueTextView.setText(value.replace(" ; ", "\n"));
            } else {
                valueTextView.setText(SLUBApp.getAppContext().getString(id));
            }
            // Screen readers announce label and value together as one row.
            valueTextView.setContentDescription(labelTextView.getText() + " " + valueTextView.getText());
            table.addView(tableRow);
        }
    }

    /***
     * Helper method to add a key and a value to the recorddetails view, in this case for the ispartOf key of a record
     * @param table table to add record + value
     * @param label key that shall be translated
     * @param partOf partof data that shall be added for a record
     * @param parent parent view that layoutparams may be used
     */
    private void addTableRowToLayout(TableLayout table, String label, JSONObject partOf, ViewGroup parent) {
        // Without a title the parent record gets no row, even when it has an id.
        final String title = JSONToInternalDataModel.JSONObjectToString("title", partOf);
        if (!title.equals("")) {
            final TableRow tableRow = (TableRow) mLayoutInflater.inflate(R.layout.recorddetailrow, parent, false);
            TextView labelTextView = (TextView) tableRow.findViewById(R.id.label);
            TextView valueTextView = (TextView) tableRow.findViewById(R.id.value);

            int id = SLUBApp.getAppContext().getResources().getIdentifier(label, "string", SLUBApp.getAppContext().getPackageName());
            if (id != 0) {
                labelTextView.setText(SLUBApp.getAppContext().getString(id));
            } else {
                labelTextView.setText(label);
            }

            valueTextView.setText(title);

            final String recordID = JSONToInternalDataModel.JSONObjectToString("id", partOf);
            if (!recordID.equals("")) {
                // The blue colour marks the title as tappable; it is set only when an id exists to
                // open.
                valueTextView.setTextColor(mContext.getResources().getColor(R.color.slubDarkBlue));
                valueTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // since this method may be called from notes AND search we have to check which activity we have
                        if (mContext.getClass() == SearchActivity.class) {
                            ((SearchActivity)mContext).onShowDetailForID(recordID);
                        } else if (mContext.getClass() == NotesActivity.class) {
                            ((NotesActivity)mContext).onShowDetailForID(recordID);
                        }
                    }
                });
            }

            valueTextView.setContentDescription(labelTextView.getText() + " " + valueTextView.getText());
            table.addView(tableRow);
        }
    }

    @Override
    public void detailRequestDidStart() {
        // Redraws the list so that the loading group replaces the current content.
        notifyDataSetChanged();
    }

    @Override
    public void didFetchDetails() {
        // Rebuilds the visible groups in a fixed order. DETAILINFO is always first, and sections
        // whose arrays are empty are dropped, so every later position refers to this new list.
        mVisibleGroups.clear();

        mVisibleGroups.add(DETAILINFO);

        if (mResultDetailController.getsLinks().length() != 0) {
            mVisibleGroups.add(LINKS);
        }

        if (mResultDetailController.getsReferences().length() != 0) {
            mVisibleGroups.add(REFERENCES);
        }

        if (mResultDetailController.getCopies().length() != 0) {
            mVisibleGroups.add(COPIES);
        }

        if (mResultDetailController.getsPartRecords().length() != 0) {
            mVisibleGroups.add(PARTS);
        }

        // Set only on a successful fetch; the error path leaves it unchanged.
        didFetchInformation = true;
        // Invalidated rather than changed, because the number and meaning of the groups may have
        // changed.
        notifyDataSetInvalidated();
    }

    @Override
    public void errorWhileRequestingDetails() {
        SLUBToast.showSLUBToast(mContext.getString(R.string.networkFailure), false, mContext);
        // The loading cell is replaced by the previous groups, and the user sees a network failure
        // toast.
        notifyDataSetChanged();
    }

    /***
     * Map a clicked cell to an appropriate GUI action or just ignore it.
     * @param groupPosition group position that was clicked
     * @param childPosition child position that was clicked
     */
    public void clickedOn(int groupPosition, int childPosition) {

        // The three checks are independent, but a group has exactly one type, so at most one
        // branch runs.
        if (mVisibleGroups.get(groupPosition) == REFERENCES) {
            JSONArray references = mResultDetailController.getsReferences();

            try {
                JSONObject reference = references.getJSONObject(childPosition);

                // References targeting SLUB open inside the app; all others open in a browser.
                if (JSONToInternalDataModel.JSONObjectToString("target", reference).equals("SLUB")) {
                    // since this method may be called from notes AND search we have to check which activity we have
                    if (mContext.getClass() == SearchActivity.class) {
                        ((SearchActivity)mContext).onShowDetailForLink(JSONToInternalDataModel.JSONObjectToString("link", reference));
                    } else if (mContext.getClass() == NotesActivity.class) {
                        ((NotesActivity)mContext).onShowDetailForLink(JSONToInternalDataModel.JSONObjectToString("link", reference));
                    }
                } else {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(JSONToInternalDataModel.JSONObjectToString("link", reference)));
                    browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    SLUBApp.getAppContext().startActivity(browserIntent);
                }
            } catch (JSONException e) {
            }
        }

        if (mVisibleGroups.get(groupPosition) == COPIES) {
            JSONArray copies = mResultDetailController.getCopies();
            try {
                Object copyData = copies.get(childPosition);
                // Plain string entries are notes without actions and open no dialog.
                if (!(copyData.getClass() == String.class)) {
                    final JSONObject copy = (JSONObject) copyData;
                    final ArrayList<Actions> actionItems = initAvailableActions(copy);
                    final CharSequence[] dialogOptions = initDialogOptions(actionItems);
                    // Options and actions are built from the same list, so the index of the tapped
                    // option selects the matching action.
                    final AlertDialog.Builder builder = initDialogBuilder(copy, dialogOptions, actionItems);
                    showDialogFromBuilder(builder);
                }
            } catch (JSONException e) {
            }
        }

        if (mVisibleGroups.get(groupPosition) == PARTS) {
            JSONArray parts = mResultDetailController.getsPartRecords();
            try {
                Object partsData = parts.get(childPosition);
                JSONObject selectedPart;
                if (!(partsData.getClass() == String.class)) {
                    selectedPart = (JSONObject)partsData;
                    // since this method may be called from notes AND search we have to check which activity we have
                    if (mContext.getClass() == SearchActivity.class) {
                        ((SearchActivity)mContext).onShowDetailForID(JSONToInternalDataModel.JSONObjectToString("id", selectedPart));
                    } else if (mContext.getClass() == NotesActivity.class) {
                        ((NotesActivity)mContext).onShowDetailForID(JSONToInternalDataModel.JSONObjectToString("id", selectedPart));
                    }
                }
            } catch (JSONException e) {
            }
        }
    }

    /***
     * helper method to show a dialogbox from an dialogbuilder
     * @param dialogBuilder dialogbuilder where the desired informations was set
     */
    private void showDialogFromBuilder(AlertDialog.Builder dialogBuilder) {
        AlertDialog alertDialog = dialogBuilder.create();
        // Tapping outside dismisses the dialog without choosing an action.
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    @NonNull
    private AlertDialog.Builder initDialogBuilder(final JSONObject copy, CharSequence[] dialogOptions, final ArrayList<Actions> actionItems) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.issuedItemActionTitle);
        builder.setCancelable(true);
        builder.setItems(dialogOptions, initOnClickListenerForAvailableActions(copy, actionItems));

        return builder;
    }

    @NonNull
    private DialogInterface.OnClickListener initOnClickListenerForAvailableActions(final JSONObject copy, final ArrayList<Actions> actionItems) {
        return new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // which is the index into actionItems and matches the order built by
                // initAvailableActions.
                switch (actionItems.get(which)) {
                    case Reserve:
                        createReservation(JSONToInternalDataModel.JSONObjectToString("barcode", copy));
                        break;

                    case Request:
                        createStackRequest(JSONToInternalDataModel.JSONObjectToString("barcode", copy));
                        break;

                    case addToNotes:
                        // The last case has no break, so any case added after it would fall
                        // through.
                        addCurrentRecordAsNote(copy);
                }
            }
        };
    }

    @NonNull
    private CharSequence[] initDialogOptions(ArrayList<Actions> actionItems) {
        CharSequence[] dialogOptions = new CharSequence[actionItems.size()];
        for (int i = 0; i < actionItems.size(); i++) {
            switch(actionItems.get(i)) {
                case Reserve:
                    dialogOptions[i] = SLUBApp.getAppContext().getText(R.string.reserve);
                    break;

                case Request:
                    dialogOptions[i] = SLUBApp.getAppContext().getText(R.string.request);
                    break;

                case addToNotes:
                    dialogOptions[i] = SLUBApp.getAppContext().getText(R.string.addToNotes);
            }
        }
        return dialogOptions;
    }

    @NonNull
    private ArrayList<Actions> initAvailableActions(JSONObject copy) {
        ArrayList<Actions> actionItems = new ArrayList<>();
        // Adding to notes is always offered first. Reserve and request follow only when their
        // flags are "1".
        actionItems.add(Actions.addToNotes);

        if (JSONToInternalDataModel.JSONObjectToString("vormerken", copy).equals("1")) {
            actionItems.add(Actions.Reserve);
        }

        if (JSONToInternalDataModel.JSONObjectToString("bestellen", copy).equals("1")) {
            actionItems.add(Actions.Request);
        }
        return actionItems;
    }

    private enum Actions {
        addToNotes,
        Reserve,
        Request,
    }

    private void createStackRequest(String barcode) {
        // show our self coded ui fragment to issue an itemaction.
        FragmentManager fm = mContext.getFragmentManager();
        ItemActionFragment mItemActionFragment = new ItemActionFragment();
        mItemActionFragment.setContext(mContext);

        Bundle b = new Bundle();
        b.putSerializable("BARCODE", barcode);
        b.putSerializable("ACTION", "request");
        mItemActionFragment.setArguments(b);

        // A null tag means the fragment cannot later be found by tag.
        mItemActionFragment.show(fm, null);
    }

    /***
     * Creates an dialogfragment where a reservation for a barcode can be made
     * @param barcode barcode to make an reservation for
     */
    private void createReservation(String barcode) {
        // show our self coded ui fragment to issue an itemaction.
        FragmentManager fm = mContext.getFragmentManager();
        ItemActionFragment mItemActionFragment = new ItemActionFragment();
        mItemActionFragment.setContext(mContext);

        Bundle b = new Bundle();
        b.putString("BARCODE", barcode);
        b.putString("ACTION", "reserve");
        mItemActionFragment.setArguments(b);

        mItemActionFragment.show(fm, null);
    }

    /***
     * Creates an note for a record and a copy and saves it to the database
     * @param copy copy of the record that is stored with the note
     */
    private void addCurrentRecordAsNote(JSONObject copy) {
        // The note stores the full record, the chosen copy, the record id and the creation time.
        JSONObject record = mResultDetailController.getRecord();
        Note n = new Note();
        n.setRecord(record);
        n.setCopy(copy);
        n.setRecordID(mResultDetailController.getRecordID());
        // Milliseconds since the epoch at the moment of saving.
        n.setTimestampDate(new Date().getTime());
        NotesDatabaseHelper.get().insertNote(n);
    }
}
