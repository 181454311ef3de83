/*
 * Information page that shows the app version. Once the activity exists, it looks up a header and
 * a value text view, writes the fixed version string into the value, and sets the header from the
 * translation manager under the key actAppVersion.
 */
package com.velvevex.smartlock.UserInterface.AppSettings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.velvevex.smartlock.R;
import com.velvevex.smartlock.UserInterface.BaseFragment;
import com.velvevex.smartlock.Utility.TranslationManager;

public class InfoFragment extends BaseFragment {

    TextView txtHdAppVersion, txtAppVersion;

    public static InfoFragment newInstance() {
        return new InfoFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_info, container, false);

        return view;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        isAlive = true;

        layout();
        applyTranslations();

    }

    /**
     * Finds views through the activity, so it must run after the inflated layout is attached; that
     * is why onActivityCreated calls it before applyTranslations.
     */
    void layout() {

        txtHdAppVersion = (TextView)getActivity().findViewById(R.id.txtHdAppVersion);
        txtAppVersion = (TextView)getActivity().findViewById(R.id.txtAppVersion);

        // application version
        txtAppVersion.setText("2.5.3.1");

    }

    void applyTranslations() {

        txtHdAppVersion.setText(TranslationManager.getInstance().getWord("actAppVersion"));

    }

}
