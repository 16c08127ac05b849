/*
 * onCreate builds a multiple-choice ListView in code and attaches the adapter. onStart then starts
 * one AppLoadTask, which queries launcher activities off the UI thread, feeds rows to the adapter,
 * sorts them and ends the load. The adapter is the state the background task and the list share.
 * Pressing done reads the list's checked positions, maps them through the adapter to package names
 * and returns them as a string-list extra with RESULT_OK. setUiOptions and setupActionBar are
 * hooks a subclass can override.
 */
package com.bratelix.android.eyebuddy.v2;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * App picker: lists the installed launchable apps, one row per package, and returns the checked
 * package names. The list is loaded when the activity starts, so a subclass can change
 * perPackageMode in its onCreate.
 */
public class EyeBuddyAppSelectActivity extends SherlockActivity implements AdapterView.OnItemClickListener {
	/**
	 * True keeps only the first launcher activity of each package and takes the app's label and
	 * icon; false gives one row per launcher activity, with that activity's own label and icon.
	 */
	protected boolean perPackageMode = true;
	protected ListView appSelectList;
	protected EyeBuddyAppSelectAdapter appSelectAdapter;
	/**
	 * Set on the first onStart and never reset, so stopping and restarting the activity does not
	 * load the list a second time.
	 */
	private AppLoadTask appLoadTask;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// UI options must be set before the content view.
		setUiOptions();
		appSelectList = new ListView(this);
		appSelectList.setId(android.R.id.list);
		setContentView(appSelectList);
		setupActionBar();
		
		appSelectList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		appSelectAdapter = new EyeBuddyAppSelectAdapter(this);
		appSelectList.setAdapter(appSelectAdapter);
		appSelectList.setOnItemClickListener(this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		if (appLoadTask == null) {
			appLoadTask = new AppLoadTask();
			appLoadTask.execute();
		}
	}
	
	@Override
	protected void onDestroy() {
		if (appLoadTask != null) {
			// cancel(false) does not interrupt the thread; the loop stops at its next isCancelled
			// check, and onCancelled then runs instead of onPostExecute.
			appLoadTask.cancel(false);
		}
		super.onDestroy();
	}
	
	protected void setUiOptions() {
	}
	
	protected void setupActionBar() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.eyebuddy_appselect_actions, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		int itemId = item.getItemId();
		if (itemId == R.id.appselect_done) {
			ArrayList<String> packages = new ArrayList<String>();
			SparseBooleanArray checkedItems = appSelectList.getCheckedItemPositions();
			int total = checkedItems.size();
			for (int i = 0; i < total; i++) {
				// The sparse array can hold positions whose value is false, e.g. a row checked and
				// then unchecked, so only true entries are taken: {0:false, 2:true} yields just
				// the item at position 2.
				if (checkedItems.valueAt(i)) {
					EyeBuddyAppSelectItem selectItem = (EyeBuddyAppSelectItem) appSelectAdapter.getItem(checkedItems.keyAt(i));
					if (selectItem != null) {
						packages.add(selectItem.packageName);
					}
				}
			}
			Intent resultValue = new Intent();
			// The key is this app's package name, a dot, then the constant from
			// EyeBuddyAppBindActivity; with nothing checked, an empty list is still returned with
			// RESULT_OK.
			resultValue.putStringArrayListExtra(getPackageName() + '.' + EyeBuddyAppBindActivity.extraKeyAppSelect, packages);
			setResult(RESULT_OK, resultValue);
			finish();
		} else if (itemId == android.R.id.home) {
			// Finishing without setResult leaves the caller with a cancelled result.
			finish();
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// The list itself keeps the checked rows; they are read when the choice is confirmed.
	}
	
	/**
	 * Reads the launcher activities off the UI thread; the adapter reports no rows until the load
	 * ends.
	 */
	private class AppLoadTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			appSelectAdapter.prepareDataLoad();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			PackageManager packageManager = getPackageManager();
			Intent mainIntent = new Intent(Intent.ACTION_MAIN);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			List<ResolveInfo> activities = packageManager.queryIntentActivities(mainIntent, 0);
			HashSet<String> packagesSeen = new HashSet<String>();
			for (ResolveInfo info : activities) {
				if (isCancelled()) {
					break;
				}
				String packageName = info.activityInfo.packageName;
				// HashSet.add returns false for a package already seen, so later launcher
				// activities of that package are skipped.
				if (perPackageMode && !packagesSeen.add(packageName)) {
					continue;
				}
				boolean isCameraApp = false;
				try {
					// GET_PERMISSIONS makes the record carry permission data for
					// EyeBuddyApp.isCameraApp; a package that cannot be found is kept as not a
					// camera app.
					isCameraApp = EyeBuddyApp.isCameraApp(packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS));
				} catch (PackageManager.NameNotFoundException e) {}
				Intent launchIntent = new Intent(Intent.ACTION_MAIN);
				launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				launchIntent.setClassName(packageName, info.activityInfo.name);
				// NEW_TASK lets this intent be started from a context that is not an activity.
				launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				CharSequence label = perPackageMode ? info.activityInfo.applicationInfo.loadLabel(packageManager) : info.loadLabel(packageManager);
				appSelectAdapter.addSelectItem(new EyeBuddyAppSelectItem(packageName, label.toString(),
						perPackageMode ? info.activityInfo.applicationInfo.loadIcon(packageManager) : info.loadIcon(packageManager),
						isCameraApp, launchIntent));
			}
			appSelectAdapter.sortItems();
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			appSelectAdapter.endDataLoad(false);
		}
		
		@Override
		protected void onCancelled() {
			appSelectAdapter.endDataLoad(true);
		}
	}
}
