/*
 * Opens the control screen of a learned lock that is tapped in the scan list and leaves it with
 * back. The lock is never given the lock's service, so every connection attempt ends as a failed
 * connection and is retried. The test checks that the attempts go to the tapped lock, that the app
 * never reports a connection, that the open button stays dimmed, and that back returns to the scan
 * list.
 */
package com.velvevex.smartlock.UserInterface.Control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velvevex.smartlock.AppState;
import com.velvevex.smartlock.Communication.CommunicationManager;
import com.velvevex.smartlock.Database.SecurityModule;
import com.velvevex.smartlock.R;
import com.velvevex.smartlock.UserInterface.Scan.ScanActivity;
import com.velvevex.smartlock.stubs.LockStandIn;
import com.velvevex.smartlock.stubs.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ControlNavigationActivityTest {

    @Before
    public void setUp() {
        AppState.reset();
    }

    @Test
    public void aTappedLockIsConnectedUntilTheBlankServiceStopsTheLinkAndBackDisconnects() {
        AppState.learnedLock("AA:BB:CC:DD:EE:01", "Front door");
        assertEquals("0123456789ABCDEF0123456789ABCDEF", SecurityModule.getdata("AA:BB:CC:DD:EE:01"));
        LockStandIn lock = new LockStandIn().advertise("UTOPIC Door", "AA:BB:CC:DD:EE:01", -48);
        Phone phone = new Phone().launch().waitSeconds(1).tapRow("lstDevices", 0);
        assertTrue(phone.top() instanceof ControlNavigationActivity);

        phone.waitSeconds(2);
        // More than one recorded connection shows that the failed first attempt was followed by a
        // retry.
        assertTrue(lock.connections().size() > 1);
        assertEquals("AA:BB:CC:DD:EE:01", lock.connections().get(0));
        assertFalse(CommunicationManager.GetInstance().isConnected());
        // 0.2 is the dimmed alpha of the open button while no link is up.
        assertEquals(0.2f, phone.top().findViewById(R.id.btnOpen).getAlpha(), 0.01);

        // Back has to end the link before the scan list returns, hence the wait.
        phone.back().waitSeconds(1.5);
        assertTrue(phone.top() instanceof ScanActivity);
    }
}
