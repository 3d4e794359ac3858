/*
 * Exercises the personal-centre tab of HomeActivity against the test server. It covers the profile
 * head, the favourites and achievements lists, avatar replacement through the camera or the
 * gallery plus cropping, the first-login medal guide, tab-entry reporting, load-more paging and
 * survival of a recreated activity. signIn restores a saved login and clears static state before
 * each test. openUserTab then builds a fresh HomeActivity, keeps its controller for pause, resume
 * or recreate, and waits until the head shows the user. Offline cases switch the network off or
 * stop the server; others point the gamecenter.server property at a closed port.
 */
package com.ixvalio.gamecenter.userinfo;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.ServerTest;
import com.ixvalio.gamecenter.data.DataManager;
import com.ixvalio.gamecenter.data.GameData;
import com.ixvalio.gamecenter.game.GameActivity;
import com.ixvalio.gamecenter.gameinfo.GameInfoActivity;
import com.ixvalio.gamecenter.login.LoginActivity;
import com.ixvalio.gamecenter.main.HomeActivity;
import com.ixvalio.gamecenter.util.PhotoUtil;
import com.ixvalio.gamecenter.util.PreferencesUtil;
import com.ixvalio.gamecenter.util.Util;
import com.ixvalio.gamecenter.view.loadmore.LoadMoreBadoFooterView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The personal-centre tab of HomeActivity against the stand-in backend (a screen tall enough for the lists). */
@Config(qualifiers = "w360dp-h800dp")
public class UserinfoFragmentTest extends ServerTest {

    /**
     * Replaced on every openUserTab call, so pause, resume and recreate act on the latest activity
     * only.
     */
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;

    @Before
    public void signIn() {
        savedLogin(10001, "token-10001", "小明");
        DataManager.firstLogin = false;
        // GameData.downloadList is static, so entries left by an earlier test would change which
        // favourites count as downloaded.
        GameData.downloadList.clear();
    }

    @Test
    public void headShowsTheServersProfileAndOfflineItsCachedCopy() throws Exception {
        openUserTab();
        assertEquals("金币：300", text(R.id.user_level));
        assertEquals("1", text(R.id.gold_num));
        assertEquals("1", text(R.id.copper_num));

        // With no network and the server stopped, the second openUserTab must still show name and
        // coins, so these come from a copy kept after the first load.
        network(null);
        server.stop();
        openUserTab();
        assertEquals("小明", text(R.id.user_name));
        assertEquals("金币：300", text(R.id.user_level));
    }

    /** the first profile request fails with no copy kept: the user is told, not left with an empty head */
    @Test
    public void aFailedProfileWithNothingKeptIsToldAsFailed() throws Exception {
        // Stopped before the activity is built, so the first profile request fails and no earlier
        // success could have left a copy.
        server.stop();
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.ibtn_main_userinfo).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return home.getString(R.string.api_error_default).equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void anonymousUserSeesTheLoginHeadThatLeadsToLogin() throws Exception {
        // A saved user type of -1 puts the tab into its logged-out head, as the checks below show.
        PreferencesUtil.getInstance().setUserType(-1);
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.ibtn_main_userinfo).performClick();
        final View login = home.findViewById(R.id.unregister_user_head);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return login.getVisibility() == View.VISIBLE;
            }
        });
        // INVISIBLE rather than GONE, so the user head keeps its place in the layout while the
        // login head shows.
        assertEquals(View.INVISIBLE, home.findViewById(R.id.user_head).getVisibility());
        home.findViewById(R.id.button_to_be_login).performClick();
        assertEquals(LoginActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void favouritesOpenGameInfoOnlineAndOfflineListOnlyDownloadedGamesToPlay() throws Exception {
        openUserTab();
        // Child 0 is the header placeholder, so the first favourite is child 1 and a tap at
        // position 1 opens its GameInfo page with gid 1.
        ListView list = rows(R.id.download_listview, 3);
        // the first row starts below the head that floats over the list
        assertTrue(list.getChildAt(1).getTop() >= home.findViewById(R.id.userinfo_header_area).getHeight());
        assertEquals("方块消除", ((DownloadListItem) list.getChildAt(1)).getData().getName());
        click(list, 1);
        assertEquals(1, started().getIntExtra("gid", 0));

        // The key is the gid as a string. Offline, only game 5 is left, and tapping it starts
        // GameActivity directly with the offline flag instead of the info page.
        GameData.downloadList.put("5", 1);
        network(null);
        openUserTab();
        list = rows(R.id.download_listview, 1);
        click(list, 1);
        Intent game = started();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(5, game.getIntExtra("gid", 0));
        assertTrue(game.getBooleanExtra("offline", false));
    }

    @Test
    public void playButtonOnWifiStartsTheGameAndDownloadsIt() throws Exception {
        // On wifi the play button starts the game and also downloads it, so wait until gid 1 is
        // recorded and the game's index.html sits in GameData.downloadPath.
        onWifi();
        openUserTab();
        ListView list = rows(R.id.download_listview, 3);
        list.getChildAt(1).findViewById(R.id.game_play).performClick();
        assertEquals(1, started().getIntExtra("gid", 0));
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return GameData.downloadList.containsKey("1");
            }
        });
        assertTrue(new File(GameData.downloadPath, "index.html").isFile());
    }

    @Test
    public void achievementsListTheBestScoresWithRanksAndOpenGameInfo() throws Exception {
        openUserTab();
        // Children 2 and 4 carry score lines; one game's best score shows as an integer, the other
        // with two decimals, with the rank after it.
        ListView list = rows(R.id.achievement_list, 4);
        assertEquals("方块消除 最高分1200，排名第2名", ((TextView) list.getChildAt(2).findViewById(R.id.game_score)).getText().toString());
        assertEquals("赛车冲刺 最高分52.30，排名第1名", ((TextView) list.getChildAt(4).findViewById(R.id.game_score)).getText().toString());
        click(list, 2);
        Intent info = started();
        assertEquals(GameInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals(1, info.getIntExtra("gid", 0));
        // The from extra tells GameInfoActivity that the achievements list opened it.
        assertEquals("成就", info.getStringExtra("from"));
    }

    @Test
    public void newAvatarFromTheCameraOrTheGalleryIsCroppedUploadedAndShown() throws Exception {
        File photo = new File(PhotoUtil.getBasePath(), PhotoUtil.USER_ICON);
        // Checked first so the run proves the avatar code creates the app folder itself.
        assertFalse(photo.getParentFile().exists()); // a fresh install: no app folder yet
        openUserTab();
        // Registers MediaScanner under the media authority, so the camera request has a provider
        // to call before it is sent.
        Robolectric.setupContentProvider(MediaScanner.class, "media");
        ShadowActivity.IntentForResult camera = choose(R.id.takePhotoBtn);
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // the camera app writes the photo where it was asked to, the crop app returns it as "data"
        FileOutputStream out = new FileOutputStream(photo);
        // The camera app's part: a 300 by 300 PNG written to the output file that was requested.
        Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // A camera result carries no data intent; the picture is only in the file written above.
        shadowOf(home).receiveResult(camera.intent, Activity.RESULT_OK, null);
        cropAndUpload(BitmapFactory.decodeFile(photo.getPath()), "/avatars/10001-1.png");

        // the gallery, on a device whose app folder is gone again
        for (File f : photo.getParentFile().listFiles()) {
            f.delete();
        }
        assertTrue(photo.getParentFile().delete());
        ShadowActivity.IntentForResult gallery = choose(R.id.pickPhotoBtn);
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        shadowOf(home).receiveResult(gallery.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        // The second upload must land at a new numbered path, -2 after -1, so its wait cannot pass
        // on the first avatar.
        cropAndUpload(Bitmap.createBitmap(300, 300, Bitmap.Config.RGB_565), "/avatars/10001-2.png");
    }

    /** a crop app that hands back no picture (extras, no "data"): the head keeps its avatar, not an empty one */
    @Test
    public void cropWithoutAPictureKeepsTheAvatar() throws Exception {
        openUserTab();
        Robolectric.setupContentProvider(MediaScanner.class, "media");
        ShadowActivity.IntentForResult gallery = choose(R.id.pickPhotoBtn);
        shadowOf(home).receiveResult(gallery.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        ShadowActivity.IntentForResult crop = shadowOf(home).getNextStartedActivityForResult();
        // The crop result has extras but no data entry, so there is no bitmap to read from it.
        shadowOf(home).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("outputX", 300));
        Drawable shown = ((android.widget.ImageView) home.findViewById(R.id.avatar)).getDrawable();
        // The avatar may be any drawable except a BitmapDrawable with a null bitmap.
        assertFalse(shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap() == null);
    }

    /** an upload that gets no answer (the server gone): the head's failure toast, not a crashed task */
    @Test
    public void avatarUploadWithNoAnswerIsToldAsFailed() throws Exception {
        openUserTab();
        Robolectric.setupContentProvider(MediaScanner.class, "media");
        ShadowActivity.IntentForResult gallery = choose(R.id.pickPhotoBtn);
        shadowOf(home).receiveResult(gallery.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        // Stopped after the gallery pick but before the crop result, so only the upload meets the
        // missing server.
        server.stop();
        ShadowActivity.IntentForResult crop = shadowOf(home).getNextStartedActivityForResult();
        shadowOf(home).receiveResult(crop.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(300, 300, Bitmap.Config.RGB_565)));
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return "上传失败".equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /**
     * The device's media scanner, which Android asks before a camera request of an app that targets SDK 22 is
     * sent: it scans the output file once its folder exists, and here gives no content uri, so the file's stays.
     */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            return new Bundle();
        }

        public boolean onCreate() {
            return true;
        }

        /**
         * The rest exist only because ContentProvider requires them: queries return null and
         * writes change zero rows.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** the avatar's sheet, one of its buttons tapped: the request it starts */
    private ShadowActivity.IntentForResult choose(int button) {
        // Tapping the avatar shows a PopupWindow sheet; the application's latest popup is that
        // sheet, and the chosen button must start an activity for result.
        home.findViewById(R.id.avatar).performClick();
        PopupWindow sheet = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(sheet.isShowing());
        sheet.getContentView().findViewById(button).performClick();
        return shadowOf(home).getNextStartedActivityForResult();
    }

    /** the crop app returns the picture: the head shows it and the server serves it at path */
    private void cropAndUpload(Bitmap cropped, final String path) throws Exception {
        ShadowActivity.IntentForResult crop = shadowOf(home).getNextStartedActivityForResult();
        // The crop request is what the camera or gallery result leads to, and it must be the next
        // one started.
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        shadowOf(home).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        // assertSame: the very bitmap handed back as data is what the head shows, not a decoded
        // copy.
        assertSame(cropped, ((BitmapDrawable) ((android.widget.ImageView) home.findViewById(R.id.avatar))
                .getDrawable()).getBitmap());
        // The anonymous Callable can only capture final locals, so a one-element array carries the
        // last avatar URL out of the wait.
        final String[] avatar = new String[1];
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                avatar[0] = personalCenter().getString("avatar");
                return avatar[0].endsWith(path);
            }
        });
        byte[] png = new byte[4];
        // A PNG file starts with the byte 0x89 followed by the letters PNG, so bytes 1 to 3 read
        // as PNG in ISO-8859-1.
        new URL(avatar[0]).openStream().read(png);
        assertEquals("PNG", new String(png, 1, 3, "ISO-8859-1"));
    }

    @Test
    public void medalGuideShowsOnceOnFirstLogin() throws Exception {
        // Set after signIn cleared it, so this test alone sees the medal guide.
        DataManager.firstLogin = true;
        openUserTab();
        PopupWindow tip = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(tip.isShowing());
        tip.getContentView().performClick();
        assertFalse(tip.isShowing());

        home.findViewById(R.id.ibtn_main_homepage).performClick();
        home.findViewById(R.id.ibtn_main_userinfo).performClick();
        settle(300);
        // Returning to the tab must not build or show another guide: the latest popup is still the
        // dismissed one.
        assertSame(tip, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        assertFalse(tip.isShowing());
    }

    @Test
    public void everyEntryToTheTabIsReported() throws Exception {
        openUserTab();
        home.findViewById(R.id.ibtn_main_homepage).performClick();
        home.findViewById(R.id.ibtn_main_userinfo).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // server.tabClicks counts entries per tab name; the first opening plus one return
                // gives 2.
                return Integer.valueOf(2).equals(server.tabClicks.get("userInfo"));
            }
        });
    }

    @Test
    public void aFavouritesPageThatFailedIsAskedForAgainByTheNextDrag() throws Exception {
        openUserTab();
        ListView list = rows(R.id.download_listview, 3);
        final TextView tip = (TextView) home.findViewById(R.id.download_load_more).findViewById(R.id.load_more_tip);
        View parent = tip;
        // The tip sits inside the footer; walk up until the LoadMoreBadoFooterView, whose own
        // visibility shows a load in progress.
        while (!(parent instanceof LoadMoreBadoFooterView)) {
            parent = (View) parent.getParent();
        }
        final View footer = parent;
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The tip showing its end-of-list text means all three favourites have loaded and
                // no page is left.
                return tip.getVisibility() == View.VISIBLE && "没有更多了".equals(tip.getText().toString());
            }
        });
        // a game saved elsewhere: back on the screen the list starts again at page 1, more to come
        GameData.hasNewCollection = true;
        // Pausing and resuming makes the tab act on the hasNewCollection flag, so the list starts
        // again at page 1 with more to come and the tip hidden.
        controller.pause().resume();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return tip.getVisibility() == View.GONE;
            }
        });

        StubServer gone = StubServer.start(0);
        gone.stop();
        System.setProperty("gamecenter.server", gone.url());
        // The drag asks for the next page from a closed port: the footer shows at once, then hides
        // once the request fails.
        drag(list);
        assertEquals(View.VISIBLE, footer.getVisibility());
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return footer.getVisibility() != View.VISIBLE;
            }
        });
        // With the server back, the next drag must ask for that same page again and reach the end,
        // still with three rows.
        System.setProperty("gamecenter.server", server.url());
        drag(list);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return tip.getVisibility() == View.VISIBLE && "没有更多了".equals(tip.getText().toString());
            }
        });
        assertEquals(3, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
    }

    @Test
    public void afterTheScreenIsRecreatedTheAchievementsPageStillOpens() throws Exception {
        openUserTab();
        // recreate builds a new activity through the same controller, so home must be read again
        // from it.
        controller.recreate();
        home = controller.get();
        home.findViewById(R.id.ibtn_main_userinfo).performClick();
        settle(300);
        // the new user tab (the recreated HomeActivity adds its tabs after the restored ones)
        View tab = home.getSupportFragmentManager().findFragmentById(R.id.vp_main_content).getView();
        ViewPager pager = (ViewPager) tab.findViewById(R.id.user_pager);
        // Moving to page 1 and reading it back checks that the pager in the new tab still switches
        // pages after recreation.
        pager.setCurrentItem(1);
        settle(100);
        assertEquals(1, pager.getCurrentItem());
    }

    /** a finger drags the list a little up and lets go */
    private static void drag(View list) {
        // All events share one time t. The finger goes down at y 600, moves up in 20-pixel steps
        // through 580 to 400, which is ten moves, and lifts at 400: a 200-pixel upward drag.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 600, 0));
        for (int y = 580; y >= 400; y -= 20) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 400, 0));
    }

    /** a new HomeActivity on the user tab, its head showing the user */
    private void openUserTab() throws Exception {
        // setup runs the activity through create, start and resume, so the tab button can be
        // clicked at once.
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
        home.findViewById(R.id.ibtn_main_userinfo).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Waiting for the user name means the profile request has answered before the test
                // reads the head.
                return "小明".equals(text(R.id.user_name));
            }
        });
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    /** the list once it shows n rows (after its header placeholder) */
    private ListView rows(int id, final int n) throws Exception {
        final ListView list = (ListView) home.findViewById(id);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The count must include the header placeholder, hence n + 1. More than n children
                // means the rows are laid out as views, so getChildAt works in the tests.
                return list.getAdapter() != null && list.getAdapter().getCount() >= n + 1 && list.getChildCount() > n;
            }
        });
        // Header and footer are left out, so the assertion sees exactly n data rows, not merely at
        // least n.
        assertEquals(n, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        return list;
    }

    private static void click(ListView list, int position) {
        // Passes the row's own view, position and id, the same values a real tap on that row would
        // deliver to the list's listener.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
    }

    private Intent started() {
        Intent intent = shadowOf(home).getNextStartedActivity();
        // Fails the test when no activity was started since the last read, instead of returning
        // null.
        assertTrue(intent != null);
        return intent;
    }

    private static JSONObject personalCenter() throws Exception {
        java.util.List<org.apache.http.NameValuePair> params = new java.util.ArrayList<org.apache.http.NameValuePair>();
        params.add(new org.apache.http.message.BasicNameValuePair("uid", "10001"));
        // The same request the app makes for uid 10001; only its data object is returned.
        return Util.HttpRequest("http://host/app/user/openpersonalcenterv2", params, null).getJSONObject("data");
    }
}
