/*
 * Dialog that lets the user pick a service mode for one bind record. Call setBindRecord before the
 * dialog is first shown, because onCreate runs once per instance and reads the record through
 * setupCheck to pre-check a button. Tapping a radio button, its label or its icon stores the
 * choice in newMode and dismisses the dialog. The dialog never writes back to the record, so the
 * caller reads newMode after dismissal and applies it.
 */
package com.bratelix.android.eyebuddy.v2;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

public class EyeBuddyAppBindRecordEdit extends Dialog  implements View.OnClickListener {
	
	
	private EyeBuddyAppBindRecord bindRecord;
	private RadioButton buttonSleep;
	private RadioButton buttonActive;
	private RadioButton buttonAlwaysOn;
	private ImageView buttonAlwaysOnIcon;
	private TextView buttonAlwaysOnLabel;
	
	/**
	 * Stays -1 unless a mode row was tapped, so -1 means no choice was made, for example after
	 * Cancel or the back key.
	 */
	public int newMode = -1;	
	
	/**
	 * A listener passed here runs when the dialog is cancelled, for example by the back key. The
	 * Cancel button calls dismiss and does not trigger it.
	 */
	protected EyeBuddyAppBindRecordEdit(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	public EyeBuddyAppBindRecordEdit(Context context, int theme) {
		super(context, theme);	
	}

	public EyeBuddyAppBindRecordEdit(Context context)
	{
		super(context);			
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_bind_list_item_edit);
		setTitle(R.string.appbind_context_edit_title);
		setCancelable(true);
		
		// Each mode row wires its radio button, label and icon to this same listener, so a tap
		// anywhere on the row selects that mode.
		buttonSleep = (RadioButton) findViewById(R.id.service_mode_disabled);
		buttonSleep.setOnClickListener(this);
		findViewById(R.id.service_mode_disabled_label).setOnClickListener(this);
		findViewById(R.id.service_mode_disabled_icon).setOnClickListener(this);

		buttonActive = (RadioButton) findViewById(R.id.service_mode_enabled);
		buttonActive.setOnClickListener(this);
		findViewById(R.id.service_mode_enabled_label).setOnClickListener(this);
		findViewById(R.id.service_mode_enabled_icon).setOnClickListener(this);

		buttonAlwaysOn = (RadioButton) findViewById(R.id.service_mode_screen_on);
		buttonAlwaysOn.setOnClickListener(this);
		// The always-on label and icon are kept in fields so that setupCheck can disable them for
		// special record types.
		buttonAlwaysOnLabel = (TextView) findViewById(R.id.service_mode_screen_on_label);
		buttonAlwaysOnLabel.setOnClickListener(this);
		buttonAlwaysOnIcon = (ImageView) findViewById(R.id.service_mode_screen_on_icon);
		buttonAlwaysOnIcon.setOnClickListener(this);

		findViewById(R.id.service_mode_cancel).setOnClickListener(this);
				
		// Must follow the findViewById calls, since setupCheck uses the button fields they fill.
		setupCheck();
		return;
	}
	
	public void setBindRecord(EyeBuddyAppBindRecord record) {
		bindRecord = record;
		return;
	}
	
	public EyeBuddyAppBindRecord getBindRecord() {
		return bindRecord;
	}
	
	/**
	 * Unchecks all three buttons, so exactly one is checked after a choice.
	 */
	private void clearSelection() {
		buttonSleep.setChecked(false);
		buttonActive.setChecked(false);
		buttonAlwaysOn.setChecked(false);
		return;			
	}
	
	/**
	 * Does nothing without a record, and an unknown mode leaves all three buttons unchecked. For a
	 * special record type, a stored always-on mode is shown as enabled. For example, a charging
	 * record with mode 2 shows the Active button checked.
	 */
	private void setupCheck() {
		if (bindRecord != null) {
			int myMode = bindRecord.getRecordMode();
			if (bindRecord.recordType != EyeBuddyAppBindRecord.RECORD_TYPE_PACKAGE) {
				if (myMode == EyeBuddyAppBindRecord.RECORD_MODE_ALWAYS_ON) {
					myMode = EyeBuddyAppBindRecord.RECORD_MODE_SERVICE_ENABLED;
				}
				// Disabled views receive no clicks, so onClick can never set always-on for special
				// record types.
				buttonAlwaysOn.setEnabled(false);
				buttonAlwaysOnLabel.setEnabled(false);
				buttonAlwaysOnIcon.setEnabled(false);				
			}
			clearSelection();
			switch (myMode) {				
				case  EyeBuddyAppBindRecord.RECORD_MODE_SERVICE_SLEEPING:
					buttonSleep.setChecked(true);
					break;

				case  EyeBuddyAppBindRecord.RECORD_MODE_SERVICE_ENABLED:
					buttonActive.setChecked(true);
					break;

				case  EyeBuddyAppBindRecord.RECORD_MODE_ALWAYS_ON:
					buttonAlwaysOn.setChecked(true);
					break;

				default:
					break;
			}
		}		
	}

	@Override
	public void onClick(View currentView) {
		int currentId = currentView.getId();
		// Cancel closes the dialog without touching newMode.
		if (currentId == R.id.service_mode_cancel) {
				dismiss();
		}
		else if (
				(currentId == R.id.service_mode_disabled) || 				
				(currentId == R.id.service_mode_disabled_icon) ||
				(currentId == R.id.service_mode_disabled_label) ||
				(currentId == R.id.service_mode_enabled ) ||				
				(currentId == R.id.service_mode_enabled_icon ) ||
				(currentId == R.id.service_mode_enabled_label ) ||				
				(currentId == R.id.service_mode_screen_on) || 
				(currentId == R.id.service_mode_screen_on_icon) ||
				(currentId == R.id.service_mode_screen_on_label)) {
			// newMode is reset first, and then exactly one of the three id groups below sets it.
			clearSelection();
			newMode = -1;
			if ((currentId == R.id.service_mode_disabled) || 				
				(currentId == R.id.service_mode_disabled_icon) ||
				(currentId == R.id.service_mode_disabled_label)				) {
				buttonSleep.setChecked(true);
				newMode = EyeBuddyAppBindRecord.RECORD_MODE_SERVICE_SLEEPING;
			}
			if ((currentId == R.id.service_mode_enabled ) ||				
				(currentId == R.id.service_mode_enabled_icon ) ||
				(currentId == R.id.service_mode_enabled_label )) {
				buttonActive.setChecked(true);
				newMode = EyeBuddyAppBindRecord.RECORD_MODE_SERVICE_ENABLED;
			}			
			if ((currentId == R.id.service_mode_screen_on) || 
				(currentId == R.id.service_mode_screen_on_icon) ||
				(currentId == R.id.service_mode_screen_on_label)) {
				buttonAlwaysOn.setChecked(true);
				newMode = EyeBuddyAppBindRecord.RECORD_MODE_ALWAYS_ON;
			}
			// Closes right after the choice, leaving the result in newMode for the caller.
			dismiss();
		}		
	} 
}
