/*
 * Fills the version line from the package manager's record for this app's own package. A tap on
 * the registered view opens the what's-new activity. The action-bar home item navigates up within
 * the same task, and any other menu item goes to the superclass.
 */
package com.bratelix.android.eyebuddy.v2;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

/**
 * Shows the app name and version, and leads to the what's-new screen.
 */
public class EyeBuddyAbout extends SherlockActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.eye_buddy_about);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		String versionName = "";
		try {
			// Flags 0 asks for the basic package record only; if the lookup throws, the default
			// set above is what gets formatted into the version text.
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {}
		((TextView)findViewById(R.id.about_version)).setText(getString(R.string.about_version, versionName));
		findViewById(R.id.about_whatsnew).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		startActivity(new Intent(this, EyeBuddyWhatsNewActivity.class));
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case android.R.id.home:
				NavUtils.navigateUpFromSameTask(this);
				return true;
			
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
