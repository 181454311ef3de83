/*
 * Settings page with one switch for automatic connection, backed by the AUTO_CONNECTION
 * preference. After onCreateView inflates the layout, onActivityCreated looks up the switch and
 * its label and restores the saved state. It then attaches a listener that saves each toggle at
 * once, and finally sets both texts from the translation manager.
 */
package com.velvevex.smartlock.UserInterface.AppSettings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.velvevex.smartlock.Database.SharedPreferencesControl;
import com.velvevex.smartlock.R;
import com.velvevex.smartlock.UserInterface.BaseFragment;
import com.velvevex.smartlock.Utility.TranslationManager;

public class ApplicationFragment extends BaseFragment {

    Switch swAutoConnection;
    TextView txtAutoConnection;


    public static ApplicationFragment newInstance() {
        return new ApplicationFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_application, container, false);

        return view;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // Marks the page active; BaseFragment clears this again in onPause.
        isAlive = true;

        layout();
        applyTranslations();

    }

    /**
     * Finds the views through the activity, which works only once onCreateView's layout is part of
     * the activity's view tree; that is why onActivityCreated calls this.
     */
    void layout() {

        swAutoConnection = (Switch)getActivity().findViewById(R.id.swAutoConnection);
        txtAutoConnection = (TextView)getActivity().findViewById(R.id.txtAutoConnection);

        // in beginning get last saved status
        boolean isAutoConnected = SharedPreferencesControl.getDefaultsB(SharedPreferencesControl.AUTO_CONNECTION,
                getActivity().getBaseContext(), true);
        // The state is restored before the listener is attached, so setting it here does not write
        // it back. With nothing saved, the default true leaves the switch on.
        swAutoConnection.setChecked(isAutoConnected);

        swAutoConnection.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                SharedPreferencesControl.setDefaultsB(SharedPreferencesControl.AUTO_CONNECTION,
                        isChecked, getActivity().getBaseContext());

            }
        });

    }

    void applyTranslations() {

        txtAutoConnection.setText(TranslationManager.getInstance().getWord("actAutoConnectionDef"));
        swAutoConnection.setText(TranslationManager.getInstance().getWord("actAutoConnectionHeader"));

    }
}
