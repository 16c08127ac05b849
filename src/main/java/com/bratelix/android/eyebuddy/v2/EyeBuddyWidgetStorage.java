/*
 * Persists, per launch widget id, which app the widget opens, and turns that record into widget UI
 * and launch intents. Each widget gets two entries in one shared-preferences file opened in
 * multi-process mode: the package name, and the launch intent serialized as an intent: URI.
 * saveLaunchWidgetInfo writes both entries. setAppIconForWidget reads them to build the icon and a
 * per-widget click PendingIntent, and getLaunchIntent resolves them back to an Intent.
 * deleteLaunchWidgetsInfo and onPackageRemoved drop entries when widgets or packages go away.
 */
package com.bratelix.android.eyebuddy.v2;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.RemoteViews;

import java.net.URISyntaxException;

public class EyeBuddyWidgetStorage {
	
	/**
	 * Every open uses MODE_MULTI_PROCESS, so the file is re-read when another process of the app
	 * has written it.
	 */
	private final static String WIDGET_STORAGE_PREFS = "EyeBuddyWidgetStorage";
	public final static String EXTRA_WIDGET_ID = "WIDGET_ID";
	/**
	 * Keys are a prefix plus the decimal widget id: widget 42 stores its package name under
	 * "Launch42" and its intent under "LaunchIntent42". Lookups match the whole key, so the shared
	 * "Launch" start does not mix the two.
	 */
	private final static String WIDGET_LAUNCH_PREFIX = "Launch";
	private final static String WIDGET_LAUNCH_INTENT_PREFIX = "LaunchIntent";

	public static void deleteLaunchWidgetsInfo(Context context, int[] appWidgetIds) {
		
		// Returns before opening the file when there is nothing to remove.
		if (appWidgetIds.length == 0)
			return;
		
		SharedPreferences storagePrefs = context.getSharedPreferences(WIDGET_STORAGE_PREFS, Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = storagePrefs.edit();
		
		for(int appWidgetId : appWidgetIds) {
			
			// Skip invalid ids
			if(appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				
				// Remove the package name associated with the Launch app widget
				String id = Integer.toString(appWidgetId);
				String key = WIDGET_LAUNCH_PREFIX + id;
				
				if(storagePrefs.contains(key))
					editor.remove(key);
				
				// Remove the full intent associated with the Launch app widget
				key = WIDGET_LAUNCH_INTENT_PREFIX + id;
				if(storagePrefs.contains(key))
					editor.remove(key);
			}
		}
		
		// A single commit writes all removals together and blocks until they are stored.
		editor.commit();
	}

	public static void saveLaunchWidgetInfo(Context context, int appWidgetId, 
											String packageName, Intent launchIntent) {
		
		// An invalid id writes nothing.
		if(appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
			
			SharedPreferences storagePrefs = context.getSharedPreferences(WIDGET_STORAGE_PREFS, Context.MODE_MULTI_PROCESS);
			SharedPreferences.Editor editor = storagePrefs.edit();
			
			// Save the package name associated with the current Launch app widget
			String id = Integer.toString(appWidgetId);
			String key = WIDGET_LAUNCH_PREFIX + id;
			editor.putString(key, packageName);
			
			// Save the full intent associated with the Launch app widget
			key = WIDGET_LAUNCH_INTENT_PREFIX + id;
			// URI_INTENT_SCHEME turns the intent into a string that Intent.parseUri can rebuild in
			// getLaunchIntent.
			editor.putString(key, launchIntent.toUri(Intent.URI_INTENT_SCHEME));
			
			editor.commit();
		}
		
	}
	
	/**
	 * Returns null for an invalid id, an empty or missing package name, or when no icon can be
	 * found.
	 */
	private static Bitmap getLaunchWidgetBitmap(Context context, int appWidgetId) {

		Bitmap bitmap = null;
		
		if(appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {

			SharedPreferences storagePrefs = context.getSharedPreferences(WIDGET_STORAGE_PREFS, Context.MODE_MULTI_PROCESS);

			String packageName = storagePrefs.getString(WIDGET_LAUNCH_PREFIX + Integer.toString(appWidgetId), "");
			if(!packageName.isEmpty()) {
				// Tries the icon of the exact stored activity first, then falls back to the
				// application icon of the package.
				Intent launchIntent = getLaunchIntent(storagePrefs, appWidgetId);
				PackageManager packageManager = context.getPackageManager();
						
				Drawable iconDrawable = null;
				
				if(launchIntent != null) {
					try {
						iconDrawable = packageManager.getActivityIcon(launchIntent);
					} 
					catch(NameNotFoundException nameNotFoundException) {
						iconDrawable = null;
					}
				}
				
				if(iconDrawable == null) {
					try {
						iconDrawable = packageManager.getApplicationIcon(packageName);
					} catch (NameNotFoundException nameNotFoundException) {
						iconDrawable = null;
					}
				}
				
				if(iconDrawable instanceof BitmapDrawable) {
					bitmap = ((BitmapDrawable)iconDrawable).getBitmap();
				}
				else if(iconDrawable != null) {
					// Other drawables, such as adaptive or vector icons, are drawn into a bitmap.
					bitmap = Bitmap.createBitmap(iconDrawable.getIntrinsicWidth(), iconDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
					iconDrawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
					iconDrawable.draw(new Canvas(bitmap));
				}
			}
		}
		
		return bitmap;
	}
	
	/**
	 * A missing entry, an empty string and an unparsable URI all give null.
	 */
	private static Intent getLaunchIntent(SharedPreferences storagePrefs, int appWidgetId) {
		
		Intent intent = null;
		String strIntent = storagePrefs.getString(WIDGET_LAUNCH_INTENT_PREFIX + Integer.toString(appWidgetId), "");
		if(!strIntent.isEmpty()) {
			try {
				intent = Intent.parseUri(strIntent, Intent.URI_INTENT_SCHEME);
			} catch (URISyntaxException uriSyntaxException) {
				intent = null;
			}
		}
		
		return intent;
	}
	
	public static void setAppIconForWidget(Context context, int appWidgetId, boolean ignoreNonexistent) {
		// Convenience overload that looks up the AppWidgetManager itself.
		setAppIconForWidget(context, AppWidgetManager.getInstance(context), appWidgetId, ignoreNonexistent);
	}
	
	public static void setAppIconForWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, boolean ignoreNonexistent) {
		
		if((appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) && (appWidgetManager != null)) {

			String packageName = context.getPackageName();
			
			// Fresh RemoteViews are built on each call, so anything not set below takes the
			// layout's declared state.
			RemoteViews views = new RemoteViews(packageName, R.layout.launch_app_widget);

			Bitmap bitmap = getLaunchWidgetBitmap(context, appWidgetId);
			if(bitmap == null) {
				// With ignoreNonexistent true the visibilities are left alone, but the fresh views
				// are still pushed below.
				if(!ignoreNonexistent) {
					// No icon found for the stored app
					views.setViewVisibility(R.id.launchapp_widget_app_icon, View.INVISIBLE);
					views.setViewVisibility(R.id.launchapp_widget_unknown_icon, View.VISIBLE);
				}
			}
			else {

				views.setImageViewBitmap(R.id.launchapp_widget_app_icon, bitmap);
				views.setViewVisibility(R.id.launchapp_widget_unknown_icon, View.INVISIBLE);
				views.setViewVisibility(R.id.launchapp_widget_app_icon, View.VISIBLE);
				
				// Use a per-widget action so each widget gets its own PendingIntent
				Intent intent = new Intent(context, EyeBuddyLaunchAppActivity.class);
				// PendingIntents are matched on action, data and component but not on extras, so
				// the id in the action keeps widgets apart. Widget 7, for example, gets the action
				// "<package>.LAUNCH_EXTERNAL_APP.7"; without it, all widgets would share one
				// PendingIntent with requestCode 0.
				intent.setAction(packageName + ".LAUNCH_EXTERNAL_APP." + appWidgetId);
				// The extra key is the app's package name followed by ".WIDGET_ID".
				intent.putExtra(packageName + "." + EXTRA_WIDGET_ID, appWidgetId);
				
				PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
				
				views.setOnClickPendingIntent(R.id.launchapp_widget_app_icon, pendingIntent);
				// Both the icon and the sub-icon open the same launch activity.
				views.setOnClickPendingIntent(R.id.launchapp_widget_sub_icon, pendingIntent);
			}
			
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
	}

	/**
	 * Prefers the stored full intent. When that is absent or unparsable, it falls back to the
	 * package manager's launch intent for the stored package. It returns null when neither exists
	 * or when the id or context is invalid.
	 */
	public static Intent getLaunchIntent(Context context, int appWidgetId) {
		
		Intent intent = null;
		
		if((appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) && (context != null)) {
			SharedPreferences widgetStorage = context.getSharedPreferences(WIDGET_STORAGE_PREFS, Context.MODE_MULTI_PROCESS);
			
			String id = Integer.toString(appWidgetId);
			
			intent = getLaunchIntent(widgetStorage, appWidgetId);
			if(intent == null) {
				String key = WIDGET_LAUNCH_PREFIX + id;
				String packageName = widgetStorage.getString(key, "");
				
				if(packageName.isEmpty())
					intent = null;
				else {
					PackageManager packageManager = context.getPackageManager();
					// Also null when the package has no launchable activity or is no longer
					// installed.
					intent = packageManager.getLaunchIntentForPackage(packageName);
				}
			}
		}
		
		return intent;
	}
	
	/**
	 * For every launch widget currently placed, removes the stored package-name entry when it
	 * equals the removed package, and switches that widget to the unknown-icon state.
	 */
	public static void onPackageRemoved(Context context, String packageName) {
		SharedPreferences widgetStorage = context.getSharedPreferences(WIDGET_STORAGE_PREFS, Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = widgetStorage.edit();
		
		ComponentName eyeBuddyLaunchAppWidget = new ComponentName(context, EyeBuddyLaunchAppWidgetProvider.class);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(eyeBuddyLaunchAppWidget);
		
		String id, key, storedPackageName;
		
		// Widgets with a different or empty stored package are left untouched.
		for(int appWidgetId : appWidgetIds) {
			
			if(appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				id = Integer.toString(appWidgetId);
				
				// Remove the package name
				key = WIDGET_LAUNCH_PREFIX + id;
				if(widgetStorage.contains(key)) {
					
					storedPackageName = widgetStorage.getString(key, "");
					if(!storedPackageName.isEmpty()) {
						
						if(storedPackageName.equals(packageName)) {

			            	editor.remove(key);
				
					    	// Update the widget UI
			            	RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.launch_app_widget);
					    
			            	views.setViewVisibility(R.id.launchapp_widget_app_icon, View.INVISIBLE);
			            	views.setViewVisibility(R.id.launchapp_widget_unknown_icon, View.VISIBLE);
			            
			            	appWidgetManager.updateAppWidget(appWidgetId, views);
						}
					}
				}
			}
		}
		
        // All removals are written in one commit after the loop, while the widget updates above
        // take effect immediately.
        editor.commit();
	}
	
}
