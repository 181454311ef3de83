/*
 * Tests the one-time-code flow for a user who has no learned lock. The first test scans from the
 * scan screen and picks up a code from the clipboard. It then tries the code on the locks it
 * found, strongest signal first, and reports acceptance. The second test opens the activity
 * straight from an intent with a found-device list and feeds failure answers. until() is needed
 * because the app's steps run on a real-time timer that posts to the main looper.
 */
package com.velvevex.smartlock.UserInterface.OtpUser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.velvevex.smartlock.AppState;
import com.velvevex.smartlock.Communication.CommunicationManager;
import com.velvevex.smartlock.R;
import com.velvevex.smartlock.UserInterface.Scan.ScanActivity;
import com.velvevex.smartlock.Utility.Globals;
import com.velvevex.smartlock.stubs.LockStandIn;
import com.velvevex.smartlock.stubs.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class OtpUserActivityTest {

    /**
     * CODE has 17 characters; a code one character shorter is rejected before any connection.
     */
    static final String MAC = "AA:BB:CC:DD:EE:01", CODE = "0123456789ABCDEF0";

    @Before
    public void setUp() {
        AppState.reset();
        // returningUser() makes each launch land on the scan screen.
        AppState.returningUser();
    }

    @Test
    public void aPastedCodeIsTriedOnEachNearbyLockNearestFirstAndReportsAcceptance() throws Exception {
        LockStandIn lock = new LockStandIn();
        // Nothing is advertised yet, so after the 8.5-second scan the app stays on the scan screen
        // with the no-device toast.
        Phone phone = new Phone().launch().waitSeconds(1).tap("btnUseOtpCode").waitSeconds(8.5);
        assertTrue(phone.top() instanceof ScanActivity);
        assertEquals("Hiçbir cihaz bulunamadı", phone.newToast());

        // The lock at MAC, at -48, is stronger than the one at -66.
        lock.advertise("UM Garage", "AA:BB:CC:DD:EE:02", -66).advertise("UTOPIC Door", MAC, -48);
        ((ClipboardManager) Globals.APP_CONTEXT.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("", "Your code: " + CODE + " (Door)"));
        phone.tap("btnUseOtpCode").waitSeconds(8.5);
        assertTrue(phone.top() instanceof OtpUserActivity);
        assertTrue(phone.texts(true).contains("A code was found on the clipboard. Do you want to use it?"));
        phone.tap("btnOkay");
        assertEquals(CODE, ((TextView) phone.top().findViewById(R.id.edtOtpCode)).getText().toString());
        // Dropping the first character leaves 16 characters. No connection is opened and no dialog
        // shows.
        phone.type("edtOtpCode", CODE.substring(1)).tap("btnStartOtp");
        // A condition that is never true just waits the full half second in real time.
        until(phone, () -> false, 0.5);
        assertEquals(List.of(), lock.connections());
        assertNull(phone.dialog());

        phone.type("edtOtpCode", CODE).tap("btnStartOtp");
        until(phone, () -> lock.connections().size() == 2, 12);
        // The stronger lock, at -48, is connected first, then the one at -66.
        assertEquals(List.of(MAC, "AA:BB:CC:DD:EE:02"), lock.connections());
        assertEquals(List.of("Applying…"), phone.texts(true));

        // The blank service stops the link; a link as if the service had been found takes the code.
        phone.waitSeconds(1);
        AppState.connectedLink("AA:BB:CC:DD:EE:02");
        // The code is written to the lock wrapped in angle brackets.
        until(phone, () -> ("<" + CODE + ">").equals(AppState.lastSent()), 5);
        // The lock's OPB answer leads to the Successful dialog.
        CommunicationManager.GetInstance().onDataReceivedNew("<OPB>".getBytes());
        until(phone, () -> phone.dialog() != null && phone.texts(true).contains("Successful"), 5);
        assertTrue(phone.texts(true).contains("The code was accepted. You can now use the lock."));
        phone.tap("btnOkay");
        assertTrue(phone.top() instanceof ScanActivity);
    }

    @Test
    public void anUnknownCodeADeniedCodeAndNoAnswerAreReported() throws Exception {
        Phone phone = new Phone().launch().waitSeconds(1);
        // Each run holds the lock's answer, the message expected in the failure dialog, and the
        // button that closes it. The empty answer is sent as "<>" and is dismissed with Cancel.
        String[][] runs = {{"NOID", "The code is invalid.", "btnOkay"}, {"DND", "The lock rejected this code.", "btnOkay"},
                {"", "The lock was not found. Make sure you are close to it.", "btnCancel"}};
        for (String[] run : runs) {
            AppState.connectedLink(MAC);
            // Starting OtpUserActivity with mBleOtpFoundDevices skips the scan and tries only MAC.
            phone.start(new Intent(Globals.APP_CONTEXT, OtpUserActivity.class)
                    .putStringArrayListExtra("mBleOtpFoundDevices", new ArrayList<>(List.of(MAC))));
            phone.type("edtOtpCode", CODE).tap("btnStartOtp");
            until(phone, () -> ("<" + CODE + ">").equals(AppState.lastSent()), 5);
            CommunicationManager.GetInstance().onDataReceivedNew(("<" + run[0] + ">").getBytes());
            // The 15-second limit leaves time for the case where the lock gives no answer.
            until(phone, () -> phone.dialog() != null && phone.texts(true).contains("Failed"), 15);
            assertTrue(run[0], phone.texts(true).contains(run[1]));
            phone.tap(run[2]);
            assertTrue(phone.top() instanceof ScanActivity);
        }
    }

    /** The app steps on a java.util.Timer in real time; the main looper runs what it posts. */
    private static void until(Phone phone, BooleanSupplier done, double seconds) throws InterruptedException {
        // Each round sleeps 50 ms of real time, then advances the looper by 0.05 s. So seconds
        // times 20 rounds cover the limit; 12 seconds allow up to 240 rounds. The loop stops early
        // once done is true. It does not fail on timeout; the assertions after it do.
        for (int i = 0; i < seconds * 20 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            phone.waitSeconds(0.05);
        }
    }
}
