/*
 * Shows a fixed run of four translated slides in a layout built in code, with no XML resource.
 * onCreate builds a header, a text and one button, then shows slide 0; each button press either
 * advances CurrentSlide and redraws through showSlide or, on the last slide, finishes the
 * activity. All three views and CurrentSlide are shared between the click listener and showSlide,
 * so showSlide must only run after onCreate has created the views.
 */
package com.velvevex.smartlock.UserInterface.AppSettings;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.velvevex.smartlock.Utility.TranslationManager;

/**
 * Steps through the app's first steps one slide at a time and closes after the last one.
 */
public class IntroSliderActivity extends AppCompatActivity {

    // Each slide is a header and a text, both translation keys.
    private static final String[][] SLIDES = {
            {"actLanguageSelectionHeader", "actBluetoothLocationPermission"},
            {"actNewDevice", "actTanimlamaCihazAciklama"},
            {"actSetupWizard", "actSetupWizardDef"},
            {"actUseOtpCode", "actPasteOtpCode"}
    };

    /**
     * Package-visible so the settings test can press btnContinue directly.
     */
    TextView txtHeader, txtInfo;
    Button btnContinue;
    /**
     * Index into SLIDES, kept between 0 and SLIDES.length - 1 by the click listener.
     */
    int CurrentSlide = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Converts 24 dp to pixels, for example 48 px at density 2.0; the value is truncated to an
        // int.
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        LinearLayout lytSlide = new LinearLayout(this);
        lytSlide.setOrientation(LinearLayout.VERTICAL);
        lytSlide.setGravity(Gravity.CENTER);
        lytSlide.setPadding(padding, padding, padding, padding);
        txtHeader = new TextView(this);
        txtHeader.setTextSize(22);
        txtInfo = new TextView(this);
        txtInfo.setTextSize(16);
        txtInfo.setPadding(0, padding, 0, padding);
        btnContinue = new Button(this);
        lytSlide.addView(txtHeader);
        lytSlide.addView(txtInfo);
        lytSlide.addView(btnContinue);
        setContentView(lytSlide);

        // With four slides, three presses take CurrentSlide from 0 to 3, where the button reads
        // the OK word, and a fourth press closes the screen.
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CurrentSlide == SLIDES.length - 1) {
                    finish();
                } else {
                    CurrentSlide++;
                    showSlide();
                }
            }
        });
        // Needed because the listener only redraws after a press; without it the first slide would
        // start blank.
        showSlide();
    }

    void showSlide() {
        // Words are looked up at display time, so the slides follow whatever language
        // TranslationManager currently holds.
        txtHeader.setText(TranslationManager.getInstance().getWord(SLIDES[CurrentSlide][0]));
        txtInfo.setText(TranslationManager.getInstance().getWord(SLIDES[CurrentSlide][1]));
        btnContinue.setText(TranslationManager.getInstance().getWord(CurrentSlide == SLIDES.length - 1 ? "actOk" : "actContinue"));
    }
}
