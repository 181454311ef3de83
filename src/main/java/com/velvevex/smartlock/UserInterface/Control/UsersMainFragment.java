/*
 * Shows the users-management menu for the selected lock device: entries for the user list, adding
 * a user, OTP generation and OTP records, plus a button that deletes all users. Each entry opens
 * its screen through the navigation activity's static instance, and the two list entries reuse
 * UsersFragment with a different operational type. layout wires the clicks, shows or hides the OTP
 * entries by device type and version, then sets translated labels. The fragment is registered as a
 * communication observer while visible but takes no action on received data.
 */
package com.velvevex.smartlock.UserInterface.Control;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.velvevex.smartlock.Communication.CommunicationManager;
import com.velvevex.smartlock.Communication.ICommunicationObserver;
import com.velvevex.smartlock.Data.UtopicDevice;
import com.velvevex.smartlock.Database.Database;
import com.velvevex.smartlock.R;
import com.velvevex.smartlock.UserInterface.BaseFragment;
import com.velvevex.smartlock.Utility.TranslationManager;
import com.velvevex.smartlock.Utility.UIUtility;
import com.velvevex.smartlock.Utility.UtopicApiMessageAdapter;

public class UsersMainFragment extends BaseFragment implements  ICommunicationObserver {

    TextView txtUsers;
    TextView txtAddNewUser;
    TextView txtOtp;
    TextView txtOtpRecords;

    Button btnDeleteAll;

    LinearLayout lytUsers;
    LinearLayout lytAddNewUser;
    LinearLayout lytOTP;
    LinearLayout lytOtpRecords;

    public static UsersMainFragment newInstance() {
        UsersMainFragment fragment = new UsersMainFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_usersmain, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        isAlive = true;
        // This registration is undone in onPause.
        CommunicationManager.GetInstance().addObserver(this);

        // layout runs only after the observer is registered and isAlive is set.
        layout();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    @Override
    public void onPause() {
        super.onPause();

        CommunicationManager.GetInstance().removeObserver(this);
    }


    /**
     * Views are found through getActivity(), so this must run after the activity's view hierarchy
     * includes this fragment's layout.
     */
    void layout() {

        txtOtp = (TextView) getActivity().findViewById(R.id.txtOtp);
        txtUsers = (TextView) getActivity().findViewById(R.id.txtUsers);
        txtAddNewUser = (TextView) getActivity().findViewById(R.id.txtAddNewUser);
        txtOtpRecords = (TextView) getActivity().findViewById(R.id.txtOtpRecords);

        btnDeleteAll = (Button) getActivity().findViewById(R.id.btnDeleteAllUsers);

        lytUsers = (LinearLayout) getActivity().findViewById(R.id.lytUsers);
        lytAddNewUser = (LinearLayout) getActivity().findViewById(R.id.lytAddNewUser);
        lytOTP = (LinearLayout) getActivity().findViewById(R.id.lytOTP);
        lytOtpRecords = (LinearLayout) getActivity().findViewById(R.id.lytOtpRecords);

        lytUsers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                startUsersListFragment();
            }
        });
        lytAddNewUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                startAddUserFragment();
            }
        });
        lytOTP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                startUsersListFragmentForOtp();
            }
        });
        lytOtpRecords.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                startOtpRecordsFragment();
            }
        });

        btnDeleteAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Nothing is deleted until the user confirms in the yes/no dialog. onNo does
                // nothing.
                UIUtility.ShowYesNoDialog(getActivity(), TranslationManager.getInstance().getWord("actWarning"),
                        TranslationManager.getInstance().getWord("actDeleteDevicesDefinition"),
                        new UIUtility.ResultHandler() {
                            @Override
                            public void onYes() {

                                Database db = Database.getInstance();
                                // Local rows for this device's MAC id are removed before the
                                // DELETE_ALL_CONTROLLERS command is sent to the device.
                                db.deleteAllUsers(UtopicDevice.SelectedUtopicDevice.getMacId());

                                CommunicationManager.GetInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.DELETE_ALL_CONTROLLERS));

                            }

                            @Override
                            public void onNo() {

                            }
                        });

            }
        });


        // OTP entries depend on device type: "U2" hides them, "N2" shows them only from version
        // 87, and any other type shows them. For example, an N2 at version 86 hides both entries,
        // while one at version 87 shows both.
        if (UtopicDevice.SelectedUtopicDevice.getType().equals("U2")) {
            lytOTP.setVisibility(View.GONE);
            lytOtpRecords.setVisibility(View.GONE);
        } else if (UtopicDevice.SelectedUtopicDevice.getType().equals("N2")) {

            if (UtopicDevice.SelectedUtopicDevice.getVersionNumber() >= 87) {
                lytOTP.setVisibility(View.VISIBLE);
                lytOtpRecords.setVisibility(View.VISIBLE);
            } else {
                lytOTP.setVisibility(View.GONE);
                lytOtpRecords.setVisibility(View.GONE);
            }

        } else {
            lytOTP.setVisibility(View.VISIBLE);
            lytOtpRecords.setVisibility(View.VISIBLE);
        }


        // Labels are applied last, after every view field has been looked up.
        applyLanguages();
    }


    void applyLanguages() {

        // Each label is fetched by key from the TranslationManager singleton, so the layout's own
        // text is replaced each time layout runs.
        TranslationManager tm = TranslationManager.getInstance();

        txtOtpRecords.setText(tm.getWord("actOtpRecords"));
        txtOtp.setText(tm.getWord("actGenerateOtpCode"));
        txtUsers.setText(tm.getWord("actControllers"));
        txtAddNewUser.setText(tm.getWord("actNewDevice"));

        btnDeleteAll.setText(tm.getWord("actDeleteDevices"));

    }

    /**
     * UsersFragment reads UserOperationalTypesToShow when its activity is created, so the field
     * must be set before showFragment.
     */
    void startUsersListFragmentForOtp() {
        UsersFragment fragment = new UsersFragment();
        fragment.UserOperationalTypesToShow = User.eOperationalType.OTP;
        SettingsNavigationActivity.instance.showFragment(fragment, false);
    }

    void startUsersListFragment() {
        UsersFragment fragment = new UsersFragment();
        // Sets NORMAL explicitly, which matches UsersFragment's default.
        fragment.UserOperationalTypesToShow = User.eOperationalType.NORMAL;
        SettingsNavigationActivity.instance.showFragment(fragment, false);
    }

    void startAddUserFragment() {
        AddUserFragment fragment = new AddUserFragment();
        SettingsNavigationActivity.instance.showFragment(fragment, false);
    }

    void startOtpRecordsFragment() {
        // Opens the OTP records screen with no selected user passed in.
        OtpRecords fragment = new OtpRecords();
        SettingsNavigationActivity.instance.showFragment(fragment, false);
    }


    @Override
    public void onDataReceived(byte[] data) {

        String utopicData = new String(data);
    }

    @Override
    public void onConnected() {

    }

    @Override
    public void onDisconnected() {

    }



}
