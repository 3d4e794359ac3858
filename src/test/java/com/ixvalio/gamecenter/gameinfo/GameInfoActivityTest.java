/*
 * Drives GameInfoActivity under Robolectric against the ServerTest server. Each test seeds state,
 * opens the info screen through Util.gotoGameInfo from a bare activity, and waits for view state
 * that appears only once the screen's requests have been answered. It then checks the header,
 * leaderboard, screenshot viewer, start intent, the favourite-and-download chain, and the error
 * tip. Shared state lives in the server and in GameData's static fields, which the favourite test
 * resets before it starts.
 */
package com.ixvalio.gamecenter.gameinfo;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.ServerTest;
import com.ixvalio.gamecenter.data.GameData;
import com.ixvalio.gamecenter.game.GameLandscapeActivity;
import com.ixvalio.gamecenter.util.Util;

import com.google.gson.JsonPrimitive;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GameInfoActivityTest extends ServerTest {

    /** a score as a game page reports it */
    private static void played(int uid, int gid, int score) {
        List<NameValuePair> params = Arrays.<NameValuePair>asList(new BasicNameValuePair("gid", "" + gid),
                new BasicNameValuePair("uid", "" + uid), new BasicNameValuePair("score", "" + score));
        Util.HttpRequest("http://www.gamehub.example/app/leaderboard/sendscore", params, null);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** job 1: header, leaderboard through the divider, a screenshot in the viewer, the start button */
    @Test
    public void infoShowsTheGameItsBoardAndScreenshots() throws Exception {
        savedLogin(10001, "token-10001", "小明");
        // Scores 6100 and 5230 are posted in that order, yet the board must list 5230 first,
        // because lower is better for this game. The divider of 100 turns 5230 into 52.30 and 6100
        // into 61.00.
        played(10002, 4, 6100);
        played(10001, 4, 5230);
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        Util.gotoGameInfo(home, 4, "首页");
        final GameInfoActivity info = next(home, GameInfoActivity.class);
        // The rank list exists only after inflation and gets an adapter only once the board is
        // bound, so both are checked before any title or row is read.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return info.findViewById(R.id.rank_list) != null
                        && ((ListView) info.findViewById(R.id.rank_list)).getAdapter() != null;
            }
        });
        assertEquals("赛车冲刺", ((TextView) info.findViewById(R.id.game_title)).getText().toString());
        assertEquals("用最短的时间跑完赛道。", text(info.findViewById(R.id.game_abstract), R.id.game_desc));

        // the leaderboard: scoreType 2, the shorter time first, shown through the game's divider
        ListView ranks = (ListView) info.findViewById(R.id.rank_list);
        // Rows 1 and 2 hold ranks one and two, so position 0 of this adapter is not a ranked
        // entry.
        View first = ranks.getAdapter().getView(1, null, ranks), second = ranks.getAdapter().getView(2, null, ranks);
        assertEquals("NO.1 小明 52.30", text(first, R.id.ranking_num) + " " + text(first, R.id.name) + " " + text(first, R.id.score));
        assertEquals("NO.2 小红 61.00", text(second, R.id.ranking_num) + " " + text(second, R.id.name) + " " + text(second, R.id.score));

        // the detail tab: a screenshot opens the viewer at it
        ListView detail = (ListView) info.findViewById(R.id.game_detail_list);
        // Row 1 of the detail list holds the screenshot gallery. Clicking its child at index 1
        // must open ImageActivity with the pager already on item 1, the same index.
        View shots = detail.getAdapter().getView(1, null, detail);
        ((ViewGroup) shots.findViewById(R.id.image_gallery)).getChildAt(1).performClick();
        ImageActivity viewer = next(info, ImageActivity.class);
        assertEquals(1, ((ViewPager) viewer.findViewById(R.id.viewpager)).getCurrentItem());

        // the start button: a landscape game plays on the landscape screen
        info.findViewById(R.id.game_start_button).performClick();
        // The start button's intent must name the landscape screen and carry the divider as an int
        // extra. The default of 0 makes a missing extra fail the check.
        Intent game = shadowOf(info).getNextStartedActivity();
        assertEquals(GameLandscapeActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(100, game.getIntExtra("divider", 0));
    }

    /** job 2 from the info screen: the star, then getdownloadurl -> Download */
    @Test
    public void starKeepsTheFavouriteAndDownloadsTheGameOnWifi() throws Exception {
        savedLogin(10002, "token-10002", "小红");
        // Wifi is set before the star because the download that follows a favourite is expected
        // only on wifi. Clearing downloadList and hasNewCollection makes the later checks see only
        // what this star caused.
        onWifi();
        Util.initDownLoadList(); // as HomeActivity does at start
        GameData.downloadList.clear();
        GameData.hasNewCollection = false;
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        Util.gotoGameInfo(home, 5, "首页");
        final GameInfoActivity info = next(home, GameInfoActivity.class);
        // The star is clicked only once the mask is gone, that is, after the screen has finished
        // loading game 5.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return info.findViewById(R.id.mask).getVisibility() == View.GONE;
            }
        });
        info.findViewById(R.id.game_collect).performClick();
        // The wait ends when the gid appears in downloadList as the string key "5". The checks
        // after it cover the whole chain: the server's favourites, the new-collection flag, and an
        // index.html file under downloadPath.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return GameData.downloadList.containsKey("5");
            }
        });
        assertTrue(server.account(10002).getAsJsonArray("favourites").contains(new JsonPrimitive(5)));
        assertTrue(GameData.hasNewCollection);
        assertTrue(new File(GameData.downloadPath, "index.html").isFile());
    }

    /** a reply that carries no data (an error envelope): the error tip, not the spinner for ever */
    @Test
    public void replyWithoutDataShowsTheErrorTip() throws Exception {
        // Every request gets the same envelope with no data field, so the screen must reach its
        // error tip. Checking that progress_empty is GONE shows the spinner was stopped, not
        // merely covered.
        everyRequestAnswered("{\"status\":0,\"code\":1001}");
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        Util.gotoGameInfo(home, 4, "首页");
        final GameInfoActivity info = next(home, GameInfoActivity.class);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return info.findViewById(R.id.tv_tip).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(View.GONE, info.findViewById(R.id.progress_empty).getVisibility());
    }
}
