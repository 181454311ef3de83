/*
 * Creates, shares, saves, lists and deletes keypad one-time codes on a learned, connected lock.
 * Lock replies are injected as frames through AppState.lockSays, and each command the app writes
 * is read back as the last entry of AppState.sent. Codes are checked both in the database and in
 * the OTP records list, and deleting a keypad user must send one delete frame after the lock's
 * reply and end with a toast.
 */
package com.velvevex.smartlock.UserInterface.Control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.velvevex.smartlock.AppState;
import com.velvevex.smartlock.Database.Database;
import com.velvevex.smartlock.R;
import com.velvevex.smartlock.stubs.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class KeypadOtpTest {

    private static final String MAC = "AA:BB:CC:DD:EE:01";

    @Before
    public void setUp() {
        AppState.reset();
    }

    @Test
    public void aGuestCodeIsCreatedSharedSavedListedAndDeleted() {
        Phone phone = AppState.usersTab(MAC).tap("lytOTP").waitSeconds(0.5);
        // The lock's user list reply; without it lstUsers has no row to tap.
        AppState.lockSays(phone, "<O27:DDEEFF:0100>");
        phone.tapRow("lstUsers", 0).waitSeconds(0.5);
        ListView roles = phone.top().findViewById(R.id.lstOtpUserTypes);
        // Five user roles are offered, with Runner in the last position.
        assertEquals(5, roles.getCount());
        assertEquals("Runner", ((KeypadOtpUser) roles.getItemAtPosition(4)).Label);

        phone.tapRow("lstOtpUserTypes", 0).waitSeconds(0.5);
        // Choosing a role writes "?" to ask the lock for the allowed time span.
        assertEquals("?", AppState.lastSent());
        AppState.lockSays(phone, "<Z1411>");
        // The span reply is shown as 14:00 - 11:00.
        assertTrue(phone.texts(false).contains("14:00 - 11:00"));
        phone.tap("btnCreate");
        // Create writes back the same span frame that the lock sent.
        assertEquals("<Z1411>", AppState.lastSent());
        String code = ((TextView) phone.dialog().findViewById(R.id.txtCode)).getText().toString();
        assertTrue(code.matches("\\d{8}"));
        Map<String, String> saved = Database.getInstance().getOtpRecords(MAC).get(0);
        String today = new SimpleDateFormat("dd.MM.yyyy").format(new Date());
        // The tag is saved as the translation key, not the word, and the start is today at 14:00.
        assertEquals(List.of("actGuest", code, today + " 14:00"), List.of(saved.get("user_tag"), saved.get("otp_code"), saved.get("user_start")));
        phone.tap("btnShare");
        // The share intent goes out wrapped in a chooser, so the real intent is its EXTRA_INTENT.
        Intent share = phone.outside.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains(code));

        phone.back().back().back().tap("lytOtpRecords").waitSeconds(0.5);
        assertEquals(List.of("Guest", code), phone.texts(false).subList(0, 2));
        ListView records = phone.top().findViewById(R.id.listOtpRecord);
        // The long click is fired through the list's listener, and button2 then confirms the
        // deletion.
        records.getOnItemLongClickListener().onItemLongClick(records, records.getChildAt(0), 0, 0);
        phone.tap("button2");
        assertEquals(0, records.getCount());
        assertEquals(0, Database.getInstance().getOtpRecords(MAC).size());

        phone.back().tap("lytOTP").waitSeconds(0.5);
        AppState.lockSays(phone, "<O27:DDEEFF:0100>");
        // A second code is created and closed without sharing.
        phone.tapRow("lstUsers", 0).waitSeconds(0.5).tapRow("lstOtpUserTypes", 0).waitSeconds(0.5).tap("btnCreate").tap("btnClose");
        // A third code is created with an indefinite start.
        phone.tap("txtTimeSpanStart").tap("time_indefinite").tap("btnCreate");
        List<? extends Map<String, String>> records2 = Database.getInstance().getOtpRecords(MAC);
        assertEquals(2, records2.size());
        // Only the code with a timed start begins today; the indefinite one does not.
        assertEquals(1, records2.stream().filter(r -> r.get("user_start").startsWith(today)).count());
        // Deleting the user first needs the lock's DELS reply before the app writes its delete
        // frame.
        phone.back().back().awayAndBack().tap("btnDelete").tap("btnOkay");
        AppState.lockSays(phone, "<DELS>");
        assertEquals("[D27]\n", AppState.lastSent());
        AppState.lockSays(phone, "<DOK>");
        assertEquals("User deleted", phone.newToast());
    }
}
