/*
 * Shows the users stored on the selected lock device as a list, either normal users or OTP users
 * depending on UserOperationalTypesToShow, which the caller sets before the fragment is shown.
 * When the view is ready it registers as a communication observer and builds the list. For an
 * admin device it then sends a GET_USERS request and keeps resending it on a Handler timer until
 * the first matching user record arrives. Incoming records are parsed in onDataReceived and merged
 * into the adapter without duplicates, and OTP mode also adds OTP users from the local database.
 * Tapping a row opens a detail screen or a keypad OTP screen.
 */
package com.velvevex.smartlock.UserInterface.Control;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.velvevex.smartlock.Communication.CommunicationManager;
import com.velvevex.smartlock.Communication.ICommunicationObserver;
import com.velvevex.smartlock.Data.UtopicDevice;
import com.velvevex.smartlock.Database.Database;
import com.velvevex.smartlock.R;
import com.velvevex.smartlock.UserInterface.BaseFragment;
import com.velvevex.smartlock.Utility.UtopicApiMessageAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UsersFragment extends BaseFragment implements ICommunicationObserver {
    /**
     * Set by the opener before display and NORMAL by default. Both the startup branch in
     * onActivityCreated and the type filter in onDataReceived read it, so changing it after
     * onActivityCreated does not reload the list.
     */
    public User.eOperationalType UserOperationalTypesToShow = User.eOperationalType.NORMAL;
    ListView lstUsers;
    UserListAdapter adpUserList;
    Handler autoGetHandler;
    /**
     * Becomes true once the first matching user record is added. The polling runnables check it
     * and stop resending GET_USERS from then on. It is reset on each onActivityCreated.
     */
    boolean isUserSendingStarted = false;
    ProgressBar pbLoading;

    public static UsersFragment newInstance() {
        UsersFragment fragment = new UsersFragment();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_users, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The polling runnables also check isAlive before each resend.
        isAlive = true;
        // This registration is paired with removal in onPause, so records arriving while the
        // fragment is paused do not reach this list.
        CommunicationManager.GetInstance().addObserver(this);

        isUserSendingStarted = false;

        // Must run before the branches below, which use pbLoading and adpUserList created in
        // layout.
        layout();

        //get users list

        if (UserOperationalTypesToShow == User.eOperationalType.NORMAL) {


            // Only an admin device is queried. Otherwise the spinner is hidden and the list stays
            // empty.
            if (UtopicDevice.SelectedUtopicDevice.getAdminity()) {
                CommunicationManager.GetInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.GET_USERS));


                // The first resend comes after 2500 ms, then one every 2500 ms while no user has
                // been added and the fragment is alive. Once either check fails, the runnable does
                // not repost itself, which ends the loop.
                autoGetHandler = new Handler();
                autoGetHandler.postDelayed(new Runnable() {
                                               @Override
                                               public void run() {
                                                   if (isUserSendingStarted == false && isAlive == true) {
                                                       CommunicationManager.GetInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.GET_USERS));
                                                       autoGetHandler.postDelayed(this, 2500);
                                                   }
                                               }
                                           }
                        , 2500);
            } else {
                pbLoading.setVisibility(View.INVISIBLE);
            }
        } else if (UserOperationalTypesToShow == User.eOperationalType.OTP) {
            if (UtopicDevice.SelectedUtopicDevice.getAdminity()) {
                CommunicationManager.GetInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.GET_USERS));


                // OTP mode resends sooner at first: after 1000 ms, then every 3000 ms, under the
                // same stop conditions as the normal list.
                autoGetHandler = new Handler();
                autoGetHandler.postDelayed(new Runnable() {
                                               @Override
                                               public void run() {
                                                   if (isUserSendingStarted == false && isAlive == true) {
                                                       CommunicationManager.GetInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.GET_USERS));
                                                       autoGetHandler.postDelayed(this, 3000);
                                                   }
                                               }
                                           }
                        , 1000);

                // Local rows for this device's MAC id are added on top of the polled records.
                // adapter.add skips any user whose getId already matches one in the list.
                ArrayList<HashMap<String, String>> list = Database.getInstance().getAllUsers(UtopicDevice.SelectedUtopicDevice.getMacId());
                for (int i = 0; i < list.size(); i++) {
                    // user_numb is parsed as decimal and reformatted as two-digit lowercase hex.
                    // For example, 37 becomes "25" and passes the 0x25 check, while 36 becomes
                    // "24" and is skipped. A non-numeric value throws NumberFormatException.
                    int id = Integer.parseInt(list.get(i).get("user_numb"));
                    String idText = String.format("%02x", id);
                    String nameText = list.get(i).get("user_id");

                    if (id >= 0x25) {   ///otp user number starts from 25(hex) user
                        adpUserList.add(new User("O", nameText, idText, 0));
                    }
                }
            }
        }

    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();

        // Clears pending polling runnables so no GET_USERS is sent after the view is gone. The
        // handler is null when no polling was started.
        if (autoGetHandler != null) {
            autoGetHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        CommunicationManager.GetInstance().removeObserver(this);
    }

    @Override
    public void onBackPressed() {

        // Back always returns to the users main screen through the navigation activity's static
        // instance.
        SettingsNavigationActivity.instance.showUsersMain();
    }

    /**
     * Views are found through the activity rather than the fragment's own view, so this relies on
     * the fragment layout already being attached. Each call creates a fresh adapter and drops any
     * earlier list.
     */
    void layout() {

        lstUsers = (ListView) getActivity().findViewById(R.id.lstUsers);

        adpUserList = new UserListAdapter();

        lstUsers.setAdapter(adpUserList);

        lstUsers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                User user = adpUserList.getItem(position);
                // NORMAL users and generic OTP users both open UserFragment. Only keypad OTP users
                // go to the keypad OTP selection screen.
                if (user.getType() == User.eOperationalType.NORMAL) {
                    startUserFragment(user);

                } else if (user.isKeypadOtp()) { //keypad otp
                    startKeypadOtpSelectionFragment(user);
                } else { //generic otp
                    startUserFragment(user);
                }


            }
        });

        pbLoading = getActivity().findViewById(R.id.pbTop);
        pbLoading.setVisibility(View.VISIBLE);
    }

    /**
     * The selected user is handed over through a public field set before the fragment is shown.
     */
    void startUserFragment(User user) {
        UserFragment fragment = new UserFragment();
        fragment.SelectedUser = user;
        SettingsNavigationActivity.instance.showFragment(fragment, false);
    }

    void startKeypadOtpSelectionFragment(User user) {
        KeypadOtpSelectFragment fragment = new KeypadOtpSelectFragment();
        fragment.SelectedUser = user;
        SettingsNavigationActivity.instance.showFragment(fragment, false);
    }

    @Override
    public void onDataReceived(byte[] data) {

        // The bytes are decoded with the platform default charset.
        String utopicData = new String(data);

        if (utopicData.startsWith("U") || utopicData.startsWith("O")) { //user data
            //clean format
            if (utopicData.contains(":") && (utopicData.length() == 10 || utopicData.length() == 15)) {
                if (utopicData.contains("000000") == false) {

                    User user = new User(utopicData);

                    // Records of the other operational type are dropped here, and so are users
                    // whose id is already listed.
                    if (user.getType() == UserOperationalTypesToShow && adpUserList.isContains(user) == false) {
                        adpUserList.add(user);
                        isUserSendingStarted = true;
                    }

                    // The spinner is hidden for any accepted record, even one that was a duplicate
                    // or of the other type.
                    pbLoading.setVisibility(View.INVISIBLE);

                }

            }

        }
    }

    @Override
    public void onConnected() {

    }

    @Override
    public void onDisconnected() {

    }

    /***********************************************************************************/
    private class UserListAdapter extends BaseAdapter {
        /**
         * Backing list in insertion order. getItem and getView index it directly by row position.
         */
        private List<User> mUserList;
        private LayoutInflater mInflater;

        public UserListAdapter() {
            super();
            mUserList = new ArrayList<User>();
            // Uses the fragment's inflater, so the adapter must be created while the fragment is
            // attached.
            mInflater = UsersFragment.this.getLayoutInflater();
        }

        // Adds a user to the list without dublicating data
        public void add(User user) {
            if (!isContains(user)) {
                mUserList.add(user);
                notifyDataSetChanged();
            }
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
        public User getItem(int i) {
            return mUserList.get(i);
        }


        @Override
        public long getItemId(int i) {
            // The row position doubles as the item id.
            return i;
        }

        /**
         * Linear scan that matches by getId using equals. Both add and onDataReceived call it
         * before adding a user.
         */
        public boolean isContains(User otherUser) {
            boolean isContain = false;
            for (int i = 0; i < mUserList.size(); i++) {

                if (mUserList.get(i).getId().equals(otherUser.getId())) {
                    isContain = true;
                    break;
                }
            }
            return isContain;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {


            // A new row is inflated on every call, and the recycled view passed in is overwritten.
            view = mInflater.inflate(R.layout.row_users, null);
            TextView txtNumb = (TextView) view.findViewById(R.id.txtNumb);
            TextView txtName = (TextView) view.findViewById(R.id.txtName);

            User user = mUserList.get(i);
            // NORMAL rows show getNumb and OTP rows show getNumbOfOtp. A user of any other type
            // keeps the row layout's default number text.
            if (user.getType() == User.eOperationalType.NORMAL)
                txtNumb.setText(user.getNumb());
            else if (user.getType() == User.eOperationalType.OTP)
                txtNumb.setText(user.getNumbOfOtp());

            txtName.setText(user.getName());


            return view;
        }
    }
}
