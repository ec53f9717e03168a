/*
 * Supplies a fixed list of six help rows to a list view. Row 0 inflates a contact layout. Rows 1
 * to 5 inflate an info layout and fill its description, icon and icon caption from resources
 * chosen by position. The context given to the constructor serves both the inflater and every
 * string lookup, and item and id are simply the position.
 */
package de.ralrorix.catalog.help.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.ralrorix.catalog.R;

/**
 * Adapter to provide information about the different app functions
 */
public class HelpAdapter extends BaseAdapter {

    private LayoutInflater layoutInflater;
    private final Context context;

    public HelpAdapter(Context ctx) {
        context = ctx;
        layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // Fixed at 6 to match getView: position 0 plus cases 1 to 5. Adding a row needs a new case
        // there as well.
        return 6;
    }

    @Override
    public Object getItem(int position) {
        // There is no backing data list, so the item is the boxed position itself.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        // A new view is inflated on every call and convertView is not reused. The two layouts
        // differ, so reusing views would first need a check of which layout a recycled view holds.
        if (position == 0) {
            view = layoutInflater.inflate(R.layout.help_contact_cell, null);
        } else {
            view = layoutInflater.inflate(R.layout.help_info_cell, null);
            TextView descriptionTextView = (TextView) view
                    .findViewById(R.id.helpDescriptionTextView);
            ImageView iconImageView = (ImageView) view
                    .findViewById(R.id.helpIconImageView);
            TextView iconDescriptionTextView = (TextView) view
                    .findViewById(R.id.helpIconDescriptionTextView);

            // Each case sets text, icon and caption together. For example, position 3 gets the
            // account help text, the account icon and the account menu label. The default case is
            // not reached for positions 1 to 5.
            switch (position) {
                case 1:
                    descriptionTextView
                            .setText(context.getString(R.string.help_search_text));
                    iconImageView.setImageResource(R.drawable.menu_search);
                    iconDescriptionTextView.setText(context.getString(R.string.menu_catalog));
                    break;
                case 2:
                    descriptionTextView
                            .setText(context.getString(R.string.help_notes_text));
                    iconImageView.setImageResource(R.drawable.menu_notes);
                    iconDescriptionTextView.setText(context.getString(R.string.menu_notes));
                    break;
                case 3:
                    descriptionTextView
                            .setText(context.getString(R.string.help_account_text));
                    iconImageView.setImageResource(R.drawable.menu_account);
                    iconDescriptionTextView.setText(context.getString(R.string.menu_account));
                    break;
                case 4:
                    descriptionTextView
                            .setText(context.getString(R.string.help_info_text));
                    iconImageView.setImageResource(R.drawable.menu_info);
                    iconDescriptionTextView.setText(context.getString(R.string.menu_info));
                    break;
                case 5:
                    descriptionTextView
                            .setText(context.getString(R.string.help_settings_text));
                    iconImageView.setImageResource(R.drawable.menu_settings);
                    iconDescriptionTextView.setText(context.getString(R.string.menu_settings));
                    break;
                default:
                    break;
            }
        }
        return view;
    }
}
