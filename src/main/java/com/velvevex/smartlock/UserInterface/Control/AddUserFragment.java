/*
 * Shows a screen whose single button asks the lock to enter learning mode through the shared
 * CommunicationManager. A click opens a sending dialog and sends START_LEARNING_MODE at once. It
 * sends it again 500, 1500 and 2500 ms later, then disconnects and closes the dialog at 3500 ms.
 * The fragment registers as a communication observer in onActivityCreated and unregisters in
 * onPause, and received data is only compared with "LRN" with nothing following from it. Views are
 * looked up on the activity, so layout() must run after the view is attached.
 */
package com.velvevex.smartlock.UserInterface.Control;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.velvevex.smartlock.Communication.CommunicationManager;
import com.velvevex.smartlock.Communication.ICommunicationObserver;
import com.velvevex.smartlock.R;
import com.velvevex.smartlock.UserInterface.BaseFragment;
import com.velvevex.smartlock.Utility.ProgressDialogHelper;
import com.velvevex.smartlock.Utility.TranslationManager;
import com.velvevex.smartlock.Utility.UtopicApiMessageAdapter;

public class AddUserFragment extends BaseFragment implements ICommunicationObserver {

    /**
     * These three views stay null until layout() assigns them from the activity.
     */
    ImageButton btnAddNewUser;
    TextView txtAddNewHeader;
    TextView txtAddNewDef;

    public static AddUserFragment newInstance() {
        return new AddUserFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_adduser, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        isAlive = true;
        // Within this class only this method adds the observer; it pairs with removeObserver in
        // onPause.
        CommunicationManager.GetInstance().addObserver(this);
        // layout() must run before applyTranslations(), which writes to the text views that
        // layout() assigns.
        layout();
        applyTranslations();
    }

    @Override
    public void onPause() {
        super.onPause();
        CommunicationManager.GetInstance().removeObserver(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onBackPressed() {
        // Leaves this screen through the static activity instance without sending anything to the
        // lock.
        SettingsNavigationActivity.instance.showUsersMain();
    }

    void layout() {
        btnAddNewUser = getActivity().findViewById(R.id.btnAddNewUser);
        txtAddNewHeader = getActivity().findViewById(R.id.txtAddNewHeader);
        txtAddNewDef = getActivity().findViewById(R.id.txtAddNewDef);

        btnAddNewUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Show loading dialog
                ProgressDialogHelper.showSendingDialog(getActivity());

                CommunicationManager.GetInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.START_LEARNING_MODE));
                // Set right after the first send and before any of the delayed runnables fire.
                CommunicationManager.GetInstance().setReconnectOnUnintentionalDisconnection(true);

                // Repeat the learning mode request in case the lock missed it
                new android.os.Handler().postDelayed(
                        new Runnable() {
                            public void run() {
                                CommunicationManager.GetInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.START_LEARNING_MODE));
                            }
                        }, 500);

                // Every delay counts from the click, not from the previous send, so the four sends
                // land at 0, 500, 1500 and 2500 ms.
                new android.os.Handler().postDelayed(
                        new Runnable() {
                            public void run() {
                                CommunicationManager.GetInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.START_LEARNING_MODE));
                            }
                        }, 1500);

                new android.os.Handler().postDelayed(
                        new Runnable() {
                            public void run() {
                                CommunicationManager.GetInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.START_LEARNING_MODE));
                            }
                        }, 2500);

                // One second after the last resend the connection is closed and the dialog opened
                // by showSendingDialog is dismissed, so the dialog stays up about 3.5 seconds.
                new android.os.Handler().postDelayed(
                        new Runnable() {
                            public void run() {
                                // Disconnect
                                CommunicationManager.GetInstance().disconnect();
                                ProgressDialogHelper.finishAlertView();
                            }
                        }, 3500);

            }
        });
    }

    void applyTranslations() {
        txtAddNewHeader.setText(TranslationManager.getInstance().getWord("actNewDevice"));
        txtAddNewDef.setText(TranslationManager.getInstance().getWord("actNewDeviceDefinition"));
    }

    @Override
    public void onDataReceived(byte[] data) {

        // The bytes are decoded with the platform default charset and must equal "LRN" exactly,
        // with no trimming or prefix match.
        String chk = new String(data);

        if (chk.equals("LRN")) {
            // Learning mode
        }
    }

    @Override
    public void onConnected() {

    }

    @Override
    public void onDisconnected() {

    }
}
