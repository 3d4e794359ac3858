package com.ixvalio.gamecenter.view.loadmore;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ArrayAdapter;
import android.widget.ListView;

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

    private static final int LAST_ROW = 59;

    private ListView list;
    private LoadMoreListViewContainer container;
    private int asked;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new LoadMoreListViewContainer(activity, null);
        list = new ListView(activity);
        container.addView(list);
        // As the layout inflater does once the list is inside the container.
        container.onFinishInflate();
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
        activity.setContentView(container);
        ShadowLooper.idleMainLooper();
    }

    private void scrollTo(int position) {
        list.setSelection(position);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void asksForTheNextPageOnceWhenTheListReachesItsEnd() {
        container.loadMoreFinish(false, true);
        scrollTo(10);
        assertEquals(0, asked);

        scrollTo(LAST_ROW);
        assertEquals(1, asked);

        // Still waiting for that page: scrolling about does not ask again.
        scrollTo(0);
        scrollTo(LAST_ROW);
        assertEquals(1, asked);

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
