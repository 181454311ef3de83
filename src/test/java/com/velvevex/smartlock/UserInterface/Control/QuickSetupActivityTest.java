/*
 * Walks the quick-setup wizard end to end on a Robolectric phone. Each test reaches the wizard
 * through wizard(), then taps its buttons in order with waits between them. After each step it
 * checks the screen texts, the drawable an ImageView was built from via picture(), the motor
 * direction saved in the database, and the commands written, which sent() reduces to operation
 * letters. Every test starts from AppState.reset().
 */
package com.velvevex.smartlock.UserInterface.Control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import com.velvevex.smartlock.AppState;
import com.velvevex.smartlock.Database.Database;
import com.velvevex.smartlock.R;
import com.velvevex.smartlock.UtopicApi.DeviceSettings;
import com.velvevex.smartlock.stubs.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QuickSetupActivityTest {

    /**
     * The lock's MAC; the database is queried for its barrel settings under this id.
     */
    static final String MAC = "AA:BB:CC:DD:EE:01";

    @Before
    public void setUp() {
        AppState.reset();
    }

    @Test
    public void rightTurningLockIsAdjustedTestedAndSetUp() {
        // With H value "0000", a successful lock test leads straight to the Result screen. With
        // "E0KS" in the next test, the wizard asks for the key instead.
        Phone phone = wizard("0000");
        assertTrue(phone.top() instanceof QuickSetupActivity);
        assertEquals(List.of("Make sure the lock is mounted correctly on the door before you continue.", "Cancel", "Continue"),
                phone.texts(false));

        // The two direction buttons store opposite values: right gives CCW here, and left gives CW
        // in the next test.
        phone.tap("btnMontageOk").waitSeconds(1).tap("btnSetLockingDirectionRight").waitSeconds(1);
        assertEquals(DeviceSettings.MotorDirection.CCW, Database.getInstance().getBarrelSettings(MAC).getMotorDirection());
        assertEquals(R.drawable.qs_right_open, picture(phone, R.id.imgOpenDoor));
        phone.tap("btnOpenDoor");
        assertEquals(List.of("Adjusting the number of turns, please wait…"), phone.texts(false));
        // The 17.5 seconds cover the turn adjustment before the lock test can be started.
        phone.waitSeconds(17.5).tap("btnTestLockStart").waitSeconds(5);
        assertEquals("Is the door locked?", phone.texts(false).get(0));
        phone.tap("btnTestLockCheckOk").waitSeconds(2);
        assertEquals(List.of("Result"), phone.texts(false));
        assertEquals(R.drawable.qs_right_lock_success, picture(phone, R.id.imgResult));
        // In order, these are two information requests, three turn adjustments, two full locks and
        // three unlocks, as named in sent()'s comment.
        assertEquals(List.of("D", "D", "4", "4", "4", "2", "2", "1", "1", "1"), sent());

        phone.tap("btnResult");
        assertTrue(phone.top() instanceof ControlNavigationActivity);
    }

    @Test
    public void lockWithKeyIsTestedWithTheKeyAndAFailureRestartsTheWizard() {
        Phone phone = wizard("E0KS");
        phone.tap("btnMontageOk").waitSeconds(1).tap("btnSetLockingDirectionLeft").waitSeconds(1);
        assertEquals(DeviceSettings.MotorDirection.CW, Database.getInstance().getBarrelSettings(MAC).getMotorDirection());
        phone.tap("btnOpenDoor").waitSeconds(17.5).tap("btnTestLockStart").waitSeconds(5).tap("btnTestLockCheckOk").waitSeconds(2);
        assertEquals("Insert the key into the lock.", phone.texts(false).get(0));

        // Clearing the record here limits the next check to what the key steps write.
        AppState.sent.clear();
        phone.tap("btnKeyIn").waitSeconds(3).tap("btnKeyOutAndRotateOk").waitSeconds(12);
        // The three "(.)\r" entries are not 19 characters long, so sent() keeps them whole. They
        // are followed by three unlocks and three full locks.
        assertEquals(List.of("(.)\r", "(.)\r", "(.)\r", "1", "1", "1", "2", "2", "2"), sent());
        assertEquals("Is the door locked now?", phone.texts(false).get(0));

        // Saying the door is not locked shows the left-hand failure picture. Restarting then goes
        // back to the mounting prompt.
        phone.tap("btnKeyAskForLockedWrong").waitSeconds(1);
        assertEquals(R.drawable.qs_left_lock_fail, picture(phone, R.id.imgTestResultError));
        phone.tap("btnRestartTest").waitSeconds(1);
        assertTrue(phone.texts(false).get(0).startsWith("Make sure the lock is mounted"));
    }

    /** The lock learned, connected, its H value sent, then the settings tab's setup-wizard row tapped. */
    private Phone wizard(String hValue) {
        Phone phone = AppState.controlScreen(MAC);
        AppState.lockSays(phone, "<%73><H:" + hValue + ">");
        phone.tap("btnSettings").waitSeconds(0.5).tap("action_knob_settings");
        // Clearing just before the wizard opens means sent() starts with the wizard's own
        // commands, not those of connecting or of the settings screens.
        AppState.sent.clear();
        return phone.tap("lytSetupWizard");
    }

    /** What the app wrote since; an encrypted command by its operation, in clear in byte 16: D information, 4 adjust turns, 2 lock full, 1 unlock. */
    private static List<String> sent() {
        List<String> sent = new ArrayList<>();
        // A command of exactly 19 characters becomes its character at index 16, and any other
        // length is kept whole. For example, "(.)\r" is listed as itself.
        for (String command : AppState.sent)
            sent.add(command.length() == 19 ? String.valueOf(command.charAt(16)) : command);
        return sent;
    }

    private static int picture(Phone phone, int id) {
        // getCreatedFromResId on the drawable's shadow returns the resource id it came from, so it
        // can be compared with R.drawable constants. The view must be an ImageView on the top
        // activity, or the cast throws.
        return shadowOf(((ImageView) phone.top().findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
