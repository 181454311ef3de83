package com.velvevex.smartlock.UserInterface.Control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;

import com.velvevex.smartlock.AppState;
import com.velvevex.smartlock.Communication.CommunicationManager;
import com.velvevex.smartlock.Database.Database;
import com.velvevex.smartlock.Database.SharedPreferencesControl;
import com.velvevex.smartlock.UserInterface.Scan.ScanActivity;
import com.velvevex.smartlock.Utility.Globals;
import com.velvevex.smartlock.Utility.TranslationManager;
import com.velvevex.smartlock.stubs.LockStandIn;
import com.velvevex.smartlock.stubs.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsNavigationActivityTest {

    private static final String MAC = "AA:BB:CC:DD:EE:01";
    private BluetoothGatt gatt;

    @Before
    public void setUp() {
        AppState.reset();
    }

    /** The learned, connected lock's settings screen, after the lock told the control screen type and version. */
    private Phone settingsOf(String typeVersion) {
        AppState.learnedLock(MAC, "Front door");
        new LockStandIn().advertise("UTOPIC Door", MAC, -48);
        Phone phone = new Phone().launch().waitSeconds(1);
        gatt = AppState.connectedLink(MAC);
        phone.tapRow("lstDevices", 0);
        lockSays("<%73><V:" + typeVersion + ">");
        return phone.tap("btnSettings").waitSeconds(0.5);
    }

    private static void lockSays(String frames) {
        CommunicationManager.GetInstance().onDataReceivedNew(frames.getBytes());
    }

    @Test
    public void deviceInfoShowsTheLockRenamesFavouritesEnablesTheEncoderAndDeletes() {
        Phone phone = settingsOf("NM,90");
        assertTrue(phone.top() instanceof SettingsNavigationActivity);
        lockSays("<U07><C0100>");
        List<String> texts = phone.texts(false);
        assertTrue(texts.toString(), texts.containsAll(List.of("Front door", "NM", "90", "%73", "7", "256")));

        phone.tap("btnEncoderEnable");
        assertEquals("(E1)\n", new String(shadowOf(gatt).getLatestWrittenBytes()));

        phone.tap("swFavorite");
        assertEquals(MAC, SharedPreferencesControl.getDefaultS("FAVORITE_DEVICE_MAC_ID", Globals.APP_CONTEXT, ""));

        phone.tap("lytInfoUserName").type("edtDeviceName", " Back door ").tap("btnConfirm").waitSeconds(0.5);
        assertEquals("Back door", Database.getInstance().getBarrelTagByID(MAC));
        assertTrue(phone.texts(false).contains("Back door"));

        phone.tap("btnDeleteDevice").tap("btnOkay").waitSeconds(1);
        assertFalse(Database.getInstance().isBarrelIDRecorded(MAC));
        assertTrue(phone.top() instanceof ScanActivity);
    }

    @Test
    public void theVersionRowOpensTheUpdateOnlyForNmAbove87AndWithNoFirmwareSaysAlreadyUpdated() {
        Phone phone = settingsOf("NM,87").tap("lytSoftwareVersion");
        assertEquals(TranslationManager.getInstance().getWord("actVersionIsNotCompitible"), phone.texts(true).get(1));
        phone.tap("btnOkay");

        lockSays("<V:NM,90>");
        phone.tap("lytSoftwareVersion").waitSeconds(0.5);
        assertTrue(SettingsNavigationActivity.ActiveFragment instanceof DeviceUpdateFragment);
        List<String> texts = phone.texts(false);
        assertTrue(texts.toString(), texts.contains("NM,90"));
        assertTrue(texts.toString(), texts.contains(TranslationManager.getInstance().getWord("actAlreadyUpdated")));
        assertFalse(texts.contains(TranslationManager.getInstance().getWord("actStart")));
    }
}
