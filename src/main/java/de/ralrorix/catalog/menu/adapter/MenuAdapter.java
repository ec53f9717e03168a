/*
 * Supplies a fixed eight-row navigation menu. Row 0 is a logo, row 5 is a separator, and rows 1–4
 * and 6–7 are entries with an icon and a label. setPosition records the current entry. getView
 * gives that entry the active icon and a dark red label, and every other entry the disabled icon
 * and a dark grey label. Items and ids are simply their positions.
 */
package de.ralrorix.catalog.menu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.ralrorix.catalog.R;

public class MenuAdapter extends BaseAdapter{

    private Context mContext;
    private LayoutInflater mInflater;

    /**
     * Starts at 0, the logo row, so no entry is highlighted until setPosition is called. Nothing
     * in this class notifies the list, so rows change only when they are next built.
     */
    private int currentPosition;


    public MenuAdapter(Context context) {
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // The fixed count must match the positions getItemViewType and getView check: 0 is the
        // logo, 5 the separator, the rest entries.
        return 8;
    }

    @Override
    public Object getItem(int position) {
        // The position itself is the item, so callers tell entries apart by position.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The logo, the separator and the entries have layouts of their own, so the list reuses a row
     * only for a row of the same kind.
     */
    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // Each result must be below getViewTypeCount. Position 0 gives 0, position 5 gives 1, and
        // position 3, like every other entry, gives 2.
        return position == 0 ? 0 : position == 5 ? 1 : 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View result;
        // The list passes a convertView of the same view type only, so each setup method can reuse
        // it without checking its layout.
        if (position == 0) {
            result = setupLogoView(convertView);
        } else if (position == 5) {
            result = setupMenuSeparatorView(convertView);
        } else {
            result = setupMenuItemView(position, convertView);
        }
        return result;
    }

    private View setupLogoView(View view) {
        if (view == null) {
            view = mInflater.inflate(R.layout.menulogoitem, null);
        }
        return view;
    }

    private View setupMenuItemView(int position, View view) {
        if (view == null) {
            view = mInflater.inflate(R.layout.menuitem, null);
        }
        ImageView imageView = (ImageView)view.findViewById(R.id.menuLayoutImageView);
        // Example: with currentPosition 2, row 2 gets menu_notes and rows 1, 3, 4, 6 and 7 get
        // their disabled drawables. Positions 0 and 5 never reach this switch.
        switch(position) {
            case 1:
                if (this.currentPosition == position) {
                    imageView.setImageResource(R.drawable.menu_search);
                } else {
                    imageView.setImageResource(R.drawable.menu_search_disabled);
                }
                break;
            case 2:
                if (this.currentPosition == position) {
                    imageView.setImageResource(R.drawable.menu_notes);
                } else {
                    imageView.setImageResource(R.drawable.menu_notes_disabled);
                }
                break;
            case 3:
                if (this.currentPosition == position) {
                    imageView.setImageResource(R.drawable.menu_account);
                } else {
                    imageView.setImageResource(R.drawable.menu_account_disabled);
                }
                break;
            case 4:
                if (this.currentPosition == position) {
                    imageView.setImageResource(R.drawable.menu_info);
                } else {
                    imageView.setImageResource(R.drawable.menu_info_disabled);
                }
                break;
            case 6:
                if (this.currentPosition == position) {
                    imageView.setImageResource(R.drawable.menu_settings);
                } else {
                    imageView.setImageResource(R.drawable.menu_settings_disabled);
                }
                break;
            case 7:
                if (this.currentPosition == position) {
                    imageView.setImageResource(R.drawable.help_contact);
                } else {
                    imageView.setImageResource(R.drawable.help_contact_disabled);
                }
                break;
        }

        TextView textView = (TextView)view.findViewById(R.id.menuLayoutTextView);
        switch(position) {
            case 1:
                textView.setText(R.string.menu_catalog);
                break;
            case 2:
                textView.setText(R.string.menu_notes);
                break;
            case 3:
                textView.setText(R.string.menu_account);
                break;
            case 4:
                textView.setText(R.string.menu_info);
                break;
            case 6:
                textView.setText(R.string.Settings);
                break;
            case 7:
                textView.setText(R.string.menu_helpAndFeedback);
                break;
        }

        // The colour is set on every call because a reused row may still carry the highlight
        // colour of a different entry.
        if (this.currentPosition == position) {
            textView.setTextColor(mContext.getResources().getColor(R.color.slubDarkRed));
        } else {
            textView.setTextColor(mContext.getResources().getColor(R.color.slubDarkGrey));
        }
        return view;
    }

    private View setupMenuSeparatorView(View view) {
        if (view == null) {
            view = mInflater.inflate(R.layout.separator, null);
        }
        return view;
    }

    /**
     * Uses the same numbering as getView. Passing 0 or 5 leaves every entry unhighlighted.
     */
    public void setPosition(int position) {
        this.currentPosition = position;
    }
}
