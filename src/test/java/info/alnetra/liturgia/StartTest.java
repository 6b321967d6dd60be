/*
 * Checks what the app does on start: the bundled page with the bridge, and one installation id
 * across activity starts. It also checks the strings handed over by onload, and a settings screen
 * whose language choice is enabled only once li exists.
 */
package info.alnetra.liturgia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.nio.file.Files;

public class StartTest extends AppTest {

    @Test
    public void startLoadsThePageWithTheBridgeAndKeepsOneInstallationId() throws Exception {
        assertEquals("file:///android_asset/index.html", page());
        String ins = new String(Files.readAllBytes(file("ins").toPath()), "UTF-8");
        assertEquals(36, ins.length());
        assertEquals(ins, js.getIns());
        // A second MainActivity reads the existing ins file instead of writing a new id.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(ins, MainActivity.APP_INS);
        assertEquals(Build.MODEL + Build.MANUFACTURER + "Android", js.getDeviceMod() + js.getDeviceMan() + js.getDeviceSys());
    }

    @Test
    public void onloadGivesThePageItsStrings() {
        js.onload();
        shadowOf(Looper.getMainLooper()).idle();
        // onload hands the page its strings as a JavaScript object literal inside one dodo(...)
        // call.
        assertTrue(page().startsWith("javascript:dodo({wv_notes:\"Notes\","));
        assertTrue(page().contains("title:\"Liturgia\","));
        assertTrue(page().contains("wv_pmsg:\"Log in to read the saints. <a href='"));
        assertTrue(page().endsWith("\"Saturday\"]}})"));
    }

    @Test
    public void settingsOpenFromTheMenuWithTheLanguageOnlyForTheLoggedIn() throws Exception {
        assertFalse(settings().findPreference("saints_len").isEnabled());
        assertTrue(file("li").createNewFile());
        PreferenceFragment settings = settings();
        assertTrue(settings.findPreference("saints_len").isEnabled());
        // Recreating the settings screen must not fail while li is present.
        settings.getActivity().recreate();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
