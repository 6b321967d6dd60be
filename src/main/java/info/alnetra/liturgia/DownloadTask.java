/*
 * Runs one HTTP GET off the main thread. The body is kept either as a UTF-8 string in json or as a
 * file in the files directory, named after the URL's last path segment. Subclasses read json,
 * localFileName or errorCode in onPostExecute, which AsyncTask calls on the main thread with the
 * result of doInBackground.
 */
package info.alnetra.liturgia;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a URL in the background: as text into json, or as a file, named by the URL's last
 * path segment, into the files directory. The result is 1 on success and 0 on failure; callers
 * override onPostExecute.
 */
public class DownloadTask extends AsyncTask<Void, Void, Integer> {

    public Context context;
    public String url;
    public boolean asJson;
    public String json = null;
    public String localFileName = null;
    // "nt" followed by the HTTP status when the server answers with an error
    public String errorCode = null;

    public DownloadTask(Context context, String url, boolean asJson) {
        this.context = context;
        this.url = url;
        this.asJson = asJson;
    }

    /** The server's address: the system property liturgia.server, so that a run can point the app at another server. */
    public static String server() {
        return System.getProperty("liturgia.server", "https://www.saints-data.example");
    }

    @Override
    protected Integer doInBackground(Void... params) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Any status but 200 fails before the body is read; a 404, for example, sets errorCode
            // to nt404.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = "nt" + connection.getResponseCode();
                return 0;
            }
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            if (!asJson) {
                // Uri.getLastPathSegment leaves out the query, so a URL ending in
                // /saints/en.zip?ins=x is saved as en.zip.
                localFileName = Uri.parse(url).getLastPathSegment();
            }
            try (InputStream in = connection.getInputStream();
                 OutputStream out = asJson ? text : new FileOutputStream(new File(context.getFilesDir(), localFileName))) {
                FileUtils.copy(in, out);
            }
            if (asJson) {
                json = text.toString("UTF-8");
            }
            return 1;
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
    }
}
