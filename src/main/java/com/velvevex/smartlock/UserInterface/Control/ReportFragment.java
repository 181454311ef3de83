/*
 * Shows the selected lock's event reports in a list and fetches them from the device page by page.
 * onActivityCreated registers the fragment as a communication observer and asks for page 0, but
 * only when the selected device's getAdminity() is true; otherwise it just hides the spinner.
 * Scrolling to the end of the list asks for the next page when the list holds exactly 0, 16, 32 or
 * 48 entries. onDataReceived turns each matching message into a Report and appends it through the
 * adapter, up to 64 entries. The observer is removed again in onPause.
 */
package com.velvevex.smartlock.UserInterface.Control;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velvevex.smartlock.Communication.CommunicationManager;
import com.velvevex.smartlock.Communication.ICommunicationObserver;
import com.velvevex.smartlock.Data.UtopicDevice;
import com.velvevex.smartlock.R;
import com.velvevex.smartlock.UserInterface.BaseFragment;
import com.velvevex.smartlock.Utility.DebugUtility;
import com.velvevex.smartlock.Utility.UtopicApiMessageAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives device messages through ICommunicationObserver and shows them as rows through the inner
 * DeviceReportsAdapter.
 */
public class ReportFragment extends BaseFragment implements ICommunicationObserver {

    ListView lstReports;
    DeviceReportsAdapter adpDeviceReports;
    ProgressBar pbLoading;
    Handler autoGetHandler;
    /**
     * Reset to false each time the activity is created, and set to true once a report message has
     * been handled.
     */
    boolean isReportSendingStarted = false;

    public static ReportFragment newInstance() {
        return new ReportFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_reports, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // layout() must run before the page 0 request so that the adapter and spinner exist when
        // the first reply reaches onDataReceived.
        super.onActivityCreated(savedInstanceState);
        this.isAlive = true;
        isReportSendingStarted = false;
        layout();

        // Add Observer
        CommunicationManager.GetInstance().addObserver(this);

        if (UtopicDevice.SelectedUtopicDevice.getAdminity()) {
            // Request the first page of reports from the device
            CommunicationManager.GetInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.GET_REPORT, new Object[]{0}));
        } else {
            pbLoading.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (autoGetHandler!=null)
            autoGetHandler.removeCallbacks(null);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Remove Observer
        CommunicationManager.GetInstance().removeObserver(this);
    }

    /**
     * Looks views up through the host activity, so it only works once the activity's view exists,
     * which is why it is called from onActivityCreated.
     */
    void layout() {
        lstReports = (ListView) (getActivity().findViewById(R.id.lstReports));
        adpDeviceReports = new DeviceReportsAdapter();
        lstReports.setAdapter(adpDeviceReports);

        pbLoading = (ProgressBar) getActivity().findViewById(R.id.pbTop);
        // Shown while a page is being requested, and hidden again by the first report that
        // arrives.
        pbLoading.setVisibility(View.VISIBLE);
        lstReports.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                int reportPageToLoad = -1;
                    // Paging is checked only when scrolling stops.
                    if (i == SCROLL_STATE_IDLE) {
                        // True when the last list row is on screen. For example, with 16 entries
                        // and a last visible position of 15: 15 >= 15, so the next page is
                        // considered.
                        if ((lstReports.getLastVisiblePosition() - lstReports.getHeaderViewsCount() - lstReports.getFooterViewsCount()) >= (adpDeviceReports.getCount() - 1))
                        {
                            // Reports arrive in pages of 16, up to 4 pages
                            if (adpDeviceReports.getCount() == 0) {
                                reportPageToLoad = 0;
                            }
                            else if (adpDeviceReports.getCount() == 16) {
                                reportPageToLoad = 1;
                            }
                            else if (adpDeviceReports.getCount() == 32) {
                                reportPageToLoad = 2;
                            }
                            else if (adpDeviceReports.getCount() == 48) {
                                reportPageToLoad = 3;
                            }

                            if (reportPageToLoad != -1) {
                                CommunicationManager.GetInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.GET_REPORT, new Object[]{reportPageToLoad}));
                                pbLoading.setVisibility(View.VISIBLE);
                            }

                            // Logs the chosen page index, which is -1 when no request was sent.
                            DebugUtility.log("Count:"+String.valueOf(reportPageToLoad));
                        }
                    }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {

            }
        });
    }

    @Override
    public void onDataReceived(byte[] dataAsByteArray) {
        String data = new String(dataAsByteArray);
        DebugUtility.log("onDataReceived:" + data);
        // Check whether the data is a report entry
        if ((data.contains("OR") || data.contains("CR")) || (data.contains("OM") || data.contains("CM")) || (data.contains("OT") || data.contains("CT"))) {
            // The 64-entry cap matches four pages of 16, so messages that arrive after the list is
            // full are dropped.
            if (adpDeviceReports.getCount() < 64) {
                // Messages whose text before the first colon contains "00" are not listed, but
                // they still hide the spinner below.
                boolean isKnobReport = (data.split(":")[0].contains("00"));

                if (!isKnobReport) {
                    Report newReport = new Report(data);
                    adpDeviceReports.add(newReport);
                }

                pbLoading.setVisibility(View.GONE);
                isReportSendingStarted = true;
            }
        }

    }

    @Override
    public void onConnected() {

    }

    @Override
    public void onDisconnected() {

    }

    // ######################################################################################################### //
    // #################################### Device's Reports ListView Adapter ################################# //
    // ######################################################################################################### //
    private static class ViewHolder {
        TextView txtUserName;
        ImageView imgLockType;
        TextView txtTime;
        TextView txtTimeDate;
    }

    /**
     * Holds the reports in memory in arrival order; add() and clear() both call
     * notifyDataSetChanged so the ListView redraws.
     */
    private class DeviceReportsAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private List<Report> mReportList;

        public DeviceReportsAdapter() {
            super();
            mInflater = getLayoutInflater();
            mReportList = new ArrayList<Report>();
        }

        public void add(Report report) {
            mReportList.add(report);
            notifyDataSetChanged();
        }

        public void clear() {
            mReportList.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mReportList.size();
        }

        @Override
        public Report getItem(int i) {
            return mReportList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position serves as the id, because reports have no id of their own.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // Inflates a row only when no recycled view is available, and caches its child views
            // in a ViewHolder kept as the view's tag.
            if (view == null) {
                view = mInflater.inflate(R.layout.row_reports, null);
                viewHolder = new ViewHolder();
                viewHolder.txtUserName = (TextView) view.findViewById(R.id.txtUserName);
                viewHolder.imgLockType = (ImageView) view.findViewById(R.id.imgLockType);
                viewHolder.txtTime = (TextView) view.findViewById(R.id.txtTime);
                viewHolder.txtTimeDate = (TextView) view.findViewById(R.id.txtTimeDate);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            Report currentReport = mReportList.get(i);
            viewHolder.txtUserName.setText(currentReport.getUserName());

            // Only the event type "actLocked" shows the closed-lock icon; any other value shows
            // the open-lock icon.
            if (currentReport.getEventType().equals("actLocked")) {
                viewHolder.imgLockType.setImageResource(R.drawable.lock_36);
            } else {
                viewHolder.imgLockType.setImageResource(R.drawable.lock_open_36);
            }

            // getTime() must have at least 5 characters. Its first five go to txtTime and the
            // rest, from index 5 on, goes to txtTimeDate.
            viewHolder.txtTime.setText(currentReport.getTime().substring(0, 5));
            viewHolder.txtTimeDate.setText(currentReport.getTime().substring(5));

            return view;
        }
    }

}
