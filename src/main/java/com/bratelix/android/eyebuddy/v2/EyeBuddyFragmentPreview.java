package com.bratelix.android.eyebuddy.v2;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.bratelix.android.eyebuddy.support.EyeBuddyCameraUtils;

/**
 * Front camera preview page. Work (sensor, buddy thread hand-off, wake lock) runs only while
 * weOnActions is true, which needs both the user visible hint and the resumed state, so swiping
 * between pages does not keep the camera busy.
 */
public class EyeBuddyFragmentPreview extends SherlockFragment implements Handler.Callback, View.OnClickListener, SensorEventListener {
	
	// takes care of front camera preview. EyeBuddyApp calls into this.

	// private data BEGIN
	private static final String			settingsName					= "previewSettings";		// SharedPreferences
	private static final String			settingsLegend					= "previewSettingsLegend";
	
	private boolean						legendVisible					= false;					// to be persisted in preferences
	
	private EyeBuddyApp					mainApp;													// associated application/context
	
	private View						legendPanel;												// legend top panel
	private TextView					legendTopRight;												// right-aligned text of the panel
	private View						imagePanel;													// image panel - includes the bitmap and bottom right buttons	
	private ImageView					imageHolder;												// bitmap holder
	private ProgressBar					progressBar;												// idle progress bar 
	private TextView					previewMsg;													// preview message (to display to the user)
	private String						msgTampered;												// hold on to the string for tampering msg as it is used frequently
	private PowerManager				powerManager;												// power manager object to check the screen state
	private PowerManager.WakeLock		wakeLock;													// and we'll have a wake lock object
	private int							resolutionX						= -1;						// used to keep track of the preview resolution (legend)
	private int							resolutionY						= -1;						
	private boolean						luxValueValid					= false;					// flag that indicates whether the lux value is valid
	private float						luxValue						= 0F;						// lux value we have read from the light sensor
	private Sensor						luxSensor;													// linked lux sensor
	private String						proxInfo;													// proximity sensor info
	
	// to avoid triggering the sensor all the time
	// onResume() / onPause() can be triggered even if the preview is
	// not visible on screen. check if isResumed() returns true, and check last seen 
	// flag value of setUserVisibleHint()
	private boolean						weAreVisible					= false;					// first checking setUserVisibleHint()
	private boolean						weOnActions						= false;					// then checking onResume() / onPause()
	
	private ImageButton					btnRotateLeft;												// rotate left & right ...
	private ImageButton					btnRotateRight;												// ... affects the display rotation
	private ImageButton					btnInfo;													// show the legend on/off
	
	// message handler constants BEGIN
	public static final int PREVIEW_MSG_PICTURE				= 1;									// generate a picture (renews everything associated with a new picture)
	public static final int PREVIEW_MSG_INVALIDATE			= 2;									// simply refreshes the same picture (for face detection and others)
	public static final int PREVIEW_MSG_ERROR				= 3;									// display an error
	public static final int PREVIEW_MSG_TAMPERED			= 4;									// do not display the image and show tampering message
	public static final int PREVIEW_MSG_PROX_STATE_CHANGED	= 5;									// proximity sensor state changed
	// message handler constants END
	// private data END
	
	// constructors
	public EyeBuddyFragmentPreview() {
		super();
	}
	
	// generate the view
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mainApp = (EyeBuddyApp)this.getActivity().getApplication();
		// grab power manager
		powerManager = (PowerManager)mainApp.getSystemService(Context.POWER_SERVICE);
		// the inflate call
		View view = inflater.inflate(R.layout.eyebuddy_fragment_preview, container, false);
		legendPanel = view.findViewById(R.id.preview_legend);
		// get text view for legend
		legendTopRight = (TextView) view.findViewById(R.id.preview_legend_top_right);
		imagePanel = view.findViewById(R.id.preview_image_panel);
		imageHolder = (ImageView) view.findViewById(R.id.preview_image_holder);
		progressBar = (ProgressBar) view.findViewById(R.id.preview_progress);
		previewMsg = (TextView) view.findViewById(R.id.preview_message);
		// preload tampering message
		msgTampered = this.getActivity().getString(R.string.preview_apk_tampered);
		// setup click callbacks
		btnRotateLeft = (ImageButton) view.findViewById(R.id.preview_rotate_left);
		btnRotateRight = (ImageButton) view.findViewById(R.id.preview_rotate_right);
		btnInfo = (ImageButton) view.findViewById(R.id.preview_show_legend);
		btnRotateLeft.setOnClickListener(this);
		btnRotateRight.setOnClickListener(this);
		btnInfo.setOnClickListener(this);
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// onResume can arrive while the page is off screen; the visible check keeps a hidden page
		// from starting the thread, and !weOnActions keeps a start that setUserVisibleHint already
		// did from running twice.
		if(weAreVisible && !weOnActions){
			// preview is valid and on screen, we raise the flag to avoid double actions
			weOnActions = true;
			// and turn on actions
			onStartActions();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Mirrors onResume: stop only what was started, so onStopActions never runs without a
		// matching onStartActions.
		if(weAreVisible && weOnActions){
			// ok, we go off - raise the flags
			weOnActions = false;
			// and stop actions
			onStopActions();
		}
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser){
		super.setUserVisibleHint(isVisibleToUser);
		// first, check if something changed
		if(weAreVisible != isVisibleToUser){
			// so it make sure it has basically the right value
			// it can be in : weAreVisible, and if preview is resumed (true, true) or not (true, false)
			// if preview is not going visible
			// it can be in : !weAreVisible, and if preview is resumed (false, true) or not (false, false)
			weAreVisible = isVisibleToUser;
			// Together with onResume, weOnActions turns true exactly when the page is both visible
			// and resumed, whichever of the two events comes last.
			if(weAreVisible){
				// scenario 1: preview slides into view and is already resumed (ie, already visible)
				// this is for example when the screen goes on
				// scenario 2 (not resumed yet) is left to onResume()
				if(this.isResumed() && !weOnActions){
					// so we're already on
					weOnActions = true;
					// start actions
					onStartActions();
				}
			}
			else{
				// scenario 1: preview slides out of view and is already resumed (ie, already visible)
				// this is for example onPause() when don't want to load preview anymore
				// scenario 2 (not resumed): nothing happens until setUserVisibleHint(true) is called again
				if(this.isResumed() && weOnActions){
					// we're going off
					weOnActions = false;
					// stop actions
					onStopActions();
				}
			}
		}
	}
	
	// start taking pictures etc. - preview is valid and on screen
	private void onStartActions(){
		// A front camera id of -1 means none was found; the preview then shows only a message, and
		// no handler, sensor or thread is set up.
		mainApp.LogIt("EyeBuddyFragmentPreview.onStartActions(), camera = " + EyeBuddyCameraUtils.getFrontCameraId(mainApp));
		// just show a no camera message
		if(EyeBuddyCameraUtils.getFrontCameraId(mainApp) == -1){
			showPreviewMsg(this.getActivity().getString(R.string.preview_no_camera), true);
		}
		else{
			// begin setup from stored values
			if(previewHandler == null){
				// The handler is made once and reused, so the buddy thread is always handed the
				// same object across start/stop cycles.
				previewHandler = new Handler(this);
			}
			// grab saved settings
			loadSettings();
			// show progress while waiting for the first picture
			this.showProgress();
			// act upon them
			legendPanel.setVisibility(legendVisible ? View.VISIBLE : View.GONE);
			// connect to the lux sensor. will display the lux value in the legend
			connectLuxSensor();
			// begin actions
			if(mainApp.isBuddyServiceRunning(false)){
				// pause whatever the service is doing
				mainApp.unregisterBuddyReceiver();
				// The service's receiver is unregistered before its thread is stopped, so no
				// broadcast can restart the service thread while the preview owns the camera.
				if(mainApp.isBuddyThreadRunning()){
					mainApp.stopBuddyThread(true, getString(R.string.notify_preview_is_running));
				}
			}
			// mark previewIsRunning as true
			mainApp.setPreviewIsRunning(true);
			// communicate our preview handler to Buddy Thread
			mainApp.setThreadPreviewHandler(previewHandler);
			// The flag and the handler are set before the thread starts, so its first pictures
			// already reach this fragment.
			mainApp.startBuddyThread(true);
		}
	}
	
	// stop actions when preview is no longer valid or off screen
	private void onStopActions(){
		// Runs in reverse order to onStartActions: the preview gives up the thread before the
		// service takes it back.
		mainApp.LogIt("EyeBuddyFragmentPreview.onStopActions()");
		disconnectLuxSensor();
		// save current settings
		saveSettings();
		// stop buddy thread
		mainApp.stopBuddyThread(false, null);
		// signal we are out
		mainApp.setThreadPreviewHandler(null);
		mainApp.setPreviewIsRunning(false);
		if(mainApp.isBuddyServiceRunning(false)){
			// give control back to service if it was running, and if screen is on
			mainApp.registerBuddyReceiver();
			// if screen is off, the broadcast receive can take care of it
			if(!mainApp.isBuddyThreadRunning() && powerManager.isScreenOn()){
				// With the screen off, the service's thread is not started here; the registered
				// broadcast receiver starts it later.
				mainApp.startBuddyThread(true);
			}
		}
		// hide all views
		hideAll();
		// make sure we release our only power lock
		freePowerLock();
		// kill proxInfo
		proxInfo = null;
	}
	
	/**
	 * Only taken while actions are on, so a late INVALIDATE message after stopping cannot hold the
	 * screen awake.
	 */
	private void raisePowerLock(){
		if(weOnActions){
			if(wakeLock == null){
				// create a wake lock
				// FULL_WAKE_LOCK keeps the screen bright; ACQUIRE_CAUSES_WAKEUP turns it on when
				// it is acquired; ON_AFTER_RELEASE keeps it lit for a short time after release.
				wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "HoldScreenON_preview");
			}
			if(wakeLock != null && !wakeLock.isHeld()){
				wakeLock.acquire();
			}
		}
	}
	
	private void freePowerLock(){
		// release power lock if we've been holding it
		if(wakeLock != null){
			// Releases in a loop until isHeld() is false, so the lock ends up free however many
			// times it was acquired.
			while(wakeLock.isHeld()){
				wakeLock.release();
			}
		}
	}
	
	// load and save settings from/to persistent storage
	private void saveSettings(){
		SharedPreferences prefs = this.getActivity().getSharedPreferences(settingsName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(settingsLegend, legendVisible);
		editor.commit();
	}
	
	private void loadSettings(){
		SharedPreferences prefs = this.getActivity().getSharedPreferences(settingsName, Context.MODE_PRIVATE);
		// The legend stays hidden when nothing has been saved yet.
		legendVisible = prefs.getBoolean(settingsLegend, false);
	}
	
	// cleans up screen
	private void hideAll(){
		imagePanel.setVisibility(View.GONE);
		previewMsg.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
	}
	
	private void showProgress(){
		imagePanel.setVisibility(View.GONE);
		previewMsg.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
	}
	
	private void showImage(){
		progressBar.setVisibility(View.GONE);
		previewMsg.setVisibility(View.GONE);
		imagePanel.setVisibility(View.VISIBLE);
	}
	
	/**
	 * doHideImage is not read; the image panel is hidden in every case. A null msg keeps the text
	 * already shown.
	 */
	private void showPreviewMsg(CharSequence msg, boolean doHideImage){
		progressBar.setVisibility(View.GONE);
		imagePanel.setVisibility(View.GONE);
		if(msg != null){
			previewMsg.setText(msg);
		}
		previewMsg.setVisibility(View.VISIBLE);
	}
	
	// interface - below
	// Handler.Callback inherited abstract method BEGIN
	// dispatchers
	@Override
	public boolean handleMessage(Message m) {
		boolean doHandle = false;
		// Messages that arrive after onStopActions are dropped and return false, so the views stay
		// hidden and no bitmap is swapped in.
		if(weOnActions){
			switch(m.what){
				case EyeBuddyFragmentPreview.PREVIEW_MSG_PICTURE:
					// we keep track of resolution x * y
					resolutionX = m.arg1;
					// arg1 and arg2 carry the width and height of the preview; the legend shows
					// them as "640 x 480".
					resolutionY = m.arg2;
					// and display the values in the legend
					populateLegend();
					// bitmap must be refreshed
					showImage();
					// The image panel is made visible before the bitmap is set, so the first
					// picture replaces the progress bar.
					receiveBitmap(m.obj);
					doHandle = true;
					break;
				// arg1 > 0 asks for the screen to stay on; 0 or less releases the lock.
				case EyeBuddyFragmentPreview.PREVIEW_MSG_INVALIDATE:
					// arg1 indicates whether we want to hold a wakelock
					if(m.arg1 > 0){
						raisePowerLock();
					}
					else{
						freePowerLock();
					}
					// show the image
					showImage();
					// and just refresh it
					imageHolder.invalidate();
					doHandle = true;
					break;
				case EyeBuddyFragmentPreview.PREVIEW_MSG_ERROR:
					// show the error message, obj holds the items (CharSequence)
					showPreviewMsg(m.obj != null ? (CharSequence)m.obj : "Unknown error", true);
					doHandle = true;
					break;
				case EyeBuddyFragmentPreview.PREVIEW_MSG_TAMPERED:
					// show tampering message
					showPreviewMsg(msgTampered, false);
					doHandle = true;
					break;
				case EyeBuddyFragmentPreview.PREVIEW_MSG_PROX_STATE_CHANGED:
					// obj holds float data - proximity state
					proxInfo = String.format(getString(R.string.prox_sensor_info), ((Float)m.obj).floatValue());
					populateLegend();
					doHandle = true;
					break;
					
				default:
					break;
			}
		}
		return doHandle;
	}
	
	// end inherited abstract method inherited abstract method Handler.Callback
	
	// handler handed to the buddy thread through mainApp EyeBuddyApp
	private Handler															previewHandler;
	
	// OnClickListener method
	@Override
	public void onClick(View v) {
		// was it rotation left or right?
		if(v == btnRotateLeft || v == btnRotateRight){
			// we rotate the display
			rotateImage(v == btnRotateRight);
		}
		// quick transform of the info panel
		if(v == btnInfo){
			// A change in legend visibility is saved only in onStopActions.
			toggleLegend();
		}
	}

	private void toggleLegend(){
		legendVisible = !legendVisible;
		// we will repopulate it when displaying
		if(legendVisible){
			populateLegend();
		}
		legendPanel.setVisibility(legendVisible ? View.VISIBLE : View.GONE);
	}
	
	// before displaying an image we must recycle the (old) bitmap and hold on to new bitmap
	private void receiveBitmap(Object m_obj){
		if(m_obj != null){
			Bitmap bm = (Bitmap)m_obj;
			// get the old bitmap!
			BitmapDrawable drawable = (BitmapDrawable)imageHolder.getDrawable();
			Bitmap bm_old = null;
			if(drawable != null){
				bm_old = drawable.getBitmap();
			}
			imageHolder.setImageBitmap(bm);
			if(bm_old != null){
				bm_old.recycle();
			}
		}
	}
	
	// based on the 4 cardinal positions, returns the next position after making a full 90 degrees turn
	private float getNextAngle(float currentAngle, boolean counterClockwise){
		// we could flick it back to 0
		float newAngle = 0f;
		if(currentAngle == 0f){
			// when counter clockwise, we turn to 90
			newAngle = counterClockwise ? 90f : 270f;
		}
		else if(currentAngle == 90f){
			newAngle = counterClockwise ? 180f : 0f;
		}
		else if(currentAngle == 180f){
			newAngle = counterClockwise ? 270f : 90f;
		}
		else if(currentAngle == 270f){
			newAngle = counterClockwise ? 0f : 180f;
		}
		else{
			// unknown case (should never happen)
			newAngle = currentAngle;
		}
		return newAngle;
	}
	
	// rotates the image for the current display rotation
	private void rotateImage(boolean clockwise){
		// first, grab the orientation os current display
		WindowManager wm = (WindowManager)this.getActivity().getSystemService(Context.WINDOW_SERVICE);
		Display dpy = wm.getDefaultDisplay();
		// then, rotate the image according to next angle matching the 90 degree previous
		switch(dpy.getRotation()){
			case Surface.ROTATION_0:
				mainApp.setRotateWhen0(getNextAngle(mainApp.getRotateWhen0(), !clockwise));
				break;
			case Surface.ROTATION_90:
				mainApp.setRotateWhen90(getNextAngle(mainApp.getRotateWhen90(), !clockwise));
				break;
			case Surface.ROTATION_180:
				mainApp.setRotateWhen180(getNextAngle(mainApp.getRotateWhen180(), !clockwise));
				break;
			case Surface.ROTATION_270:
				mainApp.setRotateWhen270(getNextAngle(mainApp.getRotateWhen270(), !clockwise));
				break;
			default:
				// should not happen
				break;
		}
	}
	
	private void populateLegend(){
		if(legendVisible){
			// Before the first picture arrives, the resolution reads "-1 x -1".
			String legendText = String.format("%1$d x %2$d", resolutionX, resolutionY);
			// add lux value
			if(luxValueValid){
				// The lux line is shown only after the first sensor reading since the sensor was
				// connected.
				legendText += String.format("\nE = %1$.1f lux", luxValue);
			}
			// add prox sensor infos
			if(proxInfo != null){
				legendText += "\n" + proxInfo;
			}
			legendTopRight.setText(legendText);
		}
	}
	
	// connect to the light sensor
	private void connectLuxSensor(){
		// Does nothing if already connected, so a second call cannot register the listener twice.
		// When the device has no light sensor, no lux line is shown.
		if(luxSensor == null){
			SensorManager sensorManager = (SensorManager)this.getActivity().getSystemService(Context.SENSOR_SERVICE);
			if(sensorManager != null){
				luxSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
				if(luxSensor != null){
					luxValueValid = false;
					sensorManager.registerListener(this, luxSensor, SensorManager.SENSOR_DELAY_NORMAL);
				}
			}
		}
	}
	
	// disconnect from the light sensor
	private void disconnectLuxSensor(){
		if(luxSensor != null){
			SensorManager sensorManager = (SensorManager)this.getActivity().getSystemService(Context.SENSOR_SERVICE);
			if(sensorManager != null){
				sensorManager.unregisterListener(this, luxSensor);
				// The sensor is cleared, so a later connectLuxSensor registers it again.
				luxSensor = null;
				// indicate that no lux value is currently available
				luxValueValid = false;
			}
		}
	}
	
	// elements that must be implemented to connect to the light sensor
	// SensorEventListener inherited abstract method BEGIN
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// do nothing special
	}

	// end inherited abstract method inherited abstract method SensorEventListener
	
	@Override
	public void onSensorChanged(SensorEvent event) {
		// we get the value, and use it in the legend
		luxValue = event.values[0];
		luxValueValid = true;
		// show the new value in the legend
		populateLegend();
	}

	// interface - above
}
