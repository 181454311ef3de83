package com.velvevex.smartlock.UserInterface.Login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.velvevex.smartlock.Database.SharedPreferencesControl;
import com.velvevex.smartlock.R;
import com.velvevex.smartlock.UserInterface.Scan.ScanActivity;
import com.velvevex.smartlock.Utility.Globals;
import com.velvevex.smartlock.Utility.TranslationManager;

public class LogoActivity extends Activity {

    private static final int PASS_TIME_FIRST_MS = 1000;
    private static final int PASS_TIME_MS = 500;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logo);

        // Application-Context global ablegen
        Globals.APP_CONTEXT = getApplicationContext();

        // Ist es das erste Mal das die App im Gebrauch ist?
        boolean firstUseApp = SharedPreferencesControl.getDefaultsB("FIRST_USE_APP", getBaseContext(), true);
        // Muss der User beim Start der App sich einloggen?
        boolean enablePassword = SharedPreferencesControl.getDefaultsB("ENABLE_PASSWORD", getBaseContext(), false);

        if(firstUseApp || enablePassword){
            // Erster Start der App (Sprachauswahl) oder ein Passwort wird beim Start der App abgefragt
            int passTime = PASS_TIME_MS; // Immer 500 passTime nutzen wenn es nicht der erste Start der App ist
            if(firstUseApp) {
                setLanguage(6); // Lade deutsch (default)
                passTime = PASS_TIME_FIRST_MS; // passTime ist 1000, nur wenn es der erste Start
            }
            else
                setLanguage(); // Gespeicherte LANGUAGE_ID laden

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startLoginActivity();
                }
            }, passTime); // Kleiner Startup um das Lade Logo scheinen zu lassen
        }
        else
        {
            // Lade Spracheinstellung des Users vom letzten Mal
            setLanguage();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startScanActivity(); // Passwort des Logins ist nicht aktiv, somit Weiterleitung zum ScanActivity
                }
            }, PASS_TIME_MS); // Kleiner Startup um das Lade Logo scheinen zu lassen
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    void setLanguage(int languageId){
        // Methode zum individuellen Setzen der Sprache und zum initialen Setzen der Sprache
        TranslationManager.getInstance().selectLanguage(languageId);
    }

    void setLanguage(){
        // Methode zum Setzen der gespeicherten Sprache des Users
        int languageId = SharedPreferencesControl.getDefaultsI("LANGUAGE_ID", getBaseContext());
        TranslationManager.getInstance().selectLanguage(languageId);
    }

    void startLoginActivity(){
        // Weiterleitung zur LoginActivity
        startActivity(new Intent(this, LoginActivity.class));
        overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
    }

    void startScanActivity(){
        // Weiterleitung zur ScanActivity
        startActivity(new Intent(this, ScanActivity.class));
        overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
    }
}
