/*
 * Runs through the users tab of one learned lock in a single test. It lists users from the lock's
 * answer and reads and applies one user's time limits. It then renames and deletes that user,
 * deletes all users, and creates and shares a one-time code. Last, it adds a device and checks
 * that the waiting dialog closes.
 */
package com.velvevex.smartlock.UserInterface.Control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.velvevex.smartlock.AppState;
import com.velvevex.smartlock.Database.Database;
import com.velvevex.smartlock.R;
import com.velvevex.smartlock.stubs.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UsersMainFragmentTest {

    private static final String MAC = "AA:BB:CC:DD:EE:01";

    @Before
    public void setUp() {
        AppState.reset();
    }

    @Test
    public void listsRenamesLimitsAndDeletesUsersAddsOneAndSharesAMobileCode() {
        Phone phone = AppState.usersTab(MAC);
        assertEquals(List.of("Authorized Devices", "Add New Device", "Generate One-Time Code", "Code History", "Delete All Devices"),
                phone.texts(false).subList(0, 5));

        phone.tap("lytUsers").waitSeconds(0.5).awayAndBack();
        // Each row pairs the user number without leading zeros with a name: 01 shows as "Admin"
        // and 02 as "NONAME".
        AppState.lockSays(phone, "<U01:A1B2C3><U02:112233>");
        assertEquals(List.of("1", "Admin", "2", "NONAME"), phone.texts(false).subList(0, 4));

        // Row 1 is user 2, so the app asks the lock for that user's settings with "[S02]\n".
        phone.tapRow("lstUsers", 1).waitSeconds(0.5);
        assertEquals("[S02]\n", AppState.lastSent());
        AppState.lockSays(phone, "<S:7F100205008718>");
        assertTrue(phone.texts(false).containsAll(List.of("12.06.2001", "06.01.2000", "07:30", "18:00")));
        // Apply writes the shown settings back for user 02 in the exact form the assertion
        // expects.
        phone.tap("btnApply").waitSeconds(1.5);
        assertEquals("<S:02FF1206010601008718>", AppState.lastSent());

        // The name is stored trimmed, under the user number without leading zeros, "2".
        phone.tap("lytUserName").type("edtUserName", " Anna ").tap("btnConfirm").waitSeconds(0.5);
        assertEquals("Anna", Database.getInstance().getDeviceUserName(MAC, "2"));
        assertTrue(phone.texts(false).contains("Anna"));

        // Deleting takes two lock answers. After the lock's DELS, the app sends "[D02]\n". After
        // DOK, the toast appears and the database holds one user.
        phone.tap("btnDeleteUser").tap("btnOkay");
        AppState.lockSays(phone, "<DELS>");
        assertEquals("[D02]\n", AppState.lastSent());
        AppState.lockSays(phone, "<DOK>");
        assertEquals("User deleted", phone.newToast());
        assertEquals(1, Database.getInstance().getAllUsers(MAC).size());

        // Deleting all users empties the database here without any lock answer.
        phone.back().tap("btnDeleteAllUsers").tap("btnOkay");
        assertEquals(0, Database.getInstance().getAllUsers(MAC).size());

        phone.tap("lytOTP").waitSeconds(0.5);
        // After the lock's O28 answer, applying settings to row 0 yields a 17-character code. The
        // stored counter for user "40" becomes "9".
        AppState.lockSays(phone, "<O28:AABBCC:0700>");
        phone.tapRow("lstUsers", 0).waitSeconds(0.5);
        AppState.lockSays(phone, "<S:7F000000000000>");
        phone.tap("btnApply").waitSeconds(2);
        String code = ((TextView) phone.dialog().findViewById(R.id.txtCode)).getText().toString();
        assertEquals(17, code.length());
        assertEquals("9", Database.getInstance().getDeviceUserCounter(MAC, "40"));
        phone.tap("btnShare");
        // The first outgoing intent wraps the share intent in EXTRA_INTENT, and that intent's text
        // contains the code.
        Intent share = phone.outside.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains(code));

        // Adding a device sends a command starting with "<" and opens a dialog. With no lock
        // answer, the dialog is gone after four seconds.
        phone.back().back().tap("lytAddNewUser").tap("btnAddNewUser");
        assertTrue(AppState.lastSent().startsWith("<"));
        assertTrue(phone.dialog() != null);
        phone.waitSeconds(4);
        assertNull(phone.dialog());
    }
}
