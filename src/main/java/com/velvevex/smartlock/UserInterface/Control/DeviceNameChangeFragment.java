/*
 * Lets the user enter a new tag for the selected device. Tapping confirm hides the keyboard and
 * trims the input, and a non-empty name is stored in the database under the device's MAC. A fresh
 * DeviceInfoFragment then replaces this screen. Going back asks the activity to show the knob info
 * instead.
 */
package com.velvevex.smartlock.UserInterface.Control;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentTransaction;

import com.velvevex.smartlock.Data.UtopicDevice;
import com.velvevex.smartlock.Database.Database;
import com.velvevex.smartlock.R;
import com.velvevex.smartlock.UserInterface.BaseFragment;
import com.velvevex.smartlock.Utility.TranslationManager;
import com.velvevex.smartlock.Utility.UIUtility;

public class DeviceNameChangeFragment extends BaseFragment {
    public static User SelectedUser;

    EditText edtDeviceName;
    Button btnConfirm;

    public static DeviceNameChangeFragment newInstance() {
        DeviceNameChangeFragment fragment = new DeviceNameChangeFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_device_name_change, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        isAlive = true;
        // layout runs first because applyTranslations uses the views it binds.
        layout();
        applyTranslations();
    }

    @Override
    public void onBackPressed() {
        SettingsNavigationActivity.instance.showKnobInfo();
    }

    void layout() {
        edtDeviceName = getActivity().findViewById(R.id.edtDeviceName);

        btnConfirm = getActivity().findViewById(R.id.btnConfirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIUtility.hideKeyboard(getActivity());
                String newName = edtDeviceName.getText().toString().trim();
                // Empty or whitespace-only input is ignored and the screen stays open.
                if (newName.length() > 0) {
                    Database.getInstance().updateBarrelTag(UtopicDevice.SelectedUtopicDevice.getMacId(), newName);
                    startInfoFragment();
                }
            }
        });
    }

    void applyTranslations() {
        edtDeviceName.setHint(TranslationManager.getInstance().getWord("actChangeDeviceTagPlaceHolder"));
        btnConfirm.setText(TranslationManager.getInstance().getWord("actApply"));
    }

    void startInfoFragment() {
        // The info screen replaces the content of frame_layout and is pushed onto the back stack,
        // so its setup runs again, including a new information request.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.frame_layout, new DeviceInfoFragment());
        transaction.addToBackStack(null);
        transaction.commit();
    }

}
