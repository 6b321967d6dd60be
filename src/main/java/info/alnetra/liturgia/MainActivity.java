/*
 * Makes sure an installation id exists in the file ins and keeps it in APP_INS for the other
 * screens. It then shows the bundled page in a WebView whose JavaScript can call JsObject. The
 * options menu has one item, and selecting any item opens SettingsActivity.
 */
package info.alnetra.liturgia;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.UUID;

/**
 * The main screen: the page in a WebView, with JsObject as its bridge.
 */
public class MainActivity extends AppCompatActivity {

    // The installation id, kept in the file "ins", which deleting the cache leaves in place
    public static String APP_INS = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File ins_file = new File(getFilesDir(), "ins");
        try {
            if (!ins_file.exists()) {
                // A random UUID of 36 characters is written only on the first run; later starts
                // read the same one back.
                Files.write(ins_file.toPath(), UUID.randomUUID().toString().getBytes("UTF-8"));
            }
            // If reading or writing fails, APP_INS keeps its previous value, which is null in a
            // fresh process.
            APP_INS = new String(Files.readAllBytes(ins_file.toPath()), "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }

        WebView webview = new WebView(this);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.addJavascriptInterface(new JsObject(this, webview), "JsObject");
        webview.loadUrl("file:///android_asset/index.html");
        setContentView(webview);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(R.string.settings);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        startActivity(new Intent(this, SettingsActivity.class));
        return true;
    }
}
