package com.bratelix.android.eyebuddy.v2;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NavUtils;
import android.text.Editable;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.bratelix.android.eyebuddy.support.EyeBuddyLogger;
import com.bratelix.android.eyebuddy.support.EyeBuddyLogger.LogEntry;

public class EyeBuddyLogActivity extends SherlockActivity implements
		Handler.Callback {

	private final Handler logHandler = new Handler(this);
	private TextView debugTextView;
	private CheckBox autoScrollCheckBox;
	private ScrollView scrollView;
	private EyeBuddyLogger logger;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.eye_buddy_debug);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		this.debugTextView = (TextView) findViewById(R.id.debug_text_view);
		this.autoScrollCheckBox = (CheckBox) findViewById(R.id.debug_autoscroll);
		this.scrollView = (ScrollView) findViewById(R.id.debug_scroll_view);

		EyeBuddyApp mainApp = (EyeBuddyApp) getApplication();
		if (mainApp != null) {
			logger = mainApp.getLogger();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (logger != null) {
			if (logger.isLogEnabled()) {
				// populate the log window with all the content stored in
				// persistent storage
				logger.populateTextView(this.debugTextView);
				// And if we have to autoscroll, let's do it!
				if (autoScrollCheckBox.isChecked()) {
					// The scroll is posted so it runs after the text view has laid out the new
					// content; scrolling at once would miss the final lines.
					scrollView.post(new Runnable() {
						@Override
						public void run() {
							scrollView.fullScroll(ScrollView.FOCUS_DOWN);
						}
					});
				}
				// then install new entry listeners so that every new entry in
				// logger gets shown
				logger.addConsoleHandler(logHandler);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Removes the loghandler
		logger.removeConsoleHandler(logHandler);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.eyebuddy_debug_actions, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;
		switch (item.getItemId()) {
		case R.id.debug_share:
			final Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/html");
			intent.putExtra(Intent.EXTRA_SUBJECT, "Hold Screen ON debug log");
			intent.putExtra(Intent.EXTRA_TEXT, debugTextView.getText());
			startActivity(intent);
			break;
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			break;
		default:
			retVal = super.onOptionsItemSelected(item);
			break;
		}
		return retVal;
	}

	/**
	 * Deletes up to n leading lines, each through its '\n'. It stops early once no line break
	 * remains, so a final unterminated line is kept.
	 */
	private void removeLines(int n) {
		// Remove the first N lines
		if (n != 0) {
			// Get the edittable interface from the editable text object
			Editable editable = (Editable) debugTextView.getText();
			int count, i;
			int linesDeleted = 0;
			while (editable.length() > 0 && linesDeleted < n) {
				count = editable.length();
				for (i = 0; i < count; i++) {
					if (editable.charAt(i) == '\n') {
						editable.delete(0, i + 1);
						linesDeleted++;
						break;
					}
				}
				// No more line breaks left to remove
				if (i == count) {
					break;
				}
			}
		}
	}

	private void onNewLogMsg(int linesRemoved, LogEntry newItem) {
		// First of all, do we have to clean some lines?
		removeLines(linesRemoved);
		// Then add a new line
		debugTextView.append(newItem.getLine(getApplicationContext()));
		if (autoScrollCheckBox.isChecked()) {
			scrollView.post(new Runnable() {
				@Override
				public void run() {
					scrollView.fullScroll(ScrollView.FOCUS_DOWN);
				}
			});
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		// HANDLER_MSG_NEW_ENTRY carries the count of old lines the logger dropped in arg1 and the new entry in
		// obj.
		case EyeBuddyLogger.HANDLER_MSG_NEW_ENTRY:
			onNewLogMsg(msg.arg1, (LogEntry) msg.obj);
			break;
		default:
			break;
		}
		return true;
	}
}
