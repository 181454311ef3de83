/*
 * Drives the lock settings tab over a fake connected link and reads what the app writes to the
 * lock through AppState.sent. The first test checks the database row, the settings bits inside an
 * encrypted command, and a plain button-mode frame. The second feeds L frames straight into
 * CommunicationManager and checks the day-mode screen, and that the edited schedule is sent when
 * the screen is left with back.
 */
package com.velvevex.smartlock.UserInterface.Control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CompoundButton;
import android.widget.TimePicker;

import com.velvevex.smartlock.AppState;
import com.velvevex.smartlock.Communication.CommunicationManager;
import com.velvevex.smartlock.Database.Database;
import com.velvevex.smartlock.R;
import com.velvevex.smartlock.UtopicApi.DeviceSettings;
import com.velvevex.smartlock.stubs.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsFragmentTest {

    static final String MAC = "AA:BB:CC:DD:EE:01";

    @Before
    public void setUp() {
        AppState.reset();
    }

    @Test
    public void settingsAreStoredAndRideInTheCommandsSentToTheLock() {
        Phone phone = settingsTab();
        // Opening the settings tab is expected to write this one-character request first.
        assertEquals("+", last()); // asks for the day-mode times

        phone.tap("swNightMode").tap("swAutoLockMode").tap("btnIncrease").tap("rbFull");
        // Autolock time starts one step below 60 seconds, so a single increase shows "60 sec".
        assertTrue(phone.texts(false).contains("60 sec"));
        phone.tap("lytAdvancedSettingsHeader").tap("swBuzzer").tap("btnPwmDecrease").tap("rbMotorTypeCoreless");
        assertTrue(phone.texts(false).containsAll(List.of("Medium", "Power Hold")));
        DeviceSettings stored = Database.getInstance().getBarrelSettings(MAC);
        // The order of the expected values follows the getters: delayed lock, autolock, buzzer,
        // time, type, power and motor.
        assertEquals(List.of(true, true, false, DeviceSettings.AutoLockTime.SEC60, DeviceSettings.AutoLockType.FULL,
                        DeviceSettings.MotorPower.MODERATE, DeviceSettings.MotorType.CORELESS),
                List.of(stored.getDelayedLock(), stored.getAutolock(), stored.getBuzzer(), stored.getAutolockTime(),
                        stored.getAutolockType(), stored.getMotorPower(), stored.getMotorType()));

        // An encrypted command carries the settings in clear: byte 15 is a hex digit (buzzer 1,
        // CCW 2, delayed lock 4, auto lock off 8), byte 16 the operation (1 = unlock), byte 17
        // auto-lock time, full, motor power, power hold and coreless bits.
        phone.tap("btnAdjustTurnNumber");
        // Worked example: delayed lock is on (4), buzzer and CCW are off and auto lock is on (no
        // 8), so the hex digit is 4.
        assertEquals("4" + "1" + (char) 0xA7, last().substring(15, 18));

        // The five-second wait outlasts the sending dialog, which would otherwise take the tap.
        phone.waitSeconds(5).tap("rbButtonModeB01"); // after the sending dialog
        // Button-mode frames go out in clear text and end in a newline, unlike the encrypted
        // commands.
        assertEquals("(B1)\n", last());
        assertTrue(phone.texts(false).contains("Button only locks\nUnlocking is possible only via the app or key."));
        // Switching to another tab and back must rebuild the screen with the same button mode.
        phone.tap("action_device_info").waitSeconds(0.5).tap("action_knob_settings").waitSeconds(0.5).tap("lytAdvancedSettingsHeader");
        assertTrue(phone.texts(false).contains("Button only locks\nUnlocking is possible only via the app or key."));
    }

    @Test
    public void dayModeShowsTheLocksIntervalsAndSendsTheEditedScheduleOnBack() {
        Phone phone = settingsTab();
        phone.tap("lytDayModes");
        // Before the lock has sent any interval, tapping day modes stays on the settings fragment.
        assertTrue(SettingsNavigationActivity.ActiveFragment instanceof DeviceSettingsFragment); // no times yet

        // Calls the receive entry directly, the same way BluetoothLeDiscovery hands on
        // notifications.
        CommunicationManager.GetInstance().onDataReceivedNew("<L476200001F>".getBytes());
        assertTrue(phone.texts(false).contains("Enabled"));
        phone.tap("lytDayModes");
        assertTrue(phone.texts(false).containsAll(List.of("07:30", "22:30")));

        phone.tap("btnSaturday").tap("lytFirstIntervalStart");
        TimePicker picker = phone.dialog().findViewById(R.id.tpDayMode);
        picker.setHour(8);
        picker.setMinute(0);
        // Back from the day-mode page sends the edited schedule as one L frame.
        phone.tap("btnApply").back();
        assertTrue(AppState.sent.contains("<L086200003F>"));

        CommunicationManager.GetInstance().onDataReceivedNew("<L100000000F>".getBytes()); // 10:00 to midnight
        assertTrue(phone.texts(false).contains("Enabled"));
        phone.tap("lytDayModes");
        assertTrue(((CompoundButton) phone.top().findViewById(R.id.swDayMode)).isChecked());
        phone.back();
        // An all-zero L frame turns the mode to Disabled.
        CommunicationManager.GetInstance().onDataReceivedNew("<L0000000000>".getBytes());
        assertTrue(phone.texts(false).contains("Disabled"));
    }

    /** The lock learned, connected and its battery sent, the settings tab open. */
    private Phone settingsTab() {
        // controlScreen learns the lock with H value 0000, and this reply repeats it with a
        // battery frame.
        Phone phone = AppState.controlScreen(MAC);
        AppState.lockSays(phone, "<%73><H:0000>");
        return phone.tap("btnSettings").waitSeconds(0.5).tap("action_knob_settings");
    }

    private String last() {
        // Null when nothing has been written since connectedLink cleared the list.
        return AppState.lastSent();
    }
}
