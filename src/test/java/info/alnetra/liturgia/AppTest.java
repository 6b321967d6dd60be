/*
 * Base for the Robolectric tests. Before each test it starts MainActivity with background tasks
 * held in a paused executor, then finds the WebView and the JsObject the activity registered.
 * Tests drive the app through js and read what it told the page from the last loaded URL. They
 * step the main looper and the held tasks by hand.
 */
package info.alnetra.liturgia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

/** Starts the app as its launcher does and gives the tests its bridge and files. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected final PausedExecutorService tasks = new PausedExecutorService();
    protected MainActivity activity;
    protected WebView webview;
    protected JsObject js;

    @Before
    public void start() {
        // AsyncTasks now queue in tasks and run only when a test calls runAll, so a test can check
        // the state before a download happens.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webview = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        js = (JsObject) shadowOf(webview).getJavascriptInterface("JsObject");
    }

    /** Runs what the main thread and the background tasks have to do, until nothing is left. */
    protected void settle() {
        // Idling can start new tasks, and a finished task posts onPostExecute to the main looper.
        // The loop therefore repeats until a round runs no task.
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (tasks.runAll() > 0);
    }

    protected String page() {
        return shadowOf(webview).getLastLoadedUrl();
    }

    /** The i-th quoted argument of the page's last call. */
    protected String arg(int i) {
        // For f('a','b') the parts are f(, a, a comma, b and ), so arg(0) is a and arg(1) is b. An
        // argument holding a quote shifts the count.
        return page().split("'")[2 * i + 1];
    }

    protected File file(String name) {
        return new File(activity.getFilesDir(), name);
    }

    /** Opens the settings screen from the main screen's menu. */
    protected PreferenceFragment settings() {
        shadowOf(activity).clickMenuItem(0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // The fragment transaction is committed asynchronously, so the looper must run before the
        // fragment can be found.
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Clicks a preference in the settings list, as the user does. */
    protected void click(PreferenceFragment fragment, String key) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        list.performItemClick(null, fragment.findPreference(key).getOrder(), 0);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
