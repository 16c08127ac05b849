/*
 * List adapter for choosing an installed app, filled in one batch at a time. prepareDataLoad
 * clears the list and starts a load; addSelectItem and sortItems act only during that load;
 * endDataLoad finishes it. While a load runs, getCount reports 0 and getView returns null, so the
 * list shows no rows. Items added outside a load are silently dropped, so the calls must come in
 * this order.
 */
package com.bratelix.android.eyebuddy.v2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

public class EyeBuddyAppSelectAdapter extends BaseAdapter {
	/**
	 * True between prepareDataLoad and endDataLoad. It gates adding, sorting and the reads the
	 * list uses.
	 */
	private boolean dataLoadInProgress;
	private final ArrayList<EyeBuddyAppSelectItem> appItems;
	private final LayoutInflater inflater;
	
	public EyeBuddyAppSelectAdapter(Context context) {
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		appItems = new ArrayList<EyeBuddyAppSelectItem>();
		dataLoadInProgress = false;
		return;
	}
	
	/**
	 * Notifies the list so that it drops rows it already drew.
	 */
	public void emptyData() {
		appItems.clear();
		this.notifyDataSetChanged();
	}
	
	public void prepareDataLoad() {
		// A second call during a running load does nothing, so items already added are kept.
		if (!dataLoadInProgress) {
			emptyData();
			dataLoadInProgress = true;
		}
		return;
	}

	public void addSelectItem(EyeBuddyAppSelectItem item) {
		if (dataLoadInProgress) {
			appItems.add(item);
		}
		return;
	}

	public void sortItems() {
		if (dataLoadInProgress) {
			// Sorts with the item comparator before the load ends, so the list is never notified
			// of unsorted items.
			Collections.sort(appItems, new EyeBuddyAppSelectItem.AppItemComparator() );
		}
		return;
	}
	
	/**
	 * A cancelled load drops the items it added, so getCount stays 0 and the list sees no half-filled
	 * list.
	 */
	public void endDataLoad(boolean isCancelled) {
		if (dataLoadInProgress) {
			dataLoadInProgress = false;
			if (!isCancelled) {
				// The sorted items become visible now that getCount returns the real size.
				this.notifyDataSetChanged();
			} else {
				emptyData();
			}
		}
		return;		
	}
	
	public int getCount() {
		if (dataLoadInProgress) {
			return 0;
		} else {
			return appItems.size();
		}
	}
	
	public Object getItem(int position) {
		EyeBuddyAppSelectItem result;
		if (!dataLoadInProgress &&
		    position >= 0 &&
			position < appItems.size()) {
			result = appItems.get(position);
		}
		else {
			result = null;
		}
		
		return result;
	}

	public long getItemId(int position) {
		return position;
	}

	public int getItemViewType(int position) {
		return 1;
	}

	public int getViewTypeCount() {
		return 1;
	}

	public boolean isEmpty() {
		return appItems.isEmpty();
	}

	public boolean areAllItemsEnabled() {
		return true;
	}

	public boolean isEnabled(int position) {
		if (position >= 0 && position < appItems.size() ) {
			return true;
		}
		else {
			throw new ArrayIndexOutOfBoundsException();
		}
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		if (dataLoadInProgress) {
			return null;
		}
		else
		if (position >= 0 && position < appItems.size() ) {
			EyeBuddyAppSelectItem item = appItems.get(position);
			// A recycled view's checked state is cleared only the first time each item is drawn,
			// so later redraws keep the row's selection.
			if (item.isNewForAdapter()) {
				item.clearNewForAdapter();
				if (convertView != null && convertView instanceof Checkable) {
					// Clear any residual selection
					((Checkable) convertView).setChecked(false);
				}
			}
			if (convertView == null) {
				// create new display view
				convertView = inflater.inflate(R.layout.app_app_list_item, parent, false);
			}
			TextView itemLine;
			itemLine = (TextView) convertView.findViewById(R.id.applist_item_line_1);
			if (item.appLabel != null ) {
				itemLine.setText(item.appLabel);
			}
			itemLine = (TextView) convertView.findViewById(R.id.applist_item_line_2);
			if (item.packageName != null) {
				itemLine.setText(item.packageName);
			}
			ImageView itemIcon;
			itemIcon = (ImageView) convertView.findViewById(R.id.applist_icon_1);
			// The icon is set even when null, so a recycled row never keeps the previous app's
			// icon.
			itemIcon.setImageDrawable(item.appIcon);
			
			itemIcon = (ImageView) convertView.findViewById(R.id.applist_icon_2);
			// The second icon marks camera apps and is removed from layout (GONE) for all others.
			itemIcon.setVisibility(item.isCameraApp ? View.VISIBLE : View.GONE);
			return convertView;
		}
		else {
			return null;
		}		
	}	
}
