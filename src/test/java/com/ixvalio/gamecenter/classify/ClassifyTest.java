/*
 * Robolectric tests that drive the category screens against the stub server held by ServerTest.
 * HomeActivity's classify tab fills a GridView, and a cell opens ClassifyDisplayActivity, whose
 * paged ListView rows start GameInfoActivity or a game. TypeItem opens GameTypeActivity, and
 * BDHorizontalView's right label opens ClassifyDisplayActivity for its tab. All loading is
 * asynchronous, so every test polls a view condition with waitUntil before asserting. Offline and
 * failure cases come from network(null), from stopping the server, or from pointing the system
 * property gamecenter.server at an address nothing answers on; classifyTab and cell are the shared
 * helpers.
 */
package com.ixvalio.gamecenter.classify;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.ServerTest;
import com.ixvalio.gamecenter.data.TabData;
import com.ixvalio.gamecenter.gameinfo.GameInfoActivity;
import com.ixvalio.gamecenter.main.HomeActivity;
import com.ixvalio.gamecenter.util.Util;
import com.ixvalio.gamecenter.view.BDHorizontalView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The server field and the waitUntil, next, settle, savedLogin, network, onWifi and
 * everyRequestAnswered helpers used below all come from ServerTest.
 */
public class ClassifyTest extends ServerTest {

    @Test
    public void categoryGridOpensThePagedCategoryList() throws Exception {
        // Five cells means the whole category list from the server has been bound; reading the
        // grid sooner would find it empty.
        HomeActivity home = classifyTab();
        final GridView grid = (GridView) home.findViewById(R.id.gv_classify);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return grid.getChildCount() == 5;
            }
        });
        // the tab without a pic shows the placeholder
        final ImageView noPic = (ImageView) cell(grid, "新游").findViewById(R.id.img_classify_icon);
        // The placeholder is set while the cell's image loads, so the drawable is polled rather
        // than read at once.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return noPic.getDrawable() != null;
            }
        });
        View puzzle = cell(grid, "益智");
        // performItemClick is given the cell's own position in the grid, so the grid's item click
        // listener gets the same position a tap would give.
        grid.performItemClick(puzzle, grid.indexOfChild(puzzle), 0);
        // next picks up the activity that the click started and hands it back as a
        // ClassifyDisplayActivity, whose title must be the tapped category.
        ClassifyDisplayActivity display = next(home, ClassifyDisplayActivity.class);
        assertEquals("益智", ((TextView) display.findViewById(R.id.tv_title)).getText().toString());
        // 4 games, 3 a page: the second page comes through the load-more container
        final ListView list = (ListView) display.findViewById(R.id.listview);
        // A count of 4 shows that the first page of 3 and the second page of 1 were both appended
        // to the same adapter.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 4;
            }
        });
        // Row 0 holds the game with gid 1, and its click starts the detail screen with the
        // category name as "from".
        list.performItemClick(list.getChildAt(0), 0, 0);
        // getNextStartedActivity removes the intent it returns, so the next call sees only the
        // intent started by the play button.
        Intent info = shadowOf(display).getNextStartedActivity();
        assertEquals(GameInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals(1, info.getIntExtra("gid", 0));
        assertEquals("益智", info.getStringExtra("from"));
        // The play button inside row 2 starts its own intent, apart from the row's item click,
        // carrying gid 7 and the same "from".
        list.getChildAt(2).findViewById(R.id.game_play).performClick();
        Intent game = shadowOf(display).getNextStartedActivity();
        assertEquals(7, game.getIntExtra("gid", 0));
        assertEquals("益智", game.getStringExtra("from"));
    }

    @Test
    public void categoryListWithoutNetworkShowsTheTip() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // network(null) leaves the app with no active network, and the stopped server answers
        // nothing, so the list can only end on the no-internet tip.
        network(null);
        server.stop();
        Intent intent = new Intent(app, ClassifyDisplayActivity.class).putExtra("name", "益智");
        // setup() runs create, start and resume, and that is what starts the first page load.
        ClassifyDisplayActivity display = Robolectric.buildActivity(ClassifyDisplayActivity.class, intent).setup().get();
        final View tip = display.findViewById(R.id.tipview);
        final TextView text = (TextView) tip.findViewById(R.id.tv_tip);
        final String noInternet = app.getString(R.string.empty_tip_oninternet);
        // The text and the visibility must both hold; a visible tip with any other text does not
        // end the wait.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return noInternet.equals(text.getText().toString()) && text.getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(View.VISIBLE, tip.getVisibility());
    }

    @Test
    public void typeItemOpensTheGameTypeList() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // TypeItem only needs a host Activity; updateData gives it a picture URL on the stub
        // server and the type name that the next screen shows.
        TypeItem item = new TypeItem(host);
        item.updateData(server.url() + "/files/img/tab3.png", "动作");
        // The click on the picture, not on the item as a whole, is what starts GameTypeActivity
        // with the type name.
        item.findViewById(R.id.type_pic).performClick();
        GameTypeActivity type = next(host, GameTypeActivity.class);
        assertEquals("动作", ((TextView) type.findViewById(R.id.title_content)).getText().toString());
        final ListView list = (ListView) type.findViewById(R.id.game_list);
        final View mask = type.findViewById(R.id.mask);
        // The mask hides once the type's game list has loaded, so after it the adapter count and
        // the tip can be read directly.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return mask.getVisibility() == View.GONE;
            }
        });
        // With four games loaded the tip stays gone; aTypeListReplyWithoutGamesShowsTheTip checks
        // the opposite case.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals(View.GONE, type.findViewById(R.id.game_type_tip).getVisibility());
    }

    @Test
    public void classifyTabClickIsReported() throws Exception {
        classifyTab();
        // One tap on the tab must give exactly one report under "classify", so a duplicate report
        // keeps this condition false.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return server.tabClicks("classify") == 1;
            }
        });
    }

    @Test
    public void displayAllOpensTheTabsList() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The row is built in a plain Activity, and the anonymous TabData below overrides only the
        // tab name.
        BDHorizontalView row = new BDHorizontalView(host);
        TabData tab = new TabData() {
            @Override
            public String getTabName() {
                return "射击";
            }
        };
        // setGameData copies the JSON game (gid 5, with an icon on the stub server) into the tab's
        // game data, giving the row one game to show.
        Util.setGameData(new JSONObject("{\"gid\":5,\"gname\":\"星空射击\",\"gscreen\":\"竖屏\",\"gicon\":\""
                + server.url() + "/files/img/game5.png\"}"), tab.getGameData());
        row.update(host, tab);
        // tv_right is the row's show-all label; its click opens the category list under the tab's
        // name.
        row.findViewById(R.id.tv_right).performClick();
        ClassifyDisplayActivity display = next(host, ClassifyDisplayActivity.class);
        assertEquals("射击", ((TextView) display.findViewById(R.id.tv_title)).getText().toString());
        final ListView list = (ListView) display.findViewById(R.id.listview);
        // The list then loads that tab's games from the server, and exactly one row is expected.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 1;
            }
        });
    }

    @Test
    public void aFailedLoadMorePageIsAskedAgainByTheNextLoadMore() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ClassifyDisplayActivity.class)
                .putExtra("name", "益智");
        // Only create() runs here, so the first page is fetched before the activity is laid out,
        // while the real server is still the target.
        ActivityController<ClassifyDisplayActivity> controller =
                Robolectric.buildActivity(ClassifyDisplayActivity.class, intent).create();
        final ListView list = (ListView) controller.get().findViewById(R.id.listview);
        // Three rows is one full page; page 2 is not asked for until the list is laid out.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 3;
            }
        });
        // page 2, asked as the first page is laid out, finds the server gone
        StubServer gone = StubServer.start(0);
        gone.stop();
        // Pointing the property at the stopped server's address makes the next request fail.
        System.setProperty("gamecenter.server", gone.url());
        // start, resume and visible lay the list out, and that asks for page 2.
        controller.start().resume().visible();
        final TextView tip = (TextView) controller.get().findViewById(R.id.tv_tip);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return tip.getVisibility() == View.VISIBLE;
            }
        });
        // settle lets the failed request finish before the property is switched back, so the
        // failure cannot land after the retry.
        settle(200);

        System.setProperty("gamecenter.server", server.url());
        // All events share one down time, and together they make a drag from y 200 up to y 60.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
        // The moves go through 180, 160 and so on down to 60, taking the finger up 140 pixels in
        // 20-pixel steps, which is the drag the list takes as a load-more pull.
        for (int y = 180; y >= 60; y -= 20) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 60, 0));
        // Four rows means the failed page was asked for again and appended, not skipped.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 4;
            }
        });
        // Once the page arrives, the tip view is left INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, controller.get().findViewById(R.id.tipview).getVisibility());
    }

    @Test
    public void theRetryOfTheNoInternetTipShowsTheErrorTipWhenTheServerStillFails() throws Exception {
        network(null);
        server.stop();
        HomeActivity home = classifyTab();
        GridView grid = (GridView) home.findViewById(R.id.gv_classify);
        // The grid's empty view is the tip container, which holds both the text and the refresh
        // button.
        ViewGroup tip = (ViewGroup) grid.getEmptyView();
        final TextView text = (TextView) tip.findViewById(R.id.tv_tip);
        final String noInternet = home.getString(R.string.empty_tip_oninternet);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return noInternet.equals(text.getText().toString());
            }
        });
        // onWifi gives the app a network again, but the server is still stopped.
        onWifi();
        // The retry now passes the network check and fails at the server, so the text must turn
        // from the no-internet tip to the common error tip.
        tip.findViewById(R.id.refresh_tip).performClick();
        final String error = home.getString(R.string.tip_error_common);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return error.equals(text.getText().toString());
            }
        });
    }

    @Test
    public void aTypeListReplyWithoutGamesShowsTheTip() throws Exception {
        // Every request gets a status 0 envelope with an empty data object, so the type list has
        // no games to bind.
        everyRequestAnswered("{\"status\":0,\"code\":1,\"data\":{}}");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameTypeActivity.class).putExtra("type", "动作");
        GameTypeActivity type = Robolectric.buildActivity(GameTypeActivity.class, intent).setup().get();
        final View mask = type.findViewById(R.id.mask);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return mask.getVisibility() == View.GONE;
            }
        });
        // With no games, the mask still hides and the tip is shown.
        assertEquals(View.VISIBLE, type.findViewById(R.id.game_type_tip).getVisibility());
    }

    /** Home with a saved login, its classify tab tapped */
    private HomeActivity classifyTab() {
        // The login is saved before HomeActivity is built, so the activity starts as user 10001.
        savedLogin(10001, "token-10001", "小明");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Tapping the tab button loads the classify page, which sends both its grid request and
        // its tab-click report.
        home.findViewById(R.id.ibtn_main_classify).performClick();
        return home;
    }

    /**
     * Finds a cell by its name label, searching only the children laid out in the grid and not
     * adapter items off screen.
     */
    private static View cell(GridView grid, String name) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            if (name.equals(((TextView) cell.findViewById(R.id.img_classify_name)).getText().toString())) {
                return cell;
            }
        }
        // Throwing rather than returning null makes a missing category fail with its name.
        throw new AssertionError("no cell " + name);
    }
}
