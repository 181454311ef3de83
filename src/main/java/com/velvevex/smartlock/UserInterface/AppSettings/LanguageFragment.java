/*
 * Language picker: a radio group whose buttons map one-to-one to integer ids 0 to 10 stored under
 * LANGUAGE_ID. Selecting a button saves its id and at once reloads the translation manager with
 * the stored id. Opening the page reads the stored id and checks the matching button. layout must
 * run before setLanguage, because setLanguage's check call relies on the attached listener to push
 * the stored choice into the translation manager.
 */
package com.velvevex.smartlock.UserInterface.AppSettings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;

import com.velvevex.smartlock.Database.SharedPreferencesControl;
import com.velvevex.smartlock.R;
import com.velvevex.smartlock.UserInterface.BaseFragment;
import com.velvevex.smartlock.Utility.TranslationManager;

public class LanguageFragment extends BaseFragment{

    RadioGroup rgLanguages;

    public static LanguageFragment newInstance() {
        return new LanguageFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_languages, container, false);

        return view;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // Flags the page active until BaseFragment's onPause clears it.
        isAlive = true;

        layout();
        setLanguage();

    }

    void layout(){

        // Found through the activity, so this depends on onActivityCreated running after the
        // layout is attached.
        rgLanguages = (RadioGroup) getActivity().findViewById(R.id.rgLanguages);

        // Checked before the listener exists, so this English preselection is never saved;
        // setLanguage then replaces it with the stored choice.
        rgLanguages.check(R.id.rbEng);
        rgLanguages.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // This puts the value (true/false) into the variable
                boolean isChecked = ((RadioButton) getActivity().findViewById(checkedId)).isChecked();

                // store the language id of the checked radio button
                if (isChecked) {
                    // Each button is stored as its number, and the switch in setLanguage must stay
                    // the mirror image of this one because it turns these numbers back into
                    // buttons. An id not listed here falls back to 6, the same default setLanguage
                    // uses.
                    switch (checkedId) {
                        case R.id.rbTur:
                            SharedPreferencesControl.setDefaultsI(SharedPreferencesControl.LANGUAGE_ID,0,
                                    getActivity().getBaseContext());
                            break;
                        case R.id.rbEng:
                            SharedPreferencesControl.setDefaultsI(SharedPreferencesControl.LANGUAGE_ID,1,
                                    getActivity().getBaseContext());
                            break;
                        case R.id.rbDutch:
                            SharedPreferencesControl.setDefaultsI(SharedPreferencesControl.LANGUAGE_ID,2,
                                    getActivity().getBaseContext());
                            break;
                        case R.id.rbRussian:
                            SharedPreferencesControl.setDefaultsI(SharedPreferencesControl.LANGUAGE_ID,3,
                                    getActivity().getBaseContext());
                            break;
                        case R.id.rbIbrani:
                            SharedPreferencesControl.setDefaultsI(SharedPreferencesControl.LANGUAGE_ID,4,
                                    getActivity().getBaseContext());
                            break;
                        case R.id.rbItalian:
                            SharedPreferencesControl.setDefaultsI(SharedPreferencesControl.LANGUAGE_ID,5,
                                    getActivity().getBaseContext());
                            break;
                        case R.id.rbGerman:
                            SharedPreferencesControl.setDefaultsI(SharedPreferencesControl.LANGUAGE_ID,6,
                                    getActivity().getBaseContext());
                            break;
                        case R.id.rbFrench:
                            SharedPreferencesControl.setDefaultsI(SharedPreferencesControl.LANGUAGE_ID,7,
                                    getActivity().getBaseContext());
                            break;
                        case R.id.rbPortuguese:
                            SharedPreferencesControl.setDefaultsI(SharedPreferencesControl.LANGUAGE_ID,8,
                                    getActivity().getBaseContext());
                            break;
                        case R.id.rbSpanish:
                            SharedPreferencesControl.setDefaultsI(SharedPreferencesControl.LANGUAGE_ID,9,
                                    getActivity().getBaseContext());
                            break;
                        case R.id.rbArabic:
                            SharedPreferencesControl.setDefaultsI(SharedPreferencesControl.LANGUAGE_ID,10,
                                    getActivity().getBaseContext());
                            break;
                        default:
                            SharedPreferencesControl.setDefaultsI(SharedPreferencesControl.LANGUAGE_ID,6,
                                    getActivity().getBaseContext());
                            break;
                    }
                }

                // update language
                int langID= SharedPreferencesControl.getDefaultsI(SharedPreferencesControl.LANGUAGE_ID,
                        getActivity());
                // Reads the value back instead of using the one just written, so the translation
                // manager gets what is actually stored. If isChecked were false, nothing would be
                // written above and the earlier stored id would simply be applied again.
                TranslationManager.getInstance().selectLanguage(langID);

            }

        });

    }

    /**
     * Maps the stored id back to its button. Because the listener is already attached, checking a
     * button other than the current one fires it, which writes the same id back and calls
     * selectLanguage, so the UI language follows the stored setting as the page opens.
     */
    void setLanguage(){

        // set language Selector
        int langID= SharedPreferencesControl.getDefaultsI(SharedPreferencesControl.LANGUAGE_ID,
                getActivity().getBaseContext());
        // Worked case: on first use nothing is stored, so getDefaultsI returns 0, rbTur is checked
        // and the listener stores 0. A stored value outside 0 to 10 selects rbGerman, and the
        // listener then stores 6.
        switch (langID){

            case 0: // tur
                rgLanguages.check(R.id.rbTur);
                break;
            case 1: // eng
                rgLanguages.check(R.id.rbEng);
                break;
            case 2: // dutch
                rgLanguages.check(R.id.rbDutch);
                break;
            case 3: // rus
                rgLanguages.check(R.id.rbRussian);
                break;
            case 4: // hebrew
                rgLanguages.check(R.id.rbIbrani);
                break;
            case 5: // ita
                rgLanguages.check(R.id.rbItalian);
                break;
            case 6: // ger
                rgLanguages.check(R.id.rbGerman);
                break;
            case 7: // fra
                rgLanguages.check(R.id.rbFrench);
                break;
            case 8: // portugal
                rgLanguages.check(R.id.rbPortuguese);
                break;
            case 9: // spanish
                rgLanguages.check(R.id.rbSpanish);
                break;
            case 10: // arabic
                rgLanguages.check(R.id.rbArabic);
                break;
            default:
                rgLanguages.check(R.id.rbGerman);
                break;
        }


    }


}
