/*
 * Shows the release notes from a string resource, rendered as HTML into a text view, with an up
 * button that returns to the parent activity.
 */
package com.bratelix.android.eyebuddy.v2;

import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.text.Html;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

public class EyeBuddyWhatsNewActivity extends SherlockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.eye_buddy_whatsnew);
        
        ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		TextView tvContent = (TextView)findViewById(R.id.whatsnew_content);
		tvContent.setText(Html.fromHtml(getString(R.string.whatsnew_content)));
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case android.R.id.home:
				// navigateUpFromSameTask goes to the parent activity declared for this one and
				// finishes this screen.
				NavUtils.navigateUpFromSameTask(this);
				return true;
			
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
}
