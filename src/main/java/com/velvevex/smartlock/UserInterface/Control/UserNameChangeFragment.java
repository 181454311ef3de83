/*
 * Lets the user give a device user a local display name. The caller sets the static SelectedUser
 * before showing the fragment. Confirm trims the input, stores a non-empty name in the Database
 * under the selected device's MAC id, the user id and the decimal slot number, then returns to a
 * new UserFragment for the same user through SettingsNavigationActivity.instance.
 */
package com.velvevex.smartlock.UserInterface.Control;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velvevex.smartlock.Data.UtopicDevice;
import com.velvevex.smartlock.Database.Database;
import com.velvevex.smartlock.R;
import com.velvevex.smartlock.UserInterface.BaseFragment;
import com.velvevex.smartlock.Utility.TranslationManager;
import com.velvevex.smartlock.Utility.UIUtility;

public class UserNameChangeFragment extends BaseFragment {

    /**
     * Must be set before the fragment is shown, because both the save step and the back navigation
     * read it.
     */
    public static User SelectedUser;
    /**
     * True from onActivityCreated until onStop.
     */
    public static boolean isVisible = false;

    public static UserNameChangeFragment newInstance() {
        return new UserNameChangeFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_name_change, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.isAlive = true;
        this.isVisible = true;
        // layout() must run before applyLanguages(), which uses the views it looks up.
        layout();
        applyLanguages();
    }

    @Override
    public void onBackPressed() {
        UserFragment retFr = UserFragment.newInstance();
        // Hands the same user to the new UserFragment so it opens on the user that was just
        // renamed.
        retFr.SelectedUser = SelectedUser;
        SettingsNavigationActivity.instance.showFragment(retFr, true);
    }

    EditText edtUserName;
    Button btnConfirm;

    void layout() {
        edtUserName = (EditText) getActivity().findViewById(R.id.edtUserName);
        btnConfirm = (Button) getActivity().findViewById(R.id.btnConfirm);

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIUtility.hideKeyboard(getActivity());
                String userName = edtUserName.getText().toString().trim();
                // Empty or whitespace-only input is ignored and the screen stays open; a saved
                // name is the one getName() later shows.
                if(userName.length() > 0) {
                    Database.getInstance().updateDeviceUserName(UtopicDevice.SelectedUtopicDevice.getMacId(), SelectedUser.getId(), SelectedUser.getNumb(), userName);
                    onBackPressed();
                }
            }
        });
    }

    void applyLanguages()
    {
        btnConfirm.setText(TranslationManager.getInstance().getWord("actApply"));
        edtUserName.setHint(TranslationManager.getInstance().getWord("actChangeTagPlaceHolder"));
    }

    @Override
    public void onStop() {
        super.onStop();
        this.isVisible = false;
    }
}
