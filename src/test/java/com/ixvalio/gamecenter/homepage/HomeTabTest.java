/*
 * Drives HomeActivity's home tab, signed in from saved preferences, through an ExpandableListView
 * of three groups: guess, hot games and good picks. Groups are found by title rather than by fixed
 * position. Helpers scroll the list the way a finger would, so rows exist as child views before
 * they are clicked, and started intents are checked by screen class and gid extra. The tests cover
 * paging of picks at the list's end, pull-to-refresh, a failed load and its retry, the guess
 * arrow, search, the hot-games list, recent games, adverts and picks, and the tab-click report.
 */
package com.ixvalio.gamecenter.homepage;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.ServerTest;
import com.ixvalio.gamecenter.data.GameData;
import com.ixvalio.gamecenter.data.HotGameData;
import com.ixvalio.gamecenter.game.GameActivity;
import com.ixvalio.gamecenter.gameinfo.GameInfoActivity;
import com.ixvalio.gamecenter.main.HomeActivity;
import com.ixvalio.gamecenter.main.RecentGameActivity;
import com.ixvalio.gamecenter.main.SearchGameActivity;
import com.ixvalio.gamecenter.view.gamelist.GameListItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home tab of HomeActivity, signed in as 10001 (recent games 6 and 3), and the screens it opens. */
public class HomeTabTest extends ServerTest {

    /**
     * home, page and list are set by startHome and read by every helper, so startHome must run
     * first in each test.
     */
    private HomeActivity home;
    private View page;
    private ExpandableListView list;

    private void startHome() throws Exception {
        savedLogin(10001, "token-10001", "小明");
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true); // as a finger leaves the screen
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The tab's page is child 0 of the main content container; the list and every other view
        // used later are looked up inside it.
        page = ((ViewGroup) home.findViewById(R.id.vp_main_content)).getChildAt(0);
        list = (ExpandableListView) page.findViewById(R.id.expandlistview);
        // Three groups means the first page of home data has been bound. Before that, group() can
        // return -1.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return list.getExpandableListAdapter().getGroupCount() == 3;
            }
        });
    }

    /**
     * Returns the index of the group whose ChildrenBox title equals the given string, or -1 if
     * there is none. Callers that pass the result on assume the group exists, which is why
     * startHome waits for three groups.
     */
    private int group(String title) {
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            if (((HomePageFragment.ChildrenBox) list.getExpandableListAdapter().getGroup(g)).title.equals(title)) {
                return g;
            }
        }
        return -1;
    }

    /**
     * Builds a condition that holds when the good-picks group exists with exactly count children.
     * picks(3) matches the first page and picks(5) the page after it.
     */
    private Callable<Boolean> picks(final int count) {
        return new Callable<Boolean>() {
            public Boolean call() {
                int good = group(home.getString(R.string.homepage_good));
                return good >= 0 && list.getExpandableListAdapter().getChildrenCount(good) == count;
            }
        };
    }

    /** the row at the flat position, the list scrolled up (as a finger would) until the row is on screen */
    private View shown(int flat) throws Exception {
        // Scrolls by half the list height, settling 30 ms after each step, for at most 20 steps,
        // and stops once the row is at or above the last visible position. If 20 steps are not
        // enough, the row stays off screen and getChildAt returns null.
        for (int i = 0; i < 20 && list.getLastVisiblePosition() < flat; i++) {
            list.scrollListBy(list.getHeight() / 2);
            settle(30);
        }
        // Child views exist only for visible rows, so the flat position is made relative: flat 12
        // with first visible 9 is child 3.
        return list.getChildAt(flat - list.getFirstVisiblePosition());
    }

    private View shownGroup(String title) throws Exception {
        // Turns the group index into a packed position and then into a flat position, which counts
        // every header and expanded child above the group.
        return shown(list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group(title))));
    }

    /**
     * Reads the first game name in the guess group's child 0, a HotGameData holding a list. A
     * change in that name is how the arrow test knows the rows were exchanged.
     */
    private String firstGuess() {
        return ((HotGameData) list.getExpandableListAdapter().getChild(group(home.getString(R.string.homepage_guess)), 0))
                .list.get(0).getName();
    }

    /**
     * Reaching the last flat position puts the list at its end, which is what makes the tab
     * request the next page of picks.
     */
    private void scrollToEnd() throws Exception {
        shown(list.getCount() - 1);
    }

    /**
     * Takes the next started intent of the activity and checks its class and gid, with -1 as the
     * default so a missing extra fails. Each call consumes one intent, so calls must follow their
     * clicks in order.
     */
    private static void assertStarted(android.app.Activity from, Class<?> screen, int gid) {
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        assertEquals(gid, started.getIntExtra("gid", -1));
    }

    /**
     * The main thread a frame (16 ms of its clock) at a time, as the device runs it while the pull header's
     * scroller posts itself again at once until its scroll is over.
     */
    private static void framesUntil(Callable<Boolean> condition) throws Exception {
        // Each round runs at most 10 queued main-looper tasks, moves the shadow clock 16 ms, and
        // sleeps 5 ms of real time so background work can post back. A scroller that reposts
        // itself therefore advances one frame per round instead of spinning inside a single round.
        // Ten wall-clock seconds without the condition fail with "timed out".
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            for (int task = 0; task < 10 && !main.isIdle(); task++) {
                main.runOneTask();
            }
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            Thread.sleep(5);
        }
    }

    /** back at the top of the list, a finger drags it down and lets go */
    private void pullDown() throws Exception {
        // Selecting position 0 and settling puts the list at its top, where a downward drag
        // reaches the pull header rather than scrolling the list.
        list.setSelection(0);
        settle(60);
        View frame = page.findViewById(R.id.rotate_header_scrollview_frame);
        long t = SystemClock.uptimeMillis();
        // All events share one timestamp. The finger goes down at y 100, makes twenty moves in
        // 20-pixel steps from 120 to 500, and lifts at 500.
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int y = 120; y <= 500; y += 20) {
            frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 500, 0));
    }

    @Test
    public void listShowsTheHomeSectionsLoadsMorePicksAtTheEndAndRefreshes() throws Exception {
        startHome();
        assertEquals(0, group(home.getString(R.string.homepage_guess)));
        assertEquals(1, group(home.getString(R.string.homepage_hot_game)));
        assertEquals(2, group(home.getString(R.string.homepage_good)));
        ViewGroup recent = (ViewGroup) page.findViewById(R.id.layout_recent_container);
        assertEquals(2, recent.getChildCount());
        assertEquals("水果切切", ((TextView) recent.getChildAt(0).findViewById(R.id.tv_recent)).getText().toString());
        // Right after start the picks group holds 3. The first scroll to the end loads a second
        // page for 5; the second scroll finds nothing more, so the footer shows its end text and
        // the count stays at 5.
        assertTrue(picks(3).call());

        scrollToEnd();
        waitUntil(picks(5));
        scrollToEnd();
        final TextView footer = (TextView) page.findViewById(R.id.load_more_tip);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return footer.getVisibility() == View.VISIBLE && "没有更多了".equals(footer.getText().toString());
            }
        });
        assertTrue(picks(5).call());

        // Pull-to-refresh must rebuild from page 1, so the picks drop from 5 back to 3 while the
        // groups stay at 3. framesUntil is used because the header's scroller needs the main
        // looper stepped one frame at a time.
        pullDown();
        framesUntil(picks(3));
        assertEquals(3, list.getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void aFailedPageShowsTheNoNetworkTipWhoseRetryLoadsTheListAgain() throws Exception {
        startHome();
        // A stub server that has been started and then stopped leaves a URL with nothing
        // answering. Pointing the gamecenter.server property at it makes the next page request
        // fail.
        StubServer gone = StubServer.start(0);
        gone.stop();
        System.setProperty("gamecenter.server", gone.url());
        scrollToEnd();
        final View tip = page.findViewById(R.id.tipview);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return tip.getVisibility() == View.VISIBLE;
            }
        });
        // On failure the tip replaces the list frame: the frame is GONE, and the tip shows the
        // no-network string with its retry button visible.
        assertEquals(View.GONE, page.findViewById(R.id.rotate_header_scrollview_frame).getVisibility());
        assertEquals(home.getString(R.string.empty_tip_oninternet),
                ((TextView) tip.findViewById(R.id.tv_tip)).getText().toString());
        View retry = tip.findViewById(R.id.refresh_tip);
        assertEquals(View.VISIBLE, retry.getVisibility());

        // The property is pointed back at the live server before retry, so the reload can succeed
        // and hide the tip.
        System.setProperty("gamecenter.server", server.url());
        retry.performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return tip.getVisibility() == View.GONE;
            }
        });
        // the list is rebuilt from page 1 (and, still scrolled to its end, may go on to page 2)
        assertEquals(3, list.getExpandableListAdapter().getGroupCount());
        assertTrue(list.getExpandableListAdapter().getChildrenCount(group(home.getString(R.string.homepage_good))) >= 3);
        assertEquals(View.VISIBLE, page.findViewById(R.id.rotate_header_scrollview_frame).getVisibility());
    }

    @Test
    public void theGuessArrowExchangesTheGuessRowsInPlace() throws Exception {
        startHome();
        // The guess group's index is kept so that the check after the click proves the rows were
        // exchanged in place, not by moving the group.
        final int guess = group(home.getString(R.string.homepage_guess));
        final String before = firstGuess();
        shownGroup(home.getString(R.string.homepage_guess)).findViewById(R.id.img_arrow).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !firstGuess().equals(before);
            }
        });
        assertEquals(guess, group(home.getString(R.string.homepage_guess)));
        assertEquals(3, list.getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void searchListsTheMatchingGamesOrTheEmptyTip() throws Exception {
        startHome();
        // The right title icon first reveals the search field. The editor's send action then opens
        // SearchGameActivity with the typed keyword, which must list four games.
        View searchIcon = page.findViewById(R.id.layout_title_right);
        EditText field = (EditText) page.findViewById(R.id.et_search_content);
        searchIcon.performClick();
        assertEquals(View.VISIBLE, field.getVisibility());
        field.setText("益智");
        field.onEditorAction(EditorInfo.IME_ACTION_SEND);
        final SearchGameActivity search = next(home, SearchGameActivity.class);
        final ListView games = (ListView) search.findViewById(R.id.game_list);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return games.getAdapter() != null && games.getAdapter().getCount() == 4;
            }
        });
        // settle(60) lets the list lay out its rows; getChildAt(0) is null before layout.
        settle(60);
        GameListItem row = (GameListItem) games.getChildAt(0);
        assertEquals("方块消除", ((TextView) row.findViewById(R.id.game_name)).getText().toString());
        // A row click opens the info screen and the row's play button opens GameActivity directly,
        // both for gid 1.
        games.performItemClick(row, 0, 0);
        assertStarted(search, GameInfoActivity.class, 1);
        row.findViewById(R.id.game_play).performClick();
        assertStarted(search, GameActivity.class, 1);

        // This time the search is submitted by a second click on the icon instead of the send
        // action, with a keyword that matches nothing. The result screen must hide its list, show
        // the empty-search tip and drop its mask.
        searchIcon.performClick();
        field.setText("没有这个游戏");
        searchIcon.performClick();
        final SearchGameActivity none = next(home, SearchGameActivity.class);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return none.findViewById(R.id.search_list).getVisibility() == View.GONE;
            }
        });
        TextView tip = (TextView) none.findViewById(R.id.search_tip);
        assertEquals(View.VISIBLE, tip.getVisibility());
        assertEquals(none.getString(R.string.empty_tip_search_game), tip.getText().toString());
        assertEquals(View.GONE, none.findViewById(R.id.mask).getVisibility());
    }

    @Test
    public void hotGamesMoreListsTheCatalogueByPlayCount() throws Exception {
        startHome();
        // The hot-games header's more link opens HomePageMostActivity. That screen must list 8
        // games, most played first, under the hot-games title.
        shownGroup(home.getString(R.string.homepage_hot_game)).findViewById(R.id.tv_more).performClick();
        HomePageMostActivity most = next(home, HomePageMostActivity.class);
        final ListView games = (ListView) most.findViewById(R.id.listview);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return games.getAdapter().getCount() == 8;
            }
        });
        assertEquals("飞鸟穿越", ((GameData) games.getAdapter().getItem(0)).getName());
        assertEquals(most.getString(R.string.homepage_hot_game),
                ((TextView) most.findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void theRecentIconListsTheUsersRecentGames() throws Exception {
        startHome();
        // The left title icon opens the recent games: two entries in the same order as the home
        // tab's recent strip, with the empty tip GONE.
        page.findViewById(R.id.layout_title_left).performClick();
        RecentGameActivity recent = next(home, RecentGameActivity.class);
        final ListView games = (ListView) recent.findViewById(R.id.game_list);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return games.getAdapter() != null && games.getAdapter().getCount() == 2;
            }
        });
        assertEquals("水果切切", ((GameData) games.getAdapter().getItem(0)).getName());
        assertEquals("数字合成", ((GameData) games.getAdapter().getItem(1)).getName());
        assertEquals(View.GONE, recent.findViewById(R.id.recent_tip).getVisibility());
    }

    @Test
    public void anAdvertOrAPickOpensTheGameAndAPicksPlayButtonStartsIt() throws Exception {
        startHome();
        // The two advert images open info screens for gids 2 and 5; the second advert is a
        // campaign that still carries a game id.
        page.findViewById(R.id.image_clover_1).performClick();
        assertStarted(home, GameInfoActivity.class, 2);
        page.findViewById(R.id.image_clover_2).performClick(); // a campaign (adType 2) with its game
        assertStarted(home, GameInfoActivity.class, 5);

        // Child 0 of the good-picks group is scrolled into view first, so the row that is clicked
        // is one the list actually shows.
        View pick = shown(list.getFlatListPosition(
                ExpandableListView.getPackedPositionForChild(group(home.getString(R.string.homepage_good)), 0)));
        pick.performClick();
        assertStarted(home, GameInfoActivity.class, 1);
        pick.findViewById(R.id.game_play).performClick();
        assertStarted(home, GameActivity.class, 1);
    }

    @Test
    public void enteringTheHomeTabReportsTheClick() throws Exception {
        startHome();
        // The homepage count must reach exactly 1 after the test leaves for the classify tab and
        // comes back.
        home.findViewById(R.id.ibtn_main_classify).performClick();
        home.findViewById(R.id.ibtn_main_homepage).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return server.tabClicks("homepage") == 1;
            }
        });
    }
}
