package de.ralrorix.catalog.helper;

import android.content.Context;
import android.os.Parcelable;
import android.support.annotation.LayoutRes;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import de.ralrorix.catalog.R;

/**
 * Spinner that utilizes own methods for initialization and <code>View</code> handling
 */
public class SLUBSpinner extends Spinner {

    public SLUBSpinner(Context context) {
        super(context);
    }

    public SLUBSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Initializes a Spinner with given <code>String[] items</code> to display
     * 
     * @param items List of items to be displayed in Spinner
     */
    public void initializeWithItems(String[] items) {
        // The last entry of items serves as the placeholder, shown blank until the user chooses.
        initialize(items, R.layout.signup_spinneritem, R.layout.signup_listitem);
    }

    /**
     * Initializes Spinner with given <code>String[] items</code>, <code>itemResId</code> for
     * <code>R.layout</code> XML of the selected item and <code>dropdownResId</code> for the
     * dropdown items. The last item is hidden from the dropdown and initially selected.
     * 
     * @param items to be displayed in Spinner
     * @param itemResId
     * @param dropdownResId
     */
    public void initialize(String[] items, @LayoutRes int itemResId, @LayoutRes int dropdownResId) {
        // Requires at least one item, since the last one is taken as the hidden placeholder.
        final ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getContext(),
                itemResId, items) {

            @Override
            public int getCount() {
                // Leaving out the last item keeps the placeholder out of the dropdown list.
                return super.getCount() - 1;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // getView can still be asked for the placeholder's index, because the selection is
                // set to it below.
                View view = super.getView(position, convertView, parent);

                // The hidden last item is shown with empty text
                if (position == getCount()) {
                    ((TextView) view.findViewById(android.R.id.text1)).setText("");
                }
                return view;
            }

        };
        // The dropdown rows use their own layout, separate from the selected-item view.
        spinnerArrayAdapter.setDropDownViewResource(dropdownResId);
        setAdapter(spinnerArrayAdapter);
        // Selects the hidden last item. Example: {"A", "B", "X"} shows a blank field, and the
        // dropdown lists only A and B.
        setSelection(items.length - 1);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        // AbsSpinner checks the selection against the items here, which would move the
        // placeholder, past getCount(), onto the last real item and report that item as chosen.
        // A spinner at its placeholder has no choice to restore.
        if (getSelectedItemPosition() != getCount()) {
            super.dispatchRestoreInstanceState(container);
        }
    }
}
