/*
 * Covers the settings screen of a learned, connected lock. settingsOf() feeds the lock's type and
 * version to the control screen before opening settings. Device info is then checked for the
 * lock's data, encoder command, favourite flag, renaming and deletion. The software-version row is
 * checked to open the update screen depending on the reported version.
 */
package com.velvevex.smartlock.UserInterface.Control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.velvevex.smartlock.AppState;
import com.velvevex.smartlock.Database.Database;
import com.velvevex.smartlock.Database.SharedPreferencesControl;
import com.velvevex.smartlock.UserInterface.Scan.ScanActivity;
import com.velvevex.smartlock.Utility.Globals;
import com.velvevex.smartlock.Utility.TranslationManager;
import com.velvevex.smartlock.stubs.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsNavigationActivityTest {

    private static final String MAC = "AA:BB:CC:DD:EE:01";

    @Before
    public void setUp() {
        AppState.reset();
    }

    /** The learned, connected lock's settings screen, after the lock told the control screen type and version. */
    private Phone settingsOf(String typeVersion) {
        Phone phone = AppState.controlScreen(MAC).awayAndBack();
        // The type,version pair shows split at the comma: "NM,90" gives the texts "NM" and "90".
        // "U05" gives the user count 5 that device info shows later.
        AppState.lockSays(phone, "<%73><U05><V:" + typeVersion + ">");
        return phone.tap("btnSettings").waitSeconds(0.5);
    }

    @Test
    public void deviceInfoShowsTheLockRenamesFavouritesEnablesTheEncoderAndDeletes() {
        Phone phone = settingsOf("NM,90");
        assertTrue(phone.top() instanceof SettingsNavigationActivity);
        phone.awayAndBack();
        AppState.lockSays(phone, "%7>"); // the tail of a broken frame
        AppState.lockSays(phone, "<U07><C0100>");
        List<String> texts = phone.texts(false);
        assertTrue(texts.toString(), texts.containsAll(List.of("Front door", "NM", "90", "%73", "7", "256")));
        // After a trip to the users tab, device info shows 5 and not the 7 the settings screen
        // received.
        phone.tap("action_users").waitSeconds(0.5).tap("action_device_info").waitSeconds(0.5);
        assertTrue(phone.texts(false).contains("5")); // the count the control screen got

        phone.tap("btnEncoderEnable");
        assertEquals("(E1)\n", AppState.lastSent());

        phone.tap("swFavorite");
        assertEquals(MAC, SharedPreferencesControl.getDefaultS("FAVORITE_DEVICE_MAC_ID", Globals.APP_CONTEXT, ""));

        // The name is typed with spaces around it and saved trimmed, as "Back door".
        phone.tap("lytInfoUserName").type("edtDeviceName", " Back door ").tap("btnConfirm").waitSeconds(0.5);
        assertEquals("Back door", Database.getInstance().getBarrelTagByID(MAC));
        // Going back from the rename view returns to device info, which now lists the new name.
        phone.back().waitSeconds(0.5);
        assertTrue(SettingsNavigationActivity.ActiveFragment instanceof DeviceInfoFragment);
        assertTrue(phone.texts(false).contains("Back door"));

        // Confirming the delete removes the lock's record and ends on the scan screen.
        phone.tap("btnDeleteDevice").tap("btnOkay").waitSeconds(1);
        assertFalse(Database.getInstance().isBarrelIDRecorded(MAC));
        assertTrue(phone.top() instanceof ScanActivity);
    }

    @Test
    public void theVersionRowOpensTheUpdateOnlyForNmAbove87AndWithNoFirmwareSaysAlreadyUpdated() {
        // With version 87, the row opens no update. A dialog shows the incompatibility word as its
        // second text, and it must be dismissed with btnOkay.
        Phone phone = settingsOf("NM,87").tap("lytSoftwareVersion");
        assertEquals(TranslationManager.getInstance().getWord("actVersionIsNotCompitible"), phone.texts(true).get(1));
        phone.tap("btnOkay");

        // Once the lock reports 90, the same row opens the update fragment. It lists the version
        // and the already-updated word, and no start button text.
        AppState.lockSays(phone, "<V:NM,90>");
        phone.tap("lytSoftwareVersion").waitSeconds(0.5);
        assertTrue(SettingsNavigationActivity.ActiveFragment instanceof DeviceUpdateFragment);
        List<String> texts = phone.texts(false);
        assertTrue(texts.toString(), texts.contains("NM,90"));
        assertTrue(texts.toString(), texts.contains(TranslationManager.getInstance().getWord("actAlreadyUpdated")));
        assertFalse(texts.contains(TranslationManager.getInstance().getWord("actStart")));
    }
}
