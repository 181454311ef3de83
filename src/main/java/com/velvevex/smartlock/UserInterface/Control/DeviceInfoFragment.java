/*
 * Shows the details of the selected device and lets the user rename it, mark it as favorite,
 * enable its encoder, open the update screen or delete it. On activity creation it registers as a
 * communication observer and sends a GET_INFORMATION request. It then fills the views from the
 * shared UtopicDevice.SelectedUtopicDevice and sets the header texts. Replies that arrive through
 * onDataReceived then update the battery, user, operation, type and version views. A delayed task
 * sends the request once more if no battery value has appeared after three seconds, and onPause
 * unregisters the observer.
 */
package com.velvevex.smartlock.UserInterface.Control;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.velvevex.smartlock.Communication.CommunicationManager;
import com.velvevex.smartlock.Communication.ICommunicationObserver;
import com.velvevex.smartlock.Data.UtopicDevice;
import com.velvevex.smartlock.Database.Database;
import com.velvevex.smartlock.Database.SharedPreferencesControl;
import com.velvevex.smartlock.R;
import com.velvevex.smartlock.UserInterface.BaseFragment;
import com.velvevex.smartlock.Utility.DebugUtility;
import com.velvevex.smartlock.Utility.TranslationManager;
import com.velvevex.smartlock.Utility.UIUtility;
import com.velvevex.smartlock.Utility.UtopicApiMessageAdapter;
import com.velvevex.smartlock.UtopicApi.DeviceManager;

public class DeviceInfoFragment extends BaseFragment implements ICommunicationObserver {

    /**
     * Handler on the creating thread that runs the single delayed retry of the information
     * request.
     */
    Handler autoGetHandler;

    TextView txtDeviceName;
    Switch swFavorite;

    TextView txtType;
    TextView txtVersion;
    TextView txtBattery;
    TextView txtUsers;
    TextView txtOperations;
    TextView txtButtonMode;
    TextView txtEncoder;

    LinearLayout lytButtonState;
    LinearLayout lytEncoder;
    TextView txtHdDeviceName;
    TextView txtHdType;
    TextView txtHdVersion;
    TextView txtHdBattery;
    TextView txtHdUsers;
    TextView txtHdOperations;
    TextView txtButtonState;
    TextView txtEncoderHeader;

    Button btnDeleteDevice;
    Button btnEncoderEnable;

    public static DeviceInfoFragment newInstance() {
        DeviceInfoFragment fragment = new DeviceInfoFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_device_info, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        isAlive = true;
        // Registering before sending the request lets replies to it reach onDataReceived.
        CommunicationManager.GetInstance().addObserver(this);
        CommunicationManager.GetInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.GET_INFORMATION));
        // layout must run before applyTranslations, which writes to header views, the delete
        // button and the switch that layout looks up.
        layout();
        applyTranslations();



        // Request the information again if no battery value has arrived yet
        autoGetHandler = new Handler();
        // Runs once after 3000 ms. The battery text is still empty only if neither the stored
        // value nor a '%' reply has been applied, and in that case the request is sent a second
        // time with no further retries. Exceptions are only logged.
        autoGetHandler.postDelayed(new Runnable(){
            public void run() {
                try {
                    if (txtBattery.getText().toString().isEmpty()) {
                        CommunicationManager.GetInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.GET_INFORMATION));
                    }
                } catch (Exception ex) {
                    DebugUtility.log("[DeviceInfoFragment] [onActivityCreated] autoGetHandler run");
                }
            }
        }, 3000);
    }


    @Override
    public void onPause() {
        super.onPause();
        if (autoGetHandler != null) autoGetHandler.removeCallbacks(null);
        // After this the fragment receives no more replies; it registers again only when
        // onActivityCreated runs.
        CommunicationManager.GetInstance().removeObserver(this);
    }

    /**
     * Binds views from the activity's hierarchy, fills them from the selected device and attaches
     * every click and change listener. The fields bound here are the ones applyTranslations and
     * onDataReceived write to.
     */
    void layout() {
        swFavorite = getActivity().findViewById(R.id.swFavorite);
        txtDeviceName = getActivity().findViewById(R.id.txtInfoDeviceName);

        txtType = getActivity().findViewById(R.id.txtType);
        txtVersion = getActivity().findViewById(R.id.txtVersion);
        txtBattery = getActivity().findViewById(R.id.txtBattery);
        txtUsers = getActivity().findViewById(R.id.txtUsers);
        txtOperations = getActivity().findViewById(R.id.txtOperations);
        txtButtonState = getActivity().findViewById(R.id.txtButtonState);
        txtEncoderHeader = getActivity().findViewById(R.id.txtEncoderHeader);
        txtEncoder = getActivity().findViewById(R.id.txtEncoder);
        txtButtonMode = getActivity().findViewById(R.id.txtButtonMode);
        lytButtonState = getActivity().findViewById(R.id.lytButtonState);
        lytEncoder = getActivity().findViewById(R.id.lytEncoder);
        btnEncoderEnable = getActivity().findViewById(R.id.btnEncoderEnable);

        // Stored values fill the views first. A failure here, such as a battery string that is not
        // an integer, is logged and leaves the remaining fields of this block unset, so later
        // replies can still fill them.
        try {
            txtType.setText(UtopicDevice.SelectedUtopicDevice.getType() + (UtopicDevice.SelectedUtopicDevice.isOnKey() ? "-O" : ""));
            txtVersion.setText(UtopicDevice.SelectedUtopicDevice.getVersion());
            applyBattery(Integer.parseInt(UtopicDevice.SelectedUtopicDevice.getBattery()));
            txtUsers.setText(String.valueOf(UtopicDevice.SelectedUtopicDevice.getUserCount()));
            txtOperations.setText(String.valueOf(UtopicDevice.SelectedUtopicDevice.getOperationCount()));
        } catch (Exception ex) {
            DebugUtility.log("[DeviceInfoFragment] [Layout] " + ex.getMessage());
        }

        txtHdDeviceName = getActivity().findViewById(R.id.txtHdDeviceName);
        txtHdType = getActivity().findViewById(R.id.txtHdType);
        txtHdVersion = getActivity().findViewById(R.id.txtHdVersion);
        txtHdBattery = getActivity().findViewById(R.id.txtHdBattery);
        txtHdUsers = getActivity().findViewById(R.id.txtHdUsers);
        txtHdOperations = getActivity().findViewById(R.id.txtHdOperations);

        txtDeviceName.setText(UtopicDevice.SelectedUtopicDevice.getName());

        LinearLayout lytInfoUserName = getActivity().findViewById(R.id.lytInfoUserName);
        lytInfoUserName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDeviceNameChangeFragment();
            }
        });

        LinearLayout lytSoftwareVersion = getActivity().findViewById(R.id.lytSoftwareVersion);
        lytSoftwareVersion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The database keeps type and version for the MAC as a comma-separated pair; a
                    // null or empty value makes the tap do nothing.
                    String strSoftwareData = Database.getInstance().getBarrelTypeVersion(UtopicDevice.SelectedUtopicDevice.getMacId());
                    if (strSoftwareData != null && !strSoftwareData.equals("")) {
                        String typeVersion = Database.getInstance().getBarrelTypeVersion(UtopicDevice.SelectedUtopicDevice.getMacId());
                        String deviceType = typeVersion.split(",")[0];
                        int deviceVersion = Integer.parseInt(typeVersion.split(",")[1]);

                        // Only type NM with a version above 87 opens the update screen: "NM,88"
                        // qualifies, while "NM,87" or any other type shows the incompatibility
                        // warning. A malformed pair throws and is only logged.
                        if (deviceType.equals("NM") && deviceVersion > 87) {
                            startDeviceUpdateFragment();
                        } else {
                            UIUtility.ShowYesDialog(getContext(), TranslationManager.getInstance().getWord("actWarning"), TranslationManager.getInstance().getWord("actVersionIsNotCompitible"), new UIUtility.ResultHandlerOnlyYes() {
                                @Override
                                public void onYes() {

                                }
                            });
                        }
                    }
                } catch (Exception ex) {
                    DebugUtility.log("[DeviceInfoFragment] [lytSoftwareVersion.onClick] " + ex.getMessage());
                }
            }
        });

        btnDeleteDevice = getActivity().findViewById(R.id.btnDeleteDevice);
        btnDeleteDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIUtility.ShowYesNoDialog(getActivity(), TranslationManager.getInstance().getWord("actWarning"), TranslationManager.getInstance().getWord("actDeleteDeviceAreYouSure"), new UIUtility.ResultHandler() {
                    @Override
                    public void onYes() {
                        // Runs only after confirmation: the stored record is removed, the
                        // connection is dropped and the activity moves to the scan screen.
                        Database.getInstance().deleteDevice(UtopicDevice.SelectedUtopicDevice.getMacId());
                        UIUtility.ShowToastMessage(getActivity(), TranslationManager.getInstance().getWord("actDeviceDeleted"));
                        CommunicationManager.GetInstance().disconnect();
                        SettingsNavigationActivity.instance.startScanActivity();
                    }

                    @Override
                    public void onNo() {

                    }
                });
            }
        });

        // A single favorite is kept: checking stores this device's MAC under
        // FAVORITE_DEVICE_MAC_ID, and unchecking stores an empty string whichever device was
        // favorite.
        swFavorite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    SharedPreferencesControl.setDefaults("FAVORITE_DEVICE_MAC_ID", UtopicDevice.SelectedUtopicDevice.getMacId(), getContext());
                } else {
                    SharedPreferencesControl.setDefaults("FAVORITE_DEVICE_MAC_ID", "", getContext());
                }
            }
        });

        // The listener is already attached, so a state change made here fires it; checking the
        // switch for the current favorite writes the same MAC back.
        String dbFavoriteDevice = SharedPreferencesControl.getDefaultS("FAVORITE_DEVICE_MAC_ID", getActivity().getApplicationContext(), "");
        if (dbFavoriteDevice.equals(UtopicDevice.SelectedUtopicDevice.getMacId())) {
            swFavorite.setChecked(true);
        } else {
            swFavorite.setChecked(false);
        }


        // First character: encoder state, second character: button mode
        String hvalue = "";
        try {
            // If reading hvalue throws, the error is logged and hvalue stays an empty string.
            hvalue = String.valueOf(UtopicDevice.SelectedUtopicDevice.getHvalue());
        }catch (Exception er){
            Log.e("hvalue",er.getMessage());
        }

        // A first character of "E" shows the encoder as enabled and hides the enable button; any
        // other character shows it as disabled and offers the button.
        String encoder = String.valueOf(hvalue.charAt(0));
        if(encoder.equals("E")){
            txtEncoder.setText(TranslationManager.getInstance().getWord("actEnabled"));
            btnEncoderEnable.setVisibility(View.GONE);
        }else {
            txtEncoder.setText(TranslationManager.getInstance().getWord("actDisabled"));
            btnEncoderEnable.setVisibility(View.VISIBLE);
        }
        // The second character picks the button mode label: "0", "1" and "2" give B00, B01 and
        // B02, and anything else leaves the label blank.
        String buttonMode = String.valueOf(hvalue.charAt(1));
        if (buttonMode.equals("0")) {
            txtButtonMode.setText("B00");
        }
        else if (buttonMode.equals("1")) {
            txtButtonMode.setText("B01");
        }
        else if (buttonMode.equals("2")) {
            txtButtonMode.setText("B02");
        }
        else {
            txtButtonMode.setText("");
        }

        btnEncoderEnable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button hides itself as soon as the command is sent, without waiting for a
                // reply; txtEncoder keeps its previous text until layout runs again.
                CommunicationManager.GetInstance().sendData(DeviceManager.setEncoderEnable());
                btnEncoderEnable.setVisibility(View.GONE);
            }
        });

    }

    /**
     * Header labels and button texts are looked up in TranslationManager by key, so every field
     * used here must already be bound by layout.
     */
    void applyTranslations() {
        txtHdDeviceName.setText(TranslationManager.getInstance().getWord("actDeviceName"));
        txtHdType.setText(TranslationManager.getInstance().getWord("actDeviceType"));
        txtHdVersion.setText(TranslationManager.getInstance().getWord("actSotwareVersion"));
        txtHdBattery.setText(TranslationManager.getInstance().getWord("actPilYuzdesi"));
        txtHdUsers.setText(TranslationManager.getInstance().getWord("actUsers"));
        txtButtonState.setText(TranslationManager.getInstance().getWord("actButtonMode"));
        txtHdOperations.setText(TranslationManager.getInstance().getWord("actOperasyonSayisi"));
        btnDeleteDevice.setText(TranslationManager.getInstance().getWord("actDeleteDevice"));
        swFavorite.setText(TranslationManager.getInstance().getWord("actFavoriteDevice"));
        txtEncoderHeader.setText(TranslationManager.getInstance().getWord("actEncoder"));
    }





    /**
     * Shows the percentage after a leading '%' and picks one of five images by strict thresholds:
     * 76 and up gives battery_4, 51 to 75 battery_3, 26 to 50 battery_2, 11 to 25 battery_1, and
     * 10 or less battery_0. For example, 60 gives "%60" and battery_3. Once the text contains '%',
     * later calls change nothing, so the first value applied, whether stored or received, stays on
     * screen.
     */
    private  void applyBattery(int Percent) {
        ImageView imgBattery = getActivity().findViewById(R.id.imgBattery);

        if (!txtBattery.getText().toString().contains("%")) {
            txtBattery.setText("%"+String.valueOf(Percent));
            if (Percent > 75) {
                imgBattery.setImageResource(R.drawable.battery_4);
            }
            else if (Percent > 50) {
                imgBattery.setImageResource(R.drawable.battery_3);
            }
            else if (Percent > 25) {
                imgBattery.setImageResource(R.drawable.battery_2);
            }
            else if (Percent > 10) {
                imgBattery.setImageResource(R.drawable.battery_1);
            }
            else {
                imgBattery.setImageResource(R.drawable.battery_0);
            }
        }
    }

    /**
     * Navigation goes through the activity's static instance, which must be set while this
     * fragment is shown.
     */
    void startDeviceNameChangeFragment() {
        DeviceNameChangeFragment deviceNameChangeFragment = new DeviceNameChangeFragment();
        SettingsNavigationActivity.instance.showFragment(deviceNameChangeFragment, false);
    }

    void startDeviceUpdateFragment() {
        DeviceUpdateFragment deviceUpdateFragment = new DeviceUpdateFragment();
        SettingsNavigationActivity.instance.showFragment(deviceUpdateFragment, false);
    }

    @Override
    public void onDataReceived(byte[] data) {
        // Each reply is classified by its first character or prefix; the bytes become text with
        // the platform default charset.
        String strData = new String(data);
        DebugUtility.log("INFO onDataReceived: " + strData);
        // A '%' reply carries the battery percent. It always updates the shared device, but the
        // view changes only if applyBattery has not yet shown a value.
        if (strData.charAt(0) == '%') { //%73
            String s = strData.substring(1, strData.length());
            UtopicDevice.SelectedUtopicDevice.setBattery(s);
            applyBattery(Integer.parseInt(UtopicDevice.SelectedUtopicDevice.getBattery()));
        }
        else if (strData.charAt(0) == 'U' && strData.length() == 3) {
            String s = strData.substring(1, strData.length());
            int ucount = Integer.valueOf(s);
            txtUsers.setText(String.valueOf(ucount));
        }
        else if (strData.charAt(0) == 'C' && strData.length() == 5) {
            String s = strData.substring(1, strData.length());
            int count = Integer.parseInt(s, 16);
            txtOperations.setText(String.valueOf(count));
        }
        else if (strData.contains("V:") && strData.contains(",")) {
            String s = strData.substring(2, strData.length()); //YM,87
            String type = s.split(",")[0];
            String version = s.split(",")[1];
            UtopicDevice.SelectedUtopicDevice.setType(type, version);
            txtType.setText(UtopicDevice.SelectedUtopicDevice.getType() + (UtopicDevice.SelectedUtopicDevice.isOnKey() ? "-O" : "") );
            txtVersion.setText(UtopicDevice.SelectedUtopicDevice.getVersion());
        }
    }

    /**
     * Connection events need no handling on this screen.
     */
    @Override
    public void onConnected() {

    }

    @Override
    public void onDisconnected() {

    }

}
