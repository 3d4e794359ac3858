/*
 * Exercises sign-in, account creation and binding, logout, stale-token handling, cold start and
 * the first-run guide, building each screen under Robolectric against the test server. Platform
 * accounts are injected through UMSocialService.setAccount and installed apps through the shadow
 * package manager, so each sign-in button finds an account map and an installed client. Results
 * are checked in three places: PreferencesUtil for what survives a restart, DataManager's static
 * fields for the live session, and the server's own records, read back over HTTP.
 */
package com.ixvalio.gamecenter.login;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.ServerTest;
import com.ixvalio.gamecenter.data.DataManager;
import com.ixvalio.gamecenter.main.HomeActivity;
import com.ixvalio.gamecenter.main.SplashActivity;
import com.ixvalio.gamecenter.service.BadoService;
import com.ixvalio.gamecenter.social.SocialLogin;
import com.ixvalio.gamecenter.userinfo.UnregisterUserHeadView;
import com.ixvalio.gamecenter.util.PreferencesUtil;
import com.ixvalio.gamecenter.util.Util;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMSocialService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in (WeChat, QQ, Sina), anonymous sign-in, logout, token failure, app open and the guide, against the stand-ins. */
public class LoginTest extends ServerTest {

    private PreferencesUtil prefs;

    /** a fresh process: the preferences of this test's application, no session, no platform account */
    @Before
    public void freshProcess() throws Exception {
        // DataManager's static session fields and the accounts set on UMSocialService outlive a
        // test. They are reset before each test so a session or account left by one test cannot
        // change the next.
        prefs = PreferencesUtil.getInstance();
        DataManager.reLogin = false;
        DataManager.UID = -1;
        DataManager.token = null;
        DataManager.userName = null;
        DataManager.userType = -1;
        for (SHARE_MEDIA platform : SHARE_MEDIA.values()) {
            UMSocialService.setAccount(platform, null);
        }
    }

    @Test
    public void knownWeChatAccountReachesHomeWithItsLogin() throws Exception {
        // The client package is installed first; without it the click shows the not-installed
        // dialog instead of signing in.
        install("com.tencent.mm");
        UMSocialService.setAccount(SHARE_MEDIA.WEIXIN, account("unionid", "wx-union-10001", "openid", "wx-open-10001",
                "nickname", "明", "sex", "1", "headimgurl", "http://wx.example/h.png", "province", "广东", "city", "深圳"));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.wechat).performClick();
        next(login, HomeActivity.class);
        // The known account maps to existing user 10001. Its token, name, an avatar under the
        // server's files path and user type 0 must be saved, and the same token and name must be
        // live in DataManager.
        assertEquals(10001, prefs.getUID());
        assertEquals("token-10001", prefs.getToken());
        assertEquals("小明", prefs.getUserName());
        assertEquals(server.url() + "/files/img/avatar.png", prefs.getAvatar());
        assertEquals(0, prefs.getUserType());
        assertEquals("token-10001", DataManager.token);
        assertEquals("小明", DataManager.userName);
    }

    @Test
    public void newQQAccountIsCreatedThenHome() throws Exception {
        install("com.tencent.mobileqq");
        UMSocialService.setAccount(SHARE_MEDIA.QQ, account("openid", "qq-open-new", "screen_name", "新朋友",
                "gender", "女", "profile_image_url", "http://qq.example/a/40", "province", "上海", "city", "上海"));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.qq).performClick();
        next(login, HomeActivity.class);
        // The new account is created on the server, so its uid and token are read back from the
        // server's record and compared with the saved preferences. The gender text must be stored
        // as sex 2, and user type 1 marks this platform.
        JsonObject kept = serverUser("qq-open-new");
        assertEquals(kept.get("uid").getAsInt(), prefs.getUID());
        assertEquals(kept.get("token").getAsString(), prefs.getToken());
        assertEquals("新朋友", kept.get("name").getAsString());
        assertEquals(2, kept.get("sex").getAsInt());
        assertEquals(1, prefs.getUserType());
    }

    @Test
    public void signInFailuresShowTheirDialogs() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The first click has no client installed, so the not-installed message becomes the latest
        // dialog. After installing, no account map is set for this platform, so the second click
        // ends in the login-failed dialog and no uid is saved.
        login.findViewById(R.id.wechat).performClick();
        assertEquals(login.getString(R.string.wetchatNotInstallTip), dialogMessage());
        install("com.tencent.mm");
        login.findViewById(R.id.wechat).performClick();
        settle(100);
        assertEquals(login.getString(R.string.loginFailedContent), dialogMessage());
        assertEquals(-1, prefs.getUID());
    }

    @Test
    public void takenNameIsRefusedWithItsToast() throws Exception {
        // The screen name already belongs to an existing user, so creation is refused. The test
        // waits for the toast text, then checks that nothing was saved and no screen was started.
        UMSocialService.setAccount(SHARE_MEDIA.SINA, account("uid", "sina-new", "screen_name", "小明",
                "gender", "1", "profile_image_url", "http://sina.example/a.png", "location", "浙江 杭州"));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.sina).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return "用户名已存在".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals(-1, prefs.getUID());
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void anonymousSignInReachesHome() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.anonymous).performClick();
        // An anonymous user gets type -1, a name made of a fixed prefix followed by its uid, and a
        // uid above those of users 10001 and 10002.
        next(login, HomeActivity.class);
        assertEquals(-1, prefs.getUserType());
        assertEquals("游客" + prefs.getUID(), prefs.getUserName());
        assertEquals(prefs.getToken(), DataManager.token);
        assertTrue(prefs.getUID() > 10002);
    }

    @Test
    public void failedAnonymousSignInSaysSo() throws Exception {
        // With the server stopped, the create request fails. The toast must carry
        // createUserFailTip, and the login screen must stay open.
        server.stop();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.anonymous).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertEquals(login.getString(R.string.createUserFailTip), ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
    }

    /** a platform account's create or bind request that fails: the sign-in handler hears a failure, no success */
    @Test
    public void failedCreateOrBindIsOnlyAFailure() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The server is stopped before Util.createUser and SocialLogin.bindUser are called
        // directly, each with a recording handler. Each must deliver exactly one message, with
        // what -1; settle(200) gives any late second message time to arrive before the lists are
        // compared.
        server.stop();
        final List<Integer> created = new ArrayList<Integer>(), bound = new ArrayList<Integer>();
        Util.createUser("新朋友", 2, "qq-open-new", null, null, null, null, "30001", recorder(login, created));
        SocialLogin.bindUser(2, 10001, "token-10001", "微博客", 2, "sina-7", null, null, null, null, "30001",
                recorder(login, bound));
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !created.isEmpty() && !bound.isEmpty();
            }
        });
        settle(200);
        assertEquals(Arrays.asList(-1), created);
        assertEquals(Arrays.asList(-1), bound);
        assertEquals(null, shadowOf(login).getNextStartedActivity());
        assertEquals(-1, prefs.getUID());
    }

    /** the login screen's sign-in handler, noting each message's what */
    private static LoginActivity.SignInHandler recorder(LoginActivity login, final List<Integer> whats) {
        // An inner subclass of the activity's SignInHandler, so it needs login as its outer
        // instance. It records msg.what and then lets the real handler act, so the screen still
        // reacts as it normally would.
        return login.new SignInHandler() {
            @Override
            public void handleMessage(Message msg) {
                whats.add(msg.what);
                super.handleMessage(msg);
            }
        };
    }

    @Test
    public void backTwiceLeaves() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The first back press leaves the screen open; only the second finishes it.
        login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(login.isFinishing());
        login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(login.isFinishing());
    }

    /** job 3 and the upgrade of job 1: the user tab's login of an anonymous user, then Sina binds to it */
    @Test
    public void anonymousUserLogsOutAndKeepsHisAccountWithSina() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.anonymous).performClick();
        HomeActivity home = next(login, HomeActivity.class);
        // The anonymous user's uid and token are kept so the later bind can be shown to preserve
        // both.
        int uid = prefs.getUID();
        String token = prefs.getToken();
        home.findViewById(R.id.ibtn_main_userinfo).performClick();
        UnregisterUserHeadView head = (UnregisterUserHeadView) home.findViewById(R.id.unregister_user_head);
        // The user tab's login button must finish HomeActivity and set DataManager.reLogin before
        // the login screen opens.
        head.findViewById(R.id.button_to_be_login).performClick();
        assertTrue(home.isFinishing());
        assertTrue(DataManager.reLogin);

        UMSocialService.setAccount(SHARE_MEDIA.SINA, account("uid", "sina-7", "screen_name", "微博客",
                "gender", "0", "profile_image_url", "http://sina.example/a.png", "location", "浙江 杭州"));
        login = next(home, LoginActivity.class);
        login.findViewById(R.id.sina).performClick();
        next(login, HomeActivity.class);
        // Binding attaches the platform account to the same server user: same uid, the platform's
        // screen name, unchanged local uid and token, and user type 2 for this platform.
        JsonObject kept = serverUser("sina-7");
        assertEquals(uid, kept.get("uid").getAsInt());
        assertEquals("微博客", kept.get("name").getAsString());
        assertEquals(uid, prefs.getUID());
        assertEquals(token, prefs.getToken());
        assertEquals(2, prefs.getUserType());
    }

    /** job 3: an answer with code 2000 (BadoService's download of a favourite, off the main thread) opens login */
    @Test
    public void staleTokenOpensLogin() throws Exception {
        // The saved token is one the server rejects. The service is created so it receives the
        // download broadcast, and its request with that token must make the application start
        // LoginActivity and show the authentication-failed toast.
        prefs.setUID(10001).setToken("stale").setUserType(0);
        Robolectric.buildService(BadoService.class).create();
        final Application app = RuntimeEnvironment.getApplication();
        // what a game screen sends after a favourite is added on wifi
        app.sendBroadcast(new Intent(BadoService.BROADCAST_GAMEDOWNLOAD).putExtra("gid", 1).putExtra("version", 2));
        // A one-element array lets the anonymous Callable hand back the intent it found, because
        // captured locals must be final.
        final Intent[] started = new Intent[1];
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                started[0] = shadowOf(app).getNextStartedActivity();
                return started[0] != null;
            }
        });
        assertEquals(LoginActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals("身份验证失败，请重新登录", ShadowToast.getTextOfLatestToast());
    }

    /** job 4: a cold start with a saved login: the login is back, openapp's settings kept, the service started */
    @Test
    public void appOpenRestoresTheLoginKeepsTheSettingsAndStartsTheService() throws Exception {
        // setFirstLogin(false) skips the guide. The challenge count of 1 and crosswalk false are
        // set so the app-open reply can be seen overwriting them, to 5 and true.
        prefs.setFirstLogin(false);
        prefs.setUID(10002).setToken("token-10002").setUserType(1).setUserName("小红").setSex(2);
        prefs.setChallengePkCount(1);
        prefs.setCrosswalkEnable(false);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        next(splash, HomeActivity.class);
        assertEquals(10002, DataManager.UID);
        assertEquals("token-10002", DataManager.token);
        assertEquals("小红", DataManager.userName);
        assertEquals(1, DataManager.userType);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return prefs.getChallengePkCount() == 5;
            }
        });
        assertTrue(prefs.getCrosswalkEnable());
        // The next service started by the application must be BadoService.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(BadoService.class.getName(), service.getComponent().getClassName());
    }

    /** job 5: the first run shows the four guide pages; a tap on the last opens login */
    @Test
    public void firstRunShowsTheGuideWhoseLastPageOpensLogin() throws Exception {
        // With fresh preferences the splash screen opens the guide.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        GuideActivity guide = next(splash, GuideActivity.class);
        ViewPager pager = (ViewPager) guide.findViewById(R.id.image_pager);
        assertEquals(4, pager.getAdapter().getCount());
        // Jumping to page 3 without animation and then settling lets the pager create that page.
        // The loop keeps the last child that has a click listener, which is taken as the final
        // page.
        pager.setCurrentItem(3, false);
        settle(100);
        ImageView last = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).hasOnClickListeners()) {
                last = (ImageView) pager.getChildAt(i);
            }
        }
        final ImageView page = last;
        // The click is made only once the page's image has been set.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return page.getDrawable() != null;
            }
        });
        page.performClick();
        next(guide, LoginActivity.class);
        assertTrue(guide.isFinishing());
    }

    /**
     * Registers a package with the shadow package manager, so code that checks for the app finds
     * it installed.
     */
    private static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * Pairs the arguments into a map, with even indexes as keys and odd indexes as values. An odd
     * count throws ArrayIndexOutOfBoundsException at the last key.
     */
    private static Map<String, Object> account(String... keysAndValues) {
        Map<String, Object> info = new HashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            info.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return info;
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no dialog has been shown yet; otherwise the message text of the latest
        // AlertDialog.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    /** the server's user of a QQ or Sina openid, as the sign-in query answers it */
    private JsonObject serverUser(String openid) throws Exception {
        // The openid is URL-encoded. The reply must carry code 0, and its data object is returned
        // after the reader is closed.
        URL url = new URL(server.url() + "/app/user/getinfobyunionid?openid=" + URLEncoder.encode(openid, "UTF-8"));
        InputStreamReader in = new InputStreamReader(url.openStream(), "UTF-8");
        JsonObject answer = JsonParser.parseReader(in).getAsJsonObject();
        in.close();
        assertEquals(0, answer.get("code").getAsInt());
        return answer.getAsJsonObject("data");
    }
}
