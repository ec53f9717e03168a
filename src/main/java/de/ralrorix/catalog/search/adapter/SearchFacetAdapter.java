/*
 * Backs a two-group expandable list: the first group lists the facets applied to the search, the
 * second the facets that can still be applied. The adapter keeps no facet data of its own. Every
 * count, child and view is read on demand from SLUBSearchController. The adapter registers as that
 * controller's search listener, so each search start, result or error calls notifyDataSetChanged.
 * While a search is running, the second group shows a single loading cell in place of its facets.
 */
package de.ralrorix.catalog.search.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ExpandableListView;
import android.widget.TextView;

import de.ralrorix.catalog.R;
import de.ralrorix.catalog.helper.SLUBExpandableListAdapter;
import de.ralrorix.catalog.helper.SLUBToast;
import de.ralrorix.catalog.network.helper.SLUBRequestState;
import de.ralrorix.catalog.search.SLUBSearchController;
import de.ralrorix.catalog.search.listener.SearchResultListener;
import de.ralrorix.catalog.search.model.SLUBAvailableFacet;
import de.ralrorix.catalog.search.model.SLUBSelectedFacet;

import java.util.LinkedList;
import java.util.List;

/**
 * Data source for an expandable list of facets. Used for displaying a list
 * of possible facets on the one hand and the currently selected facets on the
 * other hand.
 * 
 */
public class SearchFacetAdapter extends SLUBExpandableListAdapter implements
		SearchResultListener {

	public static final short SELECTEDSECTION = 0;
	public static final short FILTERSECTION = 1;

	/**
	 * There is one shared instance, and the Context from the first getInstance call is the one
	 * kept for all later callers.
	 */
	private static SearchFacetAdapter sSearchFacetAdapter;

	private final Context mContext;
	/**
	 * Maps a group position to its section: position 0 is SELECTEDSECTION and position 1 is
	 * FILTERSECTION, as added in the constructor.
	 */
	private final List<Short> mVisibleGroups;
	private final LayoutInflater mLayoutInflater;

	public static SearchFacetAdapter getInstance(Context context) {
		if (sSearchFacetAdapter == null) {
			sSearchFacetAdapter = new SearchFacetAdapter(context);
		}
		return sSearchFacetAdapter;
	}

	private SearchFacetAdapter(Context context) {
		mContext = context;
		mVisibleGroups = new LinkedList<Short>();

		mVisibleGroups.add(SELECTEDSECTION);
		mVisibleGroups.add(FILTERSECTION);

		mLayoutInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		SLUBSearchController.attachListener(this);
	}

	@Override
	public int getChildType(int groupPosition, int childPosition) {
		// The group position doubles as the view type, so recycled child views are only handed
		// back within the same group. This stays inside the range given by getChildTypeCount only
		// while there are two groups.
		return groupPosition;
	}

	@Override
	public int getChildTypeCount() {
		return 2;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		switch (mVisibleGroups.get(groupPosition)) {

		case SELECTEDSECTION:

			SelectedFacetViewHolder selectedFacetViewHolder;
			if (convertView == null || convertView.getTag() == null) {

				convertView = mLayoutInflater.inflate(
						R.layout.facet_selection_pickedcell, parent, false);

				selectedFacetViewHolder = new SelectedFacetViewHolder();
				selectedFacetViewHolder.facetValueTextView = (TextView) convertView
						.findViewById(R.id.selectedFacetValue);
				selectedFacetViewHolder.facetNameTextView = (TextView) convertView
						.findViewById(R.id.selectedFacetName);

			} else {
				selectedFacetViewHolder = (SelectedFacetViewHolder) convertView
						.getTag();
			}

			SLUBSelectedFacet enabledFacet = SLUBSearchController
					.getActiveFacets().get(childPosition);
			String facetName = enabledFacet.getTranslation();
			selectedFacetViewHolder.facetNameTextView.setText(facetName);

			String facetValue = enabledFacet.getFacetValue();

			// The date facet's range is shown in a readable form.
			if (enabledFacet.getFacetName().equals("publishDateSort")) {
				selectedFacetViewHolder.facetValueTextView
						.setText(getCreationDateText(facetValue));
			} else {
				selectedFacetViewHolder.facetValueTextView.setText(facetValue);
			}

			break;

		case FILTERSECTION:

			// During a running search getChildrenCount reports one child here, so that child
			// becomes a freshly inflated loading cell. The loading cell gets no tag, so when it
			// later comes back as convertView the tag check below inflates a real filter cell
			// instead of casting it.
			if (SLUBSearchController.getState() == SLUBRequestState.Running) {
				convertView = mLayoutInflater.inflate(R.layout.loadingcell,
						parent, false);
				convertView.setAnimation(AnimationUtils.loadAnimation(mContext,
						android.R.anim.fade_in));
				return convertView;
			}

			FacetSelectionViewHolder facetSelectionViewHolder;
			if (convertView == null || convertView.getTag() == null) {

				convertView = mLayoutInflater.inflate(
						R.layout.facet_selection_filtercell, parent, false);
				convertView.setAnimation(AnimationUtils.loadAnimation(mContext,
						android.R.anim.fade_in));

				facetSelectionViewHolder = new FacetSelectionViewHolder();
				facetSelectionViewHolder.facetNameTextView = (TextView) convertView
						.findViewById(R.id.facetName);

				convertView.setTag(facetSelectionViewHolder);
			} else {
				facetSelectionViewHolder = (FacetSelectionViewHolder) convertView
						.getTag();
			}

			SLUBAvailableFacet availablefacet = SLUBSearchController
					.getAvailableFacets().get(childPosition);
			String name = availablefacet.getTranslation();
			facetSelectionViewHolder.facetNameTextView.setText(name);

			break;
		}

		return convertView;
	}

	/**
	 * Returns the creationDate of a facet as form (from - until)
	 * 
	 * @param value
	 *            raw range value of the facet
	 * @return String containing the readable creation date range
	 */
	private String getCreationDateText(String value) {
		// The raw range is expected as "[from TO until]". For "[1990 TO 2000]", stripping brackets
		// and spaces leaves "1990TO2000", so from is "1990" and until is "2000". The result is
		// "1990", the to-string, then "2000".
		value = value.replace("[", "");
		value = value.replace("]", "");
		value = value.replace(" ", "");

		int toPos = value.indexOf("TO");

		String from = value.substring(0, toPos);
		String until = value.substring(toPos + 2);

		// use the remaining String to assemble a readable text
		String date;

		// This lower value selects the "before" wording, and an until of "null" selects the
		// "after" wording. A range whose two ends are equal, such as "2005TO2005", is shown as the
		// single value "2005".
		if (from.equals("-999999999")) {
			date = mContext.getString(R.string.before) + " " + until;
		} else if (until.equals("null")) {
			date = mContext.getString(R.string.after) + " " + from;
		} else {
			if (from.equals(until)) {
				date = from;
			} else {
				date = from + " " + mContext.getString(R.string.to) + " "
						+ until;
			}
		}

		return date;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		Object object = null;
		switch (mVisibleGroups.get(groupPosition)) {
		case SELECTEDSECTION:
			object = SLUBSearchController.getActiveFacets().get(childPosition);
			break;
		case FILTERSECTION:
			object = SLUBSearchController.getAvailableFacets()
					.get(childPosition);
			break;
		}
		return object;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		int size = 0;
		switch (mVisibleGroups.get(groupPosition)) {
		case SELECTEDSECTION:
			size = SLUBSearchController.getActiveFacets().size();
			break;
		case FILTERSECTION:
			// This matches getChildView: one loading cell while the controller reports Running,
			// otherwise one child per available facet.
			if (SLUBSearchController.getState() == SLUBRequestState.Running) {
				size = 1; // only the indicator cell
			} else {
				size = SLUBSearchController.getAvailableFacets().size();
			}
			break;
		}
		return size;
	}

	@Override
	public int getGroupCount() {
		return mVisibleGroups.size();
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		GroupHeaderViewHolder groupHeaderViewHolder;

		// Headers are reused on convertView alone, so any convertView reaching the else branch
		// must carry the GroupHeaderViewHolder tag set below.
		if (convertView == null) {

			convertView = mLayoutInflater.inflate(
					R.layout.list_groupheader_withoutindicator, parent, false);
			groupHeaderViewHolder = new GroupHeaderViewHolder();
			groupHeaderViewHolder.groupTitleTextView = (TextView) convertView
					.findViewById(R.id.grouptitle);

			convertView.setTag(groupHeaderViewHolder);
		} else {
			groupHeaderViewHolder = (GroupHeaderViewHolder) convertView
					.getTag();
		}

		// The title comes from the section at this position. After titling, the header expands its
		// own group each time it is drawn, which needs parent to be an ExpandableListView and
		// reopens a group the user collapsed.
		switch (mVisibleGroups.get(groupPosition)) {
		case SELECTEDSECTION:
			groupHeaderViewHolder.groupTitleTextView
					.setText(R.string.selectedFacets);
			break;

		case FILTERSECTION:
			groupHeaderViewHolder.groupTitleTextView
					.setText(R.string.possibleFacets);
			break;
		}

		((ExpandableListView) parent).expandGroup(groupPosition);
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Used for finding out which sections (groups) are currently visible
	 * 
	 * @return list of all visible groups
	 */
	public List<Short> getVisibleGroups() {
		// The live list is returned, so a caller that changes it changes the groups this adapter
		// reports.
		return mVisibleGroups;
	}

	@Override
	public void didFetchSearchResults() {
		// Counts and children are read from the controller on each call, so notifying is enough
		// for the list to show the new facets.
		notifyDataSetChanged();
	}

	@Override
	public void errorWhileSearching() {
		SLUBToast.showSLUBToast(
				mContext.getString(R.string.networkFailure),
				false, mContext);
		// Replaces the loading cell that searchDidStart brought.
		notifyDataSetChanged();
	}

	@Override
	public void searchDidStart() {
		// Redraws so the filter section switches to its single loading cell while the request
		// runs.
		notifyDataSetChanged();
	}

	private class SelectedFacetViewHolder {
		public TextView facetNameTextView;
		public TextView facetValueTextView;
	}

	private class FacetSelectionViewHolder {
		public TextView facetNameTextView;
	}

	private class GroupHeaderViewHolder {
		public TextView groupTitleTextView;
	}

	/**
	 * The index is a child position in the selected section, and the active facet at that index is
	 * handed to the controller's removeFacets.
	 */
	public void removeSelectedFacetAtIndex(int childPosition) {
		SLUBSearchController
				.getInstance()
				.removeFacets(
						SLUBSearchController.getActiveFacets().get(
								childPosition));
	}

}
