/*
 * Robolectric tests for the discover tab's features, run as user 10001 against the stub server;
 * the server's per-user JSON from server.userOf shows what each request changed. openDiscover
 * builds HomeActivity, taps the tab and waits for the page to load, leaving controller and home
 * for the test. Screens reached from there are picked up with next, while others are built
 * directly from an Intent with an extra. Asynchronous replies are awaited with waitUntil or toast,
 * and the main looper is idled where a click or broadcast only queues work. HostDownloads shadows
 * DownloadManager so the download path in moreAppsWall sees a local file name.
 */
package com.ixvalio.gamecenter.discover;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dd.CircularProgressButton;
import com.google.gson.JsonObject;
import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.ServerTest;
import com.ixvalio.gamecenter.challenge.ChallengeSendActivity;
import com.ixvalio.gamecenter.main.HomeActivity;
import com.ixvalio.gamecenter.service.BadoService;
import com.ixvalio.gamecenter.util.DownloadUtil;
import com.ixvalio.gamecenter.util.PreferencesUtil;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMSocialService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The discover tab's jobs, as user 10001 runs them against the stand-in backend. */
public class DiscoverTest extends ServerTest {

    /**
     * Both are set by openDiscover and are only meaningful after it; controller is kept so a test
     * can pause and resume the same activity.
     */
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;

    /** user 10001 on the home screen, the discover tab chosen */
    private void openDiscover() throws Exception {
        savedLogin(10001, "token-10001", "小明");
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
        // This button opens the discover page, whose report the server counts under "discover".
        home.findViewById(R.id.ibtn_main_challenge).performClick();
        // The page's tip view is not under the sign view, so the loop climbs from sign through its
        // parents to the first ancestor that contains a tipview.
        View content = home.findViewById(R.id.sign);
        while (content.findViewById(R.id.tipview) == null) {
            content = (View) content.getParent();
        }
        // The tip goes GONE once the page's data has loaded, so every test starts from a filled
        // page.
        final View tip = content.findViewById(R.id.tipview);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return tip.getVisibility() == View.GONE;
            }
        });
    }

    @Test
    public void dailyPkCard() throws Exception {
        openDiscover();
        final TextView sign = (TextView) home.findViewById(R.id.sign);
        sign.performClick();
        // The sign click shows an AlertDialog, and with no challenge today its message gives a
        // streak of 0 days.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("今天还没有发起挑战，已连续挑战0天，发起一次挑战就能接上。", shadowOf(dialog).getMessage().toString());
        // The negative button is the one that leads to sending a challenge.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling runs what the click queued on the main looper, so the started activity is
        // recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ChallengeSendActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // pkToday marks a challenge for today on the server, and pause then resume makes the page
        // ask again, so the sign text turns to a 1-day streak.
        server.pkToday(10001);
        controller.pause().resume();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return sign.getText().toString().equals("已连续挑战1天");
            }
        });
        // Having challenged today, a click shows a toast instead of the dialog, naming day 2 as
        // the next day of the streak.
        sign.performClick();
        assertEquals("今天已经挑战过了，明天再来，就是连续挑战的第2天。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutUs() throws Exception {
        openDiscover();
        home.findViewById(R.id.set_about_area).performClick();
        // settle gives the fragment transaction time to run before the lookup by tag.
        settle(100);
        DialogFragment about = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("about");
        assertTrue(about.getDialog().isShowing());
        // The dialog's back button dismisses it, and after another settle the fragment is no
        // longer added.
        about.getDialog().findViewById(R.id.back).performClick();
        settle(100);
        assertFalse(about.isAdded());
    }

    @Test
    public void tabClickReport() throws Exception {
        openDiscover();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Opening the tab must give exactly one report under "discover".
                return server.tabClicks("discover") == 1;
            }
        });
    }

    @Test
    @Config(shadows = DiscoverTest.HostDownloads.class)
    public void moreAppsWall() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // DownloadUtil keeps the DownloadManager of the first application in this JVM: give it this test's
        Field instance = DownloadUtil.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        DownloadUtil.init(app);
        // An installed package with a MAIN/LAUNCHER activity makes the wall offer to open the app
        // rather than download it.
        ComponentName ledger = new ComponentName("org.example.ledger", "org.example.ledger.Main");
        PackageInfo installed = new PackageInfo();
        installed.packageName = ledger.getPackageName();
        installed.applicationInfo = new ApplicationInfo();
        installed.applicationInfo.packageName = ledger.getPackageName();
        shadowOf(app.getPackageManager()).installPackage(installed);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(ledger);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(ledger, main);
        openDiscover();
        // Opening home started BadoService; building and creating it from that intent gives a live
        // service to act on the install broadcast at the end.
        Robolectric.buildService(BadoService.class, shadowOf(app).getNextStartedService()).create().get();
        home.findViewById(R.id.more_app_area).performClick();
        MoreAppActivity wall = next(home, MoreAppActivity.class);
        final ListView list = (ListView) wall.findViewById(R.id.app_list);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() > 2;
            }
        });
        // Row 1 is the installed app; getView builds the row fresh instead of relying on it being
        // laid out as a child.
        View ledgerRow = list.getAdapter().getView(1, null, list);
        CircularProgressButton open = (CircularProgressButton) ledgerRow.findViewById(R.id.app_download);
        assertEquals("打开", open.getText().toString());
        // Opening starts exactly the launcher component registered above.
        open.performClick();
        assertEquals(ledger, shadowOf(wall).getNextStartedActivity().getComponent());

        // the weather app: a download through the system's DownloadManager, reported to the server
        final CircularProgressButton download = (CircularProgressButton) list.getChildAt(0).findViewById(R.id.app_download);
        assertEquals("下载", download.getText().toString());
        // The click changes the button text at once, before the server hears of the download.
        download.performClick();
        assertEquals("下载中", download.getText().toString());
        final JsonObject user = server.userOf(10001);
        // The server adds downloadedApps to the user once the download is reported.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return user.has("downloadedApps");
            }
        });
        // the host's part: it fetches the file, tells the progress, then the completion
        long id = PreferencesUtil.getInstance().getDownloadSP().getLong("1", -1);
        // The shadow request gives back the destination and source URI that the app asked for.
        ShadowDownloadManager.ShadowRequest request =
                shadowOf(shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(id));
        File apk = new File(request.getDestination().getPath());
        apk.getParentFile().mkdirs();
        // The file is fetched from the request's URI into the destination, so the completion step
        // has a real APK of known size on disk.
        InputStream in = new URL(request.getUri().toString()).openStream();
        long size = Files.copy(in, apk.toPath());
        in.close();
        // Half the bytes and STATUS_RUNNING, followed by a change notice on
        // DownloadUtil.CONTENT_URI, make the app's observer query the download and move the
        // progress button.
        request.setTotalSize(size);
        request.setBytesSoFar(size / 2);
        request.setStatus(DownloadManager.STATUS_RUNNING);
        app.getContentResolver().notifyChange(DownloadUtil.CONTENT_URI, null);
        shadowOf(Looper.getMainLooper()).idle();
        // This is integer math: size 1000 gives 500 * 100 / 1000 = 50, while an odd size 1001
        // gives 500 * 100 / 1001 = 49, so the expected value follows the file size.
        assertEquals(size / 2 * 100 / size, download.getProgress());
        request.setBytesSoFar(size);
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The completion broadcast with the request id makes the app read the finished row and
        // start the installer.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        // The installer intent carries the APK MIME type and the path that HostDownloads reports
        // as the local file name, which is the destination the file was copied to.
        Intent install = shadowOf(wall).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(apk.getPath(), install.getData().getPath());

        // installed: the service finds the app in the cache and claims its award
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.example.weather"));
        app.sendBroadcast(added);
        // The award is credited on the server, so the wait is for the user's coins to reach 350.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return user.get("coins").getAsInt() == 350;
            }
        });
    }

    @Test
    public void anInstalledAppWithoutALauncherActivityIsNotStarted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The package is installed with no launcher activity registered, yet the wall still labels
        // it as installed.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "org.example.ledger";
        installed.applicationInfo = new ApplicationInfo();
        installed.applicationInfo.packageName = installed.packageName;
        shadowOf(app.getPackageManager()).installPackage(installed);
        savedLogin(10001, "token-10001", "小明");
        // The wall is built directly, without home or the service.
        MoreAppActivity wall = Robolectric.buildActivity(MoreAppActivity.class).setup().get();
        final ListView list = (ListView) wall.findViewById(R.id.app_list);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() > 2;
            }
        });
        CircularProgressButton open = (CircularProgressButton) list.getAdapter().getView(1, null, list)
                .findViewById(R.id.app_download);
        assertEquals("打开", open.getText().toString());
        open.performClick();
        // With no launcher activity to resolve, the click starts nothing.
        assertEquals(null, shadowOf(wall).getNextStartedActivity());
    }

    @Test
    public void anExchangeAnsweredAfterTheUserLeftShowsNoDialog() throws Exception {
        savedLogin(10001, "token-10001", "小明");
        // The form for good 3 is filled in full so that the exchange request is sent.
        GoodsDetailActivity cash = detail(3);
        ((EditText) cash.findViewById(R.id.set_consignee)).setText("王小明");
        ((EditText) cash.findViewById(R.id.set_phone_num)).setText("13800000000");
        ((EditText) cash.findViewById(R.id.set_alipay)).setText("xm@example.com");
        cash.findViewById(R.id.exchange).performClick();
        // Finishing right after the click means the reply arrives for an activity that has already
        // finished.
        cash.finish();
        final JsonObject user = server.userOf(10001);
        // Orders on the server show that the exchange was handled, and settle then gives the reply
        // time to reach the app.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return user.has("orders");
            }
        });
        settle(200);
        // A finished activity must not show the result dialog.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void coinMallExchange() throws Exception {
        openDiscover();
        home.findViewById(R.id.ixvalio_mall_area).performClick();
        MallActivity mall = next(home, MallActivity.class);
        final GridView grid = (GridView) mall.findViewById(R.id.good_grid);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The mall lists three goods.
                return grid.getAdapter().getCount() == 3;
            }
        });
        // Position 2 is priced at 200 coins, and its view is built from the adapter.
        View cash = grid.getAdapter().getView(2, null, grid);
        assertEquals("200金币", ((TextView) cash.findViewById(R.id.goods_price)).getText().toString());
        cash.findViewById(R.id.good_area).performClick();
        final GoodsDetailActivity detail = next(mall, GoodsDetailActivity.class);
        // The detail screen loads the good by itself, and its name confirms that the right one
        // arrived.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return text(detail, R.id.goods_name).equals("现金2元");
            }
        });
        // cash: real name, phone and Alipay
        assertEquals("真实姓名", text(detail, R.id.consignee));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.set_alipay_area).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.set_goods_area).getVisibility());
        assertEquals("提交兑换", text(detail, R.id.process2));

        final JsonObject user = server.userOf(10001);
        View exchange = detail.findViewById(R.id.exchange);
        ((EditText) detail.findViewById(R.id.set_consignee)).setText("王小明");
        // With only the name filled in, the phone check fails with a toast and no order reaches
        // the server.
        exchange.performClick();
        assertEquals("请填写正确的手机号", ShadowToast.getTextOfLatestToast());
        assertFalse(user.has("orders"));
        ((EditText) detail.findViewById(R.id.set_phone_num)).setText("13800000000");
        ((EditText) detail.findViewById(R.id.set_alipay)).setText("xm@example.com");
        // With all fields filled, the exchange is sent and answered with a success dialog.
        exchange.performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        assertEquals("兑换成功，现金将在三个工作日内转到你的支付宝。",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // After paying 200, the user has 100 coins left.
        assertEquals(100, user.get("coins").getAsInt());
        // The order keeps the account that was entered in the form.
        JsonObject order = user.getAsJsonArray("orders").get(0).getAsJsonObject();
        assertEquals("xm@example.com", order.get("alipay").getAsString());

        // A second exchange needs 200 coins with only 100 left, so it is refused with a toast and
        // the order count stays at 1.
        exchange.performClick();
        toast("金币不足，无法兑换");
        assertEquals(1, user.getAsJsonArray("orders").size());
    }

    @Test
    public void inviteFriends() throws Exception {
        openDiscover();
        home.findViewById(R.id.invite_friend).performClick();
        final InviteFriendActivity invite = next(home, InviteFriendActivity.class);
        // The invite code comes from the server, so its arrival means the screen has loaded.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return text(invite, R.id.invite_code).equals("7PT");
            }
        });
        // No one has used the code yet, so the count reads 0.
        assertTrue(text(invite, R.id.invite_count).endsWith("0位小伙伴"));
        // Copying puts the code into the first item of the primary clip.
        invite.findViewById(R.id.copy_code).performClick();
        ClipboardManager clipboard = (ClipboardManager) invite.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("7PT", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        invite.findViewById(R.id.wechat).performClick();
        // UMSocialService keeps every share in shares; the last one is from this click and carries
        // the WEIXIN platform and an invite page link with the code.
        UMSocialService.Share share = UMSocialService.shares.get(UMSocialService.shares.size() - 1);
        assertEquals(SHARE_MEDIA.WEIXIN, share.platform);
        assertEquals(server.url() + "/files/invite.html?code=7PT", share.targetUrl);

        // user 10002's code
        ((EditText) invite.findViewById(R.id.enable_invite_code)).setText("7PU");
        // Activating another user's code records this user in that user's invited list.
        invite.findViewById(R.id.enable_code).performClick();
        toast("激活成功");
        assertEquals(10001, server.userOf(10002).getAsJsonArray("invited").get(0).getAsInt());
    }

    @Test
    public void goodsTypesShowTheirInputs() throws Exception {
        savedLogin(10001, "token-10001", "小明");
        // Good 1 needs none of the three input areas.
        GoodsDetailActivity bill = detail(1);
        assertEquals(View.GONE, bill.findViewById(R.id.set_consignee_area).getVisibility());
        assertEquals(View.GONE, bill.findViewById(R.id.set_alipay_area).getVisibility());
        assertEquals(View.GONE, bill.findViewById(R.id.set_goods_area).getVisibility());

        // Good 2 shows the goods area and its own consignee label, but not the account area.
        GoodsDetailActivity goods = detail(2);
        assertEquals("收件人", text(goods, R.id.consignee));
        assertEquals(View.GONE, goods.findViewById(R.id.set_alipay_area).getVisibility());
        assertEquals(View.VISIBLE, goods.findViewById(R.id.set_goods_area).getVisibility());
        ((EditText) goods.findViewById(R.id.set_consignee)).setText("王小明");
        ((EditText) goods.findViewById(R.id.set_phone_num)).setText("13800000000");
        // With name and phone filled but no postal code, the exchange stops at a toast asking for
        // one.
        goods.findViewById(R.id.exchange).performClick();
        assertEquals("请填写邮政编码", ShadowToast.getTextOfLatestToast());
    }

    /** the detail screen of a good, loaded */
    private GoodsDetailActivity detail(int goodId) throws Exception {
        // The good is chosen by the goodId extra, and the loading view going GONE marks its
        // details as bound.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GoodsDetailActivity.class).putExtra("goodId", goodId);
        final GoodsDetailActivity detail = Robolectric.buildActivity(GoodsDetailActivity.class, intent).setup().get();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return detail.findViewById(R.id.loading).getVisibility() == View.GONE;
            }
        });
        return detail;
    }

    @Test
    public void inviteCodeRefused() throws Exception {
        savedLogin(10001, "token-10001", "小明");
        InviteFriendActivity invite = Robolectric.buildActivity(InviteFriendActivity.class).setup().get();
        EditText code = (EditText) invite.findViewById(R.id.enable_invite_code);
        // An unknown code is refused with a toast.
        code.setText("ZZZ");
        invite.findViewById(R.id.enable_code).performClick();
        toast("邀请码不存在");
        // Setting invitedBy directly on the server's user makes even a valid code count as already
        // used.
        server.userOf(10001).addProperty("invitedBy", 10002);
        code.setText("7PU");
        invite.findViewById(R.id.enable_code).performClick();
        toast("已经激活过了");
    }

    /**
     * Toasts follow server replies, so the latest toast's text is polled until it matches.
     */
    private static void toast(final String text) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /**
     * Reads the text of the TextView with the given id.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** the download host's rows as the system gives them: the local file name is the destination's path */
    @Implements(DownloadManager.class)
    public static class HostDownloads extends ShadowDownloadManager {
        /**
         * Wraps the shadow's own cursor; only COLUMN_LOCAL_FILENAME is changed, and every other
         * column reads through unchanged.
         */
        @Implementation
        protected Cursor query(DownloadManager.Query query) {
            return new CursorWrapper(super.query(query)) {
                @Override
                public String getString(int column) {
                    // The file name is the path part of COLUMN_LOCAL_URI, so it matches the
                    // destination the test copied the APK to.
                    return column != getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME) ? super.getString(column)
                            : Uri.parse(super.getString(getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))).getPath();
                }
            };
        }
    }
}
