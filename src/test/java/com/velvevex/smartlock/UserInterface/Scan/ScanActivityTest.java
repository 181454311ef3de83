/*
 * Covers the scan screen. One test checks the list of learned locks against the list of new locks,
 * which is sorted by signal strength with a bar picture per row. Another checks that the favourite
 * is connected at start only with auto connection on. A third checks that location permission
 * denied before is asked for again. rows() and bars() read each list row by building its view from
 * the adapter.
 */
package com.velvevex.smartlock.UserInterface.Scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.ImageView;
import android.widget.ListView;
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
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {

    @Before
    public void setUp() {
        AppState.reset();
    }

    @Test
    public void listsTheLocksStrongestFirstWithTheirBarsAndTogglesRecordedAndNew() {
        // This learned lock is not advertised, yet it is listed.
        AppState.learnedLock("AA:BB:CC:DD:EE:05", "Home");
        // Of the four advertised devices, the one named Speaker is left out of the new list,
        // although its -40 is the strongest signal.
        new LockStandIn().advertise("UM Garage", "AA:BB:CC:DD:EE:02", -66).advertise("Speaker", "AA:BB:CC:DD:EE:03", -40)
                .advertise("UTOPIC Door", "AA:BB:CC:DD:EE:01", -48).advertise("UTOPIC Far", "AA:BB:CC:DD:EE:04", -85);
        Phone phone = new Phone().launch().waitSeconds(1);
        assertTrue(phone.top() instanceof ScanActivity);
        assertEquals(List.of("Home"), rows(phone, R.id.txtName));

        phone.tap("btnRecognized");
        // The new list is sorted strongest first: -48, -66, then -85.
        assertEquals(List.of("AA:BB:CC:DD:EE:01", "AA:BB:CC:DD:EE:02", "AA:BB:CC:DD:EE:04"), rows(phone, R.id.txtMacId));
        // Those signals give bar pictures 4, 2 and 0.
        assertEquals(List.of(R.drawable.signalpower_4, R.drawable.signalpower_2, R.drawable.signalpower_0), bars(phone));

        // A second tap switches back to the learned locks.
        phone.tap("btnRecognized");
        assertEquals(List.of("Home"), rows(phone, R.id.txtName));
    }

    @Test
    public void connectsToTheFavouriteLockOnlyWhenAutoConnectionIsOn() {
        AppState.learnedLock("AA:BB:CC:DD:EE:01", "Front door");
        SharedPreferencesControl.setDefaults(SharedPreferencesControl.FAVORITE_DEVICE_MAC_ID, "AA:BB:CC:DD:EE:01", Globals.APP_CONTEXT);
        SharedPreferencesControl.setDefaultsB(SharedPreferencesControl.AUTO_CONNECTION, false, Globals.APP_CONTEXT);
        new LockStandIn().advertise("UTOPIC Door", "AA:BB:CC:DD:EE:01", -48);
        Phone phone = new Phone().launch().waitSeconds(1);
        assertTrue(phone.top() instanceof ScanActivity);
        // With auto connection off, the favourite is only listed and no connection opens.
        assertEquals(List.of("Front door"), rows(phone, R.id.txtName));

        // The lock and favourite set above survive this reset, since with auto connection on the
        // next launch goes straight to the control screen.
        AppState.reset();
        SharedPreferencesControl.setDefaultsB(SharedPreferencesControl.AUTO_CONNECTION, true, Globals.APP_CONTEXT);
        phone = new Phone().launch().waitSeconds(1);
        assertTrue(phone.top() instanceof ControlNavigationActivity);
    }

    @Test
    public void locationDeniedBeforeIsAskedForAgain() {
        AppState.returningUser();
        Phone phone = new Phone();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        // Denied permissions that ask for a rationale lead the scan screen to request both
        // location permissions again, coarse first.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, true);
        phone.launch().waitSeconds(1);
        assertTrue(phone.top() instanceof ScanActivity);
        assertEquals(List.of(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION),
                List.of(shadowOf(phone.top()).getLastRequestedPermission().requestedPermissions));
    }

    static List<String> rows(Phone phone, int id) {
        ListView list = phone.top().findViewById(R.id.lstDevices);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
        return rows;
    }

    static List<Integer> bars(Phone phone) {
        ListView list = phone.top().findViewById(R.id.lstDevices);
        List<Integer> bars = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            bars.add(shadowOf(((ImageView) list.getAdapter().getView(i, null, list).findViewById(R.id.imgRssi)).getDrawable()).getCreatedFromResId());
        return bars;
    }
}
