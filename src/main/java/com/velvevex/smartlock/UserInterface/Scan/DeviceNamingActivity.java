/*
 * Lets the user name a newly scanned device before opening its control screen. layout binds the
 * views and click handlers. The start button accepts a trimmed, non-empty name only if Database
 * reports it free, then passes it on in the intent. Both the MAC text and the favorite preference
 * read UtopicDevice.SelectedUtopicDevice, so it must be set before this activity is created.
 */
package com.velvevex.smartlock.UserInterface.Scan;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.velvevex.smartlock.Data.UtopicDevice;
import com.velvevex.smartlock.Database.Database;
import com.velvevex.smartlock.Database.SharedPreferencesControl;
import com.velvevex.smartlock.R;
import com.velvevex.smartlock.UserInterface.Control.ControlNavigationActivity;
import com.velvevex.smartlock.Utility.TranslationManager;
import com.velvevex.smartlock.Utility.UIUtility;

public class DeviceNamingActivity extends AppCompatActivity {

    EditText        edtDeviceName;
    TextView        txtInfoHeader, txtDeviceMacId;
    ImageButton     btnStartRecognition, btnNavBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_naming);
        layout();
        applyTranslations();
        needToFavorite();
    }

    void layout() {
        edtDeviceName       =   (EditText)      findViewById(R.id.edtDeviceName);
        txtInfoHeader       =   (TextView)      findViewById(R.id.txtInfoHeader);
        txtDeviceMacId      =   (TextView)      findViewById(R.id.txtDeviceMacId);
        btnStartRecognition =   (ImageButton)   findViewById(R.id.btnStartRecognition);
        btnStartRecognition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming turns "  Door " into "Door", and a whitespace-only entry becomes empty,
                // so the click then does nothing at all.
                String deviceName = edtDeviceName.getText().toString().trim();
                if(!deviceName.isEmpty()) {
                    // A name already in use shows the translated actSameName toast and keeps the
                    // user on this screen.
                    if(Database.getInstance().isBarrelTagFree(deviceName))
                        startControlActivity(deviceName);
                    else
                        UIUtility.ShowToastMessage(getApplicationContext(), TranslationManager.getInstance().getWord("actSameName"));
                }
            }
        });
        btnNavBack          =   (ImageButton)   findViewById(R.id.btnNavBack);
        btnNavBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startScanActivity();
            }
        });
        // A null or empty MAC id shows blank text instead of passing null to setText.
        if (UtopicDevice.SelectedUtopicDevice.getMacId() == null || UtopicDevice.SelectedUtopicDevice.getMacId().equals(""))
            txtDeviceMacId.setText("");
        else
            txtDeviceMacId.setText(UtopicDevice.SelectedUtopicDevice.getMacId());
    }

    void applyTranslations() {
        edtDeviceName.setHint(TranslationManager.getInstance().getWord("actChangeDeviceTagPlaceHolder"));
        txtInfoHeader.setText(TranslationManager.getInstance().getWord("actTanimlamaCihazAciklama"));
    }

    private void startScanActivity() {
        // Going back starts a fresh ScanActivity, and this activity does not call finish.
        startActivity(new Intent(this, ScanActivity.class));
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }
    void startControlActivity(String deviceName) {
        Intent intent = new Intent(DeviceNamingActivity.this, ControlNavigationActivity.class);
        // The chosen name travels to ControlNavigationActivity under the key SELECTED_TAG.
        intent.putExtra("SELECTED_TAG", deviceName);
        startActivity(intent);
        overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
    }
    /**
     * With no utopics stored yet, the first device named becomes the favorite by its MAC id;
     * otherwise the favorite entry is reset to an empty string.
     */
    void needToFavorite() {
        if (Database.getInstance().getAllUtopics().isEmpty())
            SharedPreferencesControl.setDefaults("FAVORITE_DEVICE_MAC_ID", UtopicDevice.SelectedUtopicDevice.getMacId(), getApplicationContext());
        else SharedPreferencesControl.setDefaults("FAVORITE_DEVICE_MAC_ID", "", getApplicationContext());
    }

    /**
     * The empty override swallows the system back press, so the screen is left only through its
     * two buttons.
     */
    @Override
    public void onBackPressed() { }
}
