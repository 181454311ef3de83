/*
 * A settings screen for the selected lock, built from one inflated layout. After
 * onActivityCreated, layout() looks up the views and wires their listeners, applyTranslations()
 * fills their labels, and applySettingsToUI() loads the stored DeviceSettings and the device's H
 * value into the controls. Most controls then call saveSettings(), which copies the whole screen
 * state back into the database entry for the device's MAC id. RF mode, button mode, turn
 * adjustment and key-out rotation are not saved there: they send commands through
 * CommunicationManager, and the first two also edit the shared H value string of
 * UtopicDevice.SelectedUtopicDevice.
 */
package com.velvevex.smartlock.UserInterface.Control;

import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.velvevex.smartlock.Communication.CommunicationManager;
import com.velvevex.smartlock.Data.UtopicDevice;
import com.velvevex.smartlock.Database.Database;
import com.velvevex.smartlock.R;
import com.velvevex.smartlock.UserInterface.BaseFragment;
import com.velvevex.smartlock.Utility.ProgressDialogHelper;
import com.velvevex.smartlock.Utility.TranslationManager;
import com.velvevex.smartlock.Utility.UtopicApiMessageAdapter;
import com.velvevex.smartlock.UtopicApi.DeviceManager;
import com.velvevex.smartlock.UtopicApi.DeviceSettings;

public class DeviceAdvancedSettings extends BaseFragment {
	//#region Variables and Objects
	TextView txtBuzzerDef;
	TextView txtLatchTime;
	TextView txtLatchTimeValue;
	Switch swBuzzer;
	SeekBar sbLatchHoldTime;
	LinearLayout lytWarningSound;
	LinearLayout lytWaitingTime;
	LinearLayout lytPowerHolder;
	LinearLayout lytMotorType;
	LinearLayout lytKeyOutRotationSettings;
	LinearLayout lytButtonMode;
	LinearLayout lytRfMode;
	LinearLayout lytPwm;
	RadioButton rbMotorTypeNormal;
	RadioButton rbMotorTypeCoreless;
	Switch swPowerHolder;
	TextView txtPowerHolder;
	TextView txtMotorTypeHeader;
	TextView txtMotorTypeDefinition;
	Switch swRfMode;
	TextView txtRfModeDef;
	TextView txtButtonMode;
	TextView txtPwmHeader;
	TextView txtPwmDuration;
	TextView txtPwmDefinition;
	Button btnPwmDecrease;
	Button btnPwmIncrease;
	ImageButton btnSetKeyOutRotation;
	TextView txtMotorDirectionDef;
	TextView txtTurningCount;
	TextView txtAdjustTurnNumberHeader;
	ImageButton btnAdjustTurnNumber;
	Switch swMotorDirection;
	LinearLayout lytMotorDirection;
	LinearLayout lytTurnSettings;
	TextView txtSetKeyOutRotationHeader;
	TextView txtSetKeyOutRotation;

	/**
	 * Motor power step shown by the PWM panel, kept within 0 to 3 by the two PWM buttons.
	 * saveSettings maps it to VERYLOW, LOW, MODERATE or HIGH, and applySettingsToUI sets it from
	 * the stored value.
	 */
	int motorPowerLevel = 0;

	RadioButton rbButtonModeB00;
	RadioButton rbButtonModeB01;
	RadioButton rbButtonModeB02;
	TextView rbTextModeB00;
	/**
	 * True when character 3 of the H value is 'L'. It is read again in applySettingsToUI before
	 * the RF switch is set.
	 */
	boolean rfLongMode;
	//#endregion

	//#region Main Methods
	public static DeviceAdvancedSettings newInstance() {
		// No argument bundle is attached. Everything the screen shows is read from the selected
		// device and the database once the activity exists.
		DeviceAdvancedSettings f = new DeviceAdvancedSettings();
		return f;
	}

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		View myFragmentView = inflater.inflate( R.layout.fragment_knob_advanced_settings, container, false );
		return myFragmentView;
	}

	@Override
	public void onActivityCreated( Bundle savedInstanceState ) {
		super.onActivityCreated( savedInstanceState );
		// isAlive is inherited from BaseFragment and is set before any view work starts.
		isAlive = true;

		// layout() must run first, because the later steps write to the view fields it fills.
		layout();

		applyTranslations();

		// Loading values after the listeners exist means any setChecked that changes a switch also
		// fires its save listener.
		applySettingsToUI();

		customizeForDevice();
	}

	@Override
	public void onBackPressed() {
		// Back leaves this screen for the knob settings screen of the same navigation activity,
		// not the previous fragment.
		SettingsNavigationActivity.instance.showKnobSettings();
	}
	//#endregion

	//#region Utility Methods
	void layout() {
		//TextViews
		txtBuzzerDef = (TextView) getActivity().findViewById( R.id.txtBuzzerDef );
		// Views are found through the activity, not the inflated fragment view. This works only
		// once the fragment view is attached, which holds by onActivityCreated.
		txtLatchTime = (TextView) getActivity().findViewById( R.id.txtLatchTime );
		txtLatchTimeValue = (TextView) getActivity().findViewById( R.id.txtLatchTimeValue );
		//Switches
		swBuzzer = (Switch) getActivity().findViewById( R.id.swBuzzer );
		//Seekbars
		sbLatchHoldTime = (SeekBar) getActivity().findViewById( R.id.sbLatchHoldTime );
		//LinearLayouts
		lytWarningSound = (LinearLayout) getActivity().findViewById( R.id.lytWarningSound );
		lytWaitingTime = (LinearLayout) getActivity().findViewById( R.id.lytWaitingTime );
		lytPowerHolder = (LinearLayout) getActivity().findViewById( R.id.lytPowerHolder );
		lytMotorType = (LinearLayout) getActivity().findViewById( R.id.lytMotorType );
		lytKeyOutRotationSettings = (LinearLayout) getActivity().findViewById( R.id.lytKeyOutRotationSettings );
		lytButtonMode = (LinearLayout) getActivity().findViewById( R.id.lytButtonMode );
		lytRfMode = (LinearLayout) getActivity().findViewById( R.id.lytRfMode );
		lytPwm = (LinearLayout) getActivity().findViewById( R.id.lytPwm );
		//RadioButtons
		rbMotorTypeNormal = (RadioButton) getActivity().findViewById( R.id.rbMotorTypeNormal );
		rbMotorTypeCoreless = (RadioButton) getActivity().findViewById( R.id.rbMotorTypeCoreless );
		//Switches
		swPowerHolder = (Switch) getActivity().findViewById( R.id.swPowerHolder );
		txtPowerHolder = (TextView) getActivity().findViewById( R.id.txtPowerHolder );
		//TextViews
		txtMotorTypeHeader = (TextView) getActivity().findViewById( R.id.txtMotorTypeHeader );
		txtMotorTypeDefinition = (TextView) getActivity().findViewById( R.id.txtMotorTypeDefinition );
		//PWM
		txtPwmHeader = (TextView) getActivity().findViewById( R.id.txtPwmHeader );
		txtPwmDuration = (TextView) getActivity().findViewById( R.id.txtPwmDuration );
		txtPwmDefinition = (TextView) getActivity().findViewById( R.id.txtPwmDefinition );
		btnPwmDecrease = (Button) getActivity().findViewById( R.id.btnPwmDecrease );
		btnPwmIncrease = (Button) getActivity().findViewById( R.id.btnPwmIncrease );

		//BarrelRotation
		btnSetKeyOutRotation = (ImageButton) getActivity().findViewById( R.id.btnSetKeyOutRotation );
		//MotorDirection
		txtMotorDirectionDef = (TextView) getActivity().findViewById( R.id.txtMotorDirectionDef );

		//NumberOfTurns
		txtTurningCount = (TextView) getActivity().findViewById( R.id.txtTurningCount );
		txtAdjustTurnNumberHeader = (TextView) getActivity().findViewById( R.id.txtAdjustTurnNumberHeader );
		btnAdjustTurnNumber = (ImageButton) getActivity().findViewById( R.id.btnAdjustTurnNumber );

		//Switchs
		swMotorDirection = (Switch) getActivity().findViewById( R.id.swMotorDirection );

		//LinearLayouts
		lytMotorDirection = (LinearLayout) getActivity().findViewById( R.id.lytMotorDirection );
		lytTurnSettings = (LinearLayout) getActivity().findViewById( R.id.lytTurnSettings );

		//Barrel Finded Rotation
		txtSetKeyOutRotationHeader = (TextView) getActivity().findViewById( R.id.txtSetKeyOutRotationHeader );
		txtSetKeyOutRotation = (TextView) getActivity().findViewById( R.id.txtSetKeyOutRotation );

		// Turn-count adjustment first sends UNLOCK and shows a sending dialog. The value returned
		// by getType() is not used.
		btnAdjustTurnNumber.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View arg0 ) {
				UtopicDevice.SelectedUtopicDevice.getType();
				CommunicationManager.GetInstance().sendData( UtopicApiMessageAdapter.createOperation( UtopicApiMessageAdapter.Operation.UNLOCK ) );
				ProgressDialogHelper.showSendingDialog( getActivity() );

				// After 7500 ms the adjust-rotation operation is sent twice, then the dialog is
				// closed. The Handler posts to the thread that created it, here the UI thread.
				new Handler().postDelayed( new Runnable() {
					public void run() {
						CommunicationManager.GetInstance().sendData( UtopicApiMessageAdapter.createOperation( UtopicApiMessageAdapter.Operation.ADJUST_NUMBER_OF_ROTATION ) );
						CommunicationManager.GetInstance().sendData( UtopicApiMessageAdapter.createOperation( UtopicApiMessageAdapter.Operation.ADJUST_NUMBER_OF_ROTATION ) );
						ProgressDialogHelper.finishAlertView();
					}
				}, 7500 );
			}
		} );

		// Every switch, seek bar, PWM and motor type change goes through saveSettings, which
		// rewrites all stored fields from the current UI and not only the one that changed.
		swMotorDirection.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged( CompoundButton compoundButton, boolean newValue ) {
				saveSettings();
			}
		} );

		swBuzzer.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged( CompoundButton compoundButton, boolean newValue ) {
				saveSettings();
			}
		} );

		//LatchHold Time Panel
		LatchHoldTimeSeekBarChangeListener latchHoldTimeChangeListener = new LatchHoldTimeSeekBarChangeListener();
		// The seek bar saves only when the touch ends, while the label updates on every progress
		// step.
		sbLatchHoldTime.setOnSeekBarChangeListener( latchHoldTimeChangeListener );

		//Motor PWM Panel
		btnPwmDecrease.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick( View v ) {
				// Restores the increase button's colour, which refreshMotorPwm greys at level 3.
				// For example, at level 3 a press here resets that colour and drops to level 2
				// ("actModerate").
				btnPwmIncrease.setTextColor( getResources().getColor( R.color.buttonTextColor ) );
				// The floor check keeps motorPowerLevel at 0 on repeated presses, and
				// refreshMotorPwm keeps the decrease button greyed.
				if( motorPowerLevel > 0 )
					motorPowerLevel--;
				refreshMotorPwm();
				saveSettings();
			}
		} );

		// The key-out rotation operation is sent twice in a row. Nothing is saved or shown.
		btnSetKeyOutRotation.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View arg0 ) {
				CommunicationManager.GetInstance().sendData( UtopicApiMessageAdapter.createOperation( UtopicApiMessageAdapter.Operation.SET_KEY_OUT_ROTATION ) );
				CommunicationManager.GetInstance().sendData( UtopicApiMessageAdapter.createOperation( UtopicApiMessageAdapter.Operation.SET_KEY_OUT_ROTATION ) );
			}
		} );

		//Motor PWM Panel
		btnPwmIncrease.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				btnPwmDecrease.setTextColor( getResources().getColor( R.color.buttonTextColor ) );
				// Mirrors the decrease handler: capped at 3, and the decrease button's greyed
				// colour is undone first.
				if( motorPowerLevel < 3 )
					motorPowerLevel++;
				refreshMotorPwm();
				saveSettings();
			}
		} );

		//Power Holder Panel
		swPowerHolder.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged( CompoundButton compoundButton, boolean newValue ) {
				saveSettings();
			}
		} );

		//Motor Type Panel
		rbMotorTypeNormal.setOnClickListener( new View.OnClickListener() {
			public void onClick( View view ) {
				// Choosing the normal motor hides the power holder panel and unchecks its switch.
				// When that switch was on, its own listener also calls saveSettings before the
				// call below.
				lytPowerHolder.setVisibility( View.GONE );
				swPowerHolder.setChecked( false );
				saveSettings();
			}
		} );
		rbMotorTypeCoreless.setOnClickListener( new View.OnClickListener() {
			public void onClick( View view ) {
				// Coreless shows the power holder panel but leaves the switch state as it was.
				lytPowerHolder.setVisibility( View.VISIBLE );
				saveSettings();
			}
		} );

		swRfMode = (Switch) getActivity().findViewById( R.id.swRfMode );
		swRfMode.setText( TranslationManager.getInstance().getWord( "actRfModeHeader" ) );
		// Character 3 of the H value holds the RF mode, so the H value must be at least four
		// characters long.
		rfLongMode = String.valueOf( UtopicDevice.SelectedUtopicDevice.getHvalue().charAt( 3 ) ).equals( "L" );
		// The listener is detached while the switch is set from the device state, so that loading
		// does not send setRfLongTime back to the lock. It is reattached afterwards.
		swRfMode.setOnCheckedChangeListener( null );
		swRfMode.setChecked( rfLongMode );
		swRfMode.setOnCheckedChangeListener( rfMode_changed );

		//TextViews
		txtRfModeDef = (TextView) getActivity().findViewById( R.id.txtRfModeDef );
		txtButtonMode = (TextView) getActivity().findViewById( R.id.txtButtonMode );

		txtRfModeDef.setText( TranslationManager.getInstance().getWord( "actRfMode" ) );
		txtButtonMode.setText( TranslationManager.getInstance().getWord( "actSmartLockKeySettingHeader" ) );

		rbButtonModeB00 = (RadioButton) getActivity().findViewById( R.id.rbButtonModeB00 );
		rbButtonModeB01 = (RadioButton) getActivity().findViewById( R.id.rbButtonModeB01 );
		rbButtonModeB02 = (RadioButton) getActivity().findViewById( R.id.rbButtonModeB02 );
		rbTextModeB00 = (TextView) getActivity().findViewById( R.id.rbTextModeB00 );
		rbTextModeB00.setText( TranslationManager.getInstance().getWord( "actSmartLockKeySettingB0" ) );
		// Character 1 of the H value selects the checked button mode. Any value other than '0',
		// '1' or '2' leaves all three unchecked.
		if( String.valueOf( UtopicDevice.SelectedUtopicDevice.getHvalue().charAt( 1 ) ).equals( "0" ) )
			rbButtonModeB00.setChecked( true );
		else if( String.valueOf( UtopicDevice.SelectedUtopicDevice.getHvalue().charAt( 1 ) ).equals( "1" ) )
			rbButtonModeB01.setChecked( true );
		else if( String.valueOf( UtopicDevice.SelectedUtopicDevice.getHvalue().charAt( 1 ) ).equals( "2" ) )
			rbButtonModeB02.setChecked( true );

		// Each button-mode click rewrites character 1 of the cached H value, sends setButtonsMode
		// with the same number and changes the single description text.
		rbButtonModeB00.setOnClickListener( new View.OnClickListener() {
			public void onClick( View view ) {
				StringBuilder tmpString = new StringBuilder( UtopicDevice.SelectedUtopicDevice.getHvalue() );
				// Character 1 of the H value holds the button mode
				tmpString.setCharAt( 1, '0' );
				UtopicDevice.SelectedUtopicDevice.setHvalue( tmpString.toString() );
				CommunicationManager.GetInstance().sendData( DeviceManager.setButtonsMode( 0 ) );
				rbTextModeB00.setText( TranslationManager.getInstance().getWord( "actSmartLockKeySettingB0" ) );
			}
		} );

		rbButtonModeB01.setOnClickListener( new View.OnClickListener() {
			public void onClick( View view ) {
				StringBuilder tmpString = new StringBuilder( UtopicDevice.SelectedUtopicDevice.getHvalue() );
				tmpString.setCharAt( 1, '1' );
				UtopicDevice.SelectedUtopicDevice.setHvalue( tmpString.toString() );
				CommunicationManager.GetInstance().sendData( DeviceManager.setButtonsMode( 1 ) );
				rbTextModeB00.setText( TranslationManager.getInstance().getWord( "actSmartLockKeySettingB1" ) );
			}
		} );

		rbButtonModeB02.setOnClickListener( new View.OnClickListener() {
			public void onClick( View view ) {
				StringBuilder tmpString = new StringBuilder( UtopicDevice.SelectedUtopicDevice.getHvalue() );
				tmpString.setCharAt( 1, '2' );
				UtopicDevice.SelectedUtopicDevice.setHvalue( tmpString.toString() );
				CommunicationManager.GetInstance().sendData( DeviceManager.setButtonsMode( 2 ) );
				rbTextModeB00.setText( TranslationManager.getInstance().getWord( "actSmartLockKeySettingB2" ) );
			}
		} );
	}

	/**
	 * Seek bar progress runs 0 to 3 in the steps that setLatchBarText and saveSettings both map.
	 */
	private class LatchHoldTimeSeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
		@Override
		public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser ) {
			setLatchBarText();
		}

		@Override
		public void onStartTrackingTouch( SeekBar seekBar ) {}

		@Override
		public void onStopTrackingTouch( SeekBar seekBar ) {
			saveSettings();
		}
	}

	/**
	 * Builds the latch time label from the seek bar position, with the translated short word for
	 * seconds.
	 */
	public void setLatchBarText() {
		String time = "";
		// Step 0 shows 1 second. It is handled apart because the step-times-3 rule would give 0.
		if( sbLatchHoldTime.getProgress() == 0 ) {
			time = "1 " + TranslationManager.getInstance().getWord( "actSecondShort" );
		} else if( sbLatchHoldTime.getProgress() == 1 || sbLatchHoldTime.getProgress() == 2 ) {
			// Steps 1 and 2 show progress times 3, so step 2 gives 2 * 3 = 6, matching SEC6.
			time = String.valueOf( ( sbLatchHoldTime.getProgress() ) * 3 ) + " " + TranslationManager.getInstance().getWord( "actSecondShort" );
		} else if( sbLatchHoldTime.getProgress() == 3 ) {
			// Step 3 is stored as HOLD but labelled with 0 seconds. Any other progress leaves the
			// label empty.
			time = "0 " + TranslationManager.getInstance().getWord( "actSecondShort" );
		}
		txtLatchTimeValue.setText( time );
	}

	/**
	 * Sets the power word for levels 0 to 3 and greys the button that can go no further. It never
	 * restores a colour; the click handlers do that.
	 */
	void refreshMotorPwm() {
		if( motorPowerLevel == 3 )
			txtPwmDuration.setText( TranslationManager.getInstance().getWord( "actHigh" ) );
		else if( motorPowerLevel == 2 )
			txtPwmDuration.setText( TranslationManager.getInstance().getWord( "actModerate" ) );
		else if( motorPowerLevel == 1 )
			txtPwmDuration.setText( TranslationManager.getInstance().getWord( "actLow" ) );
		else if( motorPowerLevel == 0 )
			txtPwmDuration.setText( TranslationManager.getInstance().getWord( "actVeryLow" ) );
		// Only the end levels change a colour. At levels 1 and 2 both buttons keep whatever colour
		// they already have.
		if( motorPowerLevel == 0 )
			btnPwmDecrease.setTextColor( getResources().getColor( R.color.actionbar_opacity ) );
		else if( motorPowerLevel == 3 )
			btnPwmIncrease.setTextColor( getResources().getColor( R.color.actionbar_opacity ) );
	}

	/**
	 * Kept in a field so it can be detached and reattached around setChecked calls made while
	 * loading.
	 */
	CompoundButton.OnCheckedChangeListener rfMode_changed = new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged( CompoundButton bt, boolean val ) {
			// The command is sent before the cached H value is updated, and the send happens on
			// every toggle, including a repeat of the same value.
			CommunicationManager.GetInstance().sendData( DeviceManager.setRfLongTime( val ) );
			// Turning long mode on swaps 'S' for 'L' in the cached H value, and turning it off
			// swaps them back.
			if( val ) {
				UtopicDevice.SelectedUtopicDevice.setHvalue( UtopicDevice.SelectedUtopicDevice.getHvalue().replace( "S", "L" ) );
			} else {
				UtopicDevice.SelectedUtopicDevice.setHvalue( UtopicDevice.SelectedUtopicDevice.getHvalue().replace( "L", "S" ) );
			}
		}
	};
	//#endregion

	//#region Device Specific Methods
	void applyTranslations() {
		//Knob expander settings
		txtBuzzerDef.setText( TranslationManager.getInstance().getWord( "actBuzzerDefinition" ) );
		swBuzzer.setText( TranslationManager.getInstance().getWord( "actBuzzerSwitch" ) );
		txtLatchTime.setText( TranslationManager.getInstance().getWord( "actLatchHoldTime" ) );
		txtPwmHeader.setText( TranslationManager.getInstance().getWord( "actPwmHeader" ) );
		txtPwmDefinition.setText( TranslationManager.getInstance().getWord( "actPwmDefinition" ) );
		swPowerHolder.setText( TranslationManager.getInstance().getWord( "actPowerHolderSwitch" ) );
		txtPowerHolder.setText( TranslationManager.getInstance().getWord( "actPowerHolderDefinition" ) );
		txtMotorTypeHeader.setText( TranslationManager.getInstance().getWord( "actMotorTypeHeader" ) );
		rbMotorTypeNormal.setText( TranslationManager.getInstance().getWord( "actMotorNormal" ) );
		rbMotorTypeCoreless.setText( TranslationManager.getInstance().getWord( "actMotorCoreless" ) );
		txtMotorTypeDefinition.setText( TranslationManager.getInstance().getWord( "actMotorTypeDefinition" ) );

		txtMotorDirectionDef.setText( TranslationManager.getInstance().getWord( "actTurningWaySwitchDefinition" ) );
		swMotorDirection.setText( TranslationManager.getInstance().getWord( "actTurningWaySwitch" ) );
		txtTurningCount.setText( TranslationManager.getInstance().getWord( "actAdjustNumberOfTurnDefinition" ) );
		txtAdjustTurnNumberHeader.setText( TranslationManager.getInstance().getWord( "actNumberOfTurn" ) );

		txtSetKeyOutRotationHeader.setText( TranslationManager.getInstance().getWord( "actSetKeyOutRotationHeader" ) );
		txtSetKeyOutRotation.setText( TranslationManager.getInstance().getWord( "actSetKeyOutRotation" ) );
	}

	void applySettingsToUI() {
		//Load settings from database
		DeviceSettings settings = Database.getInstance().getBarrelSettings( UtopicDevice.SelectedUtopicDevice.getMacId() );

		swBuzzer.setChecked( settings.getBuzzer() );

		// A checked direction switch means CCW, and any other stored direction unchecks it.
		if( settings.getMotorDirection() == DeviceSettings.MotorDirection.CCW )
			swMotorDirection.setChecked( true );
		else
			swMotorDirection.setChecked( false );

		// Each stored latch time maps to one seek bar step, in the same order that saveSettings
		// maps back.
		DeviceSettings.LatchHoldTime lht = settings.getLatchHoldTime();
		if( lht == DeviceSettings.LatchHoldTime.SEC1 )
			sbLatchHoldTime.setProgress( 0 );
		else if( lht == DeviceSettings.LatchHoldTime.SEC3 )
			sbLatchHoldTime.setProgress( 1 );
		else if( lht == DeviceSettings.LatchHoldTime.SEC6 )
			sbLatchHoldTime.setProgress( 2 );
		else if( lht == DeviceSettings.LatchHoldTime.HOLD )
			sbLatchHoldTime.setProgress( 3 );
		// setProgress fires onProgressChanged only when the value changes, so the label is set
		// here as well for the case where the stored step equals the current one.
		setLatchBarText();

		// A stored power outside the four known values leaves motorPowerLevel as it was, 0 on
		// first load.
		DeviceSettings.MotorPower mp = settings.getMotorPower();
		if( mp == DeviceSettings.MotorPower.VERYLOW )
			motorPowerLevel = 0;
		else if( mp == DeviceSettings.MotorPower.LOW )
			motorPowerLevel = 1;
		else if( mp == DeviceSettings.MotorPower.MODERATE )
			motorPowerLevel = 2;
		else if( mp == DeviceSettings.MotorPower.HIGH )
			motorPowerLevel = 3;
		refreshMotorPwm();

		// The power holder is set before the motor type click, so for a normal motor that click
		// then unchecks it again.
		swPowerHolder.setChecked( settings.getPowerHold() );

		// performClick runs the motor type click listener, which sets the power holder panel
		// visibility and saves the settings.
		if( settings.getMotorType() == DeviceSettings.MotorType.CORELESS )
			rbMotorTypeCoreless.performClick();
		else
			rbMotorTypeNormal.performClick();

		// Repeats the RF switch load done in layout(), with the listener detached the same way.
		rfLongMode = String.valueOf( UtopicDevice.SelectedUtopicDevice.getHvalue().charAt( 3 ) ).equals( "L" );
		swRfMode.setOnCheckedChangeListener( null );
		swRfMode.setChecked( rfLongMode );
		swRfMode.setOnCheckedChangeListener( rfMode_changed );

		if( String.valueOf( UtopicDevice.SelectedUtopicDevice.getHvalue().charAt( 1 ) ).equals( "0" ) )
			rbButtonModeB00.setChecked( true );
		else if( String.valueOf( UtopicDevice.SelectedUtopicDevice.getHvalue().charAt( 1 ) ).equals( "1" ) )
			rbButtonModeB01.setChecked( true );
		else if( String.valueOf( UtopicDevice.SelectedUtopicDevice.getHvalue().charAt( 1 ) ).equals( "2" ) )
			rbButtonModeB02.setChecked( true );

		// A view keeps one click listener, so these three replace the button-mode listeners set in
		// layout() and are the ones in effect afterwards.
		rbButtonModeB00.setOnClickListener( new View.OnClickListener() {
			public void onClick( View view ) {
				StringBuilder tmpString = new StringBuilder( UtopicDevice.SelectedUtopicDevice.getHvalue() );
				tmpString.setCharAt( 1, '0' );
				UtopicDevice.SelectedUtopicDevice.setHvalue( tmpString.toString() );
				CommunicationManager.GetInstance().sendData( DeviceManager.setButtonsMode( 0 ) );
				rbTextModeB00.setText( TranslationManager.getInstance().getWord( "actSmartLockKeySettingB0" ) );
			}
		} );

		rbButtonModeB01.setOnClickListener( new View.OnClickListener() {
			public void onClick( View view ) {
				StringBuilder tmpString = new StringBuilder( UtopicDevice.SelectedUtopicDevice.getHvalue() );
				tmpString.setCharAt( 1, '1' );
				UtopicDevice.SelectedUtopicDevice.setHvalue( tmpString.toString() );
				CommunicationManager.GetInstance().sendData( DeviceManager.setButtonsMode( 1 ) );

				// For modes 1 and 2 the translation must contain a line break, because index 1 of
				// the split is read. The second line is shown in bold red through Html.fromHtml.
				String description = TranslationManager.getInstance().getWord( "actSmartLockKeySettingB1" );
				String firstLine = description.split( "\n" )[0];
				String secondLine = description.split( "\n" )[1];
				rbTextModeB00.setText( Html.fromHtml( firstLine + "<br><font color='#EE0000'><b>" + secondLine + "</b></font>" ) );
			}
		} );

		rbButtonModeB02.setOnClickListener( new View.OnClickListener() {
			public void onClick( View view ) {
				StringBuilder tmpString = new StringBuilder( UtopicDevice.SelectedUtopicDevice.getHvalue() );
				tmpString.setCharAt( 1, '2' );
				UtopicDevice.SelectedUtopicDevice.setHvalue( tmpString.toString() );
				CommunicationManager.GetInstance().sendData( DeviceManager.setButtonsMode( 2 ) );

				String description = TranslationManager.getInstance().getWord( "actSmartLockKeySettingB2" );
				String firstLine = description.split( "\n" )[0];
				String secondLine = description.split( "\n" )[1];
				rbTextModeB00.setText( Html.fromHtml( firstLine + "<br><font color='#EE0000'><b>" + secondLine + "</b></font>" ) );
			}
		} );

		// setChecked above fires no click listener, so the description of a stored mode 1 or 2 is
		// set here, in the same form as its listener.
		if( rbButtonModeB01.isChecked() || rbButtonModeB02.isChecked() ) {
			String description = TranslationManager.getInstance().getWord( rbButtonModeB01.isChecked() ? "actSmartLockKeySettingB1" : "actSmartLockKeySettingB2" );
			rbTextModeB00.setText( Html.fromHtml( description.split( "\n" )[0] + "<br><font color='#EE0000'><b>" + description.split( "\n" )[1] + "</b></font>" ) );
		}
	}

	/**
	 * Runs last in onActivityCreated and does nothing here.
	 */
	void customizeForDevice() {}

	/**
	 * Read-modify-write: it loads the stored settings for the device, overwrites the fields the
	 * screen controls and writes the object back under the same MAC id.
	 */
	void saveSettings() {
		DeviceSettings settings = Database.getInstance().getBarrelSettings( UtopicDevice.SelectedUtopicDevice.getMacId() );
		if( swMotorDirection.isChecked() )
			settings.setMotorDirection( DeviceSettings.MotorDirection.CCW );
		else
			settings.setMotorDirection( DeviceSettings.MotorDirection.CW );
		settings.setBuzzer( swBuzzer.isChecked() );
		// A progress outside 0 to 3 leaves the stored latch time unchanged.
		int lhtProgress = sbLatchHoldTime.getProgress();
		if( lhtProgress == 0 ) {
			settings.setLatchHoldTime( DeviceSettings.LatchHoldTime.SEC1 );
		} else if( lhtProgress == 1 ) {
			settings.setLatchHoldTime( DeviceSettings.LatchHoldTime.SEC3 );
		} else if( lhtProgress == 2 ) {
			settings.setLatchHoldTime( DeviceSettings.LatchHoldTime.SEC6 );
		} else if( lhtProgress == 3 ) {
			settings.setLatchHoldTime( DeviceSettings.LatchHoldTime.HOLD );
		}
		// Same rule for motor power: only levels 0 to 3 overwrite the stored value.
		if( motorPowerLevel == 0 ) {
			settings.setMotorPower( DeviceSettings.MotorPower.VERYLOW );
		} else if( motorPowerLevel == 1 ) {
			settings.setMotorPower( DeviceSettings.MotorPower.LOW );
		} else if( motorPowerLevel == 2 ) {
			settings.setMotorPower( DeviceSettings.MotorPower.MODERATE );
		} else if( motorPowerLevel == 3 ) {
			settings.setMotorPower( DeviceSettings.MotorPower.HIGH );
		}
		// Motor type follows the coreless radio button, and any other state is stored as NORMAL.
		if( rbMotorTypeCoreless.isChecked() )
			settings.setMotorType( DeviceSettings.MotorType.CORELESS );
		else
			settings.setMotorType( DeviceSettings.MotorType.NORMAL );
		settings.setPowerHold( swPowerHolder.isChecked() );
		// The write happens on every call, so each toggle or PWM press stores the full set of
		// settings.
		Database.getInstance().setBarrelSettings( UtopicDevice.SelectedUtopicDevice.getMacId(), settings );
	}
	//#endregion
}
