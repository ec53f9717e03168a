/*
 * Feeds the search result list, one row per result held by SLUBSearchController, showing a
 * media-type icon, the title, and the author with the creation date. While a search is running,
 * partially done or failed, getCount adds one extra row after the results. getView fills that row
 * with a loading cell or an error message. The adapter is a single shared instance registered as
 * the controller's search listener, so each search callback refreshes the list.
 */
package de.ralrorix.catalog.search.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.ralrorix.catalog.R;
import de.ralrorix.catalog.helper.SLUBToast;
import de.ralrorix.catalog.search.SLUBSearchController;
import de.ralrorix.catalog.search.listener.SearchResultListener;
import de.ralrorix.catalog.search.model.SLUBSearchResult;

/**
 * Adapter for the search result list.
 * 
 */
public class SearchResultAdapter extends BaseAdapter implements SearchResultListener {

	private static SearchResultAdapter sSearchResultAdapter;

	private final Context mContext;
	private final LayoutInflater mLayoutInflater;

	public static SearchResultAdapter getInstance(Context context) {

		if (sSearchResultAdapter == null) {
			sSearchResultAdapter = new SearchResultAdapter(context);
		}

		return sSearchResultAdapter;
	}

	private SearchResultAdapter(Context context) {
		mContext = context;
		mLayoutInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		SLUBSearchController.attachListener(this);
	}

	/**
	 * Returns the result associated with a given index.
	 * 
	 * @param index
	 *            index
	 * @return result associated with the given index
	 */
	public SLUBSearchResult getRecord(int index) {
		return SLUBSearchController.getSearchResults().get(index);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View rowView = convertView;

		// returns either the loadingcell or the information cell
		if (SLUBSearchController.getSearchResults().size() == 0
				|| position == SLUBSearchController.getSearchResults().size()) {

			// This switch is reached for the extra row at index size, or for any row while there
			// are no results. Running and PartiallyCompleted show the loading cell and Error shows
			// the error text. Other states fall through to a normal result row.
			switch (SLUBSearchController.getState()) {
			case Running:
			case PartiallyCompleted:
				rowView = mLayoutInflater.inflate(R.layout.loadingcell, parent,
						false);
				return rowView;
			case Error:
				rowView = mLayoutInflater.inflate(R.layout.infotextcell,
						parent, false);

				TextView infoTextView = (TextView) rowView
						.findViewById(R.id.infotextview);
				infoTextView.setText(R.string.searchErrorMessage);
				return rowView;
			default:
				break;
			}

		}

		// Status cells are inflated without a tag, so when one comes back as convertView the tag
		// test below inflates a new result row instead of casting it.
		SearchResultViewHolder resultHolder;
		// use the cached views if they are available
		if (convertView != null && convertView.getTag() != null) {
			resultHolder = (SearchResultViewHolder) convertView.getTag();
		} else {
			rowView = mLayoutInflater.inflate(R.layout.searchresultrow, parent,
					false);

			resultHolder = new SearchResultViewHolder();
			resultHolder.titleTextView = (TextView) rowView
					.findViewById(R.id.searchresultTitle);
			resultHolder.creatorTextView = (TextView) rowView
					.findViewById(R.id.searchresultCreator);
			resultHolder.imageView = (ImageView) rowView
					.findViewById(R.id.mediatypeicon);

			rowView.setTag(resultHolder);
		}

		SLUBSearchResult result = SLUBSearchController.getSearchResults().get(
				position);
		// Several formats share one icon name; Thesis and Manuscript both map to "book", and any
		// format not listed gets "other".
		String format = result.format;

		// maps the media type to the name of a corresponding drawable resource
		switch (format) {
		case "Book, E-Book":
			format = "book";
			break;
		case "Article, E-Article":
			format = "article";
			break;
		case "Journal, E-Journal":
			format = "journal";
			break;
		case "Thesis":
			format = "book";
			break;
		case "Musical Score":
			format = "score";
			break;
		case "Audio":
			format = "audio";
			break;
		case "Image":
			format = "image";
			break;
		case "Manuscript":
			format = "book";
			break;
		case "Video":
			format = "video";
			break;
		case "Map":
			format = "map";
			break;
		case "Website":
			format = "website";
			break;
		case "Visual Media":
			format = "image";
			break;
		default:
			format = "other";
			break;
		}

		// get icon which should be displayed
		int icon = -1;

		try {
			// getIdentifier returns 0 when no drawable of that name exists in the app package, and
			// that case also falls back to "other".
			icon = mContext.getResources().getIdentifier(format,
					"drawable", mContext.getPackageName());

			// if there is no icon use "other"
			if (icon == 0) {
				icon = mContext.getResources().getIdentifier("other",
						"drawable", mContext.getPackageName());
			}
		} catch (Exception e) {
			icon = mContext.getResources().getIdentifier("other",
					"drawable", mContext.getPackageName());
		}

		// sets the corresponding media type icon
		resultHolder.imageView.setImageResource(icon);

		resultHolder.titleTextView.setText(result.title);

		String creator = result.author;
		// With author "X" and creation date "2001" the row reads "X (2001)". Without a date, the
		// author stands alone.
		String creationdate = result.creationDate;

		if (creationdate != null) {
			creator += " (" + creationdate + ")";
		}

		resultHolder.creatorTextView.setText(creator);

		return rowView;
	}

	@Override
	public int getCount() {
		int count = 0;
		// The two unfinished states and Error add one row for the status cell at position size.
		// Complete shows exactly the results, and any other state shows no rows.
		switch (SLUBSearchController.getState()) {
		case Running:
		case PartiallyCompleted:
		case Error:
			count = SLUBSearchController.getSearchResults().size() + 1;
			break;
		case Complete:
			count = SLUBSearchController.getSearchResults().size();
			break;
		default:
			count = 0;
			break;
		}

		return count;
	}

	@Override
	public Object getItem(int position) {
		// Positions index the controller's list directly, and the row position also serves as the
		// item id.
		return SLUBSearchController.getSearchResults().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private class SearchResultViewHolder {
		public TextView titleTextView;
		public TextView creatorTextView;
		public ImageView imageView;
	}

	@Override
	public void didFetchSearchResults() {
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
		// Redraws so getCount adds the loading row once the controller reports Running.
		notifyDataSetChanged();
	}

}
