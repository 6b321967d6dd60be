/*
 * Builds the settings screen from preferences.xml and wires up two preferences. Ticking the
 * delete-cache checkbox only opens a confirmation dialog, and confirming it empties the app's
 * files directory and stores false again. Picking a saints language starts a server fetch in that
 * language when a network is up, passing along the APP_INS value held by the fragment. The
 * saints_len preference is enabled only when a file named "li" exists in the files directory.
 */
package info.alnetra.liturgia;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import java.io.File;

/**
 * Allows user to change settings. The preferences are declared in preferences.xml
 */
public class SettingsFragment extends PreferenceFragment {

    /**
     * Passed unchanged as the last argument of ConnectionReceiver.fetchFromServer whenever the
     * saints language changes.
     */
    private String APP_INS = null;

    public SettingsFragment(String appIns)
    {
        APP_INS = appIns;
    }

    /** Used by the system when it recreates the fragment, as after a rotation. */
    public SettingsFragment()
    {
        // Reads MainActivity.APP_INS at the moment the fragment is constructed, so later changes
        // to that static do not reach an existing instance.
        this(MainActivity.APP_INS);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the findPreference calls below, which return the preferences this
        // resource declares.
        addPreferencesFromResource(R.xml.preferences);


        // Determines if user has any saints in memory to adjust the language
        File li_file = new File(getActivity().getFilesDir().getAbsolutePath() + "/li");
        // The "li" file is looked up by absolute path inside getFilesDir, so deleting the cache
        // also disables this preference the next time the screen is created.
        if (li_file.exists()) {
            // user has saints in memory
            getPreferenceScreen().findPreference("saints_len").setEnabled(true);
        } else {
            getPreferenceScreen().findPreference("saints_len").setEnabled(false);
        }


        // Delete cache preference
        Preference delete_cache = getPreferenceScreen().findPreference(SettingsActivity.DELETE_CACHE);
        // Returning false from the listener makes the framework drop the new value, so the
        // checkbox itself never persists true.
        delete_cache.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                System.out.println("onPreferenceChange");

                // Unticking is ignored; only a change to true asks the user to confirm.
                if ((Boolean) newValue) {

                    System.out.println("onPreferenceChange TRUE!");

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    // Only the OK button deletes anything, and the dialog is non-blocking, so the
                    // listener has already returned false by the time this runs.
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    // delete cache
                                    deleteDir(getActivity().getFilesDir());

                                    // Restore delete cache preference back to false
                                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                                    // Writes false back explicitly so the stored value stays false
                                    // after the deletion; commit writes synchronously.
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putBoolean(SettingsActivity.DELETE_CACHE, false);
                                    editor.commit();

                                }
                            });
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // User cancelled the dialog
                                }
                            });
                    // The same string resource serves as both message and title.
                    builder.setMessage(R.string.pref_cac_tit).setTitle(R.string.pref_cac_tit);
                    AlertDialog dialog = builder.create();
                    dialog.show();

                }
                return false;
            }
        });


        // Language change for saints
        Preference saintsLanguagePref = getPreferenceScreen().findPreference(SettingsActivity.SAINTS_LANGUAGE);
        // Unlike delete-cache, this listener returns true on every path, so the chosen language is
        // stored even when no fetch happens.
        saintsLanguagePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // Check if there is an internet connection
                boolean connected;
                ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE); // Network services
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                // A null active network means no connection at all; connecting counts as
                // connected, so the fetch may start before the link is fully up.
                connected = (activeNetwork != null && activeNetwork.isConnectedOrConnecting());

                if (!connected) {
                    // no Internet connection
                    System.out.println("SettingsFragment: No internet connection.");
                }
                else {
                    // Any exception from the toast or the fetch is printed and swallowed, and the
                    // preference change still goes through.
                    try {

                        // Display toast to user to be patient while loading
                        Toast toast = Toast.makeText(getActivity(), getActivity().getResources().getIdentifier("wv_loading", "string", getActivity().getPackageName()), Toast.LENGTH_LONG);
                        toast.show();

                        // fetch from server in the chosen language
                        ConnectionReceiver.fetchFromServer(getActivity(), null, newValue.toString(), APP_INS);



                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                return true;
            }

        });



    }


    // *******************************
    // Helper functions
    // *******************************

    // Deletes every file below dir except files named "ins"; directories themselves are kept
    private boolean deleteDir(File dir) {
        // Only a failed delete of a plain file sets this to false; for a directory the recursive
        // results are not collected.
        boolean all_deleted = true;
        if (dir.isDirectory()) {
            String[] children = dir.list();
            // Recursion descends into subdirectories first, so nested files are reached before
            // this loop moves on.
            for (int i = 0; i < children.length; i++) {
                deleteDir(new File(dir, children[i]));
            }
        }
        else if (!dir.getName().equals("ins")) {
            // File.delete returns false rather than throwing when the file cannot be removed.
            boolean success = dir.delete();
            if (!success) {
                all_deleted = false;
                System.out.println("MainACtivity could not delete: " + dir.getName());
            }
            else {
                System.out.println("MainACtivity deleted: " + dir.getName());
            }
        }

        return all_deleted;
    }
}
