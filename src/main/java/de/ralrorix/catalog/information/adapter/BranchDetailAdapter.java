/*
 * Feeds an expandable list with the details of one library branch. The branch is chosen by an
 * index into parallel resource arrays of coordinates, short names and two rows of opening days and
 * times, which the constructor reads once. The list has four fixed groups at the positions given
 * by the constants: a photo with opening hours, a description, a map cell and two link rows.
 * setIndex switches the branch, and every group header expands its own group. onChildClick turns a
 * tap on the map or a link row into a string for the caller: a geo URI or a link from the
 * resources.
 */
package de.ralrorix.catalog.information.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import de.ralrorix.catalog.R;
import de.ralrorix.catalog.base_components.SLUBBaseActivity;
import de.ralrorix.catalog.helper.SLUBExpandableListAdapter;
import de.ralrorix.catalog.network.resourceLoader.MapsDownloader;

public class BranchDetailAdapter extends SLUBExpandableListAdapter
{

    /**
     * The activity passed to the constructor; it supplies the inflater, the resources and the
     * strings.
     */
    private Context context;
    private LayoutInflater layoutInflater;

    /**
     * The first pair of opening-hours arrays is read from the openHours0 resources and the second
     * pair from openHours1. Like the coordinate and short-name arrays, each is indexed by the
     * branch index, so each needs an entry for every index that gets bound.
     */
    private final String[] openHours1_day;
    private final String[] openHours1_time;
    private final String[] openHours2_day;
    private final String[] openHours2_time;
    private String[] latitudesArray;
    private String[] longitudeArray;
    private String[] shortNames;

    /**
     * Group positions, which getChildType also returns as child view types.
     */
    public static final short BRANCHIMAGE = 0;
    public static final short INFOTEXT = 1;
    public static final short MAPIMAGE = 2;
    public static final short OTHER = 3;

    /**
     * Branch position in the resource arrays. It stays 0 until setIndex is called, -1 empties the
     * list, and the branch switches below only handle 0 to 5.
     */
    private int index;

    public BranchDetailAdapter(SLUBBaseActivity context) {
        super();
        this.context = context;
        this.layoutInflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.latitudesArray = this.context.getResources().getStringArray(R.array.latitudes);
        this.longitudeArray = this.context.getResources().getStringArray(R.array.longitudes);
        this.shortNames = this.context.getResources().getStringArray(R.array.shortnames);
        this.openHours1_day = this.context.getResources().getStringArray(R.array.openHours0_day);
        this.openHours1_time = this.context.getResources().getStringArray(R.array.openHours0_time);
        this.openHours2_day = this.context.getResources().getStringArray(R.array.openHours1_day);
        this.openHours2_time = this.context.getResources().getStringArray(R.array.openHours1_time);
    }


    /**
     * Change the branch here rather than through the field, because notifyDataSetChanged makes the
     * list rebuild its views for the new index.
     */
    public void setIndex(int index) {
        this.index = index;
        super.notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        // With index -1 the list shows nothing; any other value yields the four fixed groups.
        return this.index == -1 ? 0 : 4;
    }


    @Override
    public int getChildrenCount(int groupPosition) {
        // Only OTHER has two children: the special-hours link and the branch's online-info link.
        // Each other group holds one cell, and any position beyond the four groups has none.
        switch (groupPosition) {
            case 0:
                return 1;
            case 1:
                return 1;
            case 2:
                return 1;
            case 3:
                return 2;
            default:
                return 0;
        }
    }


    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Only the map cell and the link rows react to taps; these are the two groups that
        // onChildClick builds data for.
        return groupPosition == 3 ||
                groupPosition == 2;
    }


    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        BranchDetailGroupViewHolder branchDetailViewHolder;
        // All group headers share one layout, so a recycled view already carries its holder in the
        // tag and only the text is rewritten.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.list_groupheader_withoutindicator, null);
            branchDetailViewHolder = new BranchDetailGroupViewHolder();
            branchDetailViewHolder.titleTextView = (TextView)convertView.findViewById(R.id.grouptitle);
            convertView.setTag(branchDetailViewHolder);
        } else {
            branchDetailViewHolder = (BranchDetailGroupViewHolder)convertView.getTag();
        }
        switch (groupPosition) {
            case BRANCHIMAGE:
                String title = null;
                // For an index outside 0 to 5, title stays null and the header gets null text.
                switch (index) {
                    case 0:
                        title = this.context.getString(R.string.Zentralbibliothek);
                        break;
                    case 1:
                        title = this.context.getString(R.string.BereichsbibliothekDrePunct);
                        break;
                    case 2:
                        title = this.context.getString(R.string.ZweigbibliothekRechtswissenschaft);
                        break;
                    case 3:
                        title = this.context.getString(R.string.ZweigbibliothekErziehungswissenschaften);
                        break;
                    case 4:
                        title = this.context.getString(R.string.ZweigbibliothekMedizin);
                        break;
                    case 5:
                        title = this.context.getString(R.string.ZweigbibliothekForstwesen);
                        break;
                }
                branchDetailViewHolder.titleTextView.setText(title);
                break;
            case INFOTEXT:
                branchDetailViewHolder.titleTextView.setText(this.context.getString(R.string.branchInfoText));

                break;
            case MAPIMAGE:
                branchDetailViewHolder.titleTextView.setText(this.context.getString(R.string.branchLocation));
                break;
            case OTHER:
                branchDetailViewHolder.titleTextView.setText(this.context.getString(R.string.branchMoreInfo));
                break;
        }
        ((ExpandableListView)parent).expandGroup(groupPosition);
        return convertView;
    }

    @Override
    public int getChildTypeCount() {
        // There is one child type per group, because getChildType returns the group position. The
        // list therefore only hands getChildView a convertView inflated for the same group, which
        // lets each case below reuse it without checking its layout.
        return 4;
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        return groupPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView,
                             ViewGroup parent) {
        BranchImageViewHolder holder;
        switch (groupPosition) {
            case BRANCHIMAGE:
                // The holder keeps the five lookups of the image cell, so a recycled cell skips
                // findViewById.
                if (convertView == null) {
                    convertView = layoutInflater.inflate(R.layout.branchimageview, null);
                    holder = new BranchImageViewHolder();
                    holder.branchImageView = (ImageView) convertView.findViewById(R.id.branchImageView);
                    holder.openingDays1 = (TextView) convertView.findViewById(R.id.days1);
                    holder.openingDays2 = (TextView) convertView.findViewById(R.id.days2);
                    holder.openingHours1 = (TextView) convertView.findViewById(R.id.hours1);
                    holder.openingHours2 = (TextView) convertView.findViewById(R.id.hours2);
                    convertView.setTag(holder);
                } else {
                    holder = (BranchImageViewHolder) convertView.getTag();
                }
                // An index outside 0 to 5 leaves the image unchanged, which on a recycled cell is
                // the previous branch's picture.
                switch (index) {
                    case 0:
                        holder.branchImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.zentralbibliothek));
                        break;
                    case 1:
                        holder.branchImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.drepunct));
                        break;
                    case 2:
                        holder.branchImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.recht));
                        break;
                    case 3:
                        holder.branchImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.erziehung));
                        break;
                    case 4:
                        holder.branchImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.medizin));
                        break;
                    case 5:
                        holder.branchImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.forstwesen));
                        break;
                }
                // Row 1 uses the openHours0 arrays and row 2 the openHours1 arrays, both at the
                // branch index; index 2, for example, shows entry 2 of all four arrays.
                setOpeningHours(holder.openingDays1, holder.openingHours1, openHours1_day[index], openHours1_time[index]);
                setOpeningHours(holder.openingDays2, holder.openingHours2, openHours2_day[index], openHours2_time[index]);
                break;
            case INFOTEXT:
                // This cell has no holder, so its text view is looked up on every bind.
                if (convertView == null) {
                    convertView = layoutInflater.inflate(R.layout.infotextcell, null);
                }
                // Stays null for an index outside 0 to 5.
                String description = null;
                switch (index) {
                    case 0:
                        description = this.context.getString(R.string.Zentralbibliothek_description);
                        break;
                    case 1:
                        description = this.context.getString(R.string.DrePunct_description);
                        break;
                    case 2:
                        description = this.context.getString(R.string.Rechtswissenschaft_description);
                        break;
                    case 3:
                        description = this.context.getString(R.string.Erziehungswissenschaften_description);
                        break;
                    case 4:
                        description = this.context.getString(R.string.Medizin_description);
                        break;
                    case 5:
                        description = this.context.getString(R.string.Forstwesen_description);
                        break;
                }
                TextView textView = (TextView)convertView.findViewById(R.id.infotextview);
                textView.setText(description);

                break;
            case MAPIMAGE:
                if (convertView == null) {
                    convertView = layoutInflater.inflate(R.layout.mapcell, null);
                }
                // The map is loaded on every bind, for the current branch's short name and
                // coordinates; after the first download it comes from its file.
                MapsDownloader mapsDownloader = new MapsDownloader(convertView, shortNames[index], latitudesArray[index], longitudeArray[index]);
                mapsDownloader.execute("");
                break;
            case OTHER:
                if (convertView == null) {
                    convertView = layoutInflater.inflate(R.layout.linkcell, null);
                }
                TextView linkTextView = (TextView) convertView.findViewById(R.id.linkName);
                // Child 0 is the special-hours row and child 1 the online-info row; onChildClick
                // reads back the same order.
                switch (childPosition) {
                    case 0:
                        linkTextView.setText(R.string.specialHours);
                        break;
                    case 1:
                        linkTextView.setText(R.string.moreInfoOnline);
                        break;
                }
                break;
        }
        return convertView;
    }

    public String onChildClick(int groupPosition, int childPosition) {
        // Stays null for a tap outside the map group and the two link rows, so callers must handle
        // a null result.
        String data = null;
        if (groupPosition == BranchDetailAdapter.OTHER) {//if group is "other"
            switch (childPosition) {//check which link was clicked
                // The special-hours link is the same for every branch, while the link for child 1
                // depends on the index.
                case 0:
                    data = this.context.getString(R.string.link_specialHours);
                    break;
                case 1:
                    switch (index) {//check which branch is selected
                        case 0:
                            data = this.context.getString(R.string.Zentralbibliothek_link);
                            break;
                        case 1:
                            data = this.context.getString(R.string.DrePunct_link);
                            break;
                        case 2:
                            data = this.context.getString(R.string.Rechtswissenschaft_link);
                            break;
                        case 3:
                            data = this.context.getString(R.string.Erziehungswissenschaften_link);
                            break;
                        case 4:
                            data = this.context.getString(R.string.Medizin_link);
                            break;
                        case 5:
                            data = this.context.getString(R.string.Forstwesen_link);
                            break;
                    }
                    break;
            }
        }
        // The map case ignores the child position. Its label for index 1 comes from a different
        // string than the one the group title uses.
        if (groupPosition == BranchDetailAdapter.MAPIMAGE) {
            String header = null;
            switch (index) {
                case 0:
                    header = this.context.getString(R.string.Zentralbibliothek);
                    break;
                case 1:
                    header = this.context.getString(R.string.DrePunct);
                    break;
                case 2:
                    header = this.context.getString(R.string.ZweigbibliothekRechtswissenschaft);
                    break;
                case 3:
                    header = this.context.getString(R.string.ZweigbibliothekErziehungswissenschaften);
                    break;
                case 4:
                    header = this.context.getString(R.string.ZweigbibliothekMedizin);
                    break;
                case 5:
                    header = this.context.getString(R.string.ZweigbibliothekForstwesen);
                    break;
            }
            // For latitude "1.5", longitude "2.5" and header "Lib" this builds
            // "geo:1.5,2.5?q=1.5,2.5(Lib)&z=16".
            data = "geo:" + latitudesArray[index] + "," + longitudeArray[index]
        + "?q=" + latitudesArray[index] + "," + longitudeArray[index]
        + "(" + (header) + ")"
        + "&z=16";
        }
        return data;
    }

    /**
     * If either the day text or the hours text is empty, both views are hidden, so a row never
     * shows half its content; otherwise both are shown.
     */
    private void setOpeningHours(TextView textDay, TextView textOpeningtime, String sOpeningDays, String sOpeningHours) {
        if(sOpeningDays.equals("") || sOpeningHours.equals(""))
        {
            textDay.setVisibility(View.GONE);
            textOpeningtime.setVisibility(View.GONE);
        }
        else
        {
            // The day text may name a string resource. getIdentifier returns 0 when no such
            // resource exists, and then the text is shown as given. For example, a day entry that
            // names an existing string resource shows that resource's text instead of the name.
            int sID = this.context.getResources().getIdentifier(sOpeningDays, "string", this.context.getPackageName());
            if(sID != 0) {
                sOpeningDays = this.context.getString(sID);
            }
            textDay.setText(sOpeningDays);
            textOpeningtime.setText(sOpeningHours);
            // A reused cell may have hidden them for a branch with an empty entry.
            textDay.setVisibility(View.VISIBLE);
            textOpeningtime.setVisibility(View.VISIBLE);
        }



    }

    /**
     * Caches the image and the two day and hour text pairs of the image cell.
     */
    private class BranchImageViewHolder {
        public ImageView branchImageView;
        public TextView openingHours1;
        public TextView openingHours2;
        public TextView openingDays1;
        public TextView openingDays2;
    }

    /**
     * Caches the title view of a group header.
     */
    private class BranchDetailGroupViewHolder {
        private TextView titleTextView;
    }
}
