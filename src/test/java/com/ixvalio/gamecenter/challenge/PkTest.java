/*
 * Exercises the PK tab of the home screen against the StubServer's data. openPk restores a saved
 * login, builds HomeActivity, creates the service it asked for and waits for the tab's list to
 * fill; each test then taps views, follows started screens with next, reports game scores through
 * play, and checks texts, toasts, dialogs, popups and rows. Because the main looper and frames
 * move only when driven, every wait goes through idle or waitUntil. Server-side effects are
 * checked either by reloading the header with backHome or by calling the API directly.
 */
package com.ixvalio.gamecenter.challenge;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.ServerTest;
import com.ixvalio.gamecenter.data.ChallengeData;
import com.ixvalio.gamecenter.data.DataManager;
import com.ixvalio.gamecenter.data.PkListData;
import com.ixvalio.gamecenter.game.GameActivity;
import com.ixvalio.gamecenter.game.GameLandscapeActivity;
import com.ixvalio.gamecenter.login.LoginActivity;
import com.ixvalio.gamecenter.main.HomeActivity;
import com.ixvalio.gamecenter.service.BadoService;
import com.ixvalio.gamecenter.util.PreferencesUtil;
import com.ixvalio.gamecenter.util.Util;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The PK tab as a user runs it against the stand-in backend. */
@Config(qualifiers = "w360dp-h640dp")
public class PkTest extends ServerTest {

    /**
     * Kept to drive the home screen's lifecycle: pause and resume in backHome, and full teardown
     * in the countdown test.
     */
    private ActivityController<HomeActivity> homeController;
    private HomeActivity home;

    /** the home screen of a saved login, as the launcher restores it, on the PK tab with its list */
    private void openPk(int uid, String token, String name, int userType) throws Exception {
        System.setProperty("http.agent", "Dalvik/2.1.0"); // set by Android's runtime in every process
        // frames only as the clock goes, as on a device: the guides restart their animations when they end
        ShadowChoreographer.setPaused(true);
        // The login goes to the preferences and the same values to DataManager's static fields, so
        // both places the app can read agree; userType then replaces the 0 that savedLogin writes.
        savedLogin(uid, token, name);
        PreferencesUtil.getInstance().setUserType(userType);
        DataManager.UID = uid;
        DataManager.token = token;
        DataManager.userName = name;
        DataManager.userType = userType;
        homeController = Robolectric.buildActivity(HomeActivity.class).setup();
        home = homeController.get();
        idle(); // the first frame, drawn before the user taps a tab
        // Builds and creates the service the home screen started, taking its intent off the queue;
        // Robolectric only records a started service and does not run it.
        Robolectric.buildService(BadoService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create();
        home.findViewById(R.id.ibtn_main_pk).performClick();
        // The tab is ready once its list exists, has data rows and the first row carries a tid,
        // that is, once the server's answer has been bound.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return home.findViewById(R.id.pk_listview) != null && rows(list()) > 0 && item(0).getTid() != null;
            }
        });
    }

    /** a frame */
    private static void idle() {
        // Advances the main looper by 20 ms, running whatever falls due, a layout pass and a frame
        // included.
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
    }

    private void backHome() {
        // Pausing and resuming the home screen runs its resume again, which the tests use to
        // reload the header's coins, talent and win rate.
        homeController.pause().resume();
    }

    /** a pull let go: the frame's refresh handler (not its scroller, which reposts itself at once) */
    private void pull() throws Exception {
        // The list's grandparent is taken as the pull-to-refresh frame; the cast fails if that
        // layout nesting changes.
        PtrFrameLayout frame = (PtrFrameLayout) list().getParent().getParent();
        // The handler is a private field of PtrFrameLayout, so it is read by reflection.
        Field handler = PtrFrameLayout.class.getDeclaredField("mPtrHandler");
        handler.setAccessible(true);
        ((PtrHandler) handler.get(frame)).onRefreshBegin(frame);
    }

    /** the PK tab's pages (ids in them recur on the other tabs) */
    private View pk() {
        return home.findViewById(R.id.pk_content);
    }

    private ListView list() {
        return (ListView) home.findViewById(R.id.pk_listview);
    }

    private static int rows(ListView list) {
        // Counts only the adapter's data rows; the wrapper's header and footer views are left out.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    private PkListData.PkListEntity item(int row) {
        // Positions here are data positions, so item(0) is the first data row even with list
        // headers present.
        return (PkListData.PkListEntity) ((HeaderViewListAdapter) list().getAdapter()).getWrappedAdapter().getItem(row);
    }

    /** the list's row showing these words, scrolled into view */
    private View row(String words) {
        ListView list = list();
        // getCount and getItemAtPosition include header and footer positions; the instanceof check
        // skips them.
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof PkListData.PkListEntity && words.equals(((PkListData.PkListEntity) item).getWords())) {
                list.setSelection(i);
                idle();
                // setSelection scrolls the row into view and the idle lays it out; the child index
                // is the position minus the first visible one, e.g. position 7 with 7 first
                // visible gives child 0.
                return list.getChildAt(i - list.getFirstVisiblePosition());
            }
        }
        // No row shows these words, so callers receive null.
        return null;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static void waitText(Activity activity, int id, String text) throws Exception {
        waitText(activity.getWindow().getDecorView(), id, text);
    }

    private static void waitText(final View root, final int id, final String text) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The view may not be inflated yet, so a missing id counts as not yet rather than
                // failing.
                return root.findViewById(id) != null && text(root, id).equals(text);
            }
        });
    }

    private static void waitRows(final ListView list, final int n) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Also waits for the pending layout, so that getChildAt reflects the new rows.
                return rows(list) == n && !list.isLayoutRequested();
            }
        });
    }

    private static PopupWindow popup() {
        // The latest popup window the application created, which may already have been dismissed.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static void waitPopup(final Class<? extends PopupWindow> type) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // isInstance is false for null, so while no popup exists the wait simply goes on.
                return type.isInstance(popup()) && popup().isShowing();
            }
        });
    }

    /** a tap on a guide window (down and up in place), which acts on it once no second tap can follow */
    private static void touch(View guide, float x, float y) {
        // Down at time 0 and up at 50 ms at the same point make a short press; idling past the
        // double-tap timeout, e.g. 300 + 20 ms with the default, lets the single-tap confirmation
        // arrive.
        guide.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        guide.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper(ViewConfiguration.getDoubleTapTimeout() + 20, TimeUnit.MILLISECONDS);
    }

    /** the app's requests sent to a port where no server listens, as with the backend out of reach */
    private static void serverGone() throws Exception {
        // Starting and then stopping a server yields a port that was free and now has no listener,
        // so the app's connections are refused.
        StubServer gone = StubServer.start(0);
        gone.stop();
        System.setProperty("gamecenter.server", gone.url());
    }

    /** a request to the server, as another client would send it */
    private JsonObject api(String pathAndQuery) throws Exception {
        // The request always goes to the test's StubServer under /app/, not to whatever
        // gamecenter.server currently names.
        InputStreamReader in = new InputStreamReader(new URL(server.url() + "/app/" + pathAndQuery).openStream(), "UTF-8");
        JsonObject answer = JsonParser.parseReader(in).getAsJsonObject();
        in.close();
        return answer;
    }

    /**
     * The game page's part: it reports the score with its tid to the server, then to the
     * gameInfo interface that the game screen registered; the page knows its game's divider.
     */
    private static void play(Activity game, int score) throws Exception {
        // The game page is taken as the first child of frame_container, cast to a WebView.
        final ShadowWebView page = shadowOf((WebView) ((ViewGroup) game.findViewById(R.id.frame_container)).getChildAt(0));
        // Waits until the game screen has loaded a URL into the page.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return page.getLastLoadedUrl() != null;
            }
        });
        Uri url = Uri.parse(page.getLastLoadedUrl());
        // Only a URL carrying a tid, as a challenge game's does, makes the score go to the server;
        // without one nothing is sent there.
        if (url.getQueryParameter("tid") != null) {
            new URL(System.getProperty("gamecenter.server") + "/app/leaderboard/sendscore?uid=" + url.getQueryParameter("uid")
                    + "&gid=" + url.getQueryParameter("gid") + "&score=" + score + "&source=1&tid="
                    + url.getQueryParameter("tid")).openStream().close();
        }
        Object gameInfo = page.getJavascriptInterface("gameInfo");
        // The method is looked up on the interface object's runtime class; setAccessible covers a
        // class that is not public.
        Method sendScore = gameInfo.getClass().getMethod("sendScore", int.class, int.class);
        sendScore.setAccessible(true);
        // The divider comes from the game screen's intent, 1 when the extra is absent.
        sendScore.invoke(gameInfo, score, game.getIntent().getIntExtra("divider", 1));
        idle();
    }

    /**
     * Presses the negative button of the latest alert dialog, the button these tests confirm with,
     * then runs a frame.
     */
    private static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
    }

    /** the screen that an activity started last, not built */
    private static Intent started(Activity from) {
        // Takes the intent off the queue, so a second call returns the next started screen or
        // null.
        return shadowOf(from).getNextStartedActivity();
    }

    private static String startedName(Activity from) {
        return started(from).getComponent().getClassName();
    }

    @Test
    public void pkTabShowsUnreadCountsSwitchesSegmentsAndOpensItsScreens() throws Exception {
        openPk(10001, "token-10001", "小明", 0);
        // the server: one declined invitation in the history not yet seen, two invitations
        waitText(home.findViewById(R.id.pk_title), R.id.tv_unread_pk, "3");
        // The tab badge waited for above is the sum of these two counts: 1 unseen result and 2
        // invitations make 3.
        assertEquals("1", text(home, R.id.unread_history_num));
        assertEquals("2", text(home, R.id.unread_invite_num));
        home.findViewById(R.id.rbtn_pk_talent).performClick();
        idle();
        // The talent segment swaps the challenge list for the campaign page; the challenge segment
        // brings the list back.
        assertTrue(pk().findViewById(R.id.campaign_area).isShown());
        assertFalse(list().isShown());
        home.findViewById(R.id.rbtn_pk_challenge).performClick();
        idle();
        assertTrue(list().isShown());
        home.findViewById(R.id.pk_history).performClick();
        // Each startedName takes its intent off the queue, so every check sees only the screen its
        // own tap started.
        assertEquals(ChallengeHistoryActivity.class.getName(), startedName(home));
        home.findViewById(R.id.pk_send).performClick();
        assertEquals(ChallengeSendActivity.class.getName(), startedName(home));
        home.findViewById(R.id.challenge_invite).performClick();
        assertEquals(ChallengeInviteActivity.class.getName(), startedName(home));
    }

    @Test
    public void pkListFiltersPagesRefreshesAndShowsTheHeader() throws Exception {
        openPk(10001, "token-10001", "小明", 0);
        // The header comes from user 10001's server record: 300 coins, a 50% win rate and 120
        // talent.
        assertEquals("金币：300", text(pk(), R.id.money));
        assertEquals("胜率：50%", text(pk(), R.id.win_ratio));
        assertEquals("天赋值：120", text(pk(), R.id.tv_talent));
        // The first page holds 5 rows; the server keeps 2 more for the next page, giving the 7
        // waited for below.
        assertEquals(5, rows(list()));
        list().setSelection(list().getCount() - 2); // the last row: its end reached, the next page
        waitRows(list(), 7);
        ViewGroup tags = (ViewGroup) pk().findViewById(R.id.tag_group_large);
        tags.getChildAt(4).performClick(); // 射击
        // With that tag only two rows remain, in the order the server returns them.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return rows(list()) == 2 && "再来一局".equals(item(0).getWords()) && "来打我呀".equals(item(1).getWords());
            }
        });
        // The first tag lifts the filter and the first page of 5 rows returns.
        tags.getChildAt(0).performClick();
        waitRows(list(), 5);
        // only senders near the user's talent (120): the user's own challenge, not 小红's (40)
        pk().findViewById(R.id.chbox_challenge_similar).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return rows(list()) == 1 && "合成2048".equals(item(0).getWords());
            }
        });
        // the user sends a challenge from another device: back on the tab the header shows the coins
        // it holds, a pull shows the challenge
        api("challenge/generate?uid=10001&gid=2&score=99&coins=100&words=%E6%96%B0%E6%8C%91%E6%88%98");
        backHome();
        // The challenge was made on the server with a 100-coin bounty, so on resume the header
        // shows 300 - 100 = 200 coins.
        waitText(pk(), R.id.money, "金币：200");
        // The similar-talent filter is still on, so the refreshed list holds the user's two own
        // challenges, the new one first.
        pull();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return rows(list()) == 2 && "新挑战".equals(item(0).getWords());
            }
        });
    }

    @Test
    public void acceptPlaysTheChallengeAndTheServerSettlesIt() throws Exception {
        openPk(10001, "token-10001", "小明", 0);
        row("切切切").findViewById(R.id.tv_challenge_button).performClick();
        // The match screen shows the opponent of the row's challenge, with that opponent's talent.
        ChallengeMatchActivity match = next(home, ChallengeMatchActivity.class);
        assertEquals("小红", text(match, R.id.tv_challenge_name_b));
        assertEquals("达人指数: 40", text(match, R.id.challenge_score_b));
        GameActivity game = next(match, GameActivity.class);
        play(game, 180); // beats 150
        // The result popup of an accepted challenge appears once the game has reported its score.
        waitPopup(ChallengeAcceptShade.class);
        assertEquals("挑战成功", text(popup().getContentView(), R.id.tv_challenge_result));
        popup().getContentView().findViewById(R.id.tv_challenge_detail_exit_win).performClick();
        // Closing the popup updates the row in place with the outcome.
        waitText(row("切切切"), R.id.tv_challenge_info, "小明战胜了TA，真棒！");
        // the bounty (40) and the talent for a win (10), as the server settled them
        backHome();
        // 300 + 40 = 340 coins and 120 + 10 = 130 talent; the win rate goes from 50% to 67%, as
        // from 1 win in 2 games to 2 in 3.
        waitText(pk(), R.id.money, "金币：340");
        assertEquals("天赋值：130", text(pk(), R.id.tv_talent));
        assertEquals("胜率：67%", text(pk(), R.id.win_ratio));
        // refused before any request: a challenge already won, a bounty above the coins, one's own
        row("切切切").findViewById(R.id.tv_challenge_button).performClick();
        assertEquals("您已经KO了对方，请手下留情！", ShadowToast.getTextOfLatestToast());
        row("记性最好").findViewById(R.id.tv_challenge_button).performClick();
        assertEquals("金币不足", ShadowToast.getTextOfLatestToast());
        row("合成2048").findViewById(R.id.tv_challenge_button).performClick();
        assertEquals("这是你自己发起的PK,不要左右互博哦(^_^)", ShadowToast.getTextOfLatestToast());
        // None of the three refusals started a screen.
        assertNull(started(home));
    }

    @Test
    public void practicePlaysTheGameWithNoChallenge() throws Exception {
        openPk(10001, "token-10001", "小明", 0);
        row("切切切").findViewById(R.id.tv_practice_button).performClick();
        // Practice opens the game straight away, with no match screen between.
        GameActivity game = next(home, GameActivity.class);
        assertEquals("pkPractice", game.getIntent().getStringExtra("from"));
        assertNull(game.getIntent().getSerializableExtra("challengeData"));
        play(game, 50);
        // With no challenge behind the game, no result popup follows the score.
        assertNull(popup());
    }

    @Test
    public void sendPlaysTheGameAndTheNewChallengeJoinsTheList() throws Exception {
        // Turns on the history guide that follows a first sent challenge; the test later sees it
        // end and clear the flag.
        PreferencesUtil.getInstance().setFirstHistoryGuide(true);
        openPk(10001, "token-10001", "小明", 0);
        home.findViewById(R.id.pk_send).performClick();
        ChallengeSendActivity send = next(home, ChallengeSendActivity.class);
        final ViewGroup games = (ViewGroup) send.findViewById(R.id.galleryLinearLayout);
        // The first card is the random game and the second the first real game of the set.
        waitText(games, R.id.game_name, "随机游戏");
        assertEquals("飞鸟穿越", text(games.getChildAt(1), R.id.game_name));
        // The exchange button loads another set; the wait ends once 4 cards are shown and the
        // second has changed.
        send.findViewById(R.id.img_exchange).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return games.getChildCount() == 4 && text(games.getChildAt(1), R.id.game_name).equals("星空射击");
            }
        });
        // Picking that card makes it the game to send, so the started game carries gid 5.
        games.getChildAt(1).performClick();
        ((EditText) send.findViewById(R.id.et_challenge_send_declaration)).setText("谁敢来");
        // One tap raises the bounty by 10, to 20.
        send.findViewById(R.id.img_challenge_send_add10).performClick();
        assertEquals("20巴朵币", text(send, R.id.tv_challenge_send_gold_amount));
        // Start opens the game for the chosen gid, taking the declaration and bounty with it.
        send.findViewById(R.id.challenge_start).performClick();
        GameActivity game = next(send, GameActivity.class);
        assertEquals(5, game.getIntent().getIntExtra("gid", 0));
        play(game, 777);
        waitPopup(ChallengeSendShade.class);
        // Closing the send-result popup asks whether to leave; the confirmation keeps the best
        // score so far.
        popup().getContentView().findViewById(R.id.tv_challenge_send_shade_close).performClick();
        yes(); // leave with the best score so far
        backHome();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return "谁敢来".equals(item(0).getWords());
            }
        });
        // The new challenge keeps its 20 bounty, and the user's coins fall from 300 to 280.
        assertEquals("20", item(0).getCoins());
        waitText(pk(), R.id.money, "金币：280");
        // after the first challenge sent, the history guide: the new row, then the history button
        waitPopup(PkGuide3Window.class);
        PopupWindow guide = popup();
        // The guide has two steps, each ended by a tap; after the second it closes and its flag is
        // cleared.
        guide.getContentView().performClick();
        guide.getContentView().performClick();
        assertFalse(guide.isShowing());
        assertFalse(PreferencesUtil.getInstance().getFirstHistoryGuide());
        // the server kept it: a pull lists it first with its score
        pull();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The server stored the played score, 777, with the challenge.
                return "谁敢来".equals(item(0).getWords()) && "777".equals(item(0).getScore());
            }
        });
    }

    @Test
    public void talentBoardShowsTheRanksAndOpensTheSeasonPrize() throws Exception {
        openPk(10001, "token-10001", "小明", 0);
        home.findViewById(R.id.rbtn_pk_talent).performClick();
        // User 10001 ranks first, and the prize shown is the one for that rank.
        waitText(pk(), R.id.my_rank, "我的排名：1");
        assertEquals("当前可得：1000巴朵币", text(pk(), R.id.tv_current_get));
        ListView board = (ListView) pk().findViewById(R.id.talent_list_view);
        // The board lists two ranked users.
        waitRows(board, 2);
        // The season countdown's day field holds digits only.
        assertTrue(text(pk(), R.id.day).matches("\\d+"));
        pk().findViewById(R.id.campaign_area).performClick();
        ChallengeAwardActivity award = next(home, ChallengeAwardActivity.class);
        // The prize image's URL comes from the server and travels to the award screen, where a tap
        // on the image closes it.
        assertEquals(server.url() + "/files/img/prize.png", award.getIntent().getStringExtra("talentCompaign"));
        award.findViewById(R.id.img_challenge_award).performClick();
        assertTrue(award.isFinishing());
    }

    @Test
    public void invitationsAreDeclinedOrAccepted() throws Exception {
        openPk(10001, "token-10001", "小明", 0);
        home.findViewById(R.id.challenge_invite).performClick();
        ChallengeInviteActivity invites = next(home, ChallengeInviteActivity.class);
        final ListView list = (ListView) invites.findViewById(R.id.listview);
        waitRows(list, 2);
        // Each invitation row names the game and the inviter's score.
        assertEquals("在数字合成中以1024分向你发起挑战", text(list.getChildAt(0), R.id.tv_challenge_content));
        // The right side declines: the row leaves the list and the server's invite list shrinks to
        // one entry.
        list.getChildAt(0).findViewById(R.id.layout_challenge_right).performClick();
        waitRows(list, 1);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return api("challenge/getinvitelist?uid=10001&token=token-10001&page=1").getAsJsonObject("data")
                        .getAsJsonArray("inviteList").size() == 1;
            }
        });
        // The left side accepts: the match screen is started with challenge 110 and the last row
        // leaves the list.
        list.getChildAt(0).findViewById(R.id.layout_challenge_left).performClick();
        Intent match = started(invites);
        assertEquals(ChallengeMatchActivity.class.getName(), match.getComponent().getClassName());
        ChallengeData challenge = (ChallengeData) match.getSerializableExtra("challengeData");
        assertEquals(110, challenge.tid);
        assertEquals(0, rows(list));
    }

    @Test
    public void historyListsTheResultsAndOpensOne() throws Exception {
        openPk(10001, "token-10001", "小明", 0);
        waitText(home, R.id.unread_history_num, "1");
        home.findViewById(R.id.pk_history).performClick();
        ChallengeHistoryActivity history = next(home, ChallengeHistoryActivity.class);
        ListView list = (ListView) history.findViewById(R.id.listview);
        waitRows(list, 3);
        // The first row is the declined invitation, marked as given up.
        assertEquals("Ta放弃了应战", text(list.getChildAt(0), R.id.tv_challenge_content));
        assertEquals("弃战", text(list.getChildAt(0), R.id.tv_challenge_result));
        assertTrue(text(list.getChildAt(2), R.id.tv_challenge_content).endsWith("战胜了Ta"));
        // The third row, a win, opens the detail screen, which loads the result and both scores.
        list.getChildAt(2).findViewById(R.id.layout_challenge_button).performClick();
        ChallengeDetailActivity detail = next(history, ChallengeDetailActivity.class);
        waitText(detail, R.id.tv_challenge_result, "挑战成功");
        assertEquals("60", text(detail, R.id.tv_challenge_score_a));
        assertEquals("75", text(detail, R.id.tv_challenge_score_b));
        assertEquals("在飞鸟穿越中战胜了小红", text(detail, R.id.tv_challenge_result_desc));
        // listed, the results are read
        backHome();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Once nothing is unread the badge is hidden rather than showing 0.
                return home.findViewById(R.id.unread_history_num).getVisibility() == View.GONE;
            }
        });
    }

    @Test
    public void guidesLeadTheFirstAcceptThenTheFirstSend() throws Exception {
        // 小红 has accepted no challenge: the server lists for a tutorial
        openPk(10002, "token-10002", "小红", 0);
        waitPopup(PkGuideWindow.class);
        assertEquals("合成2048", item(0).getWords());
        // Tapping the guide's target starts the match for the challenge the guide points at.
        popup().getContentView().findViewById(R.id.v_clicked).performClick();
        ChallengeMatchActivity match = next(home, ChallengeMatchActivity.class);
        GameActivity game = next(match, GameActivity.class);
        play(game, 3000);
        waitPopup(ChallengeAcceptShade.class);
        // Leaving the result popup of this first game brings up the second guide.
        popup().getContentView().findViewById(R.id.tv_challenge_detail_exit_win).performClick();
        // after the first game: tap, then tap the send button in the light circle
        waitPopup(PkGuide2Window.class);
        PopupWindow guide = popup();
        // The first tap, anywhere, moves the guide on to its second step.
        touch(guide.getContentView(), 1, 1);
        View send = home.findViewById(R.id.pk_send);
        // The send button's centre in the guide's coordinates: its position in its parent plus the
        // status bar height.
        touch(guide.getContentView(), send.getX() + send.getWidth() / 2,
                Util.getStatusBarHeight(home) + send.getY() + send.getHeight() / 2);
        assertFalse(guide.isShowing());
        assertEquals(ChallengeSendActivity.class.getName(), startedName(home));
        assertFalse(PreferencesUtil.getInstance().getFirstGameGuide());
    }

    @Test
    public void anonymousUserIsGuidedThroughSendingThenAskedToSignIn() throws Exception {
        // A new anonymous user made by the server, opened with user type -1.
        JsonObject user = api("user/createanonymoususer").getAsJsonObject("data");
        openPk(user.get("uid").getAsInt(), user.get("token").getAsString(), user.get("name").getAsString(), -1);
        home.findViewById(R.id.pk_send).performClick();
        ChallengeSendActivity send = next(home, ChallengeSendActivity.class);
        // the user has sent no challenge: the send guide, four steps, the last one on the start button
        waitPopup(PkSendGuideWindow.class);
        View guide = popup().getContentView();
        // Step one ends on its image and steps two and three on a tap anywhere; step four waits
        // for the start button.
        guide.findViewById(R.id.img_send_guide_01).performClick();
        touch(guide, 1, 1);
        touch(guide, 1, 1);
        assertEquals(View.VISIBLE, guide.findViewById(R.id.img_send_guide_04).getVisibility());
        View start = send.findViewById(R.id.challenge_start);
        int[] at = new int[2];
        start.getLocationOnScreen(at);
        // getLocationOnScreen gives coordinates on the whole screen, so the tap lands on the start
        // button's centre.
        touch(guide, at[0] + start.getWidth() / 2, at[1] + start.getHeight() / 2);
        assertFalse(PreferencesUtil.getInstance().getFirstSendChallenge());
        // Starting as an anonymous user shows the sign-in tip instead of a game, and its button
        // opens the login screen.
        waitPopup(ChallengeUnregisterTip.class);
        popup().getContentView().findViewById(R.id.tip_button).performClick();
        assertFalse(popup().isShowing());
        assertEquals(LoginActivity.class.getName(), startedName(send));
    }

    @Test
    public void acceptAsksFirstWhenTheBountyIsOverHalfTheCoins() throws Exception {
        openPk(10001, "token-10001", "小明", 0);
        row("消除达人").findViewById(R.id.tv_challenge_button).performClick(); // 200 of 300 coins
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // A progress dialog shows while the request runs; the wait is for the alert that
                // replaces it.
                return !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        assertEquals("赏金200巴朵币超过了你金币的一半，输了就会失去，确定应战吗？",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // Confirming starts the match for challenge 106.
        yes();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                Intent match = started(home);
                return match != null && ((ChallengeData) match.getSerializableExtra("challengeData")).tid == 106;
            }
        });
    }

    @Test
    public void losingATimedChallengeCostsTheBounty() throws Exception {
        openPk(10001, "token-10001", "小明", 0);
        row("最快的车手").findViewById(R.id.tv_challenge_button).performClick(); // 52.30 s, lower wins
        ChallengeMatchActivity match = next(home, ChallengeMatchActivity.class);
        GameLandscapeActivity game = next(match, GameLandscapeActivity.class);
        play(game, 6000); // 60.00 s
        waitPopup(ChallengeAcceptShade.class);
        // 60.00 s is slower than 52.30 s, so the challenge is lost.
        assertEquals("挑战失败", text(popup().getContentView(), R.id.tv_challenge_result));
        // Giving up, then confirming, returns to the list.
        popup().getContentView().findViewById(R.id.tv_challenge_detail_giveup).performClick();
        yes();
        waitText(row("最快的车手"), R.id.tv_challenge_info, "小明输给了TA，加油！");
        backHome();
        // The loss costs 30 coins, 300 to 270, and 5 talent, 120 to 115.
        waitText(pk(), R.id.money, "金币：270");
        assertEquals("天赋值：115", text(pk(), R.id.tv_talent));
    }

    @Test
    public void sendIsStoppedWithoutNetworkAndWhenTheServerForbidsIt() throws Exception {
        // Ten challenges made through the API before the app runs fill the user's daily allowance.
        for (int i = 0; i < 10; i++) {
            api("challenge/generate?uid=10001&gid=1&score=10");
        }
        openPk(10001, "token-10001", "小明", 0);
        home.findViewById(R.id.pk_send).performClick();
        ChallengeSendActivity send = next(home, ChallengeSendActivity.class);
        waitText(send.findViewById(R.id.galleryLinearLayout), R.id.game_name, "随机游戏");
        // The current network is saved so it can be restored after the offline tap.
        NetworkInfo up = ((ConnectivityManager) send.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        network(null);
        send.findViewById(R.id.challenge_start).performClick();
        // With no network the tap only shows a toast.
        assertEquals("网络连接失败，请检查网络", ShadowToast.getTextOfLatestToast());
        network(up);
        send.findViewById(R.id.challenge_start).performClick();
        // Back online, the server refuses an eleventh challenge and the app shows its message in a
        // dialog.
        assertEquals("今天已经发起了10个挑战，明天再来吧",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // Neither tap started the game.
        assertNull(started(send));
    }

    @Test
    public void sendGameListThatFailsShowsTheErrorAndOneAnsweredAfterLeavingIsDropped() throws Exception {
        JsonObject user = api("user/createanonymoususer").getAsJsonObject("data");
        openPk(user.get("uid").getAsInt(), user.get("token").getAsString(), user.get("name").getAsString(), -1);
        // The send screen opened next finds no server, so its game list fails.
        serverGone();
        home.findViewById(R.id.pk_send).performClick();
        final ChallengeSendActivity send = next(home, ChallengeSendActivity.class);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return send.findViewById(R.id.challenge_loading).findViewById(R.id.tv_tip).isShown();
            }
        });
        assertEquals(send.getString(R.string.tip_error_common), text(send.findViewById(R.id.challenge_loading), R.id.tv_tip));
        // the user, who has sent no challenge (the send guide's case), leaves before the list comes
        System.setProperty("gamecenter.server", server.url());
        final List<Runnable> held = new ArrayList<Runnable>();
        // AsyncTasks are collected instead of run, so the game list's load can be answered after
        // its screen is gone.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            public void execute(Runnable task) {
                held.add(task);
            }
        });
        home.findViewById(R.id.pk_send).performClick();
        // The second send screen goes through its whole lifecycle to destroyed before its load has
        // run.
        Robolectric.buildActivity(ChallengeSendActivity.class, started(home)).setup().pause().stop().destroy();
        ShadowPausedAsyncTask.overrideExecutor(null);
        // Exactly one task was held: the game list's load.
        assertEquals(1, held.size());
        // The held task runs on its own thread, as an executor would run it, and join waits until
        // it has its answer.
        Thread load = new Thread(held.get(0));
        load.start();
        load.join();
        idle(); // the answer, on a screen gone
        // The send guide does not appear for the destroyed screen.
        assertFalse(popup() instanceof PkSendGuideWindow && popup().isShowing());
    }

    @Test
    public void acceptWithNoAnswerEndsItsWaitAndOnlyBackLeavesTheMatch() throws Exception {
        openPk(10001, "token-10001", "小明", 0);
        serverGone();
        row("切切切").findViewById(R.id.tv_challenge_button).performClick();
        // The accept request shows a progress dialog at once.
        final Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait instanceof ProgressDialog && wait.isShowing());
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !wait.isShowing();
            }
        });
        // The failed request closes the dialog and shows the default API error, and no screen
        // starts.
        assertEquals(home.getString(R.string.api_error_default), ShadowToast.getTextOfLatestToast());
        assertNull(started(home));
        // with the server back: the match screen, where a volume key is no cancel
        System.setProperty("gamecenter.server", server.url());
        row("切切切").findViewById(R.id.tv_challenge_button).performClick();
        ChallengeMatchActivity match = next(home, ChallengeMatchActivity.class);
        // A volume key leaves the match screen open, while back finishes it.
        match.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(match.isFinishing());
        match.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(match.isFinishing());
    }

    @Test
    public void historyPageAndResultThatFailStopLoading() throws Exception {
        openPk(10001, "token-10001", "小明", 0);
        home.findViewById(R.id.pk_history).performClick();
        final ChallengeHistoryActivity history = next(home, ChallengeHistoryActivity.class);
        // page 1 served (listing results marks them read), the next page's request finds no server
        long end = System.currentTimeMillis() + 10000;
        // The server's unread count falls to 0 once page 1 has been served; it is polled with real
        // sleeps, not looper time.
        while (api("message/getunreadnum?uid=10001&token=token-10001").getAsJsonObject("data")
                .get("unreadChallengeNum").getAsInt() > 0) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        // The server is cut only now, so page 1 arrives and the next page's request fails.
        serverGone();
        final ListView list = (ListView) history.findViewById(R.id.listview);
        waitRows(list, 3);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return history.findViewById(R.id.loading).findViewById(R.id.tv_tip).isShown();
            }
        });
        assertEquals(history.getString(R.string.tip_error_common), text(history.findViewById(R.id.loading), R.id.tv_tip));
        // After the failure the load-more footer is hidden and the 3 rows already shown stay.
        assertFalse(history.findViewById(R.id.load_more).isShown());
        assertEquals(3, rows(list));
        // a result's detail, with no server either: the screen leaves its loading state, showing no result
        list.getChildAt(2).findViewById(R.id.layout_challenge_button).performClick();
        final ChallengeDetailActivity detail = next(history, ChallengeDetailActivity.class);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !detail.findViewById(R.id.loading).isShown();
            }
        });
        // One more frame once loading has ended.
        idle();
    }

    @Test
    public void seasonCountdownStopsWithTheScreen() throws Exception {
        openPk(10001, "token-10001", "小明", 0);
        home.findViewById(R.id.rbtn_pk_talent).performClick();
        waitText(pk(), R.id.my_rank, "我的排名：1");
        // The seconds field of the season countdown, read once it shows digits.
        final TextView second = (TextView) pk().findViewById(R.id.second);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return second.getText().toString().matches("\\d+");
            }
        });
        // The home screen is torn down, which must end the countdown with it.
        homeController.pause().stop().destroy();
        String shown = second.getText().toString();
        // Three seconds of looper time, during which a running countdown would have changed the
        // text.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(shown, second.getText().toString());
    }
}
