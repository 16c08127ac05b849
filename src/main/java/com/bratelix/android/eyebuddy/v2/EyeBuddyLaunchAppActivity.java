/*
 * Launches the intent stored for a widget, once the background buddy thread allows it. onCreate
 * reads the widget id from a package-prefixed extra and looks up its launch intent, finishing if
 * either is missing. onResume starts that intent right away when the thread is not running or sits
 * in its main wait stage. Otherwise it registers its handler as the thread's widget callback and
 * launches on CB_MSG_BEGIN_WAIT, and onPause clears that callback.
 */
package com.bratelix.android.eyebuddy.v2;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;

import com.actionbarsherlock.app.SherlockActivity;

public class EyeBuddyLaunchAppActivity extends SherlockActivity implements
		Handler.Callback {
	
	public static final int CB_MSG_BEGIN_WAIT = 1;
	
	private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	private EyeBuddyApp mainApp;
	private Handler callbackStateHandler = null;
	private Intent launchIntent = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so this comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.launch_app_activity);
		mainApp = (EyeBuddyApp) getApplication();

		if (callbackStateHandler == null) {
			callbackStateHandler = new Handler(this);
		}

		// Find the widget id from the intent.
		Intent intent = getIntent();
		// With no intent, appWidgetId stays invalid and onResume finishes the activity.
		if (intent != null) {
			appWidgetId = intent.getIntExtra(
					getPackageName() + "." + EyeBuddyWidgetStorage.EXTRA_WIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
			if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
				finish();
			} else {
				launchIntent = EyeBuddyWidgetStorage.getLaunchIntent(this, appWidgetId);
				if (launchIntent == null) {
					finish();
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Check if we are really been awaken by the widget click
		if (!isFinishing()) {
			// is the widget configure?
			if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
				// we can't work!
				finish();
			} else {
				// We are awaken, and the widget is surely configured
				if (!mainApp.isBuddyThreadRunning()
						|| (mainApp.getBuddyThreadRunStage() == EyeBuddyThread7.RUN_STAGE_MAIN_WAIT)) {
					startActivity(launchIntent);
					finish();
				} else {
					// The launch is deferred until CB_MSG_BEGIN_WAIT arrives in handleMessage.
					mainApp.setBuddyThreadWidgetCallback(callbackStateHandler);
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		mainApp.setBuddyThreadWidgetCallback(null);
	}

	public boolean handleMessage(Message msg) {
		boolean retVal = true;
		switch (msg.what) {
		case CB_MSG_BEGIN_WAIT:
			startActivity(launchIntent);
			finish();
			break;
		default:
			// Returning false lets the Handler fall back to its own handleMessage for unknown
			// codes.
			retVal = false;
			break;
		}
		return retVal;
	}
}
