/*
 * Shows and edits the auto-lock related settings of the currently selected lock, saving each
 * change at once to the local database. After the activity is created it registers itself as a
 * communication observer, asks the device for its auto-lock day times, binds the views and their
 * listeners, sets their texts, hides the detail rows, then loads the stored settings into the
 * controls. Every control listener calls saveSettings, which fetches the stored settings for the
 * selected device's MAC id, overwrites its fields from the current controls and writes it back.
 * Replies from the device arrive in onDataReceived, which sets admin status or the day-times
 * summary in the day-mode row.
 */
package com.velvevex.smartlock.UserInterface.Control;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.velvevex.smartlock.Communication.CommunicationManager;
import com.velvevex.smartlock.Communication.ICommunicationObserver;
import com.velvevex.smartlock.Data.UtopicDevice;
import com.velvevex.smartlock.Database.Database;
import com.velvevex.smartlock.R;
import com.velvevex.smartlock.UserInterface.BaseFragment;
import com.velvevex.smartlock.Utility.TranslationManager;
import com.velvevex.smartlock.Utility.UtopicApiMessageAdapter;
import com.velvevex.smartlock.UtopicApi.DeviceSettings;

public class DeviceSettingsFragment extends BaseFragment implements ICommunicationObserver {

    public static DeviceSettingsFragment newInstance() {
        DeviceSettingsFragment fragment = new DeviceSettingsFragment();
        return fragment;
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
    }

    @Override
    public View onCreateView( @NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        return inflater.inflate( R.layout.fragment_knob_settings, container, false );
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState ) {
        super.onActivityCreated( savedInstanceState );
        isAlive = true;

        // The observer is registered before the request below is sent, so the reply can reach
        // onDataReceived; onPause unregisters it again.
        CommunicationManager.GetInstance().addObserver( this );

        CommunicationManager.GetInstance().sendData( UtopicApiMessageAdapter.createOperation( UtopicApiMessageAdapter.Operation.GET_AUTO_LOCK_DAY_TIMES ) );

        // The order matters: applyTranslations, customizeForDevice and applySettingsToUI use
        // fields that layout binds, and the listeners layout attaches are already active when
        // applySettingsToUI sets the controls.
        layout();
        applyTranslations();
        customizeForDevice();
        applySettingsToUI();
    }

    @Override
    public void onPause() {
        super.onPause();
        CommunicationManager.GetInstance().removeObserver( this );
    }

    ImageView imgNightLock;

    TextView txtNightModeDef;
    TextView txtAutoLockModeDef;

    TextView txtSetupWizard;
    TextView txtSetupWizardDef;

    TextView txtSemiModeDef;

    Switch swNightMode;
    Switch swAutoLockMode;
    Switch swSemiAuto;

    LinearLayout lytNightMode;
    LinearLayout lytAuto;
    LinearLayout lytRecNewDevice;
    LinearLayout lytAutoDetails;
    LinearLayout lytLockingType;
    LinearLayout lytLockingDuration;
    LinearLayout lytSetupWizard;

    LinearLayout lytSemiAuto;

    RadioButton rbOnce;
    RadioButton rbFull;

    TextView txtLockTypeHeader;
    TextView txtLockTimeHeader;
    TextView txtAutoLockingDuration;

    TextView txtAdvencedSettingsHeader;
    TextView txtDayModes;
    TextView txtDayModeStatus;

    LinearLayout lytAdvancedSettingsHeader;

    LinearLayout lytDayModes;

    Button btnIncrease;
    Button btnDecrease;
    /**
     * Index of the auto-lock delay, kept between 0 and 3 by the buttons; the delay in seconds is
     * (index + 1) * 15, so 2 means 45 s.
     */
    int AutoLockTimeVal = 0;
    ScrollView vScroll;

    /**
     * Looks every view up in the activity's hierarchy, so it must run after this fragment's view
     * is attached, then attaches all click and change listeners.
     */
    void layout() {

        imgNightLock = getActivity().findViewById( R.id.imgNightLock );

        txtNightModeDef = (TextView) getActivity().findViewById( R.id.txtNightModeDef );
        txtAutoLockModeDef = (TextView) getActivity().findViewById( R.id.txtAutoModeDef );
        txtAutoLockingDuration = (TextView) getActivity().findViewById( R.id.txtAutoLockingDuration );
        txtDayModes = (TextView) getActivity().findViewById( R.id.txtDayModes );
        txtDayModes.setText( TranslationManager.getInstance().getWord( "actAutolockTiming" ) );
        txtDayModeStatus = (TextView) getActivity().findViewById( R.id.txtDayModeStatus );

        txtSetupWizard = (TextView) getActivity().findViewById( R.id.txtSetupWizard );
        txtSetupWizardDef = (TextView) getActivity().findViewById( R.id.txtSetupWizardDef );

        txtSemiModeDef = (TextView) getActivity().findViewById( R.id.txtSemiModeDef );

        swNightMode = (Switch) getActivity().findViewById( R.id.swNightMode );
        swAutoLockMode = (Switch) getActivity().findViewById( R.id.swAutoLockMode );


        swSemiAuto = (Switch) getActivity().findViewById( R.id.swSemiAuto );

        vScroll = getActivity().findViewById( R.id.vScroll );

        lytSetupWizard = getActivity().findViewById( R.id.lytSetupWizard );

        lytNightMode = getActivity().findViewById( R.id.lytNightMode );
        lytAuto = getActivity().findViewById( R.id.lytAuto );
        lytRecNewDevice = getActivity().findViewById( R.id.lytRecNewDevice );
        lytAutoDetails = getActivity().findViewById( R.id.lytAutoDetails );
        lytLockingType = getActivity().findViewById( R.id.lytLockingType );
        lytLockingDuration = getActivity().findViewById( R.id.lytLockingDuration );

        lytAdvancedSettingsHeader = getActivity().findViewById( R.id.lytAdvancedSettingsHeader );
        lytAdvancedSettingsHeader.setVisibility( View.VISIBLE );

        lytDayModes = getActivity().findViewById( R.id.lytDayModes );

        lytSemiAuto = getActivity().findViewById( R.id.lytSemiAuto );

        txtAdvencedSettingsHeader = (TextView) getActivity().findViewById( R.id.txtAdvencedSettingsHeader );

        rbOnce = getActivity().findViewById( R.id.rbOnce );
        rbFull = getActivity().findViewById( R.id.rbFull );

        btnDecrease = (Button) getActivity().findViewById( R.id.btnDecrease );
        btnIncrease = (Button) getActivity().findViewById( R.id.btnIncrease );

        txtLockTypeHeader = (TextView) getActivity().findViewById( R.id.txtLockTypeHeader );
        txtLockTimeHeader = (TextView) getActivity().findViewById( R.id.txtLockTimeHeader );

        lytAdvancedSettingsHeader.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                DeviceAdvancedSettings fragment = DeviceAdvancedSettings.newInstance();
                SettingsNavigationActivity.instance.showFragment( fragment, false );
            }
        } );

        lytDayModes.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // The day-mode screen opens only when the status text is non-empty; onDataReceived
                // fills it once an L reply arrives, and the received string is handed on as
                // DayTimes.
                if( txtDayModeStatus.getText().length() != 0 )
                {
                    DayModeFragment fragment = DayModeFragment.newInstance();
                    fragment.DayTimes = DayTimes;
                    SettingsNavigationActivity.instance.showFragment( fragment, false );
                }
            }
        } );

        lytSetupWizard.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                SettingsNavigationActivity.instance.launchQuickSetupActivity();
            }
        } );

        btnDecrease.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // Stepping down restores the increase button's color; at index 0 the decrease
                // button is greyed. Example: from 1 a click gives 0, shows 15 followed by the
                // short seconds word, and greys this button.
                btnIncrease.setTextColor( getResources().getColor( R.color.buttonTextColor ) );
                if( AutoLockTimeVal > 0 )
                    AutoLockTimeVal--;
                if( AutoLockTimeVal == 0 ) {
                    btnDecrease.setTextColor( getResources().getColor( R.color.actionbar_opacity ) );
                }
                txtAutoLockingDuration.setText( ( AutoLockTimeVal + 1 ) * 15 + " " + TranslationManager.getInstance().getWord( "actSecondShort" ) );
                saveSettings();
            }
        } );

        btnIncrease.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                btnDecrease.setTextColor( getResources().getColor( R.color.buttonTextColor ) );
                // Mirror of decrease: the index stops at 3, where the increase button is greyed;
                // from 2 a click gives 3 and shows (3 + 1) * 15 = 60.
                if( AutoLockTimeVal < 3 )
                    AutoLockTimeVal++;
                if( AutoLockTimeVal == 3 ) {
                    btnIncrease.setTextColor( getResources().getColor( R.color.actionbar_opacity ) );
                }
                txtAutoLockingDuration.setText( ( AutoLockTimeVal + 1 ) * 15 + " " + TranslationManager.getInstance().getWord( "actSecondShort" ) );
                saveSettings();
            }
        } );


        swNightMode.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
                saveSettings();
            }
        } );


        swAutoLockMode.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
                saveSettings();

                // The details row is shown only while auto-lock is on; customizeForDevice hides it
                // at start and this listener shows it again when the switch turns on.
                if( isChecked )
                    lytAutoDetails.setVisibility( View.VISIBLE );
                else
                    lytAutoDetails.setVisibility( View.GONE );
            }
        } );


        swSemiAuto.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
                saveSettings();

            }
        } );

        // The radio buttons save on click rather than on check change; applySettingsToUI uses
        // performClick so this listener runs when the stored type is loaded.
        rbOnce.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                saveSettings();
            }
        } );

        rbFull.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                saveSettings();
            }
        } );

    }

    void applyTranslations()
    {
        txtNightModeDef.setText( TranslationManager.getInstance().getWord( "actLockWithDelayDefinition" ) );
        txtAutoLockModeDef.setText( TranslationManager.getInstance().getWord( "actSemiAutomaticModeSwitchDefinition" ) );

        txtSetupWizard.setText( TranslationManager.getInstance().getWord( "actSetupWizard" ) );
        txtSetupWizardDef.setText( TranslationManager.getInstance().getWord( "actSetupWizardDef" ) );

        swNightMode.setText( TranslationManager.getInstance().getWord( "actLockWithDelayHeader" ) );
        swAutoLockMode.setText( TranslationManager.getInstance().getWord( "actAutoLockHeader" ) );
        swSemiAuto.setText( TranslationManager.getInstance().getWord( "actSemiAutomaticModeSwitch" ) );
        txtSemiModeDef.setText( TranslationManager.getInstance().getWord( "actSemiAutomaticModeSwitchDefinition" ) );

        txtLockTimeHeader.setText( TranslationManager.getInstance().getWord( "actAutoModeTimeHeader" ) );
        txtLockTypeHeader.setText( TranslationManager.getInstance().getWord( "actAutoModeTypeHeader" ) );

        rbOnce.setText( TranslationManager.getInstance().getWord( "actOnce" ) );
        rbFull.setText( TranslationManager.getInstance().getWord( "actFull" ) );

        txtAdvencedSettingsHeader.setText( TranslationManager.getInstance().getWord( "actAdvancedSettings" ) );
    }

    void customizeForDevice() {
        // Both rows start hidden; only the auto-lock switch listener can show the details row
        // again, and nothing in this class shows the semi-auto row.
        lytAutoDetails.setVisibility( View.GONE );
        lytSemiAuto.setVisibility( View.GONE );
    }

    void applySettingsToUI() {

        // Settings are looked up by the selected device's MAC id, so
        // UtopicDevice.SelectedUtopicDevice must be set before this fragment starts.
        DeviceSettings settings = Database.getInstance().getBarrelSettings( UtopicDevice.SelectedUtopicDevice.getMacId() );
        swNightMode.setChecked( settings.getDelayedLock() );
        swSemiAuto.setChecked( settings.getSemiAutoMode() );
        swAutoLockMode.setChecked( settings.getAutolock() );

        DeviceSettings.AutoLockTime autolockTime = settings.getAutolockTime();
        // Maps the stored delay to the button index, SEC15 to 0 up to SEC60 to 3; any other value
        // leaves both the index and the text unchanged.
        if( autolockTime == DeviceSettings.AutoLockTime.SEC15 ) {
            AutoLockTimeVal = 0;
            txtAutoLockingDuration.setText( "15" + TranslationManager.getInstance().getWord( "actSecondShort" ) );
        } else if( autolockTime == DeviceSettings.AutoLockTime.SEC30 ) {
            AutoLockTimeVal = 1;
            txtAutoLockingDuration.setText( "30" + TranslationManager.getInstance().getWord( "actSecondShort" ) );
        } else if( autolockTime == DeviceSettings.AutoLockTime.SEC45 ) {
            AutoLockTimeVal = 2;
            txtAutoLockingDuration.setText( "45" + TranslationManager.getInstance().getWord( "actSecondShort" ) );
        } else if( autolockTime == DeviceSettings.AutoLockTime.SEC60 ) {
            AutoLockTimeVal = 3;
            txtAutoLockingDuration.setText( "60" + TranslationManager.getInstance().getWord( "actSecondShort" ) );
        }

        DeviceSettings.AutoLockType autolockType = settings.getAutolockType();
        // SINGLE selects Once and every other type selects Full; performClick also checks the
        // button and runs its listener, which saves the settings.
        if( autolockType == DeviceSettings.AutoLockType.SINGLE ) {
            rbOnce.performClick();
        } else {
            rbFull.performClick();
        }
    }

    void saveSettings() {

        // Read-modify-write: the whole stored object is fetched, its fields are set from the
        // current controls, and it is written back under the same MAC id, so one control change
        // also stores the current state of all the others.
        DeviceSettings settings = Database.getInstance().getBarrelSettings( UtopicDevice.SelectedUtopicDevice.getMacId() );
        settings.setAutoLock( swAutoLockMode.isChecked() );
        settings.setDelayedLock( swNightMode.isChecked() );
        settings.setSemiAutoMode( swSemiAuto.isChecked() );

        // Inverse of the mapping in applySettingsToUI; an index outside 0 to 3 leaves the stored
        // delay as it was.
        if( AutoLockTimeVal == 0 ) {
            settings.setAutolockTime( DeviceSettings.AutoLockTime.SEC15 );
        } else if( AutoLockTimeVal == 1 ) {
            settings.setAutolockTime( DeviceSettings.AutoLockTime.SEC30 );
        } else if( AutoLockTimeVal == 2 ) {
            settings.setAutolockTime( DeviceSettings.AutoLockTime.SEC45 );
        } else if( AutoLockTimeVal == 3 ) {
            settings.setAutolockTime( DeviceSettings.AutoLockTime.SEC60 );
        }

        // Any state other than Once checked, including neither button checked, is saved as FULL.
        if( rbOnce.isChecked() ) {
            settings.setAutolockType( DeviceSettings.AutoLockType.SINGLE );
        } else {
            settings.setAutolockType( DeviceSettings.AutoLockType.FULL );
        }

        Database.getInstance().setBarrelSettings( UtopicDevice.SelectedUtopicDevice.getMacId(), settings );
    }

    /**
     * Payload of the last L reply without its first character; empty until such a reply arrives,
     * and passed to DayModeFragment.
     */
    String DayTimes = "";
    @Override
    public void onDataReceived(byte[] data) {
        // Bytes are decoded with the platform default charset. The ADM test comes first, so a
        // message containing both ADM and an L sets admin rights and is not read as day times.
        String msg = new String(data);
        if( msg.contains("ADM") )
        {
            UtopicDevice.SelectedUtopicDevice.setAdminity( true );
        }
        else if( msg.contains("L") )
        {
            // Everything after the first character is kept, even when the L matched further into
            // the message.
            DayTimes = msg.substring( 1, msg.length() );
            // Eight zeros in the four time fields show as disabled.
            if( DayTimes.startsWith("00000000") )
            {
                txtDayModeStatus.setText( TranslationManager.getInstance().getWord( "actDisabled" ) );
            }
            else
            {
                txtDayModeStatus.setText( TranslationManager.getInstance().getWord( "actEnabled" ) );
            }
        }
    }

    @Override
    public void onConnected() {

    }

    @Override
    public void onDisconnected() {

    }
}
