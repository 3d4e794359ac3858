/*
 * Plays the game screens end to end against the test server from ServerTest: each test builds the
 * intent that Util.startGame makes, starts the screen with Robolectric, and plays the page's part
 * by calling the JS objects the screen registers on its WebView. Helpers wait for async results
 * with waitUntil and let posted work run with settle. The tests cover the challenge overlay, the
 * floating menu and back key, the favourite download, offline play from the local NanoHTTPD, the
 * Crosswalk screens, sign-in to a paid game's site with its cookie, sharing, and the Crosswalk
 * runtime download. Every test starts signed in as uid 10001 on Wi-Fi with an empty download list.
 */
package com.ixvalio.gamecenter.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.ServerTest;
import com.ixvalio.gamecenter.challenge.PkStatus;
import com.ixvalio.gamecenter.data.ChallengeData;
import com.ixvalio.gamecenter.data.GameData;
import com.ixvalio.gamecenter.download.Download;
import com.ixvalio.gamecenter.gameinfo.GameInfoActivity;
import com.ixvalio.gamecenter.login.LoginActivity;
import com.ixvalio.gamecenter.main.HomeActivity;
import com.ixvalio.gamecenter.service.BadoService;
import com.ixvalio.gamecenter.social.SocialShareActivity;
import com.ixvalio.gamecenter.util.FileUtils;
import com.ixvalio.gamecenter.util.GameAssist;
import com.ixvalio.gamecenter.util.PreferencesUtil;
import com.ixvalio.gamecenter.util.Util;
import com.ixvalio.gamecenter.view.ShareView;
import com.google.gson.JsonPrimitive;
import com.umeng.socialize.controller.UMSocialService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The game screens as a user plays them; the test plays the page's part through the JS objects they register. */
public class GameScreensTest extends ServerTest {

    /**
     * Set only by the offline test, so that the local server it starts can be stopped afterwards.
     */
    private GameBase offlineGame;

    @Before
    public void signedInOnWifi() {
        System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15)"); // as Android's runtime sets it
        savedLogin(10001, "token-10001", "小明");
        onWifi();
        // The list is loaded as at app start and then emptied, so games fetched by earlier tests
        // do not count as downloaded.
        Util.initDownLoadList(); // as HomeActivity does at start
        GameData.downloadList.clear();
    }

    @After
    public void stopOfflineServer() {
        if (offlineGame != null) {
            offlineGame.mServer.stop(); // GameBase.onDestroy's part; tests do not destroy a game screen
        }
    }

    /**
     * requestGameInfo answers through the handler; what 0 carries the GameData, and any other what
     * leaves null, so the wait continues until waitUntil gives up.
     */
    private static GameData gameData(int gid) throws Exception {
        final GameData[] got = new GameData[1];
        GameInfoActivity.requestGameInfo(gid, 0, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                got[0] = msg.what == 0 ? (GameData) msg.obj : null;
            }
        });
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return got[0] != null;
            }
        });
        return got[0];
    }

    /** the intent that Util.startGame builds from a screen */
    private static Intent startIntent(GameData game, ChallengeData challenge) {
        // A throwaway host activity: the intent that startGame sends is captured as its next
        // started activity instead of being launched.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // With no challenge the source is "首页"; a challenge uses the overload that also takes the
        // uid and the source "挑战".
        if (challenge == null) {
            Util.startGame(host, game, "首页");
        } else {
            Util.startGame(host, game, challenge, 10001, "挑战");
        }
        return shadowOf(host).getNextStartedActivity();
    }

    private static <T extends GameBase> T play(Intent intent, Class<T> screen) {
        // Fails early if startGame routed the game to a different screen class than the test
        // expects.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static WebView page(GameBase game) {
        // The game's page is always the first child of mLayoutRoot.
        return (WebView) game.mLayoutRoot.getChildAt(0);
    }

    /** a call of the page into one of the screen's JS objects */
    private static void js(GameBase game, String object, String method, Object... args) throws Exception {
        // Looks up the object registered under that name and invokes every declared method with
        // that name, so overloads each receive the same arguments and must accept them.
        Object bridge = shadowOf(page(game)).getJavascriptInterface(object);
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                m.invoke(bridge, args);
            }
        }
        // Lets the UI work posted by the call run before the test checks its effects.
        settle(100);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void tap(View v) {
        // A down and an up at (5, 5) go through the view's touch handling, which performClick
        // would skip.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    private static ChallengeData challenge(int scene) {
        ChallengeData c = new ChallengeData();
        // Scene 1 leads to the send overlay and scene 2 to the accept overlay in the tests below;
        // tid 104 appears in an accepted challenge's URL.
        c.gameScene = scene;
        c.tid = 104;
        c.opponentName = "小红";
        // Compared with the player's time: 52.30 beats 55.00 in the Crosswalk test.
        c.opponentScore = "55.00";
        c.words = "来比比";
        c.coins = "10";
        return c;
    }

    /** job 3: the page URL, sendScore keeping the best (the lowest time for scoreType 2), the challenge overlay */
    @Test
    public void challengeKeepsTheBestTimeAndShowsItOverThePage() throws Exception {
        PreferencesUtil.getInstance().setChallengePkCount(5);
        GameBase game = play(startIntent(gameData(4), challenge(1)), GameLandscapeActivity.class);
        assertEquals("http://www.gamehub.example/game/index.html?uid=10001&gid=4&from=挑战",
                shadowOf(page(game)).getLastLoadedUrl());
        // Scores divide by 100 for display: 6100, 5230, 7000 become 61.00, 52.30, 70.00; the
        // latest is shown as the score, and the lowest, 52.30, is kept as the best.
        js(game, "gameInfo", "sendScore", 6100, 100);
        js(game, "gameInfo", "sendScore", 5230, 100);
        js(game, "gameInfo", "sendScore", 7000, 100);
        View shade = game.mChallengeSendShade.getContentView();
        assertTrue(game.mChallengeSendShade.isShowing());
        assertEquals("得分：70.00", text(shade, R.id.tv_challenge_send_shade_score));
        assertEquals("历史最高分：52.30", text(shade, R.id.tv_challenge_send_shade_highest));
    }

    /** job 3: the floating menu (hide, guide, back) and back twice leaving */
    @Test
    public void floatingMenuShowsTheGuideAndBackTwiceLeaves() throws Exception {
        final GameBase game = play(startIntent(gameData(1), null), GameActivity.class);
        // The floating button opens its menu on touch, not on click, hence tap.
        tap(game.mImgFloatBtn);
        assertEquals(View.VISIBLE, game.mLayoutFloatBtn.getVisibility());
        game.mImgGuide.performClick();
        // The guide text arrives from the server, so the test waits for it before checking
        // visibility.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return game.mTvGuide.getText().toString().startsWith("交换相邻的方块");
            }
        });
        assertEquals(View.VISIBLE, game.mLayoutGuide.getVisibility());
        game.mImgHide.performClick();
        assertEquals(View.INVISIBLE, game.mLayoutFloatBtn.getVisibility());

        // The first back only warns with a toast; the back key pressed within the window then
        // finishes the screen.
        game.mImgBack.performClick();
        assertEquals("再按一次退出游戏", ShadowToast.getTextOfLatestToast());
        assertFalse(game.isFinishing());
        game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(game.isFinishing());
    }

    /** job 2: the star keeps the favourite; gameload -> BadoService -> Download -> DownLoaderTask */
    @Test
    public void favouriteOnWifiDownloadsTheGameForOfflinePlay() throws Exception {
        // The service must exist to receive the favourite's request to download the game.
        Robolectric.buildService(BadoService.class).create();
        GameBase game = play(startIntent(gameData(7), null), GameActivity.class);
        game.mImgCollection.performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return GameData.downloadList.containsKey("7");
            }
        });
        assertTrue(server.account(10001).getAsJsonArray("favourites").contains(new JsonPrimitive(7)));
        // The list file holds "gid:state"; "7:1" marks game 7, and index.html shows that the zip
        // was unpacked into the download path.
        assertEquals("7:1", FileUtils.readFile(GameData.downloadPath + "list").toString().trim());
        assertTrue(new File(GameData.downloadPath, "index.html").isFile());
    }

    /** job 5: a downloaded game plays from download.NanoHTTPD; its score and play are reported */
    @Test
    public void downloadedGamePlaysFromTheLocalServerAndSendsItsScore() throws Exception {
        // Constructing a Download starts the fetch; nothing else needs to be called.
        new Download(server.url() + "/files/game/1.zip", 2); // as BadoService does for a favourite
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return GameData.downloadList.containsKey("1");
            }
        });
        offlineGame = play(startIntent(gameData(1), null), GameActivity.class);
        // A downloaded game loads from the local server on port 8008 with isOffline=2 and
        // divider=1 instead of the remote URL.
        assertEquals("http://localhost:8008/index.html?uid=10001&gid=1&isOffline=2&from=首页&divider=1",
                shadowOf(page(offlineGame)).getLastLoadedUrl());
        // Fetches the page straight from that port to prove that the unpacked game is actually
        // served.
        String served = new Scanner(new URL("http://localhost:8008/index.html").openStream(), "UTF-8").useDelimiter("\\A").next();
        assertTrue(served.contains("gameInfo.sendScore"));

        js(offlineGame, "gameInfo", "sendScore", 1500, 1);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Both the score record and the offline play count are sent separately, so the
                // test waits for both.
                return server.account(10001).toString().contains("{\"gid\":1,\"score\":1500,")
                        && server.account(10001).has("offlinePlays");
            }
        });
        assertEquals(1, server.account(10001).getAsJsonObject("offlinePlays").get("1").getAsInt());
    }

    /** the screen an intent of Util.startGame is sent to instead (the Crosswalk one) */
    private static <T extends GameBase> T playOn(Intent intent, Class<T> screen) {
        // Sends the same extras to another screen class; unlike play, there is no check on where
        // startGame routed the intent.
        intent.setClassName(RuntimeEnvironment.getApplication(), screen.getName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static String loaded(final GameBase game) throws Exception {
        // These screens load their page after setup, so the URL is awaited, not read at once.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(page(game)).getLastLoadedUrl() != null;
            }
        });
        return shadowOf(page(game)).getLastLoadedUrl();
    }

    /** taps a share button (again while the sheet is still getting its content) until it shares */
    private static UMSocialService.Share share(final View button, final boolean again) throws Exception {
        // The share made by this tap is the one appended at index before.
        final int before = UMSocialService.shares.size();
        button.performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Taps again only while no share has arrived, because a tap made while the sheet
                // is still getting its content shares nothing.
                if (again && UMSocialService.shares.size() == before) {
                    button.performClick();
                }
                return UMSocialService.shares.size() > before;
            }
        });
        return UMSocialService.shares.get(before);
    }

    private static View sheetButton(GameBase game, String tag, int id) throws Exception {
        // Lets the fragment transaction commit; until then findFragmentByTag returns null and the
        // lookup throws.
        settle(100);
        return ((DialogFragment) game.getSupportFragmentManager().findFragmentByTag(tag)).getDialog().findViewById(id);
    }

    /** job 4: the Crosswalk screen from the intent Util.startGame builds: URL with tid, JS bridge, share sheet */
    @Test
    public void crosswalkScreenPlaysAnAcceptedChallengeThroughTheSameBridge() throws Exception {
        PreferencesUtil.getInstance().setChallengePkCount(5);
        GameBase game = playOn(startIntent(gameData(4), challenge(2)), GameCrossLandscapeActivity.class);
        // An accepted challenge (scene 2) adds its tid to the page URL.
        assertEquals("http://www.gamehub.example/game/index.html?uid=10001&gid=4&from=挑战&tid=104", loaded(game));
        js(game, "gameInfo", "sendScore", 5230, 100);
        assertTrue(game.mChallengeAcceptShade.isShowing());
        assertEquals(PkStatus.WIN, game.pkStatus); // 52.30 s beats the opponent's 55.00

        // The moreGame object's showInJS opens the sheet tagged "shareGame".
        js(game, "moreGame", "showInJS");
        UMSocialService.Share shared = share(sheetButton(game, "shareGame", R.id.wechat), true);
        assertTrue(shared.targetUrl.matches("http://www.share-host.example/challenge/index.php\\?gid=4&tid=\\d+"));
    }

    /** job 6 (and job 4's cookies): register, then login, through the Lua script; cookies for both views */
    @Test
    public void paidGameSignsInAtItsSiteThroughTheLuaScriptAndSetsTheCookie() throws Exception {
        PreferencesUtil.getInstance().setLuaVersion(1);
        GameData paid = gameData(8);
        GameBase game = play(startIntent(paid, null), GameActivity.class);
        assertEquals(server.url() + "/game/index.html?uid=10001&gid=8", loaded(game));
        // The cookie for the game's site carries the session the server issued for the generated
        // name gc10001.
        assertEquals("session=" + server.thirdSessions.get("gc10001"), CookieManager.getInstance().getCookie(server.url()));
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return server.account(10001).has("thirdNames");
            }
        });
        // The generated site name is saved on the account by gid, and the next play reuses it to
        // log in.
        assertEquals("{\"8\":\"gc10001\"}", server.account(10001).get("thirdNames").toString());

        // the next play logs in with that name; the Crosswalk screen sets the cookie in the page
        String first = server.thirdSessions.get("gc10001");
        GameBase cross = playOn(startIntent(paid, null), GameCrossPortraitActivity.class);
        WebView crossPage = page(cross);
        // The test calls onPageFinished itself, since no page really loads; that is when the
        // Crosswalk screen injects the cookie through JavaScript.
        shadowOf(crossPage).getWebViewClient().onPageFinished(crossPage, loaded(cross)); // the page has loaded
        // Logging in again issues a new session, which must differ from the one issued at
        // registration.
        assertFalse(first.equals(server.thirdSessions.get("gc10001")));
        assertEquals("javascript:document.cookie='session=" + server.thirdSessions.get("gc10001") + "'",
                shadowOf(page(cross)).getLastEvaluatedJavascript());
    }

    /** checkgameregister's code 2000 comes on a worker thread and still opens the login */
    /** a paid game's sign-in that answers after its screen is gone and collected: the load is dropped */
    @Test
    public void loadAfterTheScreenIsGoneIsDropped() {
        // A handler holding no screen gets the load message; running the looper must drop it
        // without throwing.
        new GameBase.MainHandler(null).sendEmptyMessage(GameBase.HANDLER_LOADGAME);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void paidGameWithAnExpiredTokenOpensTheLogin() throws Exception {
        GameData paid = gameData(8);
        // The server rejects this token for the paid game, which must send the user to the login
        // screen with a toast.
        PreferencesUtil.getInstance().setToken("expired");
        final GameBase game = play(startIntent(paid, null), GameActivity.class);
        final Intent[] login = new Intent[1];
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // getNextStartedActivity removes what it returns, so the intent is kept as soon as
                // it appears.
                login[0] = shadowOf(game).getNextStartedActivity();
                return login[0] != null;
            }
        });
        assertEquals(LoginActivity.class.getName(), login[0].getComponent().getClassName());
        assertEquals("身份验证失败，请重新登录", ShadowToast.getTextOfLatestToast());
    }

    /** job 7: share from the page, from the menu after a score (a challenge link), from GameActionView */
    @Test
    public void sharesFromThePageTheMenuAndTheActionBar() throws Exception {
        GameData blocks = gameData(1);
        GameBase game = play(startIntent(blocks, null), GameActivity.class);
        js(game, "share", "showInJS");
        UMSocialService.Share shared = share(sheetButton(game, "shareGameProgress", R.id.wechat), true);
        assertEquals("乐玩游戏，快乐一触即发 我正在玩《方块消除》，快来一起玩吧！ http://www.gamehub.example/game/index.html?gid=1",
                shared.title + " " + shared.text + " " + shared.targetUrl);
        // Closes the page's sheet so that the menu's share opens a new one under the same tag.
        sheetButton(game, "shareGameProgress", R.id.cancel).performClick();

        // After a score, the menu's share text names it and links to a challenge with a newly
        // issued tid.
        js(game, "gameInfo", "sendScore", 1500, 1);
        game.mImgShared.performClick();
        shared = share(sheetButton(game, "shareGameProgress", R.id.wechat_circle), true);
        assertEquals("我在《方块消除》中得了1500分，快来挑战我吧！", shared.text);
        assertTrue(shared.targetUrl.matches("http://www.share-host.example/challenge/index.php\\?gid=1&tid=\\d+"));

        // the action bar (GameActionView) opens the share screen with its panel (ShareView)
        GameActionView bar = new GameActionView(game, null);
        bar.setGameData(blocks);
        bar.setUid(10001);
        bar.setScore(1500);
        bar.findViewById(R.id.game_share).performClick();
        SocialShareActivity sheet = next(game, SocialShareActivity.class);
        ViewGroup back = (ViewGroup) sheet.findViewById(R.id.share_back);
        // The share panel is the last child added to share_back, and it becomes visible only after
        // a delay.
        final ShareView panel = (ShareView) back.getChildAt(back.getChildCount() - 1);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return panel.getVisibility() == View.VISIBLE;
            }
        });
        // The panel's button shares on the first tap, so there is no repeated tap here.
        shared = share(panel.findViewById(R.id.tofriend), false);
        assertEquals("我在方块消除中以1500分向你发起挑战，敢来应战吗？！", shared.text);
        assertTrue(shared.targetUrl.matches("http://www.share-host.example/challenge/index.php\\?gid=1&tid=\\d+"));
    }

    /**
     * job 8: the start's openapp tells where the runtime is and its md5s; download.crosswalk (a game screen's
     * 15 s timer) -> BadoService, on Wi-Fi only -> DownLoadUtil in ranges -> GameAssist unzip, md5 check, copy
     */
    @Test
    public void crosswalkRuntimeFromOpenappIsDownloadedOnWifiUnzippedAndCopiedToTheLibraries() throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        final PreferencesUtil prefs = PreferencesUtil.getInstance();
        // The singleton is reset before init and again in finally, so neither this test nor later
        // ones keep another test's paths.
        Field assist = GameAssist.class.getDeclaredField("instance");
        assist.setAccessible(true);
        try {
            assist.set(null, null); // one per process: this test's paths, not an earlier test's
            GameAssist.init(app);
            // Starting the home screen fetches openapp, which stores the runtime's MD5; a
            // non-empty value shows that it arrived.
            Robolectric.buildActivity(HomeActivity.class).setup();
            waitUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return !prefs.getCrosswalkMD5().isEmpty();
                }
            });
            Robolectric.buildService(BadoService.class).create();
            // On a mobile network the broadcast must not download; no zip exists after 500 ms.
            network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
            app.sendBroadcast(new Intent("com.ixvalio.gamecenter.download.crosswalk"));
            settle(500);
            assertFalse(new File(GameAssist.getInstance().getCrossWalkZipPath()).exists());

            onWifi();
            app.sendBroadcast(new Intent("com.ixvalio.gamecenter.download.crosswalk"));
            final File lib = new File(app.getDir("lib", Context.MODE_PRIVATE), "libxwalkcore.so");
            // Done when the unpacked library has been copied into the app's lib folder and its MD5
            // matches the one from openapp.
            waitUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return lib.isFile() && prefs.getCrosswalkMD5().equals(FileUtils.getFileMD5(lib));
                }
            });
            assertTrue(prefs.getCrosswalkZipDownloadSuccess());
        } finally {
            assist.set(null, null);
        }
    }
}
