/*
 * Checks the naming step for a newly found lock. Setup advertises one new lock. A test picks it
 * from the new-lock list, tries blank, taken and free names, and ends on the control screen. A
 * second test checks that the first lock becomes the favourite.
 */
package com.velvevex.smartlock.UserInterface.Scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.velvevex.smartlock.AppState;
import com.velvevex.smartlock.Database.SharedPreferencesControl;
import com.velvevex.smartlock.R;
import com.velvevex.smartlock.UserInterface.Control.ControlNavigationActivity;
import com.velvevex.smartlock.Utility.Globals;
import com.velvevex.smartlock.stubs.LockStandIn;
import com.velvevex.smartlock.stubs.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceNamingActivityTest {

    @Before
    public void setUp() {
        AppState.reset();
        // Every test sees this single new lock at -50, so it is row 0 of the new-lock list.
        new LockStandIn().advertise("UTOPIC New", "AA:BB:CC:DD:EE:01", -50);
    }

    @Test
    public void aNewLockGetsAFreeNameAndOpensTheControlScreen() {
        // The learned lock named "Home" makes that name taken.
        AppState.learnedLock("AA:BB:CC:DD:EE:09", "Home");
        Phone phone = new Phone().launch().waitSeconds(1).tap("btnRecognized").tapRow("lstDevices", 0);
        assertTrue(phone.top() instanceof DeviceNamingActivity);

        // A blank name keeps the naming screen and shows no toast.
        phone.type("edtDeviceName", "   ").tap("btnStartRecognition");
        assertTrue(phone.top() instanceof DeviceNamingActivity);
        assertNull(phone.newToast());

        // " Home " clashes with "Home" after trimming and gets the in-use toast.
        phone.type("edtDeviceName", " Home ").tap("btnStartRecognition");
        assertTrue(phone.top() instanceof DeviceNamingActivity);
        assertEquals("This name is already in use.", phone.newToast());

        // A free name is saved trimmed and opens the control screen under it.
        phone.type("edtDeviceName", " Front door ").tap("btnStartRecognition");
        assertTrue(phone.top() instanceof ControlNavigationActivity);
        assertEquals("Front door", ((TextView) phone.top().findViewById(R.id.txtDeviceName)).getText().toString());
        // With "Home" already learned, the new lock does not become the favourite.
        assertEquals("", SharedPreferencesControl.getDefaultS(SharedPreferencesControl.FAVORITE_DEVICE_MAC_ID, Globals.APP_CONTEXT));
    }

    @Test
    public void theFirstLockBecomesTheFavourite() {
        AppState.returningUser();
        // With no lock learned before, tapping the row already makes this lock the favourite,
        // before any name is entered.
        new Phone().launch().waitSeconds(1).tap("btnRecognized").tapRow("lstDevices", 0);
        assertEquals("AA:BB:CC:DD:EE:01", SharedPreferencesControl.getDefaultS(SharedPreferencesControl.FAVORITE_DEVICE_MAC_ID, Globals.APP_CONTEXT));
    }
}
