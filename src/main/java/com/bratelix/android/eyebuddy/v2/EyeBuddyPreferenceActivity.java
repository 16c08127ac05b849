package com.bratelix.android.eyebuddy.v2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.support.v4.app.NavUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;

/**
 * This class is used to handle EyeBuddy settings.
 */
public class EyeBuddyPreferenceActivity extends SherlockPreferenceActivity
	implements Preference.OnPreferenceChangeListener,
	Preference.OnPreferenceClickListener,
	DialogInterface.OnDismissListener,
	DialogInterface.OnShowListener,
	DialogInterface.OnClickListener,
	SeekBar.OnSeekBarChangeListener
{
	private PreferenceScreen prefScreen; ///< Top-level preference-screen object.
	private PreferenceCategory categoryDebug; ///< Category holding all 'Debug' options.
	
	protected Preference prefScanInterval; ///< 'Scan interval'.
	protected Preference prefFrameCount; ///< 'Scan frame count'.
	private Preference prefAppBind; ///< 'App bindings'.
	private CheckBoxPreference prefCompatCameraMode; ///< 'Compatibility camera mode'.
	private ListPreference prefDesiredCx; ///< 'Desired camera resolution'.
	private Preference prefHistNormalize; ///< 'Normalize histogram'.
	private Preference prefScreenDetection; ///< 'Face detection settings'.
	private Preference prefProxSensor; ///< 'Proximity sensor'.
	private CheckBoxPreference prefTouchDetector; ///< 'Touch detector'.
	private CheckBoxPreference prefSoftPowerLock; ///< 'Soft-power-lock'.
	private CheckBoxPreference prefDebugEnabled; ///< 'Debug messages enabled'.
	private Preference prefOpenDebugConsole; ///< 'Open debug console'.
	
	private AlertDialog dlgProxSensorSetup; ///< Sensor-Proximity-settings dialog.
	private AlertDialog dlgHistNormalizeSetup; ///< Normalize-settings dialog.

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//Enable 'up' button in an action bar -> we are navigatable.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		//Create preference-screen and put it as our main 'screen'.
		prefScreen = getPreferenceManager().createPreferenceScreen(this);
		// Preferences are built in code on this screen, not from XML, and none are persisted;
		// values always come from and go to the app object.
		setPreferenceScreen(prefScreen);

		//Populate our preferences.
		populatePreferences();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		//Now setup our preferences.
		setupPreferences();
	}

	@Override
	protected void onDestroy() {
		//Make sure we have no dialogs hanging around.
		if(dlgProxSensorSetup != null)
			dlgProxSensorSetup.dismiss();
		if(dlgHistNormalizeSetup != null)
			dlgHistNormalizeSetup.dismiss();
		
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home: {
				//Navigate 'up' for our parent.
				NavUtils.navigateUpFromSameTask(this);
				return true;
	        }
	        default:
	        	return super.onOptionsItemSelected(item);
	    }
	}

	/**
	 * Create and populate list of our preferences into the preference-screen.
	 */
	@SuppressWarnings("deprecation")
	protected void populatePreferences(){
		// Debug category is added last so it sits below the other categories.
		final EyeBuddyApp mainApp = (EyeBuddyApp) getApplication();
		
		//Create 'Service' category box.
		PreferenceCategory categoryService = new PreferenceCategory(this);
		categoryService.setTitle(R.string.pref_cat_service);
		categoryService.setPersistent(false);
		prefScreen.addPreference(categoryService);
		
		//Create 'Camera' category box.
		PreferenceCategory categoryCamera = new PreferenceCategory(this);
		categoryCamera.setTitle(R.string.pref_cat_camera);
		categoryCamera.setPersistent(false);
		prefScreen.addPreference(categoryCamera);
		
		//Create 'Interaction' category box.
		PreferenceCategory categoryInteraction = new PreferenceCategory(this);
		categoryInteraction.setTitle(R.string.pref_cat_interaction);
		categoryInteraction.setPersistent(false);
		prefScreen.addPreference(categoryInteraction);
		
		//=== Service

		//Create preference for 'Scan interval'.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			prefScanInterval = new ListPreference(this);
		else
			prefScanInterval = new Preference(this);
		prefScanInterval.setPersistent(false);
		prefScanInterval.setEnabled(false);
		prefScanInterval.setTitle(R.string.pref_title_scan_interval);
		categoryService.addPreference(prefScanInterval);
		
		//Create preference for 'Scan frame count'.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			prefFrameCount = new ListPreference(this);
		else
			prefFrameCount = new Preference(this);
		prefFrameCount.setPersistent(false);
		prefFrameCount.setEnabled(false);
		prefFrameCount.setTitle(R.string.pref_title_scan_frames_count);
		categoryService.addPreference(prefFrameCount);
		
		//Create preference for 'Application bindings'.
		prefAppBind = new Preference(this);
		prefAppBind.setPersistent(false);
		prefAppBind.setTitle(R.string.text_app_binding);
		prefAppBind.setSummary(R.string.pref_summary_app_binding);
		// A click listener takes the whole row; the click starts the bindings activity.
		prefAppBind.setOnPreferenceClickListener(this); //We want to handle clicks on this one (take the whole row).		
		categoryService.addPreference(prefAppBind);
		
		//=== Camera

		//Create preference for 'Compatibility camera mode'.
		prefCompatCameraMode = new CheckBoxPreference(this);
		prefCompatCameraMode.setPersistent(false);
		prefCompatCameraMode.setTitle(R.string.pref_title_compat_mode);
		prefCompatCameraMode.setSummaryOn(R.string.pref_summary_compat_mode_on);
		prefCompatCameraMode.setSummaryOff(R.string.pref_summary_compat_mode_off);
		prefCompatCameraMode.setOnPreferenceChangeListener(this);
		categoryCamera.addPreference(prefCompatCameraMode);
		
		//Create preference for 'Desired camera resolution'.
		prefDesiredCx = new ListPreference(this);
		prefDesiredCx.setPersistent(false);
		prefDesiredCx.setTitle(R.string.pref_title_desired_cx);
		prefDesiredCx.setDialogTitle(R.string.pref_title_desired_cx);
		prefDesiredCx.setEntries(R.array.desired_cx_entries);
		// Entry values are the display strings; the numeric widths come from
		// desired_cx_entry_values via the same index.
		prefDesiredCx.setEntryValues(R.array.desired_cx_entries);
		prefDesiredCx.setOnPreferenceChangeListener(this);
		categoryCamera.addPreference(prefDesiredCx);

		//Create preference for 'Normalize histogram'.
		prefHistNormalize = new Preference(this);
		prefHistNormalize.setPersistent(false);
		prefHistNormalize.setTitle(R.string.pref_title_normalize);
		prefHistNormalize.setOnPreferenceClickListener(this);
		categoryCamera.addPreference(prefHistNormalize);
		
		//Create preference for 'Face detection settings'.
		prefScreenDetection = new Preference(this);
		prefScreenDetection.setPersistent(false);
		prefScreenDetection.setTitle(R.string.pref_title_adv_settings);
		prefScreenDetection.setSummary(R.string.pref_summary_adv_settings);
		// Tapping this row launches the detection settings through its intent with no click
		// handler.
		prefScreenDetection.setIntent(new Intent(this, EyeBuddyPreferenceDetectionActivity.class));
		categoryCamera.addPreference(prefScreenDetection);
		
		//=== Interaction

		//Create preference for 'Proximity sensor'.
		prefProxSensor = new Preference(this);
		prefProxSensor.setPersistent(false);
		prefProxSensor.setTitle(R.string.pref_title_prox_sensor);
		prefProxSensor.setOnPreferenceClickListener(this); //We want to handle clicks on this one (take the whole row).
		categoryInteraction.addPreference(prefProxSensor);
		
		//Create preference for 'Touch detector'.
		prefTouchDetector = new CheckBoxPreference(this);
		prefTouchDetector.setPersistent(false);
		prefTouchDetector.setTitle(R.string.pref_title_touch_detector);
		prefTouchDetector.setSummaryOn(R.string.pref_summary_touch_detector_on);
		prefTouchDetector.setSummaryOff(R.string.pref_summary_touch_detector_off);
		prefTouchDetector.setOnPreferenceChangeListener(this);
		categoryInteraction.addPreference(prefTouchDetector);
		
		//Create preference for 'Soft-power-lock'.
		prefSoftPowerLock = new CheckBoxPreference(this);
		prefSoftPowerLock.setPersistent(false);
		prefSoftPowerLock.setTitle(R.string.pref_title_soft_power_lock);
		prefSoftPowerLock.setSummaryOn(R.string.pref_summary_soft_power_lock_on);
		prefSoftPowerLock.setSummaryOff(R.string.pref_summary_soft_power_lock_off);
		prefSoftPowerLock.setOnPreferenceChangeListener(this);
		categoryInteraction.addPreference(prefSoftPowerLock);
		
		//Show debug options if enabled.
		if(mainApp.isDebugOptionsVisible())
			showDebugOptions();
	}
	
	/**
	 * Populate prefs for 'Debug' options.
	 */
	@SuppressWarnings("deprecation")
	private void showDebugOptions(){
		final EyeBuddyApp mainApp = (EyeBuddyApp) getApplication();
		
		//Add 'Debug' category.
		categoryDebug = new PreferenceCategory(this);
		categoryDebug.setTitle(R.string.pref_cat_debug);
		categoryDebug.setPersistent(false);
		prefScreen.addPreference(categoryDebug);
		
		//Add 'Debug enabled' preference.
		prefDebugEnabled = new CheckBoxPreference(this);
		// A key is needed only so the console item can depend on this checkbox; it is not
		// persisted.
		prefDebugEnabled.setKey(EyeBuddyApp.COMMON_PREFS_DEBUG_ENABLED);
		prefDebugEnabled.setPersistent(false);
		prefDebugEnabled.setTitle(R.string.pref_title_debug);
		prefDebugEnabled.setSummaryOn(R.string.pref_summary_debug_on);
		prefDebugEnabled.setSummaryOff(R.string.pref_summary_debug_off);
		prefDebugEnabled.setOnPreferenceChangeListener(this);
		prefDebugEnabled.setChecked(mainApp.isDebugEnabled());
		categoryDebug.addPreference(prefDebugEnabled);
		
		//Add 'Open debug console' preference.
		prefOpenDebugConsole = new Preference(this);
		prefOpenDebugConsole.setPersistent(false);
		prefOpenDebugConsole.setTitle(R.string.pref_title_debug_console);
		prefOpenDebugConsole.setSummary(R.string.pref_summary_debug_console);
		prefOpenDebugConsole.setOnPreferenceClickListener(this);
		categoryDebug.addPreference(prefOpenDebugConsole);
		
		//Make sure 'Open debug console' is only available if 'Debug enabled' is checked
		prefOpenDebugConsole.setDependency(EyeBuddyApp.COMMON_PREFS_DEBUG_ENABLED);
	}
	
	/**
	 * Setup desired camera resolution-value from app.
	 * @param setupValue Set the current selected value.
	 * @param setupSummary Set the summary.
	 */
	@SuppressWarnings("deprecation")
	private void setupDesiredCx(boolean setupValue, boolean setupSummary){
		// Nothing to do when neither part is requested, so the resource lookup is skipped.
		if(!setupValue && !setupSummary)
			return;
		
		final EyeBuddyApp mainApp = (EyeBuddyApp) getApplication();
		int desiredCxIndex = cxToIndex(mainApp.getDesiredPreviewCx()); //Find index of desired resolution.
		//If we want to setup value -> set it.
		if(setupValue && desiredCxIndex != -1)
			prefDesiredCx.setValueIndex(desiredCxIndex);
		//If we want to setup summary -> set it.
		if(setupSummary && desiredCxIndex != -1)
			prefDesiredCx.setSummary(getString(R.string.pref_summary_desired_cx, prefDesiredCx.getEntries()[desiredCxIndex]));
	}
	
	/**
	 * Setup normalize mode + summary from app.
	 */
	@SuppressWarnings("deprecation")
	private void setupNormalize(){
		final EyeBuddyApp mainApp = (EyeBuddyApp) getApplication();
		final String [] summaries =
			getResources().getStringArray(R.array.hist_normalize_summaries);
		final int mode = mainApp.getHistNormalizeMode();
		// Out-of-range modes leave the previous summary in place instead of indexing past the
		// array.
		if(mode >= 0 && mode < summaries.length)
			prefHistNormalize.setSummary(summaries[mode]);
	}
	
	/**
	 * Setup sensor proximity mode + summary from app.
	 */
	@SuppressWarnings("deprecation")
	private void setupProxSensor(){
		final EyeBuddyApp mainApp = (EyeBuddyApp) getApplication();
		final String [] summaries =
			getResources().getStringArray(R.array.prox_sensor_summaries);
		final int mode = mainApp.getSensorProxMode();
		if(mode >= 0 && mode < summaries.length)
			prefProxSensor.setSummary(summaries[mode]);
	}

	/**
	 * Initialize all preferences and summary values from app. 
	 */
	@SuppressWarnings("deprecation")
	protected void setupPreferences(){
		final EyeBuddyApp mainApp = (EyeBuddyApp) getApplication();
		
		//Compatibility mode.
		prefCompatCameraMode.setChecked(!mainApp.isNullSurfacePreview());
		
		//Update scan interval demo text.
		prefScanInterval.setSummary(getString(R.string.pref_summary_scan_interval_demo,
				mainApp.getFaceScanInterval()/1000)); //Show as seconds.
		
		//Update scan frame count demo text.
		prefFrameCount.setSummary(getString(R.string.pref_summary_scan_frames_count_demo,
				mainApp.getFaceScanFrameCount()));
		
		//Setup Desired camera resolution-value from app.
		setupDesiredCx(true, true);
		
		//Setup normalize mode + summary from app.
		setupNormalize();
		
		//Setup sensor proximity mode + summary from app.
		setupProxSensor();
		
		//Setup touch detector mode.
		prefTouchDetector.setChecked(mainApp.isTouchDetectorEnabled());
		
		//Setup soft-power-lock mode.
		prefSoftPowerLock.setChecked(mainApp.isSoftPowerLock());
	}
	
	/**
	 * Convert from camera resolution width to index.
	 * @param cx Width of resolution.
	 * @return Index, -1 if not found.
	 */
	private int cxToIndex(final int cx){
		Resources res = getResources();
		// Linear search over the numeric width array; the first match wins if a width repeats.
		int [] desiredCx = res.getIntArray(R.array.desired_cx_entry_values);
		int i,max;
		for(i=0,max=desiredCx.length;i<max;i++){
			if(cx == desiredCx[i])
				return i;
		}
		return -1;
	}

	/**
	 * Called when user have changed values on preference-elements.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		boolean handled = false;
		final EyeBuddyApp mainApp = (EyeBuddyApp) getApplication();
		
		//=== user wants new camera mode?
		if(preference == prefCompatCameraMode){
			handled = true;
			Boolean bValue = (Boolean) newValue;
			//Value change? (checked means no null-surface)
			if(bValue == mainApp.isNullSurfacePreview()){

				//Do we have a running thread?
				boolean isThreadRunning = mainApp.isBuddyThreadRunning();
				if(isThreadRunning){
					//Stop it first.
					mainApp.stopBuddyThread(false, null);
				}

				//If the preference is not 'set' -> use null-surface.
				mainApp.setNullSurfacePreview(!bValue);

				//If we had a thread before, restart it.
				if(isThreadRunning)
					mainApp.startBuddyThread(true);
			}

		//=== user wants new desired preview resolution?
		} else if(preference == prefDesiredCx){
			handled = true;
			//Lookup entry entry for value.
			int cxIndex = prefDesiredCx.findIndexOfValue(newValue.toString());
			if(cxIndex != -1){
				//Update application with our new desired camera preview resolution.
				mainApp.setDesiredPreviewCx(getResources()
						.getIntArray(R.array.desired_cx_entry_values)[cxIndex]);
				//Setup new desired values for preferences.
				setupDesiredCx(false, true);
			}
		//=== user wants new touch detector mode?
		} else if(preference == prefTouchDetector){
			handled = true;
			Boolean bValue = (Boolean) newValue;
			//Value change?
			if(bValue ^ mainApp.isTouchDetectorEnabled()){
				//Use setTouchDetectorEnabled() on app.
				mainApp.setTouchDetectorEnabled(bValue);
			}
		//=== user wants new soft-power-lock mode?
		} else if(preference == prefSoftPowerLock){
			handled = true;

			Boolean bValue = (Boolean) newValue;
			
			//Here we want to do a small restart if our thread is running.
			
			//Do we have a running thread?
			boolean isThreadRunning = mainApp.isBuddyThreadRunning();
			if(isThreadRunning){
				//Stop it first.
				mainApp.stopBuddyThread(false, null);
			}

			//Set soft-power-lock mode.
			mainApp.setSoftPowerLock(bValue);

			//If we had a thread before, restart it.
			if(isThreadRunning)
				mainApp.startBuddyThread(true);
		} else if(preference == prefDebugEnabled){
			handled = true;

			Boolean bValue = (Boolean) newValue;
		
			//Value change?
			if(bValue ^ mainApp.isDebugEnabled()){
				//Use setDebugEnabled() on app.
				mainApp.setDebugEnabled(bValue);
			}
		}
		
		return handled;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		boolean handled = false;

		if(preference == prefHistNormalize){
			//Inflate dialog XML -> view.
			LayoutInflater inflater = getLayoutInflater(); 
			View v = inflater.inflate(R.layout.hist_normalize_setup_dlg , null);			
			//Build our alert dialog.
			final AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(R.string.pref_title_normalize)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok, this)
				.setCancelable(true)
				.setView(v);
			dlgHistNormalizeSetup = builder.create();
			//Make sure dialog is populated with respect to current application-settings.
			dlgHistNormalizeSetup.setOnShowListener(this);
			//Make sure we know when the dialog is dismissed by user.
			dlgHistNormalizeSetup.setOnDismissListener(this);
			
			dlgHistNormalizeSetup.show();
			
			handled = true;
		}
		
		else if(preference == prefProxSensor){
			//Inflate dialog XML -> view.
			LayoutInflater inflater = getLayoutInflater(); 
			View v = inflater.inflate(R.layout.prox_sensor_setup_dlg , null);			
			//Build our alert dialog.
			final AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(R.string.pref_title_prox_sensor)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok, this)
				.setCancelable(true)
				.setView(v);
			dlgProxSensorSetup = builder.create();
			//Make sure dialog is populated with respect to current application-settings.
			dlgProxSensorSetup.setOnShowListener(this);
			//Make sure we know when the dialog is dismissed by user.
			dlgProxSensorSetup.setOnDismissListener(this);
			
			dlgProxSensorSetup.show();
			
			handled = true;
		} else if(preference == prefOpenDebugConsole){
			handled = true;
			startActivity(new Intent(this, EyeBuddyLogActivity.class));
		} else if(preference == prefAppBind){
			handled = true;
			startActivity(new Intent(this, EyeBuddyAppBindActivity.class));
		}
			
		return handled;
	}
	
	/**
	 * HW KEY (long-click): Back
	 */
	@SuppressWarnings("deprecation")
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		boolean handled = false;
		
		// A long-press on Back toggles the debug category; the visible flag is stored in the app
		// so it also decides whether populatePreferences adds the category on the next create.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			handled = true;
			final EyeBuddyApp mainApp = (EyeBuddyApp) getApplication();
			
			//Debug options shown?
			if(mainApp.isDebugOptionsVisible()){
				//Remove them.
				prefScreen.removePreference(categoryDebug);
				mainApp.setDebugOptionsVisible(false);
			} else {
				//Apparently not -> show them.
				showDebugOptions();
				mainApp.setDebugOptionsVisible(true);
			}
		}
		
		if(!handled){
			handled = super.onKeyLongPress(keyCode, event);
		}
		
		return handled;
	}
	
	/**
	 * Setup threshold value.
	 */
	private void setupNormalizeThresholdValue(){
		// Called from seek bar changes, so the dialog or its views may already be gone; every
		// missing piece just skips the label update.
		if(dlgHistNormalizeSetup == null)
			return;
		
		View vMain = dlgHistNormalizeSetup.findViewById(
				R.id.hist_notmalize_setup_main);
		if(vMain == null)
			return;
		
		SeekBar seek = (SeekBar) vMain.findViewById(R.id.hist_normalize_seek);
		if(seek == null)
			return;

		//Set value.
		TextView txt = (TextView) vMain.findViewById(R.id.hist_normalize_threshold_value);
		if(txt != null)
			txt.setText(String.format("%1$d lux", seek.getProgress()+1)); //Adjust range.
	}
	
	/**
	 * Populate histogram-normalize dialog.
	 * @param dlg Dialog.
	 */
	private void populateHistNormalizeDlg(final AlertDialog dlg){
		View vMain = dlg.findViewById(R.id.hist_notmalize_setup_main);
		if(vMain == null)
			return;
		
		EyeBuddyApp mainApp = (EyeBuddyApp) getApplication();
		
		//Get saved normalize-mode.
		int mode = mainApp.getHistNormalizeMode();
		
		//Light-sensor available?
		boolean luxAvail = false;
		SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		Sensor s = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
		if(s != null)
			luxAvail = true;
		
		//Get radio-group.
		RadioGroup radioGroup = (RadioGroup) vMain.findViewById(R.id.hist_normalize_radio_group);
		RadioButton radioButtonAuto = (RadioButton) vMain.findViewById(R.id.hist_normalize_radio_auto);
		SeekBar seekBarThreshold = (SeekBar) vMain.findViewById(R.id.hist_normalize_seek);
		
		// The listener is set before setProgress, but the change from code has fromUser false, so
		// the label is set explicitly just below.
		seekBarThreshold.setOnSeekBarChangeListener(this);
		
		//Get threshold value and adjust range.
		float histNormalizeThreshold = mainApp.getHistNormalizeLowThreshold();
		// Seek bar progress is 0..79, shown and saved as progress+1, so the stored lux threshold
		// is clamped to 1..80 first. For example, a stored 0.3 rounds to 0 and becomes 1 (progress
		// 0), and a stored 120 becomes 80 (progress 79).
		int intVal = Math.round(histNormalizeThreshold);
		if(intVal < 1)
			intVal = 1;
		if(intVal > 80)
			intVal = 80;
		seekBarThreshold.setMax(79);
		seekBarThreshold.setProgress(intVal - 1);
		setupNormalizeThresholdValue();
		
		//Clear any previous selection.
		radioGroup.clearCheck();
		
			//Lux-sensor not available?
			if(!luxAvail){
				
				//Just disable auto-mode -> threshold as well.
				radioButtonAuto.setEnabled(false);
				seekBarThreshold.setEnabled(false);
				
				//If we had auto -> change it to disabled.
				if(mode == EyeBuddyApp.HIST_NORMALIZE_AUTO)
					mode = EyeBuddyApp.HIST_NORMALIZE_OFF;
			
		}
		
		//Now check correct mode.
		int checkId = R.id.hist_normalize_radio_off; //Default.
		switch(mode){
			case EyeBuddyApp.HIST_NORMALIZE_OFF: checkId = R.id.hist_normalize_radio_off; break;
			case EyeBuddyApp.HIST_NORMALIZE_ON: checkId = R.id.hist_normalize_radio_on; break;
			case EyeBuddyApp.HIST_NORMALIZE_AUTO: checkId = R.id.hist_normalize_radio_auto; break;
		}
		radioGroup.check(checkId);
	}
	
	/**
	 * Setup sensor-proximity threshold value.
	 */
	private void setupProxThresholdValue(){
		if(dlgProxSensorSetup == null)
			return;
		
		View vMain = dlgProxSensorSetup.findViewById(
				R.id.prox_sensor_setup_main);
		if(vMain == null)
			return;
		
		SeekBar seek = (SeekBar) vMain.findViewById(R.id.prox_sensor_seek);
		if(seek == null)
			return;

		//Set value.
		TextView txt = (TextView) vMain.findViewById(R.id.prox_sensor_threshold_value);
		if(txt != null)
			txt.setText(String.format("%1$d cm", seek.getProgress()+1)); //Adjust range.
	}
	
	/**
	 * Populate sensor-proximity dialog.
	 * @param dlg Dialog.
	 */
	private void populateProxSensorDlg(AlertDialog dlg){
		View vMain = dlg.findViewById(R.id.prox_sensor_setup_main);
		if(vMain == null)
			return;
		
		EyeBuddyApp mainApp = (EyeBuddyApp) getApplication();
		
		//Get radio-group.
		RadioGroup radioGroup = (RadioGroup) vMain.findViewById(R.id.prox_sensor_radio_group);
		SeekBar seekBarThreshold = (SeekBar) vMain.findViewById(R.id.prox_sensor_seek);
		
		//Get threshold value and adjust range.
		int threshold = Math.round(mainApp.getSensorProxThreshold());
		if(threshold < 1)
			threshold = 1;
		if(threshold > 7)
			threshold = 7;
		seekBarThreshold.setMax(6);
		seekBarThreshold.setProgress(threshold-1);
		
		//Pickup 'Prox'-sensor changes via seek-bar.
		seekBarThreshold.setOnSeekBarChangeListener(this);
		
		//Setup threshold value.
		setupProxThresholdValue();
		
		//Clear any previous selection.
		radioGroup.clearCheck();
		
		//Get saved proximity-mode.
		int mode = mainApp.getSensorProxMode();
		
		//Now check correct mode.
		radioGroup.check(mode == EyeBuddyApp.PROX_MODE_CLOSE_SKIP ?
				R.id.prox_sensor_radio_skip : R.id.prox_sensor_radio_off); //Default.
	}
	
	
	/**
	 * Save hist-normalize-threshold/mode value from dialog.
	 * @param dlg Dialog with values.
	 */
	private void saveHistNormalizeValues(final AlertDialog dlg){
		View vMain = dlg.findViewById(R.id.hist_notmalize_setup_main);
		if(vMain == null)
			return;
		
		EyeBuddyApp mainApp = (EyeBuddyApp) getApplication();
		
		//Get radio-group.
		RadioGroup radioGroup = (RadioGroup) vMain.findViewById(R.id.hist_normalize_radio_group);
		
		//Get threshold.
		SeekBar seekBarThreshold = (SeekBar) vMain.findViewById(R.id.hist_normalize_seek);
		
		//Get/translate selected mode.
		int checkId = radioGroup.getCheckedRadioButtonId();
		// If no radio button is checked (id -1), none of the ids match and HIST_NORMALIZE_OFF is saved.
		int newMode = EyeBuddyApp.HIST_NORMALIZE_OFF;
		if(checkId == R.id.hist_normalize_radio_off)
			newMode = EyeBuddyApp.HIST_NORMALIZE_OFF;
		if(checkId == R.id.hist_normalize_radio_on)
			newMode = EyeBuddyApp.HIST_NORMALIZE_ON;
		if(checkId == R.id.hist_normalize_radio_auto)
			newMode = EyeBuddyApp.HIST_NORMALIZE_AUTO;
		// Inverse of the populate mapping: progress 0 saves 1.0 lux and progress 79 saves 80.0, so
		// a value read back and re-saved round-trips.
		float newThreshold = (float)(seekBarThreshold.getProgress()+1); //Adjust range.
		
		//Make sure application gets them.
		mainApp.setHistNormalizeMode(newMode, newThreshold);
	}

	/**
	 * Save sensor-proximity-threshold/mode value from dialog.
	 * @param dlg Dialog with values.
	 */
	private void saveProxSensorValues(final AlertDialog dlg){
		View vMain = dlg.findViewById(R.id.prox_sensor_setup_main);
		if(vMain == null)
			return;
		
		EyeBuddyApp mainApp = (EyeBuddyApp) getApplication();
		
		//Get radio-group.
		RadioGroup radioGroup = (RadioGroup) vMain.findViewById(R.id.prox_sensor_radio_group);
		
		//Get threshold.
		SeekBar seekBarThreshold = (SeekBar) vMain.findViewById(R.id.prox_sensor_seek);
		
		//Get selected mode.
		int checkId = radioGroup.getCheckedRadioButtonId();
		// An unchecked group falls through to PROX_MODE_CLOSE_NONE (off).
		int newMode = EyeBuddyApp.PROX_MODE_CLOSE_NONE;
		if(checkId == R.id.prox_sensor_radio_off)
			newMode = EyeBuddyApp.PROX_MODE_CLOSE_NONE;
		if(checkId == R.id.prox_sensor_radio_skip)
			newMode = EyeBuddyApp.PROX_MODE_CLOSE_SKIP;
		// Progress 0..6 saves as 1..7 cm, matching the clamp applied when the dialog is populated.
		float newThreshold = (float)(seekBarThreshold.getProgress()+1); //Adjust range.
		
		//Make sure application gets them.
		mainApp.setSensorProxMode(newMode, newThreshold);
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		//Forget dialogs that are gone.
		if(dialog != null){
			if(dialog == dlgProxSensorSetup)
				dlgProxSensorSetup = null;
			if(dialog == dlgHistNormalizeSetup)
				dlgHistNormalizeSetup = null;
		}
	}

	@Override
	public void onShow(DialogInterface dialog) {
		//Make sure we populate the dialog to reflect current application-settings.
		if(dialog != null){
			if(dialog instanceof AlertDialog){
				if(dialog == dlgProxSensorSetup)
					populateProxSensorDlg((AlertDialog) dialog);
				if(dialog == dlgHistNormalizeSetup)
					populateHistNormalizeDlg((AlertDialog) dialog);
			}
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		//Save values from the confirmed dialog.
		if(dialog != null){
			if(dialog instanceof AlertDialog){
				if(dialog == dlgProxSensorSetup){
					saveProxSensorValues((AlertDialog)dialog);
					
					//Make sure we setup our main-prefs.
					setupProxSensor();
				}
				if(dialog == dlgHistNormalizeSetup){
					saveHistNormalizeValues((AlertDialog)dialog);
					
					//Make sure we setup our main-prefs.
					setupNormalize();
				}
			}
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Only user drags update the label; programmatic setProgress during populate is followed
		// by an explicit label update instead.
		if(fromUser && seekBar != null){
			int id = seekBar.getId();
			//Which control?
			if(id == R.id.hist_normalize_seek)
				setupNormalizeThresholdValue(); //The hist-normalize-threshold change.
			else if(id == R.id.prox_sensor_seek)
				setupProxThresholdValue(); //The prox-sensor change.
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		//NOP.
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		//NOP.
	}
}
