/*
 * Shows a static help screen with an Up button in the action bar. Pressing Up returns to the
 * parent activity in the same task, and any other menu item goes to the base class handling.
 */
package com.bratelix.android.eyebuddy.v2;

import android.os.Bundle;
import android.support.v4.app.NavUtils;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

public class EyeBuddyAppBindHelp extends SherlockActivity {
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_bind_help);
		// Add back (Home) button to App Bar
     getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
     boolean retValue;
     switch (item.getItemId()) {
          case android.R.id.home:
               // NavUtils finds the parent through the parent activity declared for this activity
               // in the manifest.
               NavUtils.navigateUpFromSameTask(this);
               retValue = true;
               break;
          default:
               retValue = super.onOptionsItemSelected(item);
               break;
     }

     return retValue;
	}
}
