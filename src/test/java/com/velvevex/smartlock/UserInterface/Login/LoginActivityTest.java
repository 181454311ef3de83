/*
 * Checks the start-up path from the launcher. A logo screen gives way to login after a second. A
 * first start asks for the language, and the chosen language sets the words of later screens. A
 * saved password guards the next start with a password field and a biometric prompt.
 */
package com.velvevex.smartlock.UserInterface.Login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.velvevex.smartlock.AppState;
import com.velvevex.smartlock.R;
import com.velvevex.smartlock.Utility.TranslationManager;
import com.velvevex.smartlock.UserInterface.Scan.ScanActivity;
import com.velvevex.smartlock.stubs.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void setUp() {
        AppState.reset();
    }

    @Test
    public void firstStartFromTheLauncherAsksForTheLanguage() {
        // launch() first shows LogoActivity; one second later, LoginActivity is on top.
        Phone phone = new Phone().launch();
        assertTrue(phone.top() instanceof LogoActivity);

        phone.waitSeconds(1);
        assertTrue(phone.top() instanceof LoginActivity);
        // On a first start, the language picker is visible and the login fields are gone.
        assertEquals(View.VISIBLE, phone.top().findViewById(R.id.lytSelectLanguage).getVisibility());
        assertEquals(View.GONE, phone.top().findViewById(R.id.lytLogin).getVisibility());
    }

    @Test
    public void theChosenLanguageGivesTheWordsOfEveryScreen() {
        Phone phone = new Phone().launch().waitSeconds(1);
        // Before any choice, the header is in German. Each language radio button changes the
        // header at once.
        assertEquals("Sprache wählen", text(phone, R.id.txtHdInfoLanguages));

        phone.tap("rbEng");
        assertEquals("Select Language", text(phone, R.id.txtHdInfoLanguages));
        // Confirming Turkish opens the scan screen with its OTP button already in Turkish.
        phone.tap("rbTur").tap("btnSelectLanguage");

        assertTrue(phone.top() instanceof ScanActivity);
        assertEquals("Tek Kullanımlık Kod Kullan", text(phone, R.id.btnUseOtpCode));
    }

    @Test
    public void aPasswordSetInSettingsGuardsTheNextStartWithBiometricsToo() {
        // returningUser() lets the launch reach the scan screen, where the settings button is.
        AppState.returningUser();
        Phone phone = new Phone().launch().waitSeconds(1).tap("btnSettings").tap("lytPassword");
        phone.type("edtPassword_1", "4711").type("edtPassword_2", "4711").tap("btnConfirm");
        assertEquals("Password changed", phone.newToast());
        // Two different entries give the mismatch word as the toast, and no change is confirmed.
        phone.type("edtPassword_1", "4712").type("edtPassword_2", "4713").tap("btnConfirm");
        assertEquals(TranslationManager.getInstance().getWord("actPasswordDoesNotMatch"), phone.newToast());

        // This reset leaves the password in place, since the next launch shows the login fields.
        AppState.reset();
        phone = new Phone().launch().waitSeconds(1);
        assertTrue(phone.top() instanceof LoginActivity);
        assertEquals(View.VISIBLE, phone.top().findViewById(R.id.lytLogin).getVisibility());
        // The biometric prompt is found by its fragment tag and must be added to the login
        // activity.
        Fragment prompt = ((FragmentActivity) phone.top()).getSupportFragmentManager().findFragmentByTag("androidx.biometric.BiometricFragment");
        assertTrue(prompt != null && prompt.isAdded());

        // A wrong password keeps the login screen with a toast; the saved "4711" opens the scan
        // screen.
        phone.type("edtPasswordLogin", "1234").tap("btnLogin");
        assertEquals("Wrong password", phone.newToast());
        assertTrue(phone.top() instanceof LoginActivity);
        phone.type("edtPasswordLogin", "4711").tap("btnLogin");
        assertTrue(phone.top() instanceof ScanActivity);
    }

    static String text(Phone phone, int id) {
        // Reads the text of a TextView on the top activity; the id must belong to a TextView
        // there, or the cast throws.
        return ((TextView) phone.top().findViewById(id)).getText().toString();
    }
}
