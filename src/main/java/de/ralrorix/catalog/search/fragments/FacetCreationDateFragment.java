/*
 * Lets the user pick a year range for a facet whose values are years, and turns that choice into a
 * range filter. onCreate reads the facet from the arguments or saved state, sorts its value names
 * as numbers and takes the smallest and largest as the slider bounds. onCreateView builds a
 * RangeSeekBar over those bounds, and each drag updates minValue and maxValue through
 * onRangeSeekBarValuesChanged. The confirm button calls commitChange, which adds a "[min TO max]"
 * facet to the shared SLUBSearchController and notifies the host activity through mCallback, which
 * onAttach requires it to implement.
 */
package de.ralrorix.catalog.search.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import de.ralrorix.catalog.R;
import de.ralrorix.catalog.base_components.SLUBBaseFragment;
import de.ralrorix.catalog.helper.RangeSeekBar;
import de.ralrorix.catalog.search.SLUBSearchController;
import de.ralrorix.catalog.search.model.SLUBAvailableFacet;
import de.ralrorix.catalog.search.model.SLUBFacetValue;
import de.ralrorix.catalog.search.model.SLUBSelectedFacet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FacetCreationDateFragment extends SLUBBaseFragment implements RangeSeekBar.OnRangeSeekBarChangeListener<Integer>{

	private TextView from;
	private TextView to;

	/**
	 * Selected range ends; they start at the slider bounds and are changed only by the seek bar
	 * listener.
	 */
	private int minValue;

	private int maxValue;

	/**
	 * Slider bounds; unlike minValue and maxValue they stay fixed after onCreate.
	 */
	private int startYear;

	private int endYear;

	private SLUBAvailableFacet facet;

	FacetDetailFragment.onFacetDetailSelectedListener mCallback;

	@Override
	protected int getFragmentLayout() {
		return R.layout.fragment_facetcreationdate;
	}

	@Override
	public int fragmentIndex() {
		return 0;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = this.getArguments();
		if (bundle != null) {
			facet = (SLUBAvailableFacet) bundle.getSerializable("facet");
		} else {
			facet = (SLUBAvailableFacet) savedInstanceState.getSerializable("facet");
		}

		String name = facet.getFacetName();
		// Looks up a string resource named exactly like the facet and uses it as the action bar
		// title.
		int id = getResources().getIdentifier(name, "string", mActivity.getPackageName());
		actionBarTitle = getString(id);

		// Only a fresh start derives the range from the facet values; a restore takes the four
		// saved ints, so a narrowed selection survives.
		if(savedInstanceState == null ) {

			ArrayList<String> years = new ArrayList<>();
			for (SLUBFacetValue facetValues : facet.getFacetValues()) {
				years.add(facetValues.getFacetName());
			}
			// Names are compared as integers, not as text, so "900" sorts before "1200"; any name
			// that is not a number makes parseInt throw NumberFormatException.
			Collections.sort(years, new Comparator<String>() {
				@Override
				public int compare(String v1, String v2) {
					Integer first = Integer.parseInt(v1);
					Integer second = Integer.parseInt(v2);
					return first.compareTo(second);
				}
			});

			// With the values 0, 1950 and 2010, startYear is 0 and endYear is 2010; with a single
			// value, both bounds are that year.
			startYear = Integer.parseInt(years.get(0));
			if (years.size() > 1) {
				endYear = Integer.parseInt(years.get(years.size() - 1));
			} else {
				endYear = startYear;
			}
			// check if value 0 appears and get first regular year 
			if (startYear <= 1 && years.size() > 1) {
				// Continuing the example, startYear becomes 1950, so the slider leaves out the
				// placeholder 0. Only the first sorted value is skipped this way.
				startYear = Integer.parseInt(years.get(1));
			}
			minValue = startYear;
			maxValue = endYear;
		} else {
			facet = (SLUBAvailableFacet) savedInstanceState.getSerializable("facet");
			minValue = savedInstanceState.getInt("minValue");
			maxValue = savedInstanceState.getInt("maxValue");
			startYear = savedInstanceState.getInt("startYear");
			endYear = savedInstanceState.getInt("endYear");
		}

		// The retained instance keeps these fields across configuration changes.
		setRetainInstance(true);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragmentView = super.onCreateView(inflater, container, savedInstanceState);

		from = (TextView) fragmentView.findViewById(R.id.creationdate_from);
		to = (TextView) fragmentView.findViewById(R.id.creationdate_to);

		// The labels show the selected range, which a restored view may have narrowed.
		from.setText("" + minValue);
		to.setText("" + maxValue);

		// Create the seek bar programmatically:
		RangeSeekBar<Integer> seekBar = new RangeSeekBar<>(startYear, endYear, mActivity);
		// The selection is applied after construction and lies within the startYear..endYear
		// bounds passed to the constructor.
		seekBar.setSelectedMinValue(minValue);
		seekBar.setSelectedMaxValue(maxValue);

		// Notifying while dragging makes the labels follow the thumbs, instead of updating only
		// when the thumb is released.
		seekBar.setNotifyWhileDragging(true);
		seekBar.setOnRangeSeekBarChangeListener(this);

		ViewGroup layout = (ViewGroup) fragmentView.findViewById(R.id.creationdate);
		layout.addView(seekBar);

		Button confirmButton = (Button) fragmentView.findViewById(R.id.creationdate_confirmbutton);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				commitChange();
			}
		});

		return fragmentView;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			// The cast uses mActivity from the base class rather than the parameter. A host that
			// does not implement the listener fails here at attach time, not later when the user
			// confirms.
			mCallback = (FacetDetailFragment.onFacetDetailSelectedListener) mActivity;
		} catch (ClassCastException e) {
			throw new ClassCastException(mActivity.toString() + " must implement onFacetDetailSelected");
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mCallback = (FacetDetailFragment.onFacetDetailSelectedListener) mActivity;
		} catch (ClassCastException e) {
			throw new ClassCastException(mActivity.toString() + " must implement onFacetDetailSelected");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saving the bounds as well as the selection lets onCreate's restore branch rebuild the
		// bar without re-reading the facet values.
		outState.putInt("minValue", minValue);
		outState.putInt("maxValue", maxValue);
		outState.putInt("startYear", startYear);
		outState.putInt("endYear", endYear);

		outState.putSerializable("facet", facet);
	}

	@Override
	public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
		// The parameters shadow the fields, hence the explicit this.
		this.minValue = minValue;
		this.maxValue = maxValue;
		from.setText(minValue.toString());
		to.setText(maxValue.toString());
	}

	public void commitChange() {
		// A selection of 1950 to 2010 gives the value "[1950 TO 2010]".
		String value = "[";
		value += minValue;
		value += " TO ";
		value += maxValue;
		value += "]";
		SLUBSelectedFacet selectedFacet = new SLUBSelectedFacet(facet.getFacetName(), facet.getTranslation(), value);
		SLUBSearchController.getInstance().addFacets(selectedFacet);
		// The host is told only after the facet has been added, so it sees the updated selection.
		mCallback.onFacetDetailSelected();
	}
}
