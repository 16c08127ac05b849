package com.bratelix.android.eyebuddy.v2;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.bratelix.android.eyebuddy.support.EyeBuddyCameraUtils;

/**
 * Page that shows and controls the buddy service: a switch, a text for the state, and a knob that
 * tracks thread state messages.
 */
public class EyeBuddyFragmentService extends SherlockFragment implements CompoundButton.OnCheckedChangeListener, Handler.Callback {
	// private data BEGIN
	// component views
	private TextView					serviceControlDesc;
	private TextView					serviceStateDesc;
	private CompoundButton				serviceSwitch;
	private EyeBuddyKnob				knob;
	
	private Handler						callbackStateHandler			= null;
	
	private String						serviceControlDescText			= null;
	private String						serviceStateDescText			= null;
	// a global reference to the main app (hold on to it as used very often)
	private EyeBuddyApp					mainApp							= null;
	
	/**
	 * These codes do not run in sequence; handleMessage matches them only by name.
	 */
	public static final int				CB_MSG_TOUCH_DETECTED			= 1;
	public static final int				CB_MSG_FACE_DETECTED			= 6;
	public static final int				CB_MSG_FACE_NOT_DETECTED		= 7;
	public static final int				CB_MSG_ERROR					= 8;
	public static final int				CB_MSG_SLEEP					= 9;
	public static final int				CB_MSG_SUN						= 10;
	public static final int				CB_MSG_PROXY_CLOSED				= 11;
	public static final int				CB_MSG_RUN_BY_USER				= 12;
	public static final int				CB_MSG_PREVIEW_RUNNING			= 13;
	public static final int				CB_MSG_BEGIN_WAIT				= 2;
	public static final int				CB_MSG_END_WAIT					= 3;
	public static final int				CB_MSG_BEGIN_SCAN				= 4;
	public static final int				CB_MSG_STOPPED					= 5;
	// private data END
	
	// constructors
	public EyeBuddyFragmentService() {
		super();
	}
	
	// generate the view
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// the application context (null activity exception if not called in onCreateView)
		mainApp = (EyeBuddyApp)this.getActivity().getApplication();
		// the inflate call
		View view = inflater.inflate(R.layout.eyebuddy_fragment_service, container, false);
		serviceControlDesc = (TextView)view.findViewById(R.id.frag_service_desc);
		serviceStateDesc = (TextView)view.findViewById(R.id.frag_service_state_desc);
		serviceSwitch = (CompoundButton)view.findViewById(R.id.frag_service_switch);
		knob = (EyeBuddyKnob)view.findViewById(R.id.frag_service_knob);
		// let the application set up the fragment view
		mainApp.onCreateFragmentService(view);
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// One handler is kept for the life of the fragment and handed to mainApp again on each
		// resume.
		if(callbackStateHandler == null){
			callbackStateHandler = new Handler(this);
		}
		
		// assign callback
		serviceSwitch.setChecked(mainApp.isBuddyServiceRunning(false));
		serviceSwitch.setOnCheckedChangeListener(this);

		// first, check camera - if it is not there, the service is disabled,
		// otherwise, setup service desc
		setupAllDesc();

		// then, maybe we already had a state... probably none
		setupState();

		// re-register with the new handler
		mainApp.setBuddyThreadStateCallback(callbackStateHandler);
	}

	@Override
	public void onPause() {
		super.onPause();
		// it is not rocket science, just set it to null
		mainApp.setBuddyThreadStateCallback(null);
		serviceSwitch.setOnCheckedChangeListener(null);
	}
	
	// helper methods - setups / control actions - BEGIN
	private void setupStateText(String text){
		int n_lines = serviceStateDesc.getLineCount();
		// Once the text has grown past 3 lines, the view keeps that height, so shorter texts later
		// do not make the layout jump.
		if(n_lines > 3){
			serviceStateDesc.setMinLines(n_lines);
		}
		serviceStateDescText = text;
		serviceStateDesc.setText(serviceStateDescText);
	}
	
	private void setupStateText(int resourceId){
		setupStateText(this.getActivity().getApplication().getString(resourceId));
	}
	
	// set service state and change text based on button switch
	private void setupStateStopped(){
		knob.setKnobMode(EyeBuddyKnob.KNOB_MODE_STOPPED, 0L, 0L);
		setupStateText(R.string.frag_service_state_stopped);
	}
	
	// service is scanning - animate the knob and show the scanning text
	private void setupStateScanning(){
		knob.setKnobMode(EyeBuddyKnob.KNOB_MODE_SCANNING, 0L, 0L);
		setupStateText(mainApp.getString(R.string.notify_service_is) + " " + mainApp.getString(R.string.notify_service_scanning));
	}
	
	// notification preview is running
	private void setupStatePreview(){
		knob.manageStateIcon(R.drawable.ic_sleep);
		setupStateText(mainApp.createNotificationText(EyeBuddyApp.NOTIFY_CAT_SLEEPING, mainApp.getString(R.string.notify_preview_is_running)));
	}
	
	// setup data if it exists already
	private void setupState(){
		// check if service is on
		if(!mainApp.isBuddyServiceRunning(false)){
			// stopped
			setupStateStopped();
		}
		else{
			// switch through run stage
			switch(mainApp.getBuddyThreadRunStage()){
			// These run stages all show the scanning state.
			case EyeBuddyThread7.RUN_STAGE_WAITING_FRAMES:
			case EyeBuddyThread7.RUN_STAGE_CAMERA_OPENED:
			case EyeBuddyThread7.RUN_STAGE_CAMERA_TUNED:
			case EyeBuddyThread7.RUN_STAGE_WAITING_FIRST_FRAME:
				setupStateScanning();
				break;
			// The main wait is timed; the knob resumes at the elapsed time, e.g. 12000 ms since
			// a start at 5000 ms, so 7000 ms have gone by. With no start time, or one in the
			// future, it restarts at 0.
			case EyeBuddyThread7.RUN_STAGE_MAIN_WAIT:
				// compute how long we have been waiting already
				long waitStarted = mainApp.getBuddyThreadMainWaitStartTime();
				long cur_msec = 0;
				if(waitStarted > 0){
					// in millis
					long curTime = SystemClock.elapsedRealtime();
					// check
					if(curTime > waitStarted){
						cur_msec = curTime - waitStarted;
					}
				}
				knob.setKnobMode(EyeBuddyKnob.KNOB_MODE_AWAITING, mainApp.getBuddyThreadMainWaitTime(), cur_msec);
				setupStateFromNotify();
				break;
			default:
				// otherwise just take the state from the notification
				setupStateFromNotify();
				break;
			}
		}
	}
	
	private void setupAllDesc(){
		if(EyeBuddyCameraUtils.getFrontCameraId(mainApp) == -1){
			// The listener is removed first, so setChecked(false) does not itself call
			// stopBuddyService.
			serviceSwitch.setOnCheckedChangeListener(null);
			serviceSwitch.setChecked(false);
			serviceSwitch.setEnabled(false);
			serviceControlDescText = getString(R.string.pref_summary_service_disabled);
			serviceControlDesc.setText(serviceControlDescText);
			// also, stop the service and mark it as disabled
			mainApp.stopBuddyService();
			mainApp.setBuddyServiceEnabled(false);
		}
		else{
			setupServiceDesc(mainApp.isBuddyServiceRunning(false));
		}
	}
	
	private void setupServiceDesc(boolean isChecked){
		int n_lines = serviceControlDesc.getLineCount();
		if(n_lines > 2){
			serviceControlDesc.setMinLines(n_lines);
		}
		serviceControlDescText = getString(isChecked ? R.string.frag_service_control_active : R.string.frag_service_control_not_active);
		serviceControlDesc.setText(serviceControlDescText);
	}
	
	private void setupStateFromNotify(){
		switch(mainApp.getCurrentNotifyCat()){
		case EyeBuddyApp.NOTIFY_CAT_NOT_DETECTED:
			knob.manageStateIcon(R.drawable.ic_sad);
			break;
		case EyeBuddyApp.NOTIFY_CAT_DETECTED:
		case EyeBuddyApp.NOTIFY_CAT_TOUCH_DETECTED:
		case EyeBuddyApp.NOTIFY_CAT_USER_DETECTED:
			knob.manageStateIcon(R.drawable.ic_smile);
			break;
		case EyeBuddyApp.NOTIFY_CAT_SLEEPING:
			knob.manageStateIcon(R.drawable.ic_sleep);
			break;
		case EyeBuddyApp.NOTIFY_CAT_ERROR:
			knob.manageStateIcon(R.drawable.ic_bad);
			break;
		case EyeBuddyApp.NOTIFY_CAT_SUN:
			knob.manageStateIcon(R.drawable.ic_sun);
			break;
		default:
			// never happens
			break;
		}
		// simply take the notification text
		setupStateText(mainApp.getNotifyContentText());
	}
	
	// OnCheckedChangeListener implemented abstract method BEGIN
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if(buttonView.getId() == R.id.frag_service_switch){
			// we sync the service onCheckedChanged
			if(isChecked){
				// start buddy service
				mainApp.startBuddyService(true);
			}
			else{
				// turn off the knob animation
				if(!mainApp.isBuddyThreadRunning()){
					// turn the knob off in that case
					setupStateStopped();
				}
				mainApp.stopBuddyService();
			}
			mainApp.setBuddyServiceEnabled(isChecked);
			setupServiceDesc(isChecked);
		}
	}

	// end inherited OnCheckedChangeListener implemented abstract method
	
	// Handler.Callback inherited abstract method BEGIN
	// dispatchers
	@Override
	public boolean handleMessage(Message m) {
		boolean doHandle = false;
		switch(m.what){
		case CB_MSG_TOUCH_DETECTED:
		case CB_MSG_FACE_DETECTED:
		case CB_MSG_FACE_NOT_DETECTED:
		case CB_MSG_ERROR:
		case CB_MSG_SLEEP:
		case CB_MSG_SUN:
		case CB_MSG_PROXY_CLOSED:
		case CB_MSG_RUN_BY_USER:
			setupStateFromNotify();
			doHandle = true;
			break;
		case CB_MSG_BEGIN_SCAN:
			setupStateScanning();
			doHandle = true;
			break;
		case CB_MSG_BEGIN_WAIT:
			setupStateFromNotify();
			// change knob after state because it marks begining setup
			knob.setKnobMode(EyeBuddyKnob.KNOB_MODE_AWAITING, mainApp.getBuddyThreadMainWaitTime(), 0L);
			doHandle = true;
			break;
		case CB_MSG_END_WAIT:
			knob.endWaiting();
			doHandle = true;
			break;
		case CB_MSG_STOPPED:
			setupStateStopped();
			doHandle = true;
			break;
		case CB_MSG_PREVIEW_RUNNING:
			// This case falls through and returns false, unlike the others.
			setupStatePreview();
		default:
			break;
		}
		return doHandle;
	}
	
	// end inherited abstract method inherited abstract method Handler.Callback
	// helper methods - setups / control actions - END
}
