/*
 * Inflates the download fragment's layout and gives its ListView 60 rows. It moves the list with
 * setSelection and counts the calls to onLoadMore. The handler is asked once when the last row is
 * reached. It is not asked again until loadMoreFinish reports that page done with more to come.
 * Once loadMoreFinish says there is nothing more, it is never asked.
 */
package com.ixvalio.gamecenter.view.loadmore;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ixvalio.gamecenter.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoadMoreListViewContainerTest {

    /**
     * The index of the last of the 60 rows, 0 to 59.
     */
    private static final int LAST_ROW = 59;

    private ListView list;
    private LoadMoreListViewContainer container;
    /**
     * The number of onLoadMore calls so far; JUnit makes a new instance for each test, so it
     * starts at 0 each time.
     */
    private int asked;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The download list's layout: the container holds the list as its first child.
        View root = LayoutInflater.from(activity).inflate(R.layout.fragment_download, null);
        container = (LoadMoreListViewContainer) root.findViewById(R.id.download_load_more);
        list = (ListView) root.findViewById(R.id.download_listview);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i <= LAST_ROW; i++) {
            rows.add("row " + i);
        }
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, rows));
        container.useBadoFooter();
        container.setLoadMoreHandler(new LoadMoreHandler() {
            @Override
            public void onLoadMore(LoadMoreContainer loadMoreContainer) {
                asked++;
            }
        });
        activity.setContentView(root);
        // Lets layout run so the list has rows on screen before the first scroll.
        ShadowLooper.idleMainLooper();
    }

    private void scrollTo(int position) {
        list.setSelection(position);
        // setSelection takes effect on the next layout; idling runs it, so the container's scroll
        // handling sees the new position.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void asksForTheNextPageOnceWhenTheListReachesItsEnd() {
        // With true as the second argument, more pages may still be asked for; the other test
        // shows that false stops every ask.
        container.loadMoreFinish(false, true);
        // Row 10 is far from the end, so nothing is asked.
        scrollTo(10);
        assertEquals(0, asked);

        scrollTo(LAST_ROW);
        assertEquals(1, asked);

        // Still waiting for that page: scrolling about does not ask again.
        scrollTo(0);
        scrollTo(LAST_ROW);
        assertEquals(1, asked);

        // Ending the page makes asking possible again; the list scrolls away and back, so that
        // reaching the end is a new scroll, and the count rises to 2.
        container.loadMoreFinish(false, true);
        scrollTo(0);
        scrollTo(LAST_ROW);
        assertEquals(2, asked);
    }

    @Test
    public void asksNoMoreAfterTheLastPage() {
        container.loadMoreFinish(false, false);
        scrollTo(LAST_ROW);
        scrollTo(0);
        scrollTo(LAST_ROW);
        assertEquals(0, asked);
    }
}
