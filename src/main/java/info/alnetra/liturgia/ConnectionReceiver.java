/*
 * Downloads one language's saints zip through DownloadTask, then unpacks it into the files
 * directory. The unpacking runs in onPostExecute, which AsyncTask calls on the main thread only
 * after a successful download. fetchFromServer builds the URL from DownloadTask.server(), the
 * language and the installation id. Its override then calls unzip, creates the "li" file and asks
 * the page to show the saints.
 */
package info.alnetra.liturgia;

import android.content.Context;
import android.os.FileUtils;
import android.webkit.WebView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Fetches the saints files of a language from the server and unpacks them.
 */
public class ConnectionReceiver {

    /** Unpacks every entry of zip into dir. */
    public static void unzip(File zip, File dir) throws IOException {
        // ZipInputStream reads return end of stream at the end of each entry, so FileUtils.copy
        // stops there. Only the output is closed per entry, which keeps the zip stream open for
        // the next one.
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File file = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    // Parent folders are made here as well, since a zip may list a file without a
                    // directory entry before it.
                    file.getParentFile().mkdirs();
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        FileUtils.copy(in, out);
                    }
                }
            }
        }
    }

    /**
     * Downloads the saints of lang and unpacks them into the files directory, which gives
     * lang.saints; then marks the user as logged in (the "li" file) and, when there is a webview,
     * lets the page show them. On a failed download nothing is written.
     */
    public static void fetchFromServer(Context context, final WebView webview, final String lang, String ins) {
        // For lang "en" the URL ends in en.zip?ins=..., so localFileName is en.zip, the archive
        // unzipped below.
        DownloadTask dt = new DownloadTask(context, DownloadTask.server()+"/docs/subs/liturgia/saints/"+lang+".zip?ins="+ins, false) {
            @Override
            protected void onPostExecute(Integer status) {
                if (status == 1) {
                    try {
                        unzip(new File(context.getFilesDir(), localFileName), context.getFilesDir());
                        // li is created only after unzip succeeds, so a failed unpack does not
                        // mark the user as logged in.
                        new File(context.getFilesDir(), "li").createNewFile();
                        if (webview != null) {
                            webview.loadUrl("javascript:showSaints(false,'"+lang+"')");
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        dt.execute();
    }
}
