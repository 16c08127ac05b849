package com.bratelix.android.eyebuddy.v2;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * The launch widget: shows the stored app's icon, and forgets widgets and removed packages.
 */
public class EyeBuddyLaunchAppWidgetProvider extends AppWidgetProvider {
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// A widget whose configure activity has not stored an app yet keeps its first look.
		for(int appWidgetId : appWidgetIds) {
			EyeBuddyWidgetStorage.setAppIconForWidget(context, appWidgetManager, appWidgetId, true);
		}
	}
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		// Drops the stored app for each deleted widget id.
		EyeBuddyWidgetStorage.deleteLaunchWidgetsInfo(context, appWidgetIds);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Runs first so widget update and delete broadcasts still reach onUpdate and onDeleted.
		super.onReceive(context, intent);
		// An update of a package also sends PACKAGE_REMOVED, with EXTRA_REPLACING set.
		if(Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction()) && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
			Uri data = intent.getData();
			// A removal without a package URI is ignored; the scheme-specific part of a "package:"
			// URI is the package name.
			if(data != null) {
				EyeBuddyWidgetStorage.onPackageRemoved(context, data.getSchemeSpecificPart());
			}
		}
	}
}
