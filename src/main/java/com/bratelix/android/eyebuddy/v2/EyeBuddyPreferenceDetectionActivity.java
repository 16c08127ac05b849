/*
 * Builds a settings screen in code that turns the three detection modes (native face, alternate
 * face, eyes) on and off and sets the face and eye sizes. The stored values live in the
 * EyeBuddyApp object, not in shared preferences: setupPreferences copies them into the widgets on
 * every resume, and onPreferenceChange or the dialog OK button writes them back. Below Honeycomb
 * each size is a ListPreference whose changes arrive through onPreferenceChange. On Honeycomb and
 * later, tapping a size opens an AlertDialog with a 10–50 NumberPicker and a "default" checkbox.
 * Show, click and dismiss callbacks track that dialog through the dlgFaceSizeV11 or dlgEyesSizeV11
 * field.
 */
package com.bratelix.android.eyebuddy.v2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.support.v4.app.NavUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;

public class EyeBuddyPreferenceDetectionActivity extends SherlockPreferenceActivity
	implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener,
	DialogInterface.OnClickListener, DialogInterface.OnShowListener, DialogInterface.OnDismissListener, CompoundButton.OnCheckedChangeListener
{
	/**
	 * Root screen built at runtime; populatePreferences fills it once in onCreate.
	 */
	private PreferenceScreen prefScreen;
	/**
	 * Has no key, unlike the other two checkboxes, so no preference can declare a dependency on
	 * it.
	 */
	private CheckBoxPreference prefNativeFaceDetectEnabled;
	private CheckBoxPreference prefFaceDetectEnabled;
	private CheckBoxPreference prefEyesDetectEnabled;
	/**
	 * Holds a ListPreference below Honeycomb and a plain clickable Preference otherwise; casts
	 * elsewhere are guarded by the same SDK check.
	 */
	private Preference prefFaceDetectSize;
	private Preference prefEyesDetectSize;
	/**
	 * The size dialog currently open, or null once dismissed; callbacks compare the
	 * DialogInterface against these fields to tell face from eyes.
	 */
	private AlertDialog dlgFaceSizeV11;
	private AlertDialog dlgEyesSizeV11;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The hierarchy is created here, but values are loaded later in onResume, so this only
		// builds the widgets.
		prefScreen = this.getPreferenceManager().createPreferenceScreen(this);
		setPreferenceScreen(prefScreen);
		populatePreferences();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The preferences are non-persistent, so the framework restores nothing; each resume
		// re-reads the current values from EyeBuddyApp.
		setupPreferences();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		switch (item.getItemId()) {
		case android.R.id.home: {
				NavUtils.navigateUpFromSameTask(this);
				
				handled = true;
			}
			break;

		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}

		return handled;
	}

	protected void populatePreferences()
	{
		PreferenceCategory categoryFaceDetect = new PreferenceCategory(this);
		categoryFaceDetect.setTitle(R.string.pref_title_cat_face);
		// Every preference here is non-persistent, so nothing is written to shared preferences
		// automatically; onPreferenceChange and the dialog handlers store values in EyeBuddyApp
		// instead.
		categoryFaceDetect.setPersistent(false);
		prefScreen.addPreference(categoryFaceDetect);
		
		PreferenceCategory categoryEyesDetect = new PreferenceCategory(this);
		categoryEyesDetect.setTitle(R.string.pref_title_cat_eyes);
		categoryEyesDetect.setPersistent(false);
		prefScreen.addPreference(categoryEyesDetect);

		prefNativeFaceDetectEnabled = new CheckBoxPreference(this);
		prefNativeFaceDetectEnabled.setPersistent(false);
		prefNativeFaceDetectEnabled.setTitle(R.string.pref_title_native_face);
		prefNativeFaceDetectEnabled.setSummaryOn(R.string.pref_summary_native_face_on);
		prefNativeFaceDetectEnabled.setSummaryOff(R.string.pref_summary_native_face_off);
	    prefNativeFaceDetectEnabled.setOnPreferenceChangeListener(this);
	    categoryFaceDetect.addPreference(prefNativeFaceDetectEnabled);
	    
	    		
		prefFaceDetectEnabled = new CheckBoxPreference(this);
		// The key is what setDependency uses below to find this checkbox; it is not used for
		// storage since persistence is off.
		prefFaceDetectEnabled.setKey(EyeBuddyApp.COMMON_PREFS_FACE_DETECT_ENABLED);
		prefFaceDetectEnabled.setPersistent(false);
		prefFaceDetectEnabled.setTitle(R.string.pref_title_alt_face);
		prefFaceDetectEnabled.setSummaryOn(R.string.pref_summary_alt_face_on);
		prefFaceDetectEnabled.setSummaryOff(R.string.pref_summary_alt_face_off);
		prefFaceDetectEnabled.setPersistent(false);
	    prefFaceDetectEnabled.setOnPreferenceChangeListener(this);
	    categoryFaceDetect.addPreference(prefFaceDetectEnabled);
		

		// NumberPicker first appeared in API 11 (Honeycomb), so older devices get a list of fixed
		// sizes instead.
		if( android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB ) {
	        ListPreference prefFaceDetectSize = new ListPreference(this);
	        prefFaceDetectSize.setDialogTitle(R.string.pref_title_face_size);
	        prefFaceDetectSize.setEntries(R.array.face_size_entries);
	        // Entry values are the display entries themselves; onPreferenceChange turns the chosen
	        // entry's position into a number from face_size_entry_values, so both arrays must line
	        // up index by index.
	        prefFaceDetectSize.setEntryValues(R.array.face_size_entries);
	        prefFaceDetectSize.setOnPreferenceChangeListener(this);
	        this.prefFaceDetectSize = prefFaceDetectSize;				
		}
		else {
			// A plain Preference only reacts to clicks; onPreferenceClick opens the number-picker
			// dialog for it.
			this.prefFaceDetectSize = new Preference(this);
			this.prefFaceDetectSize.setOnPreferenceClickListener(this);
		}
		this.prefFaceDetectSize.setPersistent(false);
		this.prefFaceDetectSize.setTitle(R.string.pref_title_face_size);
	    categoryFaceDetect.addPreference(this.prefFaceDetectSize);
	    // The dependency can only be set after the preference is added to the hierarchy, where the
	    // face checkbox's key can be found. It greys out the size while face detection
	    // is off.
	    this.prefFaceDetectSize.setDependency(EyeBuddyApp.COMMON_PREFS_FACE_DETECT_ENABLED);
	    
		prefEyesDetectEnabled = new CheckBoxPreference(this);
		prefEyesDetectEnabled.setKey(EyeBuddyApp.COMMON_PREFS_EYES_DETECT_ENABLED);
		prefEyesDetectEnabled.setPersistent(false);
		prefEyesDetectEnabled.setTitle(R.string.pref_title_eyes);
		prefEyesDetectEnabled.setSummaryOn(R.string.pref_summary_eyes_on);
		prefEyesDetectEnabled.setSummaryOff(R.string.pref_summary_eyes_off);
		prefEyesDetectEnabled.setPersistent(false);
	    prefEyesDetectEnabled.setOnPreferenceChangeListener(this);
	    categoryEyesDetect.addPreference(prefEyesDetectEnabled);			

		if( android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB ) {
	        ListPreference prefEyesDetectSize = new ListPreference(this);
	        prefEyesDetectSize.setDialogTitle(R.string.pref_title_eyes_size);
	        // The eye size list reuses the face size arrays, so both lists offer the same choices.
	        prefEyesDetectSize.setEntries(R.array.face_size_entries);
	        prefEyesDetectSize.setEntryValues(R.array.face_size_entries);
	        prefEyesDetectSize.setOnPreferenceChangeListener(this);
	        this.prefEyesDetectSize = prefEyesDetectSize;				
		}
		else {
			this.prefEyesDetectSize = new Preference(this);
			this.prefEyesDetectSize.setOnPreferenceClickListener(this);
		}
		this.prefEyesDetectSize.setPersistent(false);
		this.prefEyesDetectSize.setTitle(R.string.pref_title_eyes_size);
		categoryEyesDetect.addPreference(this.prefEyesDetectSize);
	    // Same dependency rule as the face size: the eyes size is greyed out while eye detection
	    // is unchecked.
	    this.prefEyesDetectSize.setDependency(EyeBuddyApp.COMMON_PREFS_EYES_DETECT_ENABLED);
	    
	}
	
	protected void setupPreferences()
	{
		EyeBuddyApp mainApp = (EyeBuddyApp)getApplication();
		
		// setChecked does not call onPreferenceChange, so loading values here cannot trigger the
		// "nothing enabled" warning.
		prefNativeFaceDetectEnabled.setChecked(mainApp.isNativeFaceDetectEnabled());
		prefFaceDetectEnabled.setChecked(mainApp.isFaceDetectEnabled());
		// Loads both the list selection (pre-Honeycomb only) and the summary text.
		setupFaceSize(true, true);

		
		prefEyesDetectEnabled.setChecked(mainApp.isEyesDetectEnabled());
		setupEyesSize(true, true);
	}

	/**
	 * Pushes the stored face size into the widget. setupValue selects the matching list entry and
	 * setupSummary rewrites the summary text. Dialog and list handlers pass (false, true) because
	 * the widget already shows the new value.
	 */
	private void setupFaceSize(boolean setupValue, boolean setupSummary) {
		if( setupValue || setupSummary ) {
			EyeBuddyApp mainApp = (EyeBuddyApp)getApplication();
			float faceDetectSize = mainApp.getFaceDetectSize();
			int sizeIndex = sizeToIndex(faceDetectSize);
			// If the stored size matches no list entry, the list keeps its previous selection and
			// only the summary reflects the real value.
			if( setupValue && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB && sizeIndex != -1 ) {
				ListPreference prefFaceDetectSizeV10 = (ListPreference)prefFaceDetectSize;
				prefFaceDetectSizeV10.setValueIndex(sizeIndex);
			}					
			if( setupSummary ) {
				// The summary format takes the current percent and the default of 25; for a stored
				// 0.3f this passes 30 and 25.
				this.prefFaceDetectSize.setSummary(getString(R.string.pref_summary_face_size, Math.round(faceDetectSize * 100.0f), 25));											
			}
		}
	}

	private void setupEyesSize(boolean setupValue, boolean setupSummary) {
		if( setupValue || setupSummary ) {
			EyeBuddyApp mainApp = (EyeBuddyApp)getApplication();
			float eyesDetectSize = mainApp.getEyesDetectSize();
			int sizeIndex = sizeToIndex(eyesDetectSize);
			if( setupValue && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB && sizeIndex != -1 ) {
				ListPreference prefEyesDetectSizeV10 = (ListPreference)prefEyesDetectSize;
				prefEyesDetectSizeV10.setValueIndex(sizeIndex);
			}					
			if( setupSummary ) {
				// Unlike the face summary, this truncates rather than rounds: 0.299f shows as 29,
				// not 30. The 10 passed is the eye default.
				this.prefEyesDetectSize.setSummary(getString(R.string.pref_summary_eyes_size, (int)(eyesDetectSize * 100.0f), 10));						
			}
		}
	}

	/**
	 * Maps a fractional size to its position in face_size_entry_values by truncating size*100 and
	 * scanning linearly. For 0.25f, intSize is 25, and the result is the index holding 25. Returns
	 * -1 when no entry matches.
	 */
	private int sizeToIndex(float sizeToFind) {
		int intSize = (int)(sizeToFind * 100.0f);
		
		Resources resourceHandler = getResources();
		int[]sizeArray = resourceHandler.getIntArray(R.array.face_size_entry_values);
		int count = sizeArray.length;
		for( int x = 0; x < count; x++ ) {
			if( intSize == sizeArray[x] )
				return x;
		}
		
		return -1;
	}

	private void showWarningToast() {
		// Shown when a change is refused because it would leave every detection mode off.
		Toast.makeText(this, R.string.toast_error_no_method, Toast.LENGTH_LONG).show();		
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		boolean handled;		
		EyeBuddyApp mainApp = (EyeBuddyApp)getApplication();
		
		if( preference == prefNativeFaceDetectEnabled ) {
			Boolean newBoolValue = (Boolean)newValue;			
			// Turning native face off is allowed only if eyes or alternate face detection is still
			// on; the same rule, rotated, guards the other two checkboxes.
			if( !newBoolValue && !mainApp.isEyesDetectEnabled() && !mainApp.isFaceDetectEnabled() ) {
				// Otherwise they won't be able to do anything with the app...
				showWarningToast();
				// Rejecting the change leaves the checkbox visually checked and the app value
				// unchanged.
				handled = false;
			}
			else {
				mainApp.setNativeFaceDetectEnabled(newBoolValue);
				handled = true;
			}
		}
		else if( preference == prefFaceDetectEnabled ) {
			Boolean newBoolValue = (Boolean)newValue;
			if( !newBoolValue && !mainApp.isEyesDetectEnabled() && !mainApp.isNativeFaceDetectEnabled() ) {
				// Otherwise they won't be able to do anything with the app...
				showWarningToast();
				handled = false;
			}
			else {
				mainApp.setFaceDetectEnabled(newBoolValue);
				handled = true;
			}
		}
		else if( preference == prefEyesDetectEnabled ) {
			Boolean newBoolValue = (Boolean)newValue;
			if( !newBoolValue && !mainApp.isFaceDetectEnabled() && !mainApp.isNativeFaceDetectEnabled() ) {
				// Otherwise they won't be able to do anything with the app...
				showWarningToast();
				handled = false;
			}
			else {
				mainApp.setEyesDetectEnabled(newBoolValue);
				handled = true;
			}
		}
		else if( (preference == prefFaceDetectSize) && (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) ) {
			ListPreference prefFaceDetectSizeV10 = (ListPreference)prefFaceDetectSize;
			// Looks the new value up among the entry values, which here are the display strings;
			// -1 means no match.
			int newSizeIndex = prefFaceDetectSizeV10.findIndexOfValue(newValue.toString());
			if( newSizeIndex != -1 ) {
				// The entry value is a whole percent; for example, 30 is stored as 0.30f.
				mainApp.setFaceDetectSize((float)getResources().getIntArray(R.array.face_size_entry_values)[newSizeIndex] / 100.0f);
				setupFaceSize(false, true);
			}
			// Reported as handled even when no index matched; in that case the list keeps the new
			// value but EyeBuddyApp is not updated.
			handled = true;
		}
		else if( (preference == prefEyesDetectSize) && (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) ) {
			ListPreference prefEyesDetectSizeV10 = (ListPreference)prefEyesDetectSize;
			int newSizeIndex = prefEyesDetectSizeV10.findIndexOfValue(newValue.toString());
			if( newSizeIndex != -1 ) {
				mainApp.setEyesDetectSize((float)getResources().getIntArray(R.array.face_size_entry_values)[newSizeIndex] / 100.0f);
				setupEyesSize(false, true);
			}
			handled = true;
		}
		else
			handled = false;
		
		return handled;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {		
		boolean handled = true;
		   if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			   if( preference == prefFaceDetectSize ) {
					LayoutInflater inflater = getLayoutInflater();
					// Inflated with no parent because the view is handed to the dialog builder.
					View view = inflater.inflate(R.layout.setup_face_matrix_dlg, null);
					AlertDialog.Builder builder = new AlertDialog.Builder(this)
						.setTitle(R.string.pref_title_face_size)
						.setNegativeButton(android.R.string.cancel, null)
						.setPositiveButton(android.R.string.ok, this) 
						.setCancelable(true)
						.setView(view);
					
					dlgFaceSizeV11 = builder.create();
					// The dialog views are filled in onShow, and the field is cleared in
					// onDismiss.
					dlgFaceSizeV11.setOnShowListener(this);
					dlgFaceSizeV11.setOnDismissListener(this);
					dlgFaceSizeV11.show();
			   }
			   else if( preference == prefEyesDetectSize ) {
					LayoutInflater inflater = getLayoutInflater();
					View view = inflater.inflate(R.layout.setup_eyes_matrix_dlg, null);
					AlertDialog.Builder builder = new AlertDialog.Builder(this)
						.setTitle(R.string.pref_title_eyes_size)
						.setNegativeButton(android.R.string.cancel, null)
						.setPositiveButton(android.R.string.ok, this) 
						.setCancelable(true)
						.setView(view);
					
					dlgEyesSizeV11 = builder.create();
					dlgEyesSizeV11.setOnShowListener(this);
					dlgEyesSizeV11.setOnDismissListener(this);
					dlgEyesSizeV11.show();
			   }
			   else
				   handled = false;				   
		  }
		  else
			  handled = false;
		   
		  return handled;
	}

	/**
	 * Keeps the default checkbox in step with the picker that moved, chosen by the picker's view
	 * id.
	 */
	private void onNumPickerChanged(int pickerId, int pickerValue)
	{
		if( pickerId == R.id.face_matrix_numpicker ) {
			setupFaceSizeDefaultCheck(pickerValue);
		}
		else if( pickerId == R.id.eyes_matrix_numpicker ) {
			setupEyesSizeDefaultCheck(pickerValue);
		}
	}
	
	/**
	 * Fills the face dialog once it is shown: a 10–50 picker set to the current size, plus a
	 * default checkbox that is checked and disabled when the value is already 25. Each lookup is
	 * null-checked, so a missing view quietly leaves the dialog as inflated.
	 */
	private void populateFaceSizeDialog()
	{
		if( dlgFaceSizeV11 != null ) {
			View mainView = dlgFaceSizeV11.findViewById(R.id.face_matrix_setup_main);
			if( mainView != null ) {
				NumberPicker numPicker = (NumberPicker)mainView.findViewById(R.id.face_matrix_numpicker);
				if( numPicker != null ) {
					EyeBuddyApp mainApp = (EyeBuddyApp)getApplication();
					NumberPicker.Formatter formatter = new NumberPicker.Formatter() {
						@Override
						public String format(int value) {
							// Renders each picker step as a percent, e.g. 25 becomes "25 %".
							return String.format("%1$d %%", value);
						}					
					};

					// A stored 0.25f gives 25; the range is set before the value so setValue
					// applies within 10..50.
					int value = Math.round(mainApp.getFaceDetectSize() * 100.0f);
					numPicker.setMinValue(10);
					numPicker.setMaxValue(50);
					numPicker.setWrapSelectorWheel(false);
					numPicker.setFormatter(formatter);
					numPicker.setValue(value);
					numPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
						@Override
						public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
							onNumPickerChanged(R.id.face_matrix_numpicker, newVal);
						}						
					});
					CheckBox defaultCheck = (CheckBox)mainView.findViewById(R.id.face_matrix_default_check);
					if( defaultCheck != null ) {
						// 25 is the face default; a disabled box cannot be unchecked, only moved
						// away from by changing the picker.
						boolean isDefault = (value == 25);
						defaultCheck.setChecked(isDefault);
						defaultCheck.setEnabled(!isDefault);
						defaultCheck.setOnCheckedChangeListener(this);
					}
				}					
			}
		}

	}
	
	/**
	 * Runs when the user checks the default box: snaps the face picker back to 25 and disables the
	 * box so it cannot be unchecked while at the default.
	 */
	private void resetFaceSizeDefaults()
	{
		if( dlgFaceSizeV11 != null ) {
			View mainView = dlgFaceSizeV11.findViewById(R.id.face_matrix_setup_main);
			if( mainView != null ) {
				NumberPicker numPicker = (NumberPicker)mainView.findViewById(R.id.face_matrix_numpicker);
				if( numPicker != null ) {
					CheckBox defaultCheck = (CheckBox)mainView.findViewById(R.id.face_matrix_default_check);
					if( defaultCheck != null ) {
						// The value listener is detached during this programmatic change so it
						// cannot route back through onNumPickerChanged.
						numPicker.setOnValueChangedListener(null);
						numPicker.setValue(25);
						numPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
							@Override
							public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
								onNumPickerChanged(R.id.face_matrix_numpicker, newVal);
							}						
						});
						// The box stays checked; turning the picker later re-enables and unchecks
						// it through setupFaceSizeDefaultCheck.
						defaultCheck.setEnabled(false);
					}
				}
			}
		}
	}

	/**
	 * Sets the face default box to checked and disabled exactly when newVal is 25, and otherwise
	 * unchecked and enabled.
	 */
	private void setupFaceSizeDefaultCheck(int newVal) {
		if( dlgFaceSizeV11 != null ) {
			View mainView = dlgFaceSizeV11.findViewById(R.id.face_matrix_setup_main);
			if( mainView != null ) {
				CheckBox defaultCheck = (CheckBox)mainView.findViewById(R.id.face_matrix_default_check);
				if( defaultCheck != null ) {
					// The checked-change listener is removed first, so setChecked(true) at 25 does
					// not call onCheckedChanged and reset the picker again.
					defaultCheck.setOnCheckedChangeListener(null);
					boolean isDefault = (newVal == 25);
					defaultCheck.setChecked(isDefault);
					defaultCheck.setEnabled(!isDefault);
					defaultCheck.setOnCheckedChangeListener(this);
				}
			}
		}
	}

	private void setupEyesSizeDefaultCheck(int newVal) {
		if( dlgEyesSizeV11 != null ) {
			View mainView = dlgEyesSizeV11.findViewById(R.id.eyes_matrix_setup_main);
			if( mainView != null ) {
				CheckBox defaultCheck = (CheckBox)mainView.findViewById(R.id.eyes_matrix_default_check);
				if( defaultCheck != null ) {
					// 10 is the eye default, matching the value shown in the eyes summary.
					boolean isDefault = (newVal == 10);
					defaultCheck.setOnCheckedChangeListener(null);
					defaultCheck.setChecked(isDefault);
					defaultCheck.setEnabled(!isDefault);
					defaultCheck.setOnCheckedChangeListener(this);
				}
			}
		}
	}

	/**
	 * Same as resetFaceSizeDefaults but for the eye picker, whose default is 10.
	 */
	private void resetEyesSizeDefaults()
	{
		if( dlgEyesSizeV11 != null ) {
			View mainView = dlgEyesSizeV11.findViewById(R.id.eyes_matrix_setup_main);
			if( mainView != null ) {
				NumberPicker numPicker = (NumberPicker)mainView.findViewById(R.id.eyes_matrix_numpicker);
				if( numPicker != null ) {
					CheckBox defaultCheck = (CheckBox)mainView.findViewById(R.id.eyes_matrix_default_check);
					if( defaultCheck != null ) {
						numPicker.setOnValueChangedListener(null);
						numPicker.setValue(10);
						numPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
							@Override
							public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
								onNumPickerChanged(R.id.eyes_matrix_numpicker, newVal);
							}						
						});
						defaultCheck.setEnabled(false);
					}
				}
			}
		}
	}

	
	/**
	 * Fills the eye dialog like populateFaceSizeDialog, with the default box checked and disabled
	 * at 10.
	 */
	private void populateEyesSizeDialog()
	{
		if( dlgEyesSizeV11 != null ) {
			View mainView = dlgEyesSizeV11.findViewById(R.id.eyes_matrix_setup_main);
			if( mainView != null ) {
				NumberPicker numPicker = (NumberPicker)mainView.findViewById(R.id.eyes_matrix_numpicker);
				if( numPicker != null ) {
					EyeBuddyApp mainApp = (EyeBuddyApp)getApplication();
					NumberPicker.Formatter formatter = new NumberPicker.Formatter() {
						@Override
						public String format(int value) {
							return String.format("%1$d %%", value);
						}					
					};

					int value = Math.round(mainApp.getEyesDetectSize() * 100.0f);
					numPicker.setMinValue(10);
					numPicker.setMaxValue(50);
					numPicker.setWrapSelectorWheel(false);
					numPicker.setFormatter(formatter);
					numPicker.setValue(value);
					numPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
						@Override
						public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
							onNumPickerChanged(R.id.eyes_matrix_numpicker, newVal);
						}						
					});
					CheckBox defaultCheck = (CheckBox)mainView.findViewById(R.id.eyes_matrix_default_check);
					if( defaultCheck != null ) {
						boolean isDefault = (value == 10);
						defaultCheck.setChecked(isDefault);
						defaultCheck.setOnCheckedChangeListener(this);
						defaultCheck.setEnabled(!isDefault);
					}
				}					
			}
		}
	}

	/**
	 * Called only from the OK button; stores the picker percent as a fraction, e.g. 35 becomes
	 * 0.35f.
	 */
	private void saveFromFaceSizeDialog() {
		if( dlgFaceSizeV11 != null ) {
			View mainView = dlgFaceSizeV11.findViewById(R.id.face_matrix_setup_main);
			if( mainView != null ) {
				NumberPicker numPicker = (NumberPicker)mainView.findViewById(R.id.face_matrix_numpicker);
				if( numPicker != null ) {
					EyeBuddyApp mainApp = (EyeBuddyApp)getApplication();
					mainApp.setFaceDetectSize((float)numPicker.getValue() / 100.0f);
				}
			}
		}
	}
	
	private void saveFromEyesSizeDialog() {
		if( dlgEyesSizeV11 != null ) {
			View mainView = dlgEyesSizeV11.findViewById(R.id.eyes_matrix_setup_main);
			if( mainView != null ) {
				NumberPicker numPicker = (NumberPicker)mainView.findViewById(R.id.eyes_matrix_numpicker);
				if( numPicker != null ) {
					EyeBuddyApp mainApp = (EyeBuddyApp)getApplication();
					mainApp.setEyesDetectSize((float)numPicker.getValue() / 100.0f);
				}
			}
		}
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only the OK button has this listener, so which is not checked; matching the dialog field
		// decides which size is saved.
		if( (dialog != null) && (dialog instanceof AlertDialog) ) {
			if( dialog == dlgFaceSizeV11 ) {
				saveFromFaceSizeDialog();
				setupFaceSize(false, true);
			}
			else if( dialog == dlgEyesSizeV11 ) {
				saveFromEyesSizeDialog();
				setupEyesSize(false, true);
			}
		}
	}

	@Override
	public void onShow(DialogInterface dialog) {
		// The dialog's views can be looked up by id once it is showing, which is why they are
		// filled here rather than when it is built.
		if( (dialog != null) && (dialog instanceof AlertDialog) ) {
			if( dialog == dlgFaceSizeV11 ) {
				populateFaceSizeDialog();
			}
			else if( dialog == dlgEyesSizeV11 ) {
				populateEyesSizeDialog();
			}
		}		
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Clearing the field makes every later null check skip work, and the next click builds a
		// fresh dialog.
		if( (dialog != null) && (dialog instanceof AlertDialog) ) {
			if( dialog == dlgFaceSizeV11 ) {
				dlgFaceSizeV11 = null;
			}
			else if( dialog == dlgEyesSizeV11 ) {
				dlgEyesSizeV11 = null;
			}
		}				
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if( buttonView != null ) {
			int checkId = buttonView.getId();
			if( checkId == R.id.face_matrix_default_check ) {
				if( isChecked )
					resetFaceSizeDefaults();
			}
			else if( checkId == R.id.eyes_matrix_default_check ) {
				if( isChecked )
					resetEyesSizeDefaults();
			}
		}		
	}

}
