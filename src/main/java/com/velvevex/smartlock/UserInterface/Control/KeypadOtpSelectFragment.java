/*
 * Shows a fixed list of five keypad OTP user types for the user held in SelectedUser and hands the
 * tapped type to KeypadOtpCreateFragment. It also deletes that user from the lock in two steps. A
 * confirmed delete sends GET_READY_FOR_DELETE_USER. The "DELS" reply triggers DELETE_USER, and the
 * "DOK" reply removes the user from the local database and returns to UsersFragment. Replies
 * arrive through onDataReceived because the fragment registers itself as a CommunicationManager
 * observer.
 */
package com.velvevex.smartlock.UserInterface.Control;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.velvevex.smartlock.Communication.CommunicationManager;
import com.velvevex.smartlock.Communication.ICommunicationObserver;
import com.velvevex.smartlock.Data.UtopicDevice;
import com.velvevex.smartlock.Database.Database;
import com.velvevex.smartlock.R;
import com.velvevex.smartlock.UserInterface.BaseFragment;
import com.velvevex.smartlock.Utility.ProgressDialogHelper;
import com.velvevex.smartlock.Utility.TranslationManager;
import com.velvevex.smartlock.Utility.UIUtility;
import com.velvevex.smartlock.Utility.UtopicApiMessageAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class KeypadOtpSelectFragment extends BaseFragment implements ICommunicationObserver {

    KeypadOtpListAdapter adpUserList;
    ListView lstOtpUserTypes;
    Button btnDelete;

    public static KeypadOtpSelectFragment newInstance() {
        return new KeypadOtpSelectFragment();
    }

    /**
     * Must be assigned by the caller before the fragment is shown. onBackPressed, the delete
     * exchange and startKeypadOtpCreateFragment all dereference it.
     */
    public User SelectedUser;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_keypad_otp_select, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        isAlive = true;
        // Registered at view creation and on each resume and removed in onPause, so replies are
        // only handled while this screen is in front.
        CommunicationManager.GetInstance().addObserver(this);
        layout();
    }

    @Override
    public void onPause() {
        super.onPause();
        CommunicationManager.GetInstance().removeObserver(this);
    }

    @Override
    public void onBackPressed() {
        UsersFragment usersFragment = UsersFragment.newInstance();
        usersFragment.UserOperationalTypesToShow = SelectedUser.getType();
        SettingsNavigationActivity.instance.showFragment(usersFragment, true);
    }

    /**
     * Looks views up through the activity rather than the fragment's own view, so it only works
     * after the layout is attached, which is why it runs from onActivityCreated.
     */
    void layout() {

        btnDelete = (Button) getActivity().findViewById(R.id.btnDelete);
        btnDelete.setText(TranslationManager.getInstance().getWord("actDeleteUserButton"));

        lstOtpUserTypes = (ListView) getActivity().findViewById(R.id.lstOtpUserTypes);
        adpUserList = new KeypadOtpListAdapter();

        // Only the Guest type gets a concrete start date, today's date formatted like 05.03.2024.
        // The other four types show the translated "unlimited" text instead.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
        Date date = new Date();

        // Ids 0 to 4 follow the list order, so position and Id coincide, and every type is created
        // with isMulti set to true.
        adpUserList.add(new KeypadOtpUser(0, TranslationManager.getInstance().getWord("actGuest"), true, dateFormat.format(date)));
        adpUserList.add(new KeypadOtpUser(1, TranslationManager.getInstance().getWord("actAdministrator"), true, TranslationManager.getInstance().getWord("actSetUnlimited")));
        adpUserList.add(new KeypadOtpUser(2, TranslationManager.getInstance().getWord("actRoomService"), true, TranslationManager.getInstance().getWord("actSetUnlimited")));
        adpUserList.add(new KeypadOtpUser(3, TranslationManager.getInstance().getWord("actMaintenance"), true, TranslationManager.getInstance().getWord("actSetUnlimited")));
        adpUserList.add(new KeypadOtpUser(4, TranslationManager.getInstance().getWord("actRunner"), true, TranslationManager.getInstance().getWord("actSetUnlimited")));

        lstOtpUserTypes.setAdapter(adpUserList);

        // The tapped position indexes the adapter directly. Tapping the third row therefore passes
        // the Room Service entry with Id 2.
        lstOtpUserTypes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                KeypadOtpUser keypadOtpUser = adpUserList.getItem(position);
                startKeypadOtpCreateFragment(keypadOtpUser);
            }
        });
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UIUtility.ShowYesNoDialog(getActivity(), TranslationManager.getInstance().getWord("actWarning"), TranslationManager.getInstance().getWord("actDeleteUser"), new UIUtility.ResultHandler() {
                    @Override
                    public void onYes() {
                        // Only the preparation request is sent here. The actual DELETE_USER
                        // command waits for the lock's "DELS" reply in onDataReceived, and the
                        // sending dialog stays open until "DOK" closes it.
                        CommunicationManager.GetInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.GET_READY_FOR_DELETE_USER));
                        ProgressDialogHelper.showSendingDialog(getActivity());
                    }

                    @Override
                    public void onNo() {

                    }
                });

            }
        });

        // Connection state is read once, when the layout is built. A later connect or disconnect
        // does not change the button, because onConnected and onDisconnected are empty.
        if (!CommunicationManager.GetInstance().isConnected()) {
            btnDelete.setVisibility(View.GONE);
        } else {
            btnDelete.setVisibility(View.VISIBLE);
        }
    }

    void startKeypadOtpCreateFragment(KeypadOtpUser keypadUser) {
        KeypadOtpCreateFragment keypadOtpCreateFragment = new KeypadOtpCreateFragment();

        // The owning user is passed along with the chosen type, so the create screen knows which
        // user the OTP belongs to.
        keypadOtpCreateFragment.SelectedUser = this.SelectedUser;

        keypadOtpCreateFragment.SelectedKeypadUser = keypadUser;
        SettingsNavigationActivity.instance.showFragment(keypadOtpCreateFragment, false);
    }

    /**
     * Decodes the whole packet with the platform default charset and compares it exactly. Any
     * other payload, including one with trailing bytes, is ignored.
     */
    @Override
    public void onDataReceived(byte[] data) {
        String incomingString = new String(data);
        if (incomingString.equals("DELS")) {
            // The user's number goes to the lock in its two-digit hex form, which the lock expects
            // for the delete command.
            CommunicationManager.GetInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.DELETE_USER, new Object[]{SelectedUser.getNumbAsTwoDigitsAndHex()}));

        } else if (incomingString.equals("DOK")) {

            // The local row is removed only after the lock confirms with "DOK". It is keyed by the
            // selected device's MAC, the user's id and the user's number.
            Database.getInstance().deleteUser(UtopicDevice.SelectedUtopicDevice.getMacId(), SelectedUser.getId(), SelectedUser.getNumb());
            UIUtility.ShowToastMessage(getActivity(), TranslationManager.getInstance().getWord("actUserDeleted"));
            ProgressDialogHelper.finishAlertView();
            // Reuses the back navigation, so after a delete the user list reopens filtered to the
            // deleted user's type.
            onBackPressed();
        }
    }

    @Override
    public void onConnected() {

    }

    @Override
    public void onDisconnected() {

    }

    /**
     * Backs the type list with an in-memory ArrayList. Each add triggers notifyDataSetChanged, so
     * the five adds in layout refresh the list five times.
     */
    private class KeypadOtpListAdapter extends BaseAdapter {

        private List<KeypadOtpUser> mUserList = new ArrayList<>();
        private LayoutInflater mInflater = getLayoutInflater();

        public void add(KeypadOtpUser userType) {
            mUserList.add(userType);
            notifyDataSetChanged();
        }

        public void clear() {
            mUserList.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mUserList.size();
        }

        @Override
        public KeypadOtpUser getItem(int i) {
            return mUserList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            // Inflates a new row on every call and shows only the Label. Id, isMulti and StartDate
            // are not displayed in the row.
            View rowView = mInflater.inflate(R.layout.row_keypad_otp_user, null);
            ((TextView) rowView.findViewById(R.id.text1)).setText(mUserList.get(position).Label);
            return rowView;
        }
    }
}
