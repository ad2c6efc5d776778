/*
 * Hosts a browser game in a WebView and wraps it with native controls: background music, attack
 * and spell sound effects, a menu screen, home and reload buttons, and a banner ad. Preferences
 * saved under MenuPrefFile set the starting sound, ad and zoom state in onCreate, and the menu
 * activity sends updated flags back through onActivityResult. Each time a page finishes loading,
 * the WebView client reads the URL to set the login, auto-refresh and world-control flags and to
 * play sound effects. A link to any host outside the allowed ones ends the process. If ads were
 * removed earlier, a background request checks the device id with the server before the banner is
 * taken down.
 */
package com.raltafen.realmofforgottensouls;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class MainActivity extends AppCompatActivity {

    /**
     * Preference file read here for the sound, ad removal, attack sound, zoom and device id
     * settings.
     */
    public final static String MenuPrefFile = "MenuPrefFile";
    private ImageButton menuicon, homeicon, reloadicon;
    /**
     * setTag is 1 while a page loads and 0 otherwise, and decides what the reload button does.
     * paypal is 1 while the browser user agent is swapped for the payment host. zoomlevel plus 100
     * gives the WebView's initial scale in percent.
     */
    private int setTag = 0, paypal = 0, zoomlevel = 100;
    private MediaPlayer musicFile, attack;
    /**
     * Last finished page, which the reload button loads again; starts at the game's main page.
     */
    private String currentUrl = "http://game-server.example/game/mainpage.php";
    /**
     * sound and attacksound gate the music and the effects. loggedIn, auto_refresh and
     * world_controls are read from finished URLs and passed to the menu. loading is true between
     * page start and page finish.
     */
    private boolean sound = true, removeAds, loggedIn = false, auto_refresh = false, world_controls = false, attacksound = true, loading=false;
    private WebView view;
    /**
     * cookies holds the game host's cookie string captured at login and is cleared on the main
     * page; uniqueid is the device id sent in the paid-members check.
     */
    private String cookies, uniqueid;
    private AdView mAdView;
    private AdRequest mAdRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        menuicon = findViewById(R.id.imageButton4);
        homeicon = findViewById(R.id.imageButton);
        reloadicon = findViewById(R.id.imageButton2);
        musicFile = MediaPlayer.create(getApplicationContext(), R.raw.worldmusic);
        musicFile.setVolume(1.0F, 1.0F);
        attack = MediaPlayer.create(getApplicationContext(), R.raw.attack);
        attack.setVolume(1.0F, 1.0F);
        view = findViewById(R.id.webview);
        SharedPreferences settings = getSharedPreferences(MenuPrefFile, MODE_PRIVATE);
        sound = settings.getBoolean("sound", true);
        removeAds = settings.getBoolean("removeads", false);
        attacksound = settings.getBoolean("attacksound", true);
        // A stored zoom of 0 or less keeps the default of 100, so the initial scale is 200; a
        // stored 25 gives a scale of 125.
        zoomlevel =  (settings.getInt("zoomvalue",0) > 0) ? settings.getInt("zoomvalue", 0) : zoomlevel;
        mAdView = findViewById(R.id.adView);
        mAdRequest = new AdRequest.Builder().build();
        // The banner always loads first and is removed later only if ad removal is confirmed.
        mAdView.loadAd(mAdRequest);

        if (removeAds) {
            // Only a previously saved ad-removal flag starts the server check, which runs off the
            // main thread and changes the layout in onPostExecute.
            new FetchPlayerData().execute();
        }

        if (sound) musicFile.start();

        menuicon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current state goes to the menu as extras; request code 1 is matched in
                // onActivityResult to read the menu's choices back.
                Intent i = new Intent(MainActivity.this, MenuActivity.class);
                i.putExtra("sound",sound);
                i.putExtra("attacksound", attacksound);
                i.putExtra("loggedIn", loggedIn);
                i.putExtra("auto_refresh", auto_refresh);
                i.putExtra("world_controls",world_controls);
                i.putExtra("cookies",cookies);
                i.putExtra("zoomlevel",zoomlevel);
                startActivityForResult(i, 1);
            }
        });

        // Loops the music by restarting it on completion, but only while sound is still on, so
        // turning sound off ends the loop after the current track.
        musicFile.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (musicFile != null && sound) musicFile.start();
            }
        });

        view.setBackgroundColor(Color.BLACK);
        // Game user agent sent with every request; shouldOverrideUrlLoading restores it after a
        // visit to the payment host.
        view.getSettings().setUserAgentString("SERVER:CLIENT_CODE_PLACEHOLDER");
        view.getSettings().setJavaScriptEnabled(true);
        view.getSettings().setUseWideViewPort(false);
        view.getSettings().setSupportZoom(false);
        view.getSettings().setLoadsImagesAutomatically(true);
        view.getSettings().setSupportMultipleWindows(true);
        view.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Same scale rule as onActivityResult: 100 plus the zoom level, in percent.
        view.setInitialScale(100+zoomlevel);

        view.setWebViewClient(new myWebViewClient());
        view.setWebChromeClient(new myWebChromeClient());

        homeicon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the login flag at once; onPageFinished also clears cookies and the other
                // flags once mainpage.php finishes loading.
                loggedIn = false;
                view.loadUrl("http://game-server.example/game/mainpage.php");
            }
        });

        reloadicon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When idle (setTag 0) the button reloads the last finished URL. While a page
                // loads (setTag 1) it cancels the load instead and shows the reload icon again.
                if(setTag == 0) {
                    view.loadUrl(currentUrl);
                } else {
                    view.stopLoading();
                    reloadicon.setImageResource(R.drawable.reload);
                }
            }
        });

        if (savedInstanceState == null) {
            // On a fresh start a built-in landing page with links into the game is loaded from a
            // string. Its links then pass through shouldOverrideUrlLoading.
            view.loadData("<!doctype html>\n" +
                    "<html>\n" +
                    "<head>\n" +
                    "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\" />\n" +
                    " <meta name=\"description\" content=\"RoFS is a unique Mobile MMORPG that can be played from most devices. Have fun and fight thousands of different monsters to level up and become number one!\">\n" +
                    "<meta name=\"keywords\" content=\"Forgotten Souls, Examplestudio, RoFS, mobile games, mmwrpg, mobile mmorpg, Realm of Forgotten Souls\">\n" +
                    "<META HTTP-EQUIV=\"PRAGMA\" CONTENT=\"NO-CACHE\">\n" +
                    "<title>Realm of Forgotten Souls</title> \n" +
                    "<link rel=\"stylesheet\" type=\"text/css\" href=\"http://game-server.example/images/layout.css\"></head>\n" +
                    "<body bgcolor='black' text='white'>\n" +
                    "<p align='center'>\n" +
                    "<img src='http://game-server.example/images/betaimage.png?id=12' alt='RoFS' /><br/><br/>\n" +
                    "<a class=\"button_example\" href='http://game-server.example/game/login.php' title='Log In'>Log In</a><br/>\n" +
                    "<a class=\"button_example\" href='http://game-server.example/game/newuser.php' title='New'>New Users</a><br/>\n" +
                    "<a class=\"button_example\" href='http://game-server.example/game/about.php' title='About'>About</a><br/>\n" +
                    "<a class=\"button_example\" href='http://game-server.example/game/rules.php' title='Rules'>Rules</a><br/>\n" +
                    "<a class=\"button_example\" href='http://google.com' title='Exit'>Exit</a>\n" +
                    "</p>\n" +
                    "</body>\n" +
                    "</html>", "text/html", "UTF-8");
        } else {
            // After the activity is recreated, the WebView history saved in onSaveInstanceState is
            // restored instead of showing the landing page.
            view.restoreState(savedInstanceState);
        }

        // Only on API level 16 is the WebView drawn with a software layer instead of the hardware
        // one.
        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the WebView history into the bundle so that onCreate or onRestoreInstanceState can
        // rebuild it.
        view.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only menu results (request code 1) that end with RESULT_OK are applied; a cancelled menu
        // leaves every setting as it was.
        if ((requestCode==1) && (resultCode == RESULT_OK)) {
            mAdView.resume();
            auto_refresh=data.getBooleanExtra("auto_refresh", false);
            world_controls=data.getBooleanExtra("world_controls", false);
            // Missing extras default to false, so a result without them turns these options off.
            attacksound = data.getBooleanExtra("attacksound", false);
            // Applied only when ad removal was not already on at startup. It makes the same layout
            // change as FetchPlayerData.onPostExecute: the reload button moves to a small top-left
            // margin and the WebView fills its parent.
            if (data.getBooleanExtra("removeadview", false) && !removeAds) {
                mAdView.removeAllViews();
                mAdView.destroy();
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(5, 10, 0, 0);
                reloadicon.setLayoutParams(params);
                view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            }

            if (data.getBooleanExtra("sound",false)) {
                musicFile.start();
                sound=true;
            } else {
                if (musicFile.isPlaying()) musicFile.pause();
                sound=false;
            }
            // A positive zoom is stored and applied as 100 plus its value, so 50 gives 150
            // percent. Zero sets a scale of 0, which leaves the choice to the WebView default, and
            // a negative value sets a scale of 1. In those last two cases zoomlevel keeps its old
            // value, which is what the menu receives next time.
            if (data.getIntExtra("zoomlevel",0) > 0) {
                zoomlevel = data.getIntExtra("zoomlevel", 0);
                view.setInitialScale(100+zoomlevel);
            } else if (data.getIntExtra("zoomlevel",0) == 0) {
                view.setInitialScale(0);
            } else {
                view.setInitialScale(1);
            }
        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restores the WebView history from the bundle written in onSaveInstanceState.
        view.restoreState(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        // WebView timers resume with the activity; the music restarts only if sound is on.
        view.resumeTimers();
        if (sound) musicFile.start();
        super.onResume();
    }

    @Override
    public void onPause() {
        // pauseTimers applies to the whole process, so it stops JavaScript timers in every WebView
        // of the app, not only this one.
        view.pauseTimers();
        if (sound && musicFile.isPlaying()) musicFile.pause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if(sound && musicFile.isPlaying()) musicFile.pause();
        // Both players are released here, so no MediaPlayer call may follow onDestroy.
        musicFile.release();
        attack.release();
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        if(sound && musicFile.isPlaying()) musicFile.pause();
        super.onStop();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Keeps the reload button, loading flags and game state in step with page loads, and limits
     * which hosts the WebView may open.
     */
    private class myWebViewClient extends WebViewClient {
        @Override
        public void onReceivedError(WebView webview, int errorCode, String description, String failingUrl) {
            // Any load error replaces the page with an inline error page that shows the error code
            // and description and links back to the main page.
            view.loadData("<!doctype html>\n" +
                    "<html>\n" +
                    "<head>\n" +
                    "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\" />\n" +
                    " <meta name=\"description\" content=\"RoFS is a unique Mobile MMORPG that can be played from most devices. Have fun and fight thousands of different monsters to level up and become number one!\">\n" +
                    "<meta name=\"keywords\" content=\"Forgotten Souls, Examplestudio, RoFS, mobile games, mmwrpg, mobile mmorpg, Realm of Forgotten Souls\">\n" +
                    "<META HTTP-EQUIV=\"PRAGMA\" CONTENT=\"NO-CACHE\">\n" +
                    "<title>Realm of Forgotten Souls</title>\n" +
                    "    <style>\n" +
                    "        body {font-size:24px;}\n" +
                    "        .button_example{\n" +
                    "        border:1px solid #7eb9d0; -webkit-border-radius: 6px; -moz-border-radius: 6px;border-radius: 6px;font-size:12px;font-family:arial, helvetica, sans-serif; padding: 12px 18px 12px 12px; text-decoration:none; display:inline-block;text-shadow: -1px -1px 0 rgba(0,0,0,0.3);font-weight:bold; color: #FFFFFF;\n" +
                    "        background-color: #a7cfdf; background-image: -webkit-gradient(linear, left top, left bottom, from(#a7cfdf), to(#23538a));\n" +
                    "        background-image: -webkit-linear-gradient(top, #a7cfdf, #23538a);\n" +
                    "        background-image: -moz-linear-gradient(top, #a7cfdf, #23538a);\n" +
                    "        background-image: -ms-linear-gradient(top, #a7cfdf, #23538a);\n" +
                    "        background-image: -o-linear-gradient(top, #a7cfdf, #23538a);\n" +
                    "        background-image: linear-gradient(to bottom, #a7cfdf, #23538a);filter:progid:DXImageTransform.Microsoft.gradient(GradientType=0,startColorstr=#a7cfdf, endColorstr=#23538a);\n" +
                    "        }\n" +
                    "\n" +
                    "        .button_example:hover{\n" +
                    "        border:1px solid #FF0000;\n" +
                    "        background-color: #82bbd1; background-image: -webkit-gradient(linear, left top, left bottom, from(#82bbd1), to(#193b61));\n" +
                    "        background-image: -webkit-linear-gradient(top, #82bbd1, #193b61);\n" +
                    "        background-image: -moz-linear-gradient(top, #82bbd1, #193b61);\n" +
                    "        background-image: -ms-linear-gradient(top, #82bbd1, #193b61);\n" +
                    "        background-image: -o-linear-gradient(top, #82bbd1, #193b61);\n" +
                    "        background-image: linear-gradient(to bottom, #82bbd1, #193b61);filter:progid:DXImageTransform.Microsoft.gradient(GradientType=0,startColorstr=#82bbd1, endColorstr=#193b61);\n" +
                    "        }\n" +
                    "\n" +
                    "        .bn{\n" +
                    "        border:1px solid #7eb9d0; -webkit-border-radius: 6px; -moz-border-radius: 6px;border-radius: 6px;font-size:12px;font-family:arial, helvetica, sans-serif; padding: 12px 18px 12px 12px; text-decoration:none; display:inline-block;text-shadow: -1px -1px 0 rgba(0,0,0,0.3);font-weight:bold; color: #FFFFFF;\n" +
                    "        background-color: #a7cfdf; background-image: -webkit-gradient(linear, left top, left bottom, from(#a7cfdf), to(#23538a));\n" +
                    "        background-image: -webkit-linear-gradient(top, #a7cfdf, #23538a);\n" +
                    "        background-image: -moz-linear-gradient(top, #a7cfdf, #23538a);\n" +
                    "        background-image: -ms-linear-gradient(top, #a7cfdf, #23538a);\n" +
                    "        background-image: -o-linear-gradient(top, #a7cfdf, #23538a);\n" +
                    "        background-image: linear-gradient(to bottom, #a7cfdf, #23538a);filter:progid:DXImageTransform.Microsoft.gradient(GradientType=0,startColorstr=#a7cfdf, endColorstr=#23538a);\n" +
                    "        }\n" +
                    "\n" +
                    "        div {\n" +
                    "        text-shadow: -1px -1px 0 rgba(0,0,0,0.3);\n" +
                    "        font-weight:bold;\n" +
                    "        border:1px solid #7eb9d0;\n" +
                    "        -webkit-border-radius: 6px;\n" +
                    "        -moz-border-radius: 6px;\n" +
                    "        border-radius: 6px;\n" +
                    "        font-size:12px;\n" +
                    "        font-family:arial, helvetica, sans-serif;\n" +
                    "        background-color: #a7cfdf; background-image: -webkit-gradient(linear, left top, left bottom, from(#a7cfdf), to(#23538a));\n" +
                    "        background-image: -webkit-linear-gradient(top, #a7cfdf, #23538a);\n" +
                    "        background-image: -moz-linear-gradient(top, #a7cfdf, #23538a);\n" +
                    "        background-image: -ms-linear-gradient(top, #a7cfdf, #23538a);\n" +
                    "        background-image: -o-linear-gradient(top, #a7cfdf, #23538a);\n" +
                    "        background-image: linear-gradient(to bottom, #a7cfdf, #23538a);filter:progid:DXImageTransform.Microsoft.gradient(GradientType=0,startColorstr=#a7cfdf, endColorstr=#23538a);\n" +
                    "        padding: 12px 12px;\n" +
                    "        color: #FFFFFF;\n" +
                    "        border:1px solid black;\n" +
                    "        }\n" +
                    "\n" +
                    "        p {margin-bottom:0px; margin-top:0px; margin-left:0px; margin-right:0px; display:block;}\n" +
                    "    </style></head><body bgcolor='black' text='white'>\n" +
                    "<center><div class='bn'><p align='center'>Error</p></div></center><br/>\n" +
                    "<center><div class='bn'><p align='center'>An error has occurred. Error Code: " + errorCode + ". Error Description: " + description + ".</p></div></center><br/>" +
                    "<p align='center'>\n" +
                    "<a class='button_example' href='http://game-server.example/game/mainpage.php' title='Retry'>Retry</a></p></body></html>", "text/html", "UTF-8");
        }

        @Override
        public void onPageFinished(WebView webview, String Url) {
            // Clears the loading state, remembers the URL for the reload button and shows the
            // reload icon again.
            loading = false;
            currentUrl = Url;
            reloadicon.setImageResource(R.drawable.reload);
            setTag = 0;
            // URLs ending in music=attack play the attack effect when effects are on. If the
            // current clip's duration differs from the value checked, the shared player holds the
            // other effect, so it is released and rebuilt from the attack resource. A clip that is
            // still playing is rewound and restarted.
            if (Url.endsWith("music=attack") && attacksound) {
                if (attack.getDuration() != 287) {
                    attack.release();
                    attack = MediaPlayer.create(getApplicationContext(), R.raw.attack);
                }
                if (attack.isPlaying()) {
                    attack.seekTo(0);
                    attack.start();
                } else {
                    if (attack != null) {
                        attack.start();
                    }
                }
            }
            // Login state comes only from the URL ending. For example, a URL ending in
            // wc=1&auto=1&loggedIn=true sets both auto_refresh and world_controls, while one
            // ending in auto=0&loggedIn=true sets neither. The cookies for that URL are captured
            // for the menu.
            if (Url.endsWith("loggedIn=true")) {
                auto_refresh = (Url.endsWith("auto=1&loggedIn=true"));
                world_controls = Url.endsWith("wc=1&auto=1&loggedIn=true") || Url.endsWith("wc=1&auto=0&loggedIn=true");
                cookies = CookieManager.getInstance().getCookie(Url);
                loggedIn = true;
            }
            // Reaching mainpage.php counts as logging out: cookies and all game flags are reset.
            if (Url.endsWith("mainpage.php")) {
                cookies = "";
                loggedIn = false;
                auto_refresh = false;
                world_controls = false;
            }
            // Same scheme for the spell effect: the one shared player is switched to the spell
            // resource when its duration doesn't match the value checked, then started or
            // restarted.
            if (Url.endsWith("music=spell") && attacksound) {
                if (attack.getDuration() != 1437) {
                    attack.release();
                    attack = MediaPlayer.create(getApplicationContext(), R.raw.spell);
                }
                if (attack.isPlaying()) {
                    attack.seekTo(0);
                    attack.start();
                } else {
                    if (attack != null) {
                        attack.start();
                    }
                }
            }
        }

        @Override
        public void onPageStarted(WebView webview, String url, Bitmap favicon) {
            // Shows the cancel icon and sets setTag to 1, so the reload button stops the load
            // instead of reloading.
            loading=true;
            reloadicon.setImageResource(R.drawable.cancel);
            setTag = 1;
        }

        @Override
        public boolean shouldOverrideUrlLoading (WebView webview, String url) {
            // Links on the game host stay in this WebView (the method returns false). After a
            // payment visit, the game user agent is put back first.
            if("game-server.example".equals(Uri.parse(url).getHost())) {
                if (paypal == 1){
                    paypal = 0;
                    view.getSettings().setUserAgentString("SERVER:CLIENT_CODE_PLACEHOLDER");
                }
                // A URL ending in Redirected=true is also loaded explicitly.
                if(url.endsWith("Redirected=true")) view.loadUrl(url);
                // If a page was loading, the reload icon is shown and loading is cleared; setTag
                // is left for onPageStarted and onPageFinished to set.
                if(loading) {
                    reloadicon.setImageResource(R.drawable.reload);
                    loading=false;
                }
                return false;
            }

            // The payment host also opens in place, but with a browser-style user agent. Setting
            // paypal to 1 marks that the game agent must be restored on the next game link.
            if("www.paypal.com".equals(Uri.parse(url).getHost())) {
                paypal = 1;
                webview.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android 4.4.4; HUAWEI H892L Build/HuaweiH892L) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/33.0.0.0 Mobile Safari/537.36");
                return false;
            }

            // Any other host, including the landing page's Exit link, ends the process.
            System.exit(0);
            moveTaskToBack(true);
            return true;
        }
    }

    /**
     * Both overrides only hand off to the default WebChromeClient behavior.
     */
    private class myWebChromeClient extends WebChromeClient {
        @Override
        public boolean onCreateWindow (WebView view,boolean isDialog,boolean isUserGesture,Message resultMsg) {
            return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            return super.onJsAlert(view, url, message, result);
        }
    }

    /**
     * Asks the server whether this device id belongs to a paid member. On a reply containing
     * Success! it removes the banner and lets the WebView fill the screen.
     */
    private class FetchPlayerData extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;

            try {
                SharedPreferences settings = getSharedPreferences(MenuPrefFile, MODE_PRIVATE);
                // Device id from preferences; when none is stored it defaults to the string false,
                // which is sent as it is.
                uniqueid = settings.getString("deviceid", "false");
                final String BASE_URL = "http://game-server.example/security/tools/paidmembers.php?";
                final String QUERY_PARAM = "deviceid";

                // The query is built by plain concatenation, so the id abc gives
                // paidmembers.php?deviceid=abc; the id is not URL-encoded.
                URL url = new URL(BASE_URL + QUERY_PARAM + "=" + uniqueid);

                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.connect();

                // HTTP error statuses surface here as IOException, which the catch turns into a
                // null result.
                InputStream inputStream = urlConnection.getInputStream();
                StringBuffer buffer = new StringBuffer();
                if (inputStream == null) return null;
                reader = new BufferedReader(new InputStreamReader(inputStream));
                String line;

                while ((line = reader.readLine()) != null) buffer.append(line);

                // Lines are joined without separators; an empty body counts as no answer and
                // returns null.
                if (buffer.length() == 0) return null;

                return buffer.toString();
            } catch (IOException e) {
                Log.e("FetchPlayerData", "Error ", e);
                return null;
            } finally{
                // Disconnects and closes the reader on every path; a failure while closing is only
                // logged.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (final IOException e) {
                        Log.e("FetchPlayerData", "Error closing stream", e);
                    }
                }
            }
        }
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // onPostExecute runs on the main thread, so it can change views. Only a non-null reply
            // containing Success! changes the layout; any other reply keeps the banner.
            if (s != null && s.contains("Success!")) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(5, 10, 0, 0);
                reloadicon.setLayoutParams(params);
                view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                mAdView.destroy();
            }
        }
    }
}
