/*
 * Drives MainActivity and MenuActivity under Robolectric and checks what the app does: the start
 * page and web view settings, world, attack and spell music, the menu round trip through
 * preferences and result intents, the ad banner and paid-members check, and the reload, home,
 * error, rotation and pause paths. Media players are recorded as they are created, so played can
 * report a resource's state. AsyncTask work runs inline, and a PaidMembersServer started for each
 * test answers the paid check. Most tests simulate page events by calling the activity's
 * WebViewClient directly with game URLs.
 */
package com.raltafen.realmofforgottensouls;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import gameserver.PaidMembersServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Registers the shadow below for every WebView these tests create, so initialScale can read back
 * the scale the activity set.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ScaleRecordingWebView.class)
public class MainActivityTest {

    /** Robolectric's WebView drops the page scale; this one keeps it. */
    @Implements(WebView.class)
    public static class ScaleRecordingWebView extends ShadowWebView {
        /**
         * Stays 0 when setInitialScale is never called, the same value a call with 0 leaves.
         */
        int initialScale;

        @Implementation
        protected void setInitialScale(int scale) {
            initialScale = scale;
        }
    }

    private static final String GAME = "http://game-server.example/game/";
    /**
     * Each test gets a fresh instance, so this list starts empty and gains one shadow per
     * MediaPlayer created, in creation order.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private PaidMembersServer server;

    @Before
    public void setUp() throws IOException {
        // the host's media: how long each raw sound plays
        addMediaInfo(R.raw.worldmusic, 2000);
        addMediaInfo(R.raw.attack, 287);
        addMediaInfo(R.raw.spell, 1437);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Runs AsyncTask background work inline on the test thread, so the paid-members HTTP
        // request finishes during the click. onPostExecute still goes through the main looper,
        // which is why tests idle it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The constructor also sets this JVM's http.proxyHost and http.proxyPort to the server, so
        // the app's request to the game host reaches it with the URL unchanged. tearDown stops it
        // to free the port.
        server = new PaidMembersServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void addMediaInfo(int resId, int duration) {
        // ShadowMediaPlayer needs info registered for each data source it is given. The key is the
        // android.resource URI built from the package and raw id, and the second argument sets
        // zero preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.raltafen.realmofforgottensouls/" + resId),
                new ShadowMediaPlayer.MediaInfo(duration, 0));
    }

    private State played(int resId) {
        State state = null;
        // Later players overwrite earlier ones, so the most recently created player for that
        // resource wins; null means none was created.
        for (ShadowMediaPlayer player : players) if (player.getSourceResId() == resId) state = player.getState();
        return state;
    }

    private static SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.MenuPrefFile, Activity.MODE_PRIVATE);
    }

    private static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webview);
    }

    private static WebViewClient client(Activity activity) {
        return shadowOf(webView(activity)).getWebViewClient();
    }

    private static int initialScale(Activity activity) {
        return ((ScaleRecordingWebView) shadowOf(webView(activity))).initialScale;
    }

    private static Intent openMenu(Activity activity) {
        activity.findViewById(R.id.imageButton4).performClick();
        // getNextStartedActivity removes the intent it returns, so each openMenu call reads only
        // the menu launch it just triggered.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static boolean bannerShown(Activity activity) {
        // The web view sits below the adView while the banner is shown. Without that rule getRule
        // returns 0 and this is false.
        return ((RelativeLayout.LayoutParams) webView(activity).getLayoutParams()).getRule(RelativeLayout.BELOW) == R.id.adView;
    }

    @Test
    public void launchLoadsStartPageAsksForAdAndLoopsMusic() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebView view = webView(activity);
        assertTrue(shadowOf(view).getLastLoadData().data.contains("href='http://game-server.example/game/login.php'"));
        assertTrue(view.getSettings().getJavaScriptEnabled());
        assertEquals("SERVER:CLIENT_CODE_PLACEHOLDER", view.getSettings().getUserAgentString());
        assertTrue(((AdView) activity.findViewById(R.id.adView)).isLoading());
        assertEquals(State.STARTED, played(R.raw.worldmusic));
        // Firing the completion callback of the first created player, the world music, and still
        // reading STARTED checks that the music starts again instead of stopping.
        players.get(0).invokeCompletionListener();
        assertEquals(State.STARTED, played(R.raw.worldmusic));
    }

    @Test
    public void menuShowsStateSavesChoicesAndMainAppliesThem() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Intent menu = openMenu(activity);
        assertEquals(MenuActivity.class.getName(), menu.getComponent().getClassName());
        // Building MenuActivity from the intent MainActivity sent means it reads exactly those
        // extras: here sound on, zoom 100, and a not-logged-in state that disables auto-refresh.
        MenuActivity menuActivity = Robolectric.buildActivity(MenuActivity.class, menu).setup().get();
        CheckBox sound = menuActivity.findViewById(R.id.sound);
        assertTrue(sound.isChecked());
        assertEquals(100, ((SeekBar) menuActivity.findViewById(R.id.zoomlevel)).getProgress());
        assertFalse(menuActivity.findViewById(R.id.auto_refresh).isEnabled());
        sound.setChecked(false);
        ((SeekBar) menuActivity.findViewById(R.id.zoomlevel)).setProgress(50);
        menuActivity.findViewById(R.id.close).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(menuActivity).getResultCode());
        // Hands the menu's result to MainActivity as if the menu had returned, so its handling of
        // sound and zoom can be checked.
        shadowOf(activity).receiveResult(menu, Activity.RESULT_OK, shadowOf(menuActivity).getResultIntent());
        assertEquals(State.PAUSED, played(R.raw.worldmusic));
        // Zoom progress 50 is expected to become an initial scale of 150; later in this test,
        // progress 0 is expected to give 0.
        assertEquals(150, initialScale(activity));

        MainActivity next = Robolectric.setupActivity(MainActivity.class);
        // A new activity reads the saved sound setting, so the music player is created and
        // prepared but not started.
        assertEquals(State.PREPARED, played(R.raw.worldmusic));
        Intent nextMenu = openMenu(next);
        assertFalse(nextMenu.getBooleanExtra("sound", true));
        assertEquals(50, nextMenu.getIntExtra("zoomlevel", 0));

        MenuActivity reset = Robolectric.buildActivity(MenuActivity.class, nextMenu).setup().get();
        ((SeekBar) reset.findViewById(R.id.zoomlevel)).setProgress(0);
        reset.findViewById(R.id.close).performClick();
        shadowOf(next).receiveResult(nextMenu, Activity.RESULT_OK, shadowOf(reset).getResultIntent());
        assertEquals(0, initialScale(next));
    }

    @Test
    public void launchWithRemoveAdsAsksServerAndDropsBannerOnlyWhenPaid() {
        // The removeads flag and the device id are preset. Before device-1 is marked paid, the
        // launch is expected to keep the banner.
        settings().edit().putBoolean("removeads", true).putString("deviceid", "device-1").commit();
        assertTrue(bannerShown(Robolectric.setupActivity(MainActivity.class)));
        server.markPaid("device-1");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Lets the queued paid-check result reach the activity before the banner is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(bannerShown(activity));
    }

    @Test
    public void menuRemoveAdsButtonChecksPaidMembershipAndMainDropsBanner() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // A finished page with loggedIn=true marks the session logged in, which enables the menu's
        // remove-ads button.
        client(activity).onPageFinished(webView(activity), GAME + "world.php?wc=0&auto=0&loggedIn=true");
        Intent menu = openMenu(activity);
        MenuActivity menuActivity = Robolectric.buildActivity(MenuActivity.class, menu).setup().get();
        menuActivity.findViewById(R.id.removeads).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The first click creates and stores a device id the server does not know, so the answer
        // is unpaid: a toast and no removeads flag.
        assertEquals(menuActivity.getString(R.string.not_paid), ShadowToast.getTextOfLatestToast());
        assertFalse(settings().getBoolean("removeads", false));

        // Marks the id the menu just stored, so the second click gets Success! and sets the flag.
        server.markPaid(settings().getString("deviceid", null));
        menuActivity.findViewById(R.id.removeads).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(settings().getBoolean("removeads", false));
        menuActivity.findViewById(R.id.close).performClick();
        Intent result = shadowOf(menuActivity).getResultIntent();
        assertTrue(result.getBooleanExtra("removeadview", false));
        shadowOf(activity).receiveResult(menu, Activity.RESULT_OK, result);
        assertFalse(bannerShown(activity));
    }

    @Test
    public void homeButtonLogsOutAndLoadsMainPage() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        client(activity).onPageFinished(webView(activity), GAME + "world.php?wc=0&auto=0&loggedIn=true");
        activity.findViewById(R.id.imageButton).performClick();
        assertEquals(GAME + "mainpage.php", shadowOf(webView(activity)).getLastLoadedUrl());
        // The menu opened after going home must report logged out.
        assertFalse(openMenu(activity).getBooleanExtra("loggedIn", true));
    }

    @Test
    public void reloadButtonStopsWhileLoadingAndReloadsWhenIdle() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ImageButton reload = activity.findViewById(R.id.imageButton2);
        client(activity).onPageStarted(webView(activity), GAME + "town.php", null);
        // While a page loads, the reload button shows the cancel icon; clicking it stops loading
        // and restores the reload icon.
        assertEquals(R.drawable.cancel, shadowOf(reload.getDrawable()).getCreatedFromResId());
        reload.performClick();
        assertEquals(R.drawable.reload, shadowOf(reload.getDrawable()).getCreatedFromResId());
        // Null shows no URL was loaded at all, the start page having come through loadData.
        assertNull(shadowOf(webView(activity)).getLastLoadedUrl());

        client(activity).onPageFinished(webView(activity), GAME + "town.php");
        // Once loading has finished, the same button reloads, which shows up as the current page's
        // URL being loaded.
        reload.performClick();
        assertEquals(GAME + "town.php", shadowOf(webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void loggedInPageSetsSessionAndMainPageClearsIt() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // wc=1 and auto=1 in a logged-in page URL are expected to turn on world controls and
        // auto-refresh, and the menu gets the cookie set for that URL.
        String url = GAME + "world.php?wc=1&auto=1&loggedIn=true";
        CookieManager.getInstance().setCookie(url, "session=abc");
        client(activity).onPageFinished(webView(activity), url);
        Intent menu = openMenu(activity);
        assertTrue(menu.getBooleanExtra("loggedIn", false));
        assertTrue(menu.getBooleanExtra("auto_refresh", false));
        assertTrue(menu.getBooleanExtra("world_controls", false));
        assertEquals("session=abc", menu.getStringExtra("cookies"));

        client(activity).onPageFinished(webView(activity), GAME + "mainpage.php");
        menu = openMenu(activity);
        assertFalse(menu.getBooleanExtra("loggedIn", true));
        assertFalse(menu.getBooleanExtra("auto_refresh", true));
        assertFalse(menu.getBooleanExtra("world_controls", true));
        // The main page logs out, clearing all three flags and leaving an empty cookie string
        // rather than null.
        assertEquals("", menu.getStringExtra("cookies"));
    }

    @Test
    public void combatPagesPlayAttackAndSpellSoundsOnlyWhenAttackSoundIsOn() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        client(activity).onPageFinished(webView(activity), GAME + "fight.php?music=attack");
        assertEquals(State.STARTED, played(R.raw.attack));
        client(activity).onPageFinished(webView(activity), GAME + "fight.php?music=spell");
        assertEquals(State.STARTED, played(R.raw.spell));
        // Starting the spell sound releases the attack player, which ShadowMediaPlayer reports as
        // END.
        assertEquals(State.END, played(R.raw.attack));

        settings().edit().putBoolean("attacksound", false).commit();
        // Clearing the list means played reports only players made by the quiet activity. PREPARED
        // then shows the attack sound was loaded but not started.
        players.clear();
        MainActivity quiet = Robolectric.setupActivity(MainActivity.class);
        client(quiet).onPageFinished(webView(quiet), GAME + "fight.php?music=attack");
        assertEquals(State.PREPARED, played(R.raw.attack));
    }

    @Test
    public void linksStayInAppAndPaypalSwitchesUserAgent() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebView view = webView(activity);
        assertFalse(client(activity).shouldOverrideUrlLoading(view, GAME + "town.php"));
        // Both links stay in the web view, and the PayPal link also switches to a browser-style
        // user agent.
        assertFalse(client(activity).shouldOverrideUrlLoading(view, "https://www.paypal.com/checkout"));
        assertTrue(view.getSettings().getUserAgentString().startsWith("Mozilla/5.0"));
        // A game URL with Redirected=true is loaded explicitly and brings back the app's own user
        // agent.
        assertFalse(client(activity).shouldOverrideUrlLoading(view, GAME + "shop.php?Redirected=true"));
        assertEquals(GAME + "shop.php?Redirected=true", shadowOf(view).getLastLoadedUrl());
        assertEquals("SERVER:CLIENT_CODE_PLACEHOLDER", view.getSettings().getUserAgentString());
    }

    @Test
    public void failedLoadShowsErrorPageWithRetry() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Error code -2 and its description are expected in an error page whose Retry link goes to
        // the main page.
        client(activity).onReceivedError(webView(activity), -2, "net::ERR_NAME_NOT_RESOLVED", GAME + "town.php");
        String page = shadowOf(webView(activity)).getLastLoadData().data;
        assertTrue(page.contains("Error Code: -2. Error Description: net::ERR_NAME_NOT_RESOLVED."));
        assertTrue(page.contains("href='http://game-server.example/game/mainpage.php' title='Retry'"));
    }

    @Test
    public void rotationRestoresThePage() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(webView(controller.get())).pushEntryToHistory(GAME + "town.php");
        // Recreating the activity must restore the web view's history entry rather than load the
        // start page again, hence no loadData.
        controller.recreate();
        assertEquals(GAME + "town.php", webView(controller.get()).getUrl());
        assertNull(shadowOf(webView(controller.get())).getLastLoadData());
    }

    @Test
    public void musicPausesInBackgroundAndResumesOnReturn() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Pausing the activity pauses world music, and resuming starts it again.
        controller.pause();
        assertEquals(State.PAUSED, played(R.raw.worldmusic));
        controller.resume();
        assertEquals(State.STARTED, played(R.raw.worldmusic));
    }
}
