/*
 * Bridges a WebView page and the Android app. The page calls the annotated methods to get
 * localized labels, device facts, stored preferences and saint texts, and to start a login.
 * Answers that need work or the network are not returned directly: the code builds a javascript:
 * URL naming a page function (dodo, post_login, handleSaintDataOn or showErr) and loads it through
 * webview.post. Message text bound for the page goes through vc_enc, while codes and echoed input
 * go through jsString so they fit inside single-quoted literals. getSaintDataOn answers only when
 * the li file checked by isLoggedIn exists, and it reads <lang>.saints files from the app's files
 * directory.
 */
package info.alnetra.liturgia;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Random;

public class JsObject {

    /**
     * Activity used for resources, preferences, system services, the files directory and starting
     * intents; every callback uses it, including those that run after a download ends.
     */
    public MainActivity ma;
    /**
     * Target of every javascript: URL this class loads; loadUrl calls are posted to it so they run
     * on its UI thread.
     */
    public WebView webview;

    public JsObject(MainActivity m, WebView w) {
        this.ma = m;
        this.webview = w;
    }

    /** Passes the localized strings to the page's dodo() function. */
    @JavascriptInterface
    public void onload() {
        // Bridge methods are called off the UI thread, while WebView methods such as loadUrl must
        // run on it, so the work is posted to the view.
        this.webview.post(new Runnable() {
            public void run() {
                String p_onload;
                // Builds the body of a JavaScript object literal with unquoted keys, not JSON;
                // each value is a resource string put between double quotes as is. Nesting:
                // top-level labels, then idates_names, ti_names, then tr, which holds lang through
                // prefix, cyna (same keys and values as ti_names), special_dates_text, mnames (12
                // entries) and dnames (7 entries); the last closing brace of this string closes
                // tr.
                p_onload =
                        "wv_notes:"+"\""+ma.getResources().getString(R.string.wv_notes)+"\","+
                        "wv_prem:"+"\""+ma.getResources().getString(R.string.wv_prem)+"\","+
                        "wv_pmsg:"+"\""+String.format(ma.getResources().getString(R.string.wv_pmsg),ma.getResources().getString(R.string.wv_reg_link))+"\","+
                        "wv_user:"+"\""+ma.getResources().getString(R.string.wv_user)+"\","+
                        "wv_pass:"+"\""+ma.getResources().getString(R.string.wv_pass)+"\","+
                        "wv_logi:"+"\""+ma.getResources().getString(R.string.wv_logi)+"\","+
                        "wv_daysaint:"+"\""+ma.getResources().getString(R.string.wv_daysaint)+"\","+
                        "wv_a_tit:"+"\""+ma.getResources().getString(R.string.wv_a_tit)+"\","+
                        "wv_a_apo:"+"\""+ma.getResources().getString(R.string.wv_a_apo)+"\","+
                        "wv_a_nac:"+"\""+ma.getResources().getString(R.string.wv_a_nac)+"\","+
                        "wv_a_pad:"+"\""+ma.getResources().getString(R.string.wv_a_pad)+"\","+
                        "wv_a_mue:"+"\""+ma.getResources().getString(R.string.wv_a_mue)+"\","+
                        "wv_a_pro:"+"\""+ma.getResources().getString(R.string.wv_a_pro)+"\","+
                        "wv_a_can:"+"\""+ma.getResources().getString(R.string.wv_a_can)+"\","+
                        "wv_a_bea:"+"\""+ma.getResources().getString(R.string.wv_a_bea)+"\","+
                        "wv_a_san:"+"\""+ma.getResources().getString(R.string.wv_a_san)+"\","+
                        "wv_a_fes:"+"\""+ma.getResources().getString(R.string.wv_a_fes)+"\","+
                        "wv_a_pat:"+"\""+ma.getResources().getString(R.string.wv_a_pat)+"\","+
                        "wv_a_atr:"+"\""+ma.getResources().getString(R.string.wv_a_atr)+"\","+
                        "wv_a_ven:"+"\""+ma.getResources().getString(R.string.wv_a_ven)+"\","+
                        "amasslec:"+"\""+ma.getResources().getString(R.string.amasslec)+"\","+
                        "h1:"+"\""+ma.getResources().getString(R.string.h1)+"\","+
                        "title:"+"\""+ma.getResources().getString(R.string.app_name)+"\","+
                        "promptt:"+ "\""+ma.getResources().getString(R.string.promptt)+"\","+
                        "prompte1:"+"\""+ma.getResources().getString(R.string.prompte1)+"\","+
                        "prompte2:"+"\""+ma.getResources().getString(R.string.prompte2)+"\","+
                        "lecmis:"+"\""+ma.getResources().getString(R.string.lecmis)+"\","+
                        "idates_names:{"+
                            "adv1:"+"\""+ma.getResources().getString(R.string.adv1)+"\","+
                            "ciend:"+"\""+ma.getResources().getString(R.string.ciend)+"\","+
                            "epiphany:"+ "\""+ma.getResources().getString(R.string.epiphany)+"\","+
                            "baptism_lord:"+ "\""+ma.getResources().getString(R.string.baptism_lord)+"\","+
                            "ash_wednesday:"+ "\""+ma.getResources().getString(R.string.ash_wednesday)+"\","+
                            "easter_sunday:"+ "\""+ma.getResources().getString(R.string.easter_sunday)+"\","+
                            "pentecost:"+"\""+ma.getResources().getString(R.string.pentecost)+"\""+
                            "},"+
                        "ti_names:{"+
                            "adv:"+"\""+ma.getResources().getString(R.string.adv)+"\","+
                            "nav:"+"\""+ma.getResources().getString(R.string.nav)+"\","+
                            "ord1:"+"\""+ma.getResources().getString(R.string.ord1)+"\","+
                            "cua:"+"\""+ma.getResources().getString(R.string.cua)+"\","+
                            "pas:"+"\""+ma.getResources().getString(R.string.pas)+"\","+
                            "ord2:"+"\""+ma.getResources().getString(R.string.ord2)+"\""+
                            "},"+
                        "tr:{"+
                            "lang:"+"\""+ma.getResources().getString(R.string.lang)+"\","+
                            "week:"+"\""+ma.getResources().getString(R.string.week)+"\","+
                            "days:"+"\""+ma.getResources().getString(R.string.days)+"\","+
                            "month:"+"\""+ma.getResources().getString(R.string.month)+"\","+
                            "event:"+"\""+ma.getResources().getString(R.string.event)+"\","+
                            "prefix:"+"\""+ma.getResources().getString(R.string.urlprefix)+"\","+
                            "cyna:{"+
                                "adv:"+"\""+ma.getResources().getString(R.string.adv)+"\","+
                                "nav:"+"\""+ma.getResources().getString(R.string.nav)+"\","+
                                "ord1:"+"\""+ma.getResources().getString(R.string.ord1)+"\","+
                                "cua:"+"\""+ma.getResources().getString(R.string.cua)+"\","+
                                "pas:"+"\""+ma.getResources().getString(R.string.pas)+"\","+
                                "ord2:"+"\""+ma.getResources().getString(R.string.ord2)+"\"},"+
                        "special_dates_text:{"+
                            "today:"+"\""+ma.getResources().getString(R.string.today)+"\","+
                            "palmsun:"+"\""+ma.getResources().getString(R.string.palmsun)+"\","+
                            "goodfri:"+"\""+ma.getResources().getString(R.string.goodfri)+"\","+
                            "penteco:"+"\""+ma.getResources().getString(R.string.pentecost)+"\""+
                            "},"+
                        "mnames:[\""+ma.getResources().getString(R.string.mn1)+"\","+
                            "\""+ma.getResources().getString(R.string.mn2)+"\","+
                            "\""+ma.getResources().getString(R.string.mn3)+"\","+
                            "\""+ma.getResources().getString(R.string.mn4)+"\","+
                            "\""+ma.getResources().getString(R.string.mn5)+"\","+
                            "\""+ma.getResources().getString(R.string.mn6)+"\","+
                            "\""+ma.getResources().getString(R.string.mn7)+"\","+
                            "\""+ma.getResources().getString(R.string.mn8)+"\","+
                            "\""+ma.getResources().getString(R.string.mn9)+"\","+
                            "\""+ma.getResources().getString(R.string.mn10)+"\","+
                            "\""+ma.getResources().getString(R.string.mn11)+"\","+
                            "\""+ma.getResources().getString(R.string.mn12)+"\""+
                            "],"+
                        "dnames:["+
                            "\""+ma.getResources().getString(R.string.dn1)+"\","+
                            "\""+ma.getResources().getString(R.string.dn2)+"\","+
                            "\""+ma.getResources().getString(R.string.dn3)+"\","+
                            "\""+ma.getResources().getString(R.string.dn4)+"\","+
                            "\""+ma.getResources().getString(R.string.dn5)+"\","+
                            "\""+ma.getResources().getString(R.string.dn6)+"\","+
                            "\""+ma.getResources().getString(R.string.dn7)+"\""+
                            "]"+
                        "}";
                // The surrounding braces turn the body into one object, passed as dodo's only
                // argument.
                webview.loadUrl("javascript:dodo({"+p_onload+"})");
            }
        });
    }

    /**
     * Hands the page-given string to any app that can view it as a URI; if no app can,
     * startActivity throws ActivityNotFoundException, which is not caught here.
     */
    @JavascriptInterface
    public void open(String s){
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(s));
        ma.startActivity(browserIntent);
    }

    /** Encodes a string for the WebView: Base64 of a random three-digit prefix followed by the reversed Base64 of the text. */
    @JavascriptInterface
    public String vc_enc(String raw) {
        // nextInt(900) gives 0..899, so the prefix is 100..999 and always three ASCII digits,
        // whose Base64 form is four characters; vc_dec depends on that length when it drops the
        // first four characters.
        Random r = new Random();
        int randomInt = r.nextInt(900)+100;
        String key = ""+randomInt;
        // Stays null if any step throws, for example when raw is null; the string concatenation at
        // the call sites then inserts the word null.
        String enc = null;
        try {
            String enc_key = Base64.encodeToString(key.getBytes("UTF-8"), Base64.DEFAULT);
            String enc_raw = Base64.encodeToString(raw.getBytes("UTF-8"), Base64.DEFAULT);
            // Reversing the Base64 text is the only change to the payload; the random prefix does
            // not affect it, so decoding needs no key.
            String enc_rev = new StringBuilder(enc_raw).reverse().toString();
            // For raw "ab" with prefix 123, the result is Base64 of "123" followed by Base64 of
            // "ab" read backwards.
            enc = enc_key+enc_rev;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return enc;
    }

    /** Reverses vc_enc; returns the input unchanged if it cannot be decoded. */
    @JavascriptInterface
    public String vc_dec(String enc) {
        String dec;
        try {
            // Dropping four characters matches the four-character Base64 of a vc_enc prefix; input
            // shorter than four characters throws here and falls to the catch, as does a null enc.
            String enc_min = enc.substring(4);
            String rev_dec = new StringBuilder(enc_min).reverse().toString();
            byte[] data = Base64.decode(rev_dec, Base64.DEFAULT);
            dec = new String(data, "UTF-8");
        } catch (Exception e) {
            // Prints the whole input to standard output before falling back to it.
            System.out.println("JsObject.vc_dec Exception:"+enc);
            e.printStackTrace();
            dec = enc;
        }
        return dec;
    }

    /** Writes a value as the body of a single-quoted JavaScript string literal. */
    private static String jsString(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : String.valueOf(s).toCharArray()) {
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_') {
                sb.append(c);
            } else {
                // A character outside the basic plane arrives as two surrogate chars and gets two
                // escapes, which JavaScript reads back as the same character.
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    @JavascriptInterface
    public String getIns() {
        // Same APP_INS value that login sends as the ins parameter.
        return MainActivity.APP_INS;
    }
    @JavascriptInterface
    public String getDeviceMod() {return Build.MODEL;}
    @JavascriptInterface
    public String getDeviceSys() {
        // Constant matching sys=Android in the login URL.
        return "Android";
    }
    @JavascriptInterface
    public String getDeviceMan() {
        return Build.MANUFACTURER;
    }

    @JavascriptInterface
    public boolean isLoggedIn() {
        // Login state is only whether a file named li exists in the files directory; its content
        // is not read.
        File li_file = new File(ma.getFilesDir().getAbsolutePath()+"/li");
        return li_file.exists();
    }

    /** Returns the device's Android ID. */
    public String getUniqueID() {
        // Not annotated, so the page cannot call it; login sends its result as the ext parameter.
        String android_id = Settings.Secure.getString(this.ma.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        return android_id;
    }

    /** Sends the login request; the result is reported to the page through post_login(). */
    @JavascriptInterface
    public boolean login(final String u, String p, final String l) {
        // Always returns false. The outcome arrives later through post_login(code, message), where
        // message is vc_enc output except in the "333" branch and the two "Error X" ones.
        System.out.println("login: u:"+u+" l:"+l);
        // Checks the active network before building any request; with none, or one neither
        // connected nor connecting, the page gets post_login('noint', ...) at once and no request
        // is made.
        ConnectivityManager cm = (ConnectivityManager) ma.getSystemService(Context.
                CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        boolean isConnected = ni != null && ni.isConnectedOrConnecting();
        if (!isConnected) {
            webview.post(new Runnable() {
                public void run() {
                    webview.loadUrl("javascript:post_login('noint','" + vc_enc(ma.getString(R.string.wv_noint)) + "')");
                }
            });
            System.out.println("Login: No internet connection.");
        } else {
            System.out.println("Login: Yes! internet connection.");
            try {
                String man = Build.MANUFACTURER;
                String mod = Build.MODEL;
                // String.valueOf turns a null u, p or l into the text null before URL encoding;
                // man and mod are encoded directly, while APP_INS and the Android ID are appended
                // without encoding.
                String url = DownloadTask.server()+"/cgi/acc.php?u="+URLEncoder.encode(String.valueOf(u), "UTF-8")+
                        "&p="+URLEncoder.encode(String.valueOf(p), "UTF-8")+"&pro=saints&l="+URLEncoder.encode(String.valueOf(l), "UTF-8")+"&man="+URLEncoder.encode(man, "UTF-8")+
                        "&mod="+URLEncoder.encode(mod, "UTF-8")+"&sys=Android&ins="+ma.APP_INS+"&ext="+getUniqueID();
                // onPostExecute is overridden so the answer is handled after the request ends:
                // status 0 is handled as an error using the task's errorCode, status 1 as success
                // by parsing the task's json field, and any other status makes no page call.
                DownloadTask dt = new DownloadTask(ma,url, true) {
                    protected void onPostExecute(Integer status) {
                        if (status == 0) {      // ERROR
                            // "nt404" has its own message; any other error code, or "null" when the
                            // server gave no answer, is reported as "Error X".
                            switch (String.valueOf(this.errorCode)) {
                                case "nt404":
                                    // Copied into a final local so the posted Runnable can use it.
                                    final String ecode = this.errorCode;
                                    webview.post(new Runnable() {
                                        public void run() {
                                            webview.loadUrl("javascript:post_login('"+ecode+"','" + vc_enc(ma.getString(R.string.wv_nt404)) + "')");
                                        }
                                    });
                                    break;
                                default:
                                    // A null errorCode becomes the text null, which jsString keeps
                                    // as is, so the page receives 'null','Error X: null'.
                                    final String other = String.valueOf(this.errorCode);
                                    webview.post(new Runnable() {
                                        public void run() {
                                            webview.loadUrl("javascript:post_login('" + jsString(other) + "','Error X: " + jsString(other) + "')");
                                        }
                                    });
                            }
                        } else if (status == 1) {
                            // The n field picks the branch by exact match, except 333, which
                            // matches as a prefix; any other value is reported as Error X.
                            Gson gson = new Gson();
                            JsonResponse response = gson.fromJson(json, JsonResponse.class);
                            final String n = response.getN();
                            // The 0 and s0 branches only post a message; s0's text has the
                            // wv_sub_link string formatted into it.
                            if (response.getN().equals("0")) {
                                webview.post(new Runnable() {
                                    public void run() {
                                        webview.loadUrl("javascript:post_login('" + jsString(n) + "','" + vc_enc(ma.getString(R.string.wv_0)) + "')");
                                    }
                                });
                            } else if (response.getN().equals("s0")) {
                                webview.post(new Runnable() {
                                    public void run() {
                                        webview.loadUrl("javascript:post_login('"+jsString(n)+"','" + vc_enc(String.format(ma.getString(R.string.wv_s0),
                                                ma.getString(R.string.wv_sub_link))) + "')");
                                    }
                                });
                            } else if (response.getN().equals("s2")) {
                                // With so null nothing is downloaded and post_login is not called
                                // for s2.
                                if (response.getSo()!=null) {
                                    // Starts the common.zip download; on status 1 it unzips the
                                    // task's local file into the files directory, and a failed
                                    // download or unzip is only printed.
                                    DownloadTask dt3 = new DownloadTask(context, DownloadTask.server()+"/docs/subs/liturgia/saints/common.zip", false) {
                                        @Override
                                        protected void onPostExecute(Integer status) {
                                            if (status == 0) {
                                                System.out.println("[ConnectionReceiver] Could not download common.zip.");
                                            } else if (status == 1) {
                                                try {
                                                    ConnectionReceiver.unzip(new File(context.getFilesDir().getAbsolutePath()+"/"+localFileName),context.getFilesDir());
                                                    System.out.println("Connection Receiver: Success unzipping "+localFileName);
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                            } else if (status == 2) {
                                            }
                                        }
                                    };
                                    dt3.execute();
                                    String l_yes = "";
                                    // For each code in so, adds its wv_lg_<code> name to the
                                    // message and starts ConnectionReceiver.fetchFromServer for
                                    // it; a code with no matching string makes
                                    // getStringResourceByName throw.
                                    for (int i=0; i<response.getSo().length; i++) {
                                        String so = response.getSo()[i];
                                        l_yes += ", "+getStringResourceByName("wv_lg_"+so);
                                        ConnectionReceiver.fetchFromServer(ma,webview,so,ma.APP_INS);
                                    }
                                    // For so = {"en","fr"}, l_yes is ", <en name>, <fr name>".
                                    // langs drops only the first comma, keeping the leading space;
                                    // an empty so gives "".
                                    final String langs = l_yes.isEmpty() ? "" : l_yes.substring(1);
                                    // wv_s2 is formatted with the name of the requested language
                                    // l, then the list built from so.
                                    webview.post(new Runnable() {
                                        public void run() {
                                            webview.loadUrl("javascript:post_login('s2','" + vc_enc(String.format(ma.getString(R.string.wv_s2),
                                                    getStringResourceByName("wv_lg_"+l),langs)) + "')");
                                        }
                                    });
                                }
                            } else if (response.getN().equals("d0")) {
                                // Same shape as s0 but with the wv_d0 text.
                                webview.post(new Runnable() {
                                    public void run() {
                                        webview.loadUrl("javascript:post_login('" + jsString(n) + "','"+vc_enc(String.format(ma.getString(R.string.wv_d0),
                                                ma.getString(R.string.wv_sub_link)))+"')");
                                    }
                                });
                            } else if (response.getN().equals("d1")) {
                                // d1 posts its message first, then starts fetching data for l
                                // alone and downloading common.zip; this download's handler only
                                // prints a failure.
                                webview.post(new Runnable() {
                                    public void run() {
                                        webview.loadUrl("javascript:post_login('" + jsString(n) + "','" + vc_enc(ma.getString(R.string.wv_d1)+" ... "+
                                                ma.getString(R.string.wv_loading)) + "')");
                                    }
                                });
                                ConnectionReceiver.fetchFromServer(ma,webview,l,ma.APP_INS);
                                DownloadTask dt3 = new DownloadTask(context, DownloadTask.server()+"/docs/subs/liturgia/saints/common.zip", false) {
                                    @Override
                                    protected void onPostExecute(Integer status) {
                                        if (status == 0) {
                                            System.out.println("[JsObject] Could not download common.zip.");
                                        } else if (status == 1) {
                                        }
                                    }
                                };
                                dt3.execute();
                            } else if (response.getN().startsWith("333")) {
                                // Any n beginning with 333 is echoed both as the code and after
                                // Error:, with no vc_enc step.
                                webview.post(new Runnable() {
                                    public void run() {
                                        webview.loadUrl("javascript:post_login('" + jsString(n) + "','Error: " +jsString(n)+ "')");
                                    }
                                });
                            } else {
                                // Any other n, including an empty one, is echoed as Error X.
                                webview.post(new Runnable() {
                                    public void run() {
                                        webview.loadUrl("javascript:post_login('" + jsString(n) + "','Error X: " +jsString(n)+ "')");
                                    }
                                });
                            }
                        }
                    }
                };
                // execute starts the task, so login returns before the answer arrives.
                dt.execute();
            } catch (Exception e) {
                // An exception while building the URL or starting the task is only printed, and
                // the page then receives no post_login call.
                e.printStackTrace();
            }
        }
        return false;
    }

    /** Stores a two-letter saints language as the preferred one. */
    @JavascriptInterface
    public void setPreferredSaintsLang(String l) {
        // Values of any other length are ignored without notice; a null l throws
        // NullPointerException at length().
        if (l.length()==2) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ma);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(SettingsActivity.SAINTS_LANGUAGE, l);
            // commit writes synchronously, so the value is stored before the bridge call returns.
            editor.commit();
        }
    }
    @JavascriptInterface
    public String getPreferredSaintsLang() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ma);
        String p_lang = sharedPref.getString(SettingsActivity.SAINTS_LANGUAGE,"es");  // es is default language
        return p_lang;
    }
    @JavascriptInterface
    public String getPreferenceByName(String p_name) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ma);
        // Returns empty for a missing key; a key stored as a non-string type makes getString throw
        // ClassCastException.
        String p_value = sharedPref.getString(p_name,"");
        return p_value;
    }

    @JavascriptInterface
    public String getStringResourceByName(String aString) {
        String packageName = ma.getPackageName();
        // getIdentifier returns 0 for an unknown name, and getString(0) then throws
        // Resources.NotFoundException, so callers must pass an existing string resource name.
        int resId = ma.getResources().getIdentifier(aString, "string", packageName);
        return ma.getString(resId);
    }
    /** Reads the saints of the given date from the downloaded file of the language and passes them to the page. */
    @JavascriptInterface
    public void getSaintDataOn(final String isoDate, String lang) {
        System.out.println("getSaintDataOn: isoDate:"+isoDate+" lang:"+lang+" loggedIn:"+isLoggedIn());
        // The third argument of handleSaintDataOn is either a status or the data: 11 when logged
        // out, 10 when the date has no entries, otherwise an array of encoded lines.
        if (!isLoggedIn()) {
            webview.post(new Runnable() {
                public void run() {
                    webview.loadUrl("javascript:handleSaintDataOn('"+jsString(isoDate)+"','"+jsString(lang)+"',11,'"+vc_enc(
                            String.format(ma.getResources().getString(R.string.wv_prem),
                            ma.getResources().getString(R.string.wv_sub_link)))+"')");
                }
            });
        } else {
            // With no <lang>.saints file, the page gets a showErr message listing which files
            // exist, as links that call showSaints, and which do not.
            if (!(new File(ma.getFilesDir().getAbsolutePath()+"/"+lang+".saints")).exists()) {
                // opts holds labels and vals the matching file names; they are read in step by
                // index, so vals must be at least as long as opts.
                String[] opts = ma.getResources().getStringArray(R.array.pref_saints_len_opt);
                String[] vals = ma.getResources().getStringArray(R.array.pref_saints_len_val);
                String f_yes = "";
                String f_nos = "";
                for (int i = 0; i < opts.length; i++) {
                    if ((new File(ma.getFilesDir().getAbsolutePath()+"/"+vals[i]+".saints")).exists()) {
                        f_yes += ", <a class='lined' onclick='showSaints(false,\""+vals[i]+"\")'>"+opts[i]+"</a> ";
                    } else {
                        f_nos += ", "+opts[i];
                    }
                }
                // Appending a space before substring(1) drops the leading comma and keeps an empty
                // list from throwing: "" becomes " " then "", and ", A, B" becomes " A, B ".
                f_nos = (f_nos+" ").substring(1);
                f_yes = (f_yes+" ").substring(1);
                // wv_noslen takes three arguments in order: available links, missing labels, then
                // wv_sub_link.
                final String html = String.format(ma.getResources().getString(R.string.wv_noslen),f_yes,f_nos,ma.getString(R.string.wv_sub_link));
                webview.post(new Runnable() {
                    public void run() {
                        webview.loadUrl("javascript:showErr('" + vc_enc(html) + "')");
                    }
                });
            } else {
                String line, lines = "";
                boolean anything = false;
                String m_line = "";
                File saints_file = new File(ma.getFilesDir().getAbsolutePath()+"/"+lang+".saints");
                try (BufferedReader br = new BufferedReader(new FileReader(saints_file))) {
                    // Only the first line is trimmed; an empty file makes readLine return null,
                    // trim throws, and the catch leaves anything false.
                    line = br.readLine().trim();
                    while (line != null) {
                        // Entry lines look like <isoDate>~text; substring(11) removes a
                        // ten-character YYYY-MM-DD date plus the tilde, so isoDate must be exactly
                        // that long.
                        if (line.startsWith(isoDate+"~")) {
                            lines += ",'"+vc_enc(line.substring(11))+"'";     // reading lines of saint text before sending it to webview
                            anything = true;
                        } else {
                            // A marks line keeps its text after the first six characters (marks
                            // plus one separator), encoded; if several are read, the last one
                            // before the loop ends wins.
                            if (line.startsWith("marks")) {
                                m_line = vc_enc(line.substring(6));
                            } else {
                                // Reading stops at the first other line after a match, so a date's
                                // lines must be contiguous; before any match, unrelated lines are
                                // skipped.
                                if (anything) break;
                            }
                        }
                        line = br.readLine();
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                // Stored whether or not the date had entries; a lang that is not two characters
                // long is not stored.
                setPreferredSaintsLang(lang);
                if (anything) {
                    // Each entry was added as ,'<encoded>', so dropping the first comma leaves the
                    // elements of a JavaScript array literal.
                    final String f_lines = lines.substring(1);
                    final String m_line_f = m_line;
                    webview.post(new Runnable() {
                        public void run() {
                            // The fourth argument is empty and the fifth is the encoded marks
                            // text, or empty when no marks line was read.
                            webview.loadUrl("javascript:handleSaintDataOn('" + jsString(isoDate) + "','" + jsString(lang) + "'," +
                                    "[" + f_lines + "],'','" + m_line_f+"')");
                        }
                    });
                } else {
                    webview.post(new Runnable() {
                        public void run() {
                            // With no entry the status is 10 and the fifth argument is false
                            // instead of marks text.
                            webview.loadUrl("javascript:handleSaintDataOn('" + jsString(isoDate) + "','" + jsString(lang) + "',10,'" +
                                    vc_enc(ma.getResources().getString(R.string.wv_nosaint)) + "',false)");
                        }
                    });
                }
            }
        }
    }

}
