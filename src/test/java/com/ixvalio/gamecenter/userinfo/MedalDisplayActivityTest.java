/*
 * Follows the medal flow from the home screen's user tab to MedalDisplayActivity. That screen must
 * show one gold, one silver and one copper medal from the server. Tapping the gold section's
 * header must then open MedalDisplayAllActivity for that level, titled the same, whose grid lists
 * exactly one game. Each screen loads asynchronously, so every check on server data waits first.
 */
package com.ixvalio.gamecenter.userinfo;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.ServerTest;
import com.ixvalio.gamecenter.data.DataManager;
import com.ixvalio.gamecenter.main.HomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

public class MedalDisplayActivityTest extends ServerTest {

    @Test
    public void medalRoomShowsTheCountsAndAHeaderOpensThatLevelsGames() throws Exception {
        savedLogin(10001, "token-10001", "小明");
        // Cleared so the first-login medal guide popup is not shown while the tab's buttons are
        // clicked.
        DataManager.firstLogin = false;
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.ibtn_main_userinfo).performClick();
        home.findViewById(R.id.medal_info).performClick();
        final MedalDisplayActivity room = next(home, MedalDisplayActivity.class);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The adapter holds one entry per medal level, so a count of three marks the room
                // as loaded before the counts are read.
                return room.mAdapter.getCount() == 3;
            }
        });
        assertEquals("1", room.mTvGoldCount.getText().toString());
        assertEquals("1", room.mTvSilverCount.getText().toString());
        assertEquals("1", room.mTvCopperCount.getText().toString());
        settle(100);

        View header = room.findViewById(R.id.type_content);
        assertEquals("金牌区", ((TextView) header).getText().toString());
        // The header's text view has no click listener of its own, and performClick on it would do
        // nothing, so walk up the parents to the view that holds one.
        while (!header.hasOnClickListeners()) {
            header = (View) header.getParent();
        }
        header.performClick();
        final MedalDisplayAllActivity gold = next(room, MedalDisplayAllActivity.class);
        assertEquals("金牌区", ((TextView) gold.findViewById(R.id.tv_title)).getText().toString());
        final GridView grid = (GridView) gold.findViewById(R.id.gridview);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return grid.getAdapter().getCount() > 0;
            }
        });
        assertEquals(1, grid.getAdapter().getCount());
        // Building position 0 through the adapter gives the row's view even if the grid has not
        // laid it out yet.
        View game = grid.getAdapter().getView(0, null, grid);
        assertEquals("方块消除", ((TextView) game.findViewById(R.id.tv_medal_game_name)).getText().toString());
    }
}
