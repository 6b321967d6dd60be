/*
 * Tests JsObject calls that work on local files only: the saints of a date, the preferred saints
 * language, string lookups, message encoding and opening links. It also tests the settings action
 * that deletes the cache. After each call the main looper is idled before the page's last loaded
 * URL is read.
 */
package info.alnetra.liturgia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** The bridge's and the settings' jobs that need no server. */
public class BridgeTest extends AppTest {

    private void write(String name, String text) throws IOException {
        Files.write(file(name).toPath(), text.getBytes("UTF-8"));
    }

    private void saintsOn(String date, String lang) {
        js.getSaintDataOn(date, lang);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theSaintsOfADate() throws IOException {
        // Without the li file, the page gets code 11 and a message pointing to the subscription
        // page.
        saintsOn("2026-12-15", "en");
        assertTrue(page().startsWith("javascript:handleSaintDataOn('2026-12-15','en',11,'"));
        assertTrue(js.vc_dec(arg(2)).startsWith("The saints are for subscribers. <a href="));

        write("li", "");
        // The test data is a marks line followed by date~name lines, two of which share the asked
        // date.
        write("en.saints", "marks 3,4\n2026-12-14~Saint John\n2026-12-15~Saint Lucy\n2026-12-15~Saint Odile\n2026-12-16~Saint Adelaide\n");
        // Asking for a language with no saints file shows an error listing the downloaded
        // languages. It still makes es the preferred language.
        saintsOn("2026-12-15", "es");
        assertTrue(page().startsWith("javascript:showErr('"));
        assertEquals("Downloaded:  <a class='lined' onclick='showSaints(false,\"en\")'>English</a>  . Not downloaded:  Español . "
                + "<a href='https://www.saints-data.example/subs'>Subscribe</a>", js.vc_dec(arg(0)));
        assertEquals("es", js.getPreferredSaintsLang());

        saintsOn("2026-12-15", "en");
        // Both names of the date come back encoded, followed by an empty fourth argument and the
        // marks from the file's first line.
        assertEquals("Saint Lucy|Saint Odile||3,4", js.vc_dec(arg(2)) + "|" + js.vc_dec(arg(3)) + "|" + arg(4) + "|" + js.vc_dec(arg(5)));
        assertTrue(page().contains("'en',['"));
        assertEquals("en", js.getPreferredSaintsLang());

        // A date with no line, and then an empty file, both give code 10 and the no-saint message.
        saintsOn("2026-01-01", "en");
        assertTrue(page().contains("'en',10,'"));
        assertEquals("No saint on this date.", js.vc_dec(arg(2)));
        write("en.saints", "");
        saintsOn("2026-12-15", "en");
        assertEquals("No saint on this date.", js.vc_dec(arg(2)));
    }

    @Test
    public void deletingTheCacheAsksFirstAndKeepsTheInstallationId() throws IOException {
        write("li", "");
        assertTrue(file("sub").mkdir());
        write("sub/en.saints", "");
        PreferenceFragment settings = settings();

        // The first click is cancelled and must leave li in place. The second is confirmed and
        // must remove li and files in subfolders while keeping ins; the checkbox ends unchecked.
        click(settings, "delete_cache");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(js.isLoggedIn());

        click(settings, "delete_cache");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(js.isLoggedIn());
        assertFalse(file("sub/en.saints").exists());
        assertEquals(MainActivity.APP_INS, new String(Files.readAllBytes(file("ins").toPath()), "UTF-8"));
        assertFalse(((CheckBoxPreference) settings.findPreference("delete_cache")).isChecked());
    }

    @Test
    public void preferences() {
        assertEquals("es", js.getPreferredSaintsLang());
        // A code the app does not offer, such as eng, is ignored. getPreferenceByName gives an
        // empty string for an unknown key.
        js.setPreferredSaintsLang("eng");
        assertEquals("es", js.getPreferredSaintsLang());
        js.setPreferredSaintsLang("en");
        assertEquals("en", js.getPreferredSaintsLang());
        assertEquals("en", js.getPreferenceByName("saints_len"));
        assertEquals("", js.getPreferenceByName("none"));
    }

    @Test
    public void eachSaintsLanguageHasAName() {
        String[] names = activity.getResources().getStringArray(R.array.pref_saints_len_opt);
        String[] codes = activity.getResources().getStringArray(R.array.pref_saints_len_val);
        // Each name in the language list must line up with a code, and each code must have a
        // wv_lg_ string.
        assertEquals(names.length, codes.length);
        for (String code : codes) {
            assertFalse(js.getStringResourceByName("wv_lg_" + code).isEmpty());
        }
    }

    @Test
    public void messagesAreEncodedForThePage() {
        String text = "Santa Lucía, mártir ✝ 𝔖";
        String encoded = js.vc_enc(text);
        // The encoded form must hold only letters, digits, +, /, = and newlines. Text that was
        // never encoded, such as Error, must decode to itself.
        assertTrue(encoded.matches("[A-Za-z0-9+/=\\n]+"));
        assertEquals(text, js.vc_dec(encoded));
        assertEquals("Error", js.vc_dec("Error"));
    }

    @Test
    public void aLinkOpensInAnotherApp() {
        js.open("https://www.saints-data.example/subs");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://www.saints-data.example/subs"), intent.getData());
    }
}
