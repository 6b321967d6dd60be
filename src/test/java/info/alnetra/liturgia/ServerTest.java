/*
 * Runs login and saints downloads against a SubscriptionServer on the loopback address. serve()
 * starts it with three zips in a temporary folder and points the app at it through the
 * liturgia.server property. Each test sets the server's answer code and languages, then logs in or
 * changes settings as the user would. It then runs the held tasks and checks the files written and
 * the page's last call. stop() clears the property so that other tests use the default address
 * again.
 */
package info.alnetra.liturgia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import server.SubscriptionServer;

/** Login and downloads against the stand-in of the server. */
public class ServerTest extends AppTest {

    @Rule
    public TemporaryFolder saints = new TemporaryFolder();
    private SubscriptionServer server;

    @Before
    public void serve() throws IOException {
        zip("common.zip", "common.txt", "common");
        zip("es.zip", "es.saints", "2026-12-15~Santa Lucía\n");
        zip("en.zip", "en.saints", "2026-12-15~Saint Lucy\n");
        server = new SubscriptionServer(saints.getRoot());
        // DownloadTask.server() reads this property at each request, so changing it mid-test takes
        // effect on the next login.
        System.setProperty("liturgia.server", server.address());
    }

    @After
    public void stop() {
        server.stop();
        System.clearProperty("liturgia.server");
    }

    private void zip(String name, String entry, String text) throws IOException {
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(saints.getRoot(), name)));
        out.putNextEntry(new ZipEntry(entry));
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    /** Logs in as the page does; gives the code and the message that the page is told. */
    private String login() {
        // Only the login task runs here, not the downloads it starts. Tests therefore check the
        // message first and call settle for the fetches.
        js.login("user", "pass", "es");
        tasks.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        // arg(0) is the answer code. A message starting with Error is kept as it is, and any other
        // is decoded.
        return arg(0) + " " + (arg(1).startsWith("Error") ? arg(1) : js.vc_dec(arg(1)));
    }

    private void offline() {
        // With no active network, login must fail with noint without sending a request.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** Chooses a saints language in the settings, as the user does. */
    private void choose(PreferenceFragment settings, int language) {
        click(settings, "saints_len");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(language);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aSubscriberGetsTheSaintsOfEachLanguage() {
        server.answer("s2");
        assertEquals("s2 Welcome. Your language: Spanish. Downloading the saints in:", login());
        server.answer("s2", "es", "en");
        // With es and en the message lists both. settle then downloads common.zip and both
        // language zips, and the page's last call shows en.
        assertEquals("s2 Welcome. Your language: Spanish. Downloading the saints in: Spanish, English", login());
        settle();
        for (String name : new String[] {"common.txt", "es.saints", "en.saints", "li"}) {
            assertTrue(name, file(name).exists());
        }
        assertEquals("javascript:showSaints(false,'en')", page());
    }

    @Test
    public void aReturningSubscriberGetsTheSaintsOfTheLanguage() {
        server.answer("d1");
        // d1 fetches only the language given at login, es.
        assertEquals("d1 Welcome back ... Loading, please wait", login());
        settle();
        assertTrue(file("es.saints").exists() && file("li").exists());
        assertFalse(file("en.saints").exists());
        assertEquals("javascript:showSaints(false,'es')", page());
    }

    @Test
    public void otherAnswersAreToldToThePageAndFetchNothing() {
        // The device names reach the server as the man and mod parameters; the ampersand checks
        // that they arrive encoded.
        ShadowBuild.setManufacturer("Example Phones");
        ShadowBuild.setModel("Phone 7 & 8");
        assertEquals("s0 You have no subscription. <a href='https://www.saints-data.example/subs'>Subscribe</a>", login());
        assertEquals("Example Phones|Phone 7 & 8", server.asked.get("man") + "|" + server.asked.get("mod"));
        server.answer("0");
        assertEquals("0 Wrong user or password.", login());
        server.answer("d0");
        assertEquals("d0 Your subscription has ended. <a href='https://www.saints-data.example/subs'>Subscribe</a>", login());
        // Unknown codes give an Error message, and 9 gives a different one. None of these answers
        // fetches anything or creates li.
        server.answer("333x");
        assertEquals("333x Error: 333x", login());
        server.answer("9");
        assertEquals("9 Error X: 9", login());
        settle();
        assertFalse(js.isLoggedIn());
    }

    @Test
    public void loginTellsWhenTheNetworkOrTheServerIsMissing() {
        // With the /none prefix the login path misses the server's handler and gets 404. No
        // request in this test reaches the handler, so asked stays null.
        System.setProperty("liturgia.server", server.address() + "/none");
        assertEquals("nt404 The server could not be found.", login());
        server.stop();
        // With the server stopped there is no HTTP status, and the page gets null as the code.
        assertEquals("null Error X: null", login());
        offline();
        assertEquals("noint No internet connection.", login());
        assertNull(server.asked);
    }

    @Test
    public void changingTheSaintsLanguageFetchesItWhenOnline() throws IOException {
        server.answer("s2");
        file("li").createNewFile();
        PreferenceFragment settings = settings();
        // Item 1 is the language whose file is en.saints. Choosing it while logged in shows a
        // toast and fetches it.
        choose(settings, 1);
        assertEquals("Loading, please wait", ShadowToast.getTextOfLatestToast());
        settle();
        assertTrue(file("en.saints").exists());

        offline();
        // Offline, choosing es stores the preference but fetches nothing.
        choose(settings, 0);
        settle();
        assertFalse(file("es.saints").exists());
        assertEquals("es", js.getPreferenceByName("saints_len"));
    }
}
