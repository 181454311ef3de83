/*
 * Decides at startup whether the user first picks a language, must log in, or goes straight to
 * ScanActivity. It reads the FIRST_USE_APP, ENABLE_PASSWORD, IS_THERE_PASSWORD, PASSWORD and
 * LANGUAGE_ID preferences through SharedPreferencesControl. onCreate calls layout, which binds the
 * views, wires the listeners and may open a biometric prompt at once, and then sets texts from the
 * TranslationManager singleton. Radio-button changes switch that singleton's language and reapply
 * the texts. A correct password or a recognised fingerprint leads to startScanActivity, as does
 * the language panel's button after it saves the choice held in SelectedLanguage.
 */
package com.velvevex.smartlock.UserInterface.Login;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.velvevex.smartlock.Database.SharedPreferencesControl;
import com.velvevex.smartlock.R;
import com.velvevex.smartlock.UserInterface.Scan.ScanActivity;
import com.velvevex.smartlock.Utility.TranslationManager;
import com.velvevex.smartlock.Utility.UIUtility;

import java.util.concurrent.Executor;

public class LoginActivity extends AppCompatActivity {

    private BiometricManager biometricManager;
    private BiometricPrompt biometricPrompt;
    private BiometricPrompt.PromptInfo promptInfo;
    TextView txtHdInfoLanguages, txtHdLogin;
    Button btnLogin, btnSelectLanguage;
    LinearLayout lytLogin, lytSelectLanguage;
    EditText edtPasswordLogin;
    /**
     * Held only in memory until the apply button writes it to LANGUAGE_ID; the radio listener in
     * layout keeps it in step with the checked button.
     */
    int SelectedLanguage = 6; // Default wird Deutsch genutzt
    RadioGroup rgLanguages;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // layout must run before applyTranslations and setLanguage, since both dereference the
        // views it assigns; it also starts the biometric prompt when a password exists, before the
        // branch below picks which panel is visible.
        layout();
        applyTranslations();

        // FIRST_USE_APP defaults to true, so a fresh install with no stored value takes this
        // branch; it stays true until the apply button writes false.
        if(SharedPreferencesControl.getDefaultsB("FIRST_USE_APP", getBaseContext(), true)){
            // Wir haben es mit dem ersten Start der App zu tun. Wir benötigen also
            // erst einmal eine Sprachauswahl
            setLanguage(6); // Lade Deutsch
            // Only the language panel is shown, but if IS_THERE_PASSWORD is stored true, a
            // fingerprint prompt opened by layout can still succeed and jump to ScanActivity.
            lytLogin.setVisibility(View.GONE);
            lytSelectLanguage.setVisibility(View.VISIBLE);
        }
        else
        {
            // Lade Spracheinstellung des Users vom letzten Mal
            setLanguage();

            // Ist ein Passwort beim Start der App abgefragt?
            if(SharedPreferencesControl.getDefaultsB("ENABLE_PASSWORD", getBaseContext(), false)) {
                // With IS_THERE_PASSWORD also set, the fingerprint prompt from layout appears over
                // this panel as a second way in.
                lytLogin.setVisibility(View.VISIBLE);
                lytSelectLanguage.setVisibility(View.GONE);
            }
            else
                startScanActivity(); // Passwort des Logins ist nicht aktiv, somit Weiterleitung zum ScanActivity
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Switches the singleton's language and then reapplies every text, so the change shows at
     * once; first use calls it with 6 and the radio listener calls it on each selection.
     */
    void setLanguage(int languageId){
        // Methode zum individuellen Setzen der Sprache und zum initialen Setzen der Sprache
        TranslationManager.getInstance().selectLanguage(languageId);
        // Alle Translations, die nur in Java vorhanden sind werden direkt gesetzt
        btnSelectLanguage.setText(TranslationManager.getInstance().getWord("actApply"));
        applyTranslations();
    }

    /**
     * Unlike the overload taking an id, this refreshes only the apply button, so the other texts
     * keep the values applyTranslations set in onCreate before this call; getDefaultsI gets no
     * default here, so an unset LANGUAGE_ID yields whatever SharedPreferencesControl returns.
     */
    void setLanguage(){
        // Methode zum Setzen der gespeicherten Sprache des Users
        int languageId = SharedPreferencesControl.getDefaultsI("LANGUAGE_ID", getBaseContext());
        TranslationManager.getInstance().selectLanguage(languageId);
        // Alle Translations, die nur in Java vorhanden sind werden direkt gesetzt
        btnSelectLanguage.setText(TranslationManager.getInstance().getWord("actApply"));
    }

    /**
     * Back does nothing here; the screen is left only through startScanActivity.
     */
    @Override
    public void onBackPressed() {
        // Disable Back Button
    }

    void  layout(){
        lytLogin = (LinearLayout) findViewById(R.id.lytLogin);
        lytSelectLanguage = (LinearLayout) findViewById(R.id.lytSelectLanguage);

        edtPasswordLogin = (EditText) findViewById(R.id.edtPasswordLogin);
        txtHdInfoLanguages = (TextView) findViewById(R.id.txtHdInfoLanguages);
        txtHdLogin = (TextView) findViewById(R.id.txtHdLogin);

        // The prompt is built and shown only when IS_THERE_PASSWORD is stored true (default
        // false); otherwise biometricManager, biometricPrompt and promptInfo stay null.
        if (SharedPreferencesControl.getDefaultPass("IS_THERE_PASSWORD", getBaseContext(), false)) {
            // Biometrische Authentifizierung soll nur stattfinden, wenn ein Passwort vergeben wurde

            // 1. BioManager erstellen (hierüber erhalte ich Zugriff auf die Biometrie / das Fingerprint welches auf dem Smartphone Hinterlegt wurde
            biometricManager = BiometricManager.from(getApplicationContext());
            Executor executor = ContextCompat.getMainExecutor(getApplicationContext());

            // Only logs the device's capability; authenticate below is called whatever the result.
            checkBiometricStatus(biometricManager);

            // 2. Prompt objekt erstellen welches nötig ist um den Fingerprint-Dialog anzuzeigen
            biometricPrompt = new BiometricPrompt(this, executor, new BiometricPrompt.AuthenticationCallback() {
                // 3. Callback Methode, da die Autorisierung nicht sofort durch den User bestätigt werden muss, benötigen wir dazu Callbacks
                @Override
                public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                    // Errors, including a tap on the negative button, only reach the base class,
                    // so the user stays here and can type the password instead.
                    super.onAuthenticationError(errorCode, errString);
                }

                @Override
                public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                    super.onAuthenticationSucceeded(result);
                    // The callbacks run on the main executor, so the activity is started on the UI
                    // thread.
                    startScanActivity();
                }

                @Override
                public void onAuthenticationFailed() {
                    // A rejected fingerprint leaves the dialog open for another attempt; nothing
                    // changes on this screen.
                    super.onAuthenticationFailed();
                }
            });

            // 4. Schritt ist Info um den Dialog ordentlich zu schreiben
            promptInfo = new BiometricPrompt.PromptInfo.Builder().setTitle("Biometric login for the app").setNegativeButtonText("login").build();

            // 5. Schritt ist schlicht es Objekt benutzen
            biometricPrompt.authenticate(promptInfo);
        }

        btnLogin = (Button) findViewById(R.id.btnLogin);
        // Compares the typed text with the stored PASSWORD using exact, case-sensitive
        // String.equals; a match opens ScanActivity, otherwise a translated toast appears and the
        // field keeps its text.
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Weiterleitung zur ScanActivity
                if(edtPasswordLogin.getText().toString().equals(SharedPreferencesControl.getDefaultS("PASSWORD", getBaseContext())))
                    startScanActivity();
                else
                    UIUtility.ShowToastMessage(getBaseContext(), TranslationManager.getInstance().getWord("actWrongPassword"));
            }
        });

        // Both branches return false, so every editor action falls through to the default
        // handling.
        edtPasswordLogin.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                int kEvent;
                if (event == null)
                    return false;
                else
                {
                    kEvent = event.getKeyCode();
                }
                return false;
            }
        });

        btnSelectLanguage = (Button) findViewById(R.id.btnSelectLanguage);
        btnSelectLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both preferences are written before navigating, so the next launch takes the
                // stored-language path; SelectedLanguage is still 6 if the radio group was never
                // touched.
                SharedPreferencesControl.setDefaultsB("FIRST_USE_APP",false, getBaseContext()); // Wir sind nun nicht mehr First-Use
                SharedPreferencesControl.setDefaultsI("LANGUAGE_ID", SelectedLanguage, getBaseContext()); // Entspricht der ausgewählten Sprache
                startScanActivity();
            }
        });

        rgLanguages = (RadioGroup) findViewById(R.id.rgLanguages);
        // Checked before the listener is attached, so no setLanguage call fires; it only matches
        // the field default of 6.
        rgLanguages.check(R.id.rbGerman); // Standardwert setzen
        rgLanguages.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The guard skips callbacks for a button that is not checked. Picking rbSpanish,
                // for example, sets 9, and setLanguage(9) reapplies all texts at once, though
                // nothing is saved until the apply button is pressed.
                boolean status = ((RadioButton) findViewById(checkedId)).isChecked();
                if (status){
                    switch (checkedId){
                        case R.id.rbDutch:
                            SelectedLanguage = 2;
                            break;
                        case R.id.rbSpanish:
                            SelectedLanguage = 9;
                            break;
                        case R.id.rbGerman:
                            SelectedLanguage = 6;
                            break;
                        case R.id.rbArabic:
                            SelectedLanguage = 10;
                            break;
                        case R.id.rbFrench:
                            SelectedLanguage = 7;
                            break;
                        case R.id.rbItalian:
                            SelectedLanguage = 5;
                            break;
                        case R.id.rbIbrani:
                            SelectedLanguage = 4;
                            break;
                        case R.id.rbEng:
                            SelectedLanguage = 1;
                            break;
                        case R.id.rbRussian:
                            SelectedLanguage = 3;
                            break;
                        case R.id.rbPortuguese:
                            SelectedLanguage = 8;
                            break;
                        case R.id.rbTur:
                            SelectedLanguage = 0;
                            break;
                        default:
                            // An unmapped id re-checks rbGerman, which fires this listener again
                            // and sets 6; the outer call below then applies 6 a second time.
                            rgLanguages.check(R.id.rbGerman);
                            break;
                    };
                    setLanguage(SelectedLanguage);
                }
            }
        });
    }

    /**
     * Maps canAuthenticate to a log line; any other result code falls through without logging, and
     * nothing is returned for the caller to act on.
     */
    private void checkBiometricStatus(BiometricManager biometricManager) {
        // Prüft, ob biometrische Authentifizierung auf dem Gerät möglich ist, und protokolliert das Ergebnis

        switch (biometricManager.canAuthenticate()) {
            case BiometricManager.BIOMETRIC_SUCCESS:
                Log.d("MY_APP_TAG", "App can authenticate using biometrics.");
                break;
            case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                Log.e("MY_APP_TAG", "No biometric features available on this device.");
                break;
            case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                Log.e("MY_APP_TAG", "Biometric features are currently unavailable.");
                break;
            case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                Log.e("ContentValues", "checkBiometricStatus: The user hasn't enrolled with any biometric configuration in this device");
                break;
        }
    }

    /**
     * Requires layout to have run, since it dereferences all five views; both buttons get the same
     * actApply word.
     */
    void applyTranslations(){
        txtHdInfoLanguages.setText(TranslationManager.getInstance().getWord("actLanguageSelectionHeader"));
        btnSelectLanguage.setText(TranslationManager.getInstance().getWord("actApply"));
        edtPasswordLogin.setHint(TranslationManager.getInstance().getWord("actLoginPlaceHolder_1"));
        txtHdLogin.setText(TranslationManager.getInstance().getWord("actLoginHeader"));
        btnLogin.setText(TranslationManager.getInstance().getWord("actApply"));
    }

    /**
     * The activity is not finished, so it stays beneath ScanActivity; the slide animation is set
     * right after startActivity so it applies to this transition.
     */
    void startScanActivity(){
        // Weiterleitung zur ScanActivity
        startActivity(new Intent(this, ScanActivity.class));
        overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
