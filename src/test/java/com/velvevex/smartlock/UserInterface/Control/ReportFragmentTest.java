/*
 * Checks that lock log entries reach the report list as rows with user, time and date texts. It
 * also checks that the next page is asked for once the list is scrolled to its last row and stops.
 */
package com.velvevex.smartlock.UserInterface.Control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.AbsListView;
import android.widget.ListView;

import com.velvevex.smartlock.AppState;
import com.velvevex.smartlock.Communication.CommunicationManager;
import com.velvevex.smartlock.R;
import com.velvevex.smartlock.stubs.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReportFragmentTest {

    @Before
    public void setUp() {
        AppState.reset();
    }

    @Test
    public void theLockLogShowsAsRowsAndTheNextPageIsAskedAtTheEnd() {
        Phone phone = AppState.controlScreen("AA:BB:CC:DD:EE:01").tap("btnSettings").waitSeconds(0.5).tap("action_reports").waitSeconds(0.5).awayAndBack();
        assertTrue(SettingsNavigationActivity.ActiveFragment instanceof ReportFragment);

        // For example, "OR01:0915251231" shows as "Admin", "09:15" and "   25.12.31". Of the three
        // entries, the adapter counts two rows.
        AppState.lockSays(phone, "<OR01:0915251231><CR20:1030010224><CM00:1100010224>");
        ListView list = phone.top().findViewById(R.id.lstReports);
        assertEquals(2, list.getAdapter().getCount());
        List<String> texts = phone.texts(false);
        assertTrue(texts.toString(), texts.containsAll(List.of("Admin", "09:15", "   25.12.31", "Auto Lock", "10:30")));

        // Fourteen more entries, for i from 2 to 15, bring the list to 16 rows, so selection 15 is
        // the last row.
        for (int i = 2; i < 16; i++)
            CommunicationManager.GetInstance().onDataReceivedNew("<OT02:0915251231>".getBytes());
        list.setSelection(15);
        phone.waitSeconds(0.2);
        // No real scroll gesture happens here, so the list's listener is read by reflection and
        // told the scroll went idle. After that, "[R01]\n" is expected as the last command sent.
        AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals("[R01]\n", AppState.lastSent());
    }
}
