/*
 * Checks app start-up for a user whose login was saved earlier. The splash screen must hand off to
 * HomeActivity and put that login's token back into DataManager. The game list's expandable
 * adapter must then end up holding at least one group fetched from the test server.
 */
package com.ixvalio.gamecenter.main;

import android.widget.ExpandableListView;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.ServerTest;
import com.ixvalio.gamecenter.data.DataManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

public class SplashActivityTest extends ServerTest {

    @Test
    public void savedLoginReachesHomeWithTheServersGames() throws Exception {
        savedLogin(10001, "token-10001", "小明");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        HomeActivity home = next(splash, HomeActivity.class);
        assertEquals("token-10001", DataManager.token);
        final ExpandableListView list = (ExpandableListView) home.findViewById(R.id.expandlistview);
        // The game list fills asynchronously, so poll until an adapter exists and has a group
        // rather than asserting once.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() > 0;
            }
        });
    }
}
