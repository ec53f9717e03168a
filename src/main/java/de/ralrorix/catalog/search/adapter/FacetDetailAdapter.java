/*
 * Lists the values of one facet, one row per value showing its translated name and its count.
 * Counts, items and row contents are all read from the facet passed in at construction, so the
 * rows show whatever that facet holds when the list asks.
 */
package de.ralrorix.catalog.search.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.ralrorix.catalog.R;
import de.ralrorix.catalog.search.model.SLUBAvailableFacet;
import de.ralrorix.catalog.search.model.SLUBFacetValue;

/**
 * Used for displaying a list of available {@link SLUBFacetValue} objects inside
 * a given {@link SLUBAvailableFacet}.
 * 
 */
public class FacetDetailAdapter extends BaseAdapter {

	private final SLUBAvailableFacet mFacet;
	private final Context mContext;

	private final LayoutInflater mLayoutInflater;

	/**
	 * The inflater is fetched once here so each getView call can reuse it.
	 */
	public FacetDetailAdapter(SLUBAvailableFacet facet, Context context) {
		mFacet = facet;
		mContext = context;
		mLayoutInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return mFacet.facetCount();
	}

	@Override
	public Object getItem(int position) {
		return mFacet.getFacetValues().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FacetViewHolder facetViewHolder;
		// A recycled row without a tag has no holder to read, so it is inflated again like a fresh
		// one.
		if (convertView == null || convertView.getTag() == null) {
			convertView = mLayoutInflater.inflate(R.layout.facet_detail_cell,
					parent, false);

			facetViewHolder = new FacetViewHolder();
			facetViewHolder.facetNameTextView = (TextView) convertView
					.findViewById(R.id.facetName);
			facetViewHolder.facetNumberTextView = (TextView) convertView
					.findViewById(R.id.facetNumber);
			convertView.setTag(facetViewHolder);
		} else {
			facetViewHolder = (FacetViewHolder) convertView.getTag();
		}

		String key = (mFacet.getFacetValues().get(position)).getFacetTranslation();
		facetViewHolder.facetNameTextView.setText(key);
		// Concatenating with an empty string turns the count into text before it reaches setText.
		facetViewHolder.facetNumberTextView.setText(""
				+ mFacet.getFacetValues().get(position).getFacetCount());
		return convertView;
	}

	private class FacetViewHolder {
		public TextView facetNameTextView;
		public TextView facetNumberTextView;
	}

}
