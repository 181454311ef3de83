/*
 * Provides the password settings page: a switch that turns protection on or off, plus two fields
 * and a button for setting a new password. Once the activity is created, layout() looks up the
 * views and attaches listeners, then applyLanguages() fills in the labels. Both listeners write
 * straight to SharedPreferencesControl under PASSWORD, ENABLE_PASSWORD and IS_THERE_PASSWORD, and
 * the fragment keeps no other state beyond its view references.
 */
package com.velvevex.smartlock.UserInterface.AppSettings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;

import androidx.annotation.NonNull;

import com.velvevex.smartlock.Database.SharedPreferencesControl;
import com.velvevex.smartlock.R;
import com.velvevex.smartlock.UserInterface.BaseFragment;
import com.velvevex.smartlock.Utility.TranslationManager;
import com.velvevex.smartlock.Utility.UIUtility;

public class PasswordFragment extends BaseFragment {

    Switch swPasswordProtection;
    LinearLayout lytPasswordChange;
    Button btnConfirm;
    EditText edtPassword_1;
    EditText edtPassword_2;

    public static PasswordFragment newInstance() {
        PasswordFragment fragment = new PasswordFragment();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_password, container, false);

    }


    /**
     * Views are looked up here rather than in onCreateView because layout() searches through
     * getActivity().findViewById, which only finds them once this fragment's inflated view is
     * attached to the activity.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        isAlive = true;

        // layout() must run first, because applyLanguages() sets text on the fields that layout()
        // assigns.
        layout();

        applyLanguages();

    }

    void layout()
    {

        swPasswordProtection = (Switch) getActivity().findViewById(R.id.swPasswordProtection);
        lytPasswordChange =  (LinearLayout) getActivity().findViewById(R.id.lytPasswordChange);
        btnConfirm = (Button) getActivity().findViewById(R.id.btnConfirm);
        edtPassword_1 = (EditText) getActivity().findViewById(R.id.edtPassword_1);
        edtPassword_2 = (EditText) getActivity().findViewById(R.id.edtPassword_2);

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both entries are trimmed before they are compared, so "abc " and " abc" both
                // become "abc", match, and "abc" is what gets stored.
                String password_1 = edtPassword_1.getText().toString().trim();
                String password_2 = edtPassword_2.getText().toString().trim();
                // An entry made only of spaces trims to length 0 and reaches the actPasswordNull
                // branch, so the stored password stays as it was.
                if(password_1.length() > 0) {
                    if (password_1.equals(password_2)) {
                        // A successful change also forces ENABLE_PASSWORD to true, even if the
                        // switch was off.
                        SharedPreferencesControl.setDefaults("PASSWORD",
                                password_1,
                                getActivity().getBaseContext());
                        SharedPreferencesControl.setDefaultsB("ENABLE_PASSWORD",
                                true,
                                getActivity().getBaseContext());
                        // Mark that a password has been set
                        SharedPreferencesControl.setDefaultPass("IS_THERE_PASSWORD", true, getActivity().getBaseContext());

                        UIUtility.ShowToastMessage(getActivity(), TranslationManager.getInstance().getWord("actPasswordChanged"));
                    } else {
                        // On a mismatch nothing new is stored, and IS_THERE_PASSWORD is recomputed
                        // from whether getDefaultS returns a non-null value for PASSWORD, so it
                        // still reflects a password saved earlier.
                        SharedPreferencesControl.setDefaultPass("IS_THERE_PASSWORD", SharedPreferencesControl.getDefaultS("PASSWORD", getActivity().getBaseContext()) != null, getActivity().getBaseContext());

                        UIUtility.ShowToastMessage(getActivity(), TranslationManager.getInstance().getWord("actPasswordDoesNotMatch"));
                    }
                } else
                {
                    SharedPreferencesControl.setDefaultPass("IS_THERE_PASSWORD", SharedPreferencesControl.getDefaultS("PASSWORD", getActivity().getBaseContext()) != null, getActivity().getBaseContext());

                    UIUtility.ShowToastMessage(getActivity(), TranslationManager.getInstance().getWord("actPasswordNull"));
                }
            }
        });

        // The value falls back to false when ENABLE_PASSWORD was never written. The switch is set
        // before its listener is attached, so restoring the saved state neither writes the value
        // back nor opens the warning dialog.
        boolean enablePassword = SharedPreferencesControl.getDefaultsB("ENABLE_PASSWORD", getActivity().getBaseContext(), false);
        swPasswordProtection.setChecked(enablePassword);

        swPasswordProtection.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferencesControl.setDefaultsB("ENABLE_PASSWORD",
                        isChecked,
                        getActivity().getBaseContext());
                if(!isChecked) {
                    lytPasswordChange.setVisibility(View.GONE);
                    // The dialog only informs: its onYes handler is empty, so dismissing it
                    // changes no state.
                    UIUtility.ShowYesDialog(getActivity(),
                            TranslationManager.getInstance().getWord("actWarning"),
                            TranslationManager.getInstance().getWord("actPasswordDisabled"),
                            new UIUtility.ResultHandlerOnlyYes() {
                        @Override
                        public void onYes() {

                        }
                    });

                } else{
                    lytPasswordChange.setVisibility(View.VISIBLE);
                }
            }
        });

    }

    void applyLanguages()
    {
        swPasswordProtection.setText(TranslationManager.getInstance().getWord("actEnablePassword"));
        edtPassword_1.setHint(TranslationManager.getInstance().getWord("actNewPassPlaceHolder_1"));
        edtPassword_2.setHint(TranslationManager.getInstance().getWord("actNewPassPlaceHolder_2"));
        btnConfirm.setText(TranslationManager.getInstance().getWord("actApply"));

    }

}
