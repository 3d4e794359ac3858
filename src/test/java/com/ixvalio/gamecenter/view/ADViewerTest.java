/*
 * Checks ADViewer against DataManager's advert list. Adverts are added to that list, an ADViewer
 * is built in a Robolectric activity and initADs is called. The test then checks the ViewPager it
 * fills: there is one page per advert. Clicking an adType 1 page starts GameInfoActivity with the
 * advert's gid, and clicking an adType 2 page starts GameCampaignActivity with a URL that carries
 * the stored uid. A second initADs call pages the adverts added after the first. The list belongs
 * to a process-wide singleton, so it is emptied after every test.
 */
package com.ixvalio.gamecenter.view;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.campaign.GameCampaignActivity;
import com.ixvalio.gamecenter.data.AdvertiseData;
import com.ixvalio.gamecenter.data.DataManager;
import com.ixvalio.gamecenter.gameinfo.GameInfoActivity;
import com.ixvalio.gamecenter.util.PreferencesUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The advert pager, which no screen places: given the adverts, each opens the screen of its type. */
@RunWith(RobolectricTestRunner.class)
public class ADViewerTest {

    /**
     * The tests add to this list and expect initADs to see the additions, so it has to be the list
     * DataManager itself returns.
     */
    private final List<AdvertiseData> adverts = DataManager.Instance().getAdvertiseDatas();

    @After
    public void clearAdverts() {
        // Without this, adverts carry over between tests: run after the first test, the second
        // would count 2 + 3 = 5 pages instead of 3.
        adverts.clear();
    }

    @Test
    public void aGameAdvertOpensTheGameAndACampaignAdvertTheCampaignPage() throws Exception {
        // This uid is what appears as uid=10001 in the campaign URL checked below.
        PreferencesUtil.getInstance(RuntimeEnvironment.getApplication()).setUID(10001);
        adverts.add(AdvertiseData.parse(new JSONObject("{\"adType\":1,\"gid\":2,\"gname\":\"飞鸟穿越\"}")));
        adverts.add(AdvertiseData.parse(new JSONObject("{\"adType\":2}")));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ADViewer viewer = new ADViewer(activity, null);
        viewer.initADs();
        activity.setContentView(viewer);
        // Runs the work posted to the main thread, so the pager has built its pages before they
        // are counted.
        ShadowLooper.idleMainLooper();
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.image_pager);
        // With only two adverts, the current page and its neighbour are both created, so both are
        // children.
        assertEquals(2, pager.getChildCount());

        pager.getChildAt(0).performClick();
        // getNextStartedActivity takes the intent off the queue, so the next click's check sees
        // only its own intent.
        Intent game = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameInfoActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(2, game.getIntExtra("gid", -1));

        pager.getChildAt(1).performClick();
        Intent campaign = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameCampaignActivity.class.getName(), campaign.getComponent().getClassName());
        assertEquals("http://www.games.example/activity/detail.html?uid=10001", campaign.getStringExtra("URL"));
    }

    @Test
    public void advertsSetLaterAreAllPaged() throws Exception {
        adverts.add(AdvertiseData.parse(new JSONObject("{\"adType\":1,\"gid\":2}")));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ADViewer viewer = new ADViewer(activity, null);
        viewer.initADs();
        activity.setContentView(viewer);
        ShadowLooper.idleMainLooper();
        adverts.add(AdvertiseData.parse(new JSONObject("{\"adType\":1,\"gid\":3}")));
        adverts.add(AdvertiseData.parse(new JSONObject("{\"adType\":2}")));
        // Called a second time after two more adverts are added; the pager must then cover all
        // three.
        viewer.initADs();
        ShadowLooper.idleMainLooper();
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.image_pager);
        // The adapter's count is checked instead of the child count, because with the pager on
        // page 0 only pages 0 and 1 need to exist as children, which gives 2 and not 3.
        assertEquals(3, pager.getAdapter().getCount());
    }
}
