/*
 * Walks the app settings screen as a returning user and checks each row. Link rows must fire
 * outside intents in order, and the password and auto-connection switches must write their
 * preference at once. The intro slider must step through its four slides and close back to the
 * help page, and picking German must store the new language id and retranslate the settings labels
 * on return.
 */
package com.velvevex.smartlock.UserInterface.AppSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CompoundButton;

import androidx.preference.PreferenceManager;

import com.velvevex.smartlock.AppState;
import com.velvevex.smartlock.Database.SharedPreferencesControl;
import com.velvevex.smartlock.R;
import com.velvevex.smartlock.Utility.Globals;
import com.velvevex.smartlock.stubs.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Before
    public void setUp() {
        // Clears the app's singletons and static screen state so that no preferences or dialogs
        // carry over from another test.
        AppState.reset();
    }

    @Test
    public void eachSettingsRowOpensItsPageOrLinkAndTheChoicesAreKept() {
        AppState.returningUser();
        Phone phone = new Phone().launch().waitSeconds(1).tap("btnSettings");
        assertTrue(phone.top() instanceof SettingsActivity);
        assertEquals(List.of("Password", "Language", "Application", "About", "Help", "Videos", "FAQ"), phone.texts(false));
        phone.tap("lytVideos").tap("lytFaq");
        // phone.outside holds the intents that leave the app, in the order they were fired, so
        // index 0 is the videos row and index 1 the FAQ row.
        assertEquals("https://www.youtube.com/playlist?list=PLAYLIST_ID_SECONDARY", phone.outside.get(0).getDataString());
        assertEquals("http://www.lockvendor.example/faq.pdf", phone.outside.get(1).getDataString());

        phone.tap("lytPassword");
        assertTrue(phone.top() instanceof SettingsDetailActivity);
        // The switch writes its preference on every tap, so two taps check both the on and the off
        // values.
        phone.tap("swPasswordProtection");
        assertEquals(true, stored(SharedPreferencesControl.ENABLE_PASSWORD));
        phone.tap("swPasswordProtection");
        assertEquals(false, stored(SharedPreferencesControl.ENABLE_PASSWORD));
        assertEquals(List.of("Warning", "Password protection has been turned off.", "Apply"), phone.texts(true));
        phone.tap("btnOkay");
        // With protection off, the change-password section is hidden.
        assertEquals(View.GONE, phone.top().findViewById(R.id.lytPasswordChange).getVisibility());

        phone.tap("btnNavBack").tap("lytApplication");
        // Auto connection starts checked, so one tap must store false.
        assertTrue(((CompoundButton) phone.top().findViewById(R.id.swAutoConnection)).isChecked());
        phone.tap("swAutoConnection");
        assertEquals(false, stored(SharedPreferencesControl.AUTO_CONNECTION));

        phone.tap("btnNavBack").tap("lytInfo");
        assertEquals(List.of("App Version", "2.5.3.1"), phone.texts(false));

        phone.tap("btnNavBack").tap("lytHelp").tap("lytYouTube");
        // The third outside intent, after the videos and FAQ links.
        assertEquals("https://www.youtube.com/watch?v=0YGxPSq-_L8", phone.outside.get(2).getDataString());
        phone.tap("lytQuickIntro");
        IntroSliderActivity intro = (IntroSliderActivity) phone.top();
        assertEquals(List.of("Select Language", "Bluetooth and location permissions are needed to find nearby locks.", "Continue"), phone.texts(false));
        // Three presses move from slide 0 to slide 3, the last of IntroSliderActivity's four
        // slides, where the button turns to OK.
        for (int slide = 1; slide < 4; slide++)
            intro.btnContinue.performClick();
        assertEquals("OK", intro.btnContinue.getText().toString());
        // A fourth press finishes the slider, and the short wait lets the help page come back on
        // top.
        intro.btnContinue.performClick();
        phone.waitSeconds(0.1);
        assertTrue(phone.top() instanceof SettingsDetailActivity);

        phone.tap("btnNavBack").tap("lytLanguage").tap("rbGerman");
        // returningUser stored 1 for English; the German radio button replaces it with 6.
        assertEquals(6, stored(SharedPreferencesControl.LANGUAGE_ID));
        phone.tap("btnNavBack");
        // Help, Videos and FAQ keep their English labels in German.
        assertEquals(List.of("Passwort", "Sprache", "Anwendung", "Über", "Help", "Videos", "FAQ"), phone.texts(false));
    }

    /**
     * Reads the raw stored object, so a Boolean and an Integer are compared with their own types.
     */
    private static Object stored(String key) {
        return PreferenceManager.getDefaultSharedPreferences(Globals.APP_CONTEXT).getAll().get(key);
    }
}
