/*
 * Shows the application's app-bind records in a list and lets the user change their modes, add
 * packages and delete package records. A tap cycles the tapped record's mode, while a long press
 * starts a multi-choice contextual action mode whose edit and delete items setupActionModeActions
 * enables from the checked rows. New packages come back from EyeBuddyAppSelectActivity through
 * onActivityResult as a string list extra; they are then added, sorted and saved. A mode change on
 * a package record is saved, while one on a setting record is sent to the matching app setter. The
 * action mode is ended on pause and before state is saved.
 */
package com.bratelix.android.eyebuddy.v2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.Collections;

public class EyeBuddyAppBindActivity extends SherlockActivity implements AdapterView.OnItemLongClickListener, ActionMode.Callback, AdapterView.OnItemClickListener {
	private EyeBuddyApp mainApp;
	private EyeBuddyAppBindItemAdapter appBindAdapter;
	private ListView appBindList;
	private ActionMode actionMode;
	/**
	 * Count of checked rows, recomputed only by setupActionModeActions; the delete and edit
	 * handlers both read it.
	 */
	private int numSelected = 0;
	
	/**
	 * Request code that onActivityResult matches to the selection activity started by addApp.
	 */
	public static final int REQUEST_APP = 1;
	/**
	 * The result extra is looked up under this key prefixed with the app's package name and a dot.
	 */
	public static final String extraKeyAppSelect = "ExtraAppList";

	// Actionbar callbacks
	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.appbind_context_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// Returning false reports that the menu was not changed here; item enabling is done in
		// setupActionModeActions instead.
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		boolean result = false;
		
		if (item.getItemId() == R.id.appbind_context_delete) {
			// Confirmation shows the count; only package records are actually deleted.
			if (numSelected >= 1) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.alert_dialog_title_confirmation)
			           .setIcon(android.R.drawable.ic_dialog_alert)
			           .setMessage(getString(R.string.alert_dialog_msg_delete, numSelected))
			           .setCancelable(true)
			           .setNegativeButton(android.R.string.no, null)
			           .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Deletion runs only on the positive button; cancelling leaves the
								// checks and the action mode as they are.
								deleteSelectedRecords();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
				
				result = true;
			}
		}
		else if (item.getItemId() == R.id.appbind_context_edit) {
			// Edit needs exactly one checked row; the sparse array can also hold positions with
			// value false, so the loop looks for the entry whose value is true.
			if (numSelected == 1) {
				SparseBooleanArray selected = appBindList.getCheckedItemPositions();
				int selectedCount = selected.size();
				for(int checkedPos = 0; checkedPos < selectedCount; checkedPos++) {
					if (selected.valueAt(checkedPos)) {
						EyeBuddyAppBindRecord record = (EyeBuddyAppBindRecord) appBindAdapter.getItem(selected.keyAt(checkedPos));
						if (record != null) {
							showEditDialog(record);
							break;
						}
					}
				}
				// The click counts as handled even if no record was found at the checked position.
				result = true;
			}
		}

		return result;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// Clearing actionMode lets a later long press start a new mode and sends taps back to mode
		// cycling in onItemClick.
		actionMode = null;
		appBindAdapter.setInActionMode(false);
		clearAllChecks();
		// Switching back to no-choice mode is posted to the list, so it runs after the checks are
		// cleared in this call.
		appBindList.post(new Runnable() {
			
			@Override
			public void run() {
				appBindList.setChoiceMode(ListView.CHOICE_MODE_NONE);				
			}
		});
	}
	
	// List long click
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// check if ActionMode mode is not active already
		boolean result = false;
		// Only one action mode at a time; while one is active the long press returns false.
		if (actionMode  == null) {
			appBindAdapter.setInActionMode(true);
			appBindList.setSelected(true);
			appBindList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			// The long-pressed row becomes the first checked item, so setupActionModeActions
			// counts at least one selection.
			appBindList.setItemChecked(position, true);
			actionMode = startActionMode(this);
			// Must follow startActionMode, since setupActionModeActions does nothing while
			// actionMode is null.
			setupActionModeActions();
			result = true;
		}
		return result;
	}

	@Override
	public void onCreate(Bundle savedActivityState) {
		super.onCreate(savedActivityState);
		this.setContentView(R.layout.eye_buddy_appbind);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setSubtitle(R.string.appbind_subtitle);
		
		mainApp = (EyeBuddyApp)getApplication(); 
		appBindAdapter = new EyeBuddyAppBindItemAdapter(this, mainApp);
		appBindList = (ListView)findViewById(R.id.appbind_list);
		appBindList.setItemsCanFocus(false);
        appBindList.setAdapter(appBindAdapter);
        appBindList.setOnItemClickListener(this);
        appBindList.setOnItemLongClickListener(this);
	}
	
	@Override
	protected void onSaveInstanceState (Bundle outState) {
		// Finishing the mode also runs onDestroyActionMode, which clears the checks and resets the
		// choice mode.
		if (actionMode != null) {
			actionMode.finish();
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onPause() {
		if (actionMode != null) {
			actionMode.finish();
		}
		super.onPause();
	}

	private void addApp() {
		Intent appSelectIntent = new Intent(this, EyeBuddyAppSelectActivity.class);
		startActivityForResult(appSelectIntent, REQUEST_APP);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if ((requestCode == REQUEST_APP) && (resultCode == RESULT_OK) && (data != null)) {
			// For an app package a.b this builds the name a.b.ExtraAppList.
			String strExtra = getPackageName()+ '.' + extraKeyAppSelect;
			ArrayList<String> packageToAdd = data.getStringArrayListExtra(strExtra);
			if (packageToAdd != null) {
				PackageManager packageManager = this.getPackageManager();
				
				for(String packageName : packageToAdd) {
					// New app records start sleeping if running on other apps, otherwise enabled.
					appBindAdapter.addNewPackage(packageManager, packageName, mainApp.isRunOnOtherApps()? EyeBuddyAppBindRecord.RECORD_MODE_SERVICE_SLEEPING : EyeBuddyAppBindRecord.RECORD_MODE_SERVICE_ENABLED);
				}
	        	
				// The app's own list is sorted in place and the adapter notified, and the list is
				// saved once after all packages are added.
				Collections.sort(mainApp.getAppBindRecords(), new EyeBuddyAppBindRecord.BindRecordComparator());
				appBindAdapter.notifyDataSetChanged();
				mainApp.saveAppBindRecords();
			}
		}
	}
	
	/**
	 * Runs when the edit dialog closes; a newMode of -1 leaves the record unchanged, and in every
	 * case the action mode is ended.
	 */
	private final DialogInterface.OnDismissListener editDismissListener = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			if (dialog != null) {
				EyeBuddyAppBindRecordEdit editDialog = (EyeBuddyAppBindRecordEdit) dialog;
				EyeBuddyAppBindRecord record = editDialog.getBindRecord();
				if ((record != null) && (editDialog.newMode != -1)) {
					setRecordMode(record, editDialog.newMode);
					appBindAdapter.notifyDataSetChanged();
				}
			}
			if (actionMode != null) {
				actionMode.finish();
			}
		}
	};
		
	private void showEditDialog(EyeBuddyAppBindRecord bindRecord) {
		// The dialog is given the record, and the mode it picks is applied only on dismissal
		// through editDismissListener.
		EyeBuddyAppBindRecordEdit appBindEdit = new EyeBuddyAppBindRecordEdit(this);
		appBindEdit.setBindRecord(bindRecord);
		appBindEdit.setOnDismissListener(editDismissListener);
		appBindEdit.show();
	}
	
	private void setRecordMode(EyeBuddyAppBindRecord record, int newMode) {
		// Nothing happens for a null record, a mode of -1 or an unchanged mode, so repeating the
		// same mode causes no save and no setting change.
		if ((record != null) && (newMode != -1) && (record.getRecordMode() != newMode)) {
			record.setRecordMode(newMode);
			// Non-app records map to app settings; for the camera record, the sleeping mode means
			// enabled, the others use the enabled mode.
			if (record.recordType != EyeBuddyAppBindRecord.RECORD_TYPE_PACKAGE) {
				// This branch does not call saveAppBindRecords; only the setter of the matching
				// setting record is called.
				if (record.equals(mainApp.recordLockScreen)) {
					mainApp.setServiceActiveOnLockScreen(newMode == EyeBuddyAppBindRecord.RECORD_MODE_SERVICE_ENABLED);
				}
				if (record.equals(mainApp.recordCameraApps)) {
					mainApp.setAwareCameraApps(newMode == EyeBuddyAppBindRecord.RECORD_MODE_SERVICE_SLEEPING);
				}
				if (record.equals(mainApp.recordOtherApps)) {
					mainApp.setRunOnOtherApps(newMode == EyeBuddyAppBindRecord.RECORD_MODE_SERVICE_ENABLED);
				}
				if (record.equals(mainApp.recordCharging)) {
					mainApp.setServiceActiveWhenCharging(newMode == EyeBuddyAppBindRecord.RECORD_MODE_SERVICE_ENABLED);
				}
				if (record.equals(mainApp.recordDocked)) {
					mainApp.setServiceActiveWhenDocked(newMode == EyeBuddyAppBindRecord.RECORD_MODE_SERVICE_ENABLED);
				}			
			} else {
				// Package records are saved right after each change.
				mainApp.saveAppBindRecords(); 
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.eyebuddy_appbind_actions, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Starts true so the three items handled here report as consumed; any other item goes to
		// the superclass.
		boolean result = true;
		
		int itemId = item.getItemId();
		if (itemId == R.id.appbind_add_app) {
			addApp();
		} else if (itemId == R.id.appbind_help) {
			startActivity(new Intent(this, EyeBuddyAppBindHelp.class));
		} else if (itemId == android.R.id.home) {
			NavUtils.navigateUpFromSameTask(this);
		}
		else {
			result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}

	private void clearAllChecks() {
		// Every position up to getCount is unchecked one by one before clearChoices is called.
		int total = appBindList.getCount();
		for(int i = 0; i < total; i++) {
			appBindList.setItemChecked(i, false);
		}
		appBindList.clearChoices();
	}
	
	private void setupActionModeActions() {
		if (actionMode != null) {
			// The checks are read again on each call, so numSelected always follows the current
			// checked state.
			SparseBooleanArray checkedItems = appBindList.getCheckedItemPositions();
			numSelected = 0;
			boolean bNotAppsSelected = false;
			if (checkedItems != null) {
				int total = checkedItems.size();
				for (int i = 0; i < total; i++) {
					if (checkedItems.valueAt(i)) {
						numSelected++;
						EyeBuddyAppBindRecord record = (EyeBuddyAppBindRecord) appBindAdapter.getItem(checkedItems.keyAt(i));
						if ((record != null) && (record.recordType != EyeBuddyAppBindRecord.RECORD_TYPE_PACKAGE)) {
							bNotAppsSelected = true;
						}
					}
				}
			}
			// Unchecking the last row ends the action mode.
			if (numSelected == 0) {
				actionMode.finish();
			} else {
				actionMode.setTitle(getString(R.string.appbind_cab_subtitle, numSelected));
				Menu abMenu = actionMode.getMenu();
				MenuItem itemEdit = abMenu.findItem(R.id.appbind_context_edit);
				MenuItem itemDelete = abMenu.findItem(R.id.appbind_context_delete);
				// Edit needs exactly one row, and delete is off when any checked row is a setting
				// record; for example, two app rows plus one setting row give numSelected 3 with
				// delete disabled.
				itemEdit.setEnabled(numSelected == 1);
				itemDelete.setEnabled((numSelected > 0)? !bNotAppsSelected: false);
			}
		}
	}
	
	private void deleteSelectedRecords() {
		if ((actionMode != null) && (numSelected >= 1)) {
			ArrayList<EyeBuddyAppBindRecord> records = mainApp.getAppBindRecords();
			SparseBooleanArray checkedItems = appBindList.getCheckedItemPositions();
			ArrayList<EyeBuddyAppBindRecord> deleteItems = new ArrayList<EyeBuddyAppBindRecord>();
			// Records are collected first and removed afterwards by lookup, since removing by
			// position inside this loop would shift the positions still to be read.
			int total = checkedItems.size();
			for (int i = 0; i < total; i++) {
				if (checkedItems.valueAt(i)) {
					// Checked positions are used directly as indexes into the app's record list.
					EyeBuddyAppBindRecord record = records.get(checkedItems.keyAt(i));
					if ((record != null) && (record.recordType == EyeBuddyAppBindRecord.RECORD_TYPE_PACKAGE)) {
						deleteItems.add(record);
					}
				}
			}
			for (EyeBuddyAppBindRecord deleteItem: deleteItems) {
				int itemPos = records.indexOf(deleteItem);
				if (itemPos != -1) {
					records.remove(itemPos);
				}
			}
			deleteItems.clear();
			// Finishing the mode clears the checks; then the adapter is refreshed and the
			// shortened list is saved.
			actionMode.finish();
			appBindAdapter.notifyDataSetChanged();
			mainApp.saveAppBindRecords();
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// While in action mode a tap only changes checks, so the edit and delete state is
		// recomputed; otherwise the tap changes the tapped record's mode.
		if (actionMode != null) {
			// ActionMode mode is active
			setupActionModeActions();
		} else {
			// ActionMode mode is not active yet
			EyeBuddyAppBindRecord record = (EyeBuddyAppBindRecord) appBindAdapter.getItem(position);
			if (record != null) {
				// If a package record's mode matches none of the three cases, newMode stays -1 and
				// nothing changes.
				int newMode = -1;
				// Setting records toggle between sleeping and enabled; app records cycle sleeping, enabled,
				// always on.
				if (record.recordType != EyeBuddyAppBindRecord.RECORD_TYPE_PACKAGE) {
					// toggle value
					if (record.getRecordMode() == EyeBuddyAppBindRecord.RECORD_MODE_SERVICE_ENABLED) {
						newMode = EyeBuddyAppBindRecord.RECORD_MODE_SERVICE_SLEEPING;
					} else {
						newMode = EyeBuddyAppBindRecord.RECORD_MODE_SERVICE_ENABLED;
					}
				} else {
					// cycle through the three app modes
					switch (record.getRecordMode()) {
						case EyeBuddyAppBindRecord.RECORD_MODE_SERVICE_SLEEPING: {
							newMode = EyeBuddyAppBindRecord.RECORD_MODE_SERVICE_ENABLED;
							break;
						}
						case EyeBuddyAppBindRecord.RECORD_MODE_SERVICE_ENABLED: {
							newMode = EyeBuddyAppBindRecord.RECORD_MODE_ALWAYS_ON;
							break;
						}
						case EyeBuddyAppBindRecord.RECORD_MODE_ALWAYS_ON: {
							newMode = EyeBuddyAppBindRecord.RECORD_MODE_SERVICE_SLEEPING;
							break;
						}
					}
				}
				if (newMode != -1) {
					setRecordMode(record, newMode);
					appBindAdapter.notifyDataSetChanged();
				}
			}
		}
	}
}
