/*
 * Shows SettingsFragment as the whole screen and passes it the installation id that
 * MainActivity.onCreate stored. The two keys name the saints language and cache deletion
 * preferences.
 */
package info.alnetra.liturgia;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The settings screen; its preferences are in SettingsFragment.
 */
public class SettingsActivity extends AppCompatActivity {

    public static final String SAINTS_LANGUAGE = "saints_len";
    public static final String DELETE_CACHE = "delete_cache";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment(MainActivity.APP_INS))
                .commit();
    }
}
