/*
 * Acts as the configuration screen for a launch-app home-screen widget, reusing the inherited app
 * list in single-choice mode. It reads the widget id from the launching intent and defaults the
 * result to cancelled. On the first list tap it stores the chosen app for that widget, redraws the
 * widget and returns RESULT_OK with the id. The help menu item shows an explanatory dialog.
 */
package com.bratelix.android.eyebuddy.v2;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.ActionBarSherlock;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

public class EyeBuddyWidgetAppSelectActivity extends EyeBuddyAppSelectActivity {
	
	private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
        // appSelectList is used right after super.onCreate, so the base class must have created it
        // there.
        perPackageMode = false;
        appSelectList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        
        Intent intent = getIntent();
        if(intent != null) {
        	Bundle extras = intent.getExtras();
        	if(extras != null)
           		appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        
        // Default to canceled until an app has been picked
        setResult(RESULT_CANCELED);
	}
	
	@Override
	protected void setUiOptions() {
		ActionBarSherlock sherlock = getSherlock();
		// Splits the action bar when the screen is narrow; the same constant is passed as value
		// and as mask, so only that option bit changes.
		sherlock.setUiOptions(ActivityInfo.UIOPTION_SPLIT_ACTION_BAR_WHEN_NARROW, ActivityInfo.UIOPTION_SPLIT_ACTION_BAR_WHEN_NARROW);
	}
	
	@Override 
	protected void setupActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.widget_applaunch_select_actions, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean bHandled = true;
		switch(item.getItemId()) {
			case R.id.widget_applaunch_select_help:
				
				LayoutInflater inflater = getLayoutInflater();
				View view = inflater.inflate(R.layout.launch_app_widget_configure_help_dlg, null);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this).
					setCancelable(true).
					setTitle(R.string.widget_launch_app_select_help).
					setPositiveButton(android.R.string.ok, null).
					setView(view);
				
				final AlertDialog dialog = builder.create();
				dialog.show();
				
				break;
				
			default:
				bHandled = super.onOptionsItemSelected(item);
				break;
		}
		
		return bHandled;
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		
		// The base class handles the tap first, and the checked position is read afterwards.
		super.onItemClick(adapterView, view, position, id);

		if(appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
			// In single-choice mode this is the tapped row; INVALID_POSITION means nothing is
			// checked.
			int selectedPos = appSelectList.getCheckedItemPosition();
			if(selectedPos != ListView.INVALID_POSITION) {
				EyeBuddyAppSelectItem selectedItem = (EyeBuddyAppSelectItem)appSelectAdapter.getItem(selectedPos);
				if(selectedItem != null) {
					EyeBuddyWidgetStorage.saveLaunchWidgetInfo(this, appWidgetId, 
							    						   selectedItem.packageName, 
							    						   selectedItem.launchIntent);
				
					// Update the widget UI
				   	EyeBuddyWidgetStorage.setAppIconForWidget(this, appWidgetId, false);
				    
				    // Send the result
				   	Intent resultValue = new Intent(); 
				   	resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				   	setResult(RESULT_OK, resultValue);
				}
			}
		}
		
		// Finishes after every tap; if the id, position or item was invalid, the result stays
		// RESULT_CANCELED from onCreate.
		finish();
	}
		
}
