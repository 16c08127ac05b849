/*
 * Shows the bind records held by the main app as list rows, each with app name, package name, an
 * app icon and a mode icon. The adapter reads and appends to the list returned by
 * mainApp.getAppBindRecords(). addNewPackage does not call notifyDataSetChanged, so callers must
 * call it before the list redraws. The inActionMode flag is set from outside and decides whether
 * recycled rows keep their checked state.
 */
package com.bratelix.android.eyebuddy.v2;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class EyeBuddyAppBindItemAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	private final ArrayList<EyeBuddyAppBindRecord> appBindRecords;
	/**
	 * While true, getView leaves the checked state of recycled row views alone, so selections made
	 * in a multi-choice action mode survive scrolling.
	 */
	private boolean inActionMode;
	
	public EyeBuddyAppBindItemAdapter(Context context, EyeBuddyApp mainApp) {
		inActionMode = false;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		appBindRecords = mainApp.getAppBindRecords();
		return;
	}
	
	/**
	 * Linear scan that matches only package-type records, so special records never count as
	 * duplicates, even if their packageName matches.
	 */
	public boolean isPackageExists(String packageName) {
		for (EyeBuddyAppBindRecord itemRecord : appBindRecords) {
			if (itemRecord.recordType == EyeBuddyAppBindRecord.RECORD_TYPE_PACKAGE && itemRecord.packageName.equals(packageName)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Adds nothing when the package is already listed, or when createNewRecord returns null
	 * because the package is unknown. A new record goes at the end of the list, unsorted.
	 */
	public void addNewPackage(PackageManager packageManager, String packageName,int recordMode) {
		if (!isPackageExists(packageName)) {
			EyeBuddyAppBindRecord newItem = EyeBuddyAppBindRecord.createNewRecord(packageManager, packageName, recordMode);			
			if (newItem != null) {
				appBindRecords.add(newItem);
			}
		}
		return;	
	}
	
	public int getCount() {
		return appBindRecords.size();
	}

	/**
	 * Returns null for out-of-range positions instead of throwing.
	 */
	public Object getItem(int position) {
		EyeBuddyAppBindRecord result;
		if (position >= 0 && position < appBindRecords.size()) {
			result = appBindRecords.get(position);
		}
		else {
			result = null;
		}
		return result;
	}

	/**
	 * The id is the position itself, so the same id refers to a different record once the list
	 * changes.
	 */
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
		return appBindRecords.isEmpty();
	}

	public boolean areAllItemsEnabled() {
		return true;
	}

	/**
	 * Throws for positions outside the list instead of returning false.
	 */
	public boolean isEnabled(int position) {
		if (position >= 0 && position < appBindRecords.size() ) {
			return true;
		}
		else {
			throw new ArrayIndexOutOfBoundsException();
		}
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (position >= 0 && position < appBindRecords.size() ) {
			EyeBuddyAppBindRecord item = appBindRecords.get(position);
			// Outside action mode, a recycled row may still show the check mark of the row it
			// showed before, so it is cleared before reuse.
			if (convertView != null && !inActionMode && convertView instanceof Checkable) {
				// Clear any residual selection
				((Checkable) convertView).setChecked(false);
			}
			if (convertView == null) {
				// create new display view
				convertView = inflater.inflate(R.layout.app_bind_list_item, parent, false);
			}
			TextView text;
			String itemText;
			text = (TextView) convertView.findViewById(R.id.appbind_item_line_1);
			itemText = item.getAppName();
			if (itemText != null ) {
				text.setText(itemText);
			}
			text = (TextView) convertView.findViewById(R.id.appbind_item_line_2);
			itemText = item.packageName;
			text.setText(itemText);
			
			ImageView itemImage;
			itemImage = (ImageView) convertView.findViewById(R.id.appbind_icon_1);
			// Only package records carry a loaded icon. Special record types, and packages without
			// a loaded icon, get the generic app icon.
			if (item.recordType == EyeBuddyAppBindRecord.RECORD_TYPE_PACKAGE && item.appIcon != null) {
				itemImage.setImageDrawable(item.appIcon);
			}
			else {
				itemImage.setImageResource(R.drawable.sym_def_app_icon);
			}
			
			itemImage = (ImageView) convertView.findViewById(R.id.appbind_icon_2);
			
			// Mode icon by value: sleeping 0, enabled 1, always-on 2. Any other mode value shows
			// ic_bad.
			switch (item.getRecordMode()) {				
				case  EyeBuddyAppBindRecord.RECORD_MODE_SERVICE_SLEEPING:
					itemImage.setImageResource(R.drawable.ic_sleep);
					break;

				case  EyeBuddyAppBindRecord.RECORD_MODE_SERVICE_ENABLED:
					itemImage.setImageResource(R.drawable.ic_smile);
					break;

				case  EyeBuddyAppBindRecord.RECORD_MODE_ALWAYS_ON:
					itemImage.setImageResource(R.drawable.ic_sun);
					break;

				default:
					itemImage.setImageResource(R.drawable.ic_bad);
					break;
			}
			return convertView;
		}
		else {
			// Out-of-range positions yield no view.
			return null;
		}				
	}
	
	public void setInActionMode(boolean value) {
		inActionMode = value;
	}
}
