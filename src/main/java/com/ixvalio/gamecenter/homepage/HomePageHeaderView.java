/*
 * Header view at the top of the home list. It inflates a cover layout holding four advertisement
 * images, two rows and a recent-games view. updateCover binds ads to the covers in order, and each
 * cover opens the advertised game's info page on click. The two row views are public so the
 * activity's scroll listener can shift them for a parallax effect.
 */
package com.ixvalio.gamecenter.homepage;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.data.AdvertiseData;
import com.ixvalio.gamecenter.data.GameData;
import com.ixvalio.gamecenter.util.ImageUtil;
import com.ixvalio.gamecenter.util.Util;

import java.util.ArrayList;
import java.util.List;

public class HomePageHeaderView extends LinearLayout {

    private ImageView mCoverImage1;
    private ImageView mCoverImage2;
    private ImageView mCoverImage3;
    private ImageView mCoverImage4;

    /**
     * Keeps the covers in fixed order 1 to 4, so ad i always goes to cover i.
     */
    private List<ImageView> mListCover = new ArrayList<ImageView>();

    /**
     * Public so the list's scroll listener can set their translation directly.
     */
    public View mLine1Box;
    public View mLine2Box;


    private HomePageRecentView mRecent;

    private Context mContext;

    public HomePageHeaderView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        this.mContext = context;
        LayoutInflater.from(context).inflate(R.layout.view_homepage_cover, this);
        this.setGravity(Gravity.CENTER_HORIZONTAL);
        this.setOrientation(LinearLayout.VERTICAL);
        initCover();

    }

    private void initCover() {
        mCoverImage1 = (ImageView) findViewById(R.id.image_clover_1);
        mCoverImage2 = (ImageView) findViewById(R.id.image_clover_2);
        mCoverImage3 = (ImageView) findViewById(R.id.image_clover_3);
        mCoverImage4 = (ImageView) findViewById(R.id.image_clover_4);
        mLine1Box = findViewById(R.id.box_line_1);
        mLine2Box = findViewById(R.id.box_line_2);
        mRecent = (HomePageRecentView) findViewById(R.id.view_homepage_recent);
        mListCover.add(mCoverImage1);
        mListCover.add(mCoverImage2);
        mListCover.add(mCoverImage3);
        mListCover.add(mCoverImage4);
    }

    public void updateCover(List<AdvertiseData> adUrlList) {
        // A null or empty list leaves the covers as they were.
        if (adUrlList == null || adUrlList.size() == 0) {
            return;
        }

        // Binds as many covers as both lists allow. For 2 ads, covers 1 and 2 update and covers 3
        // and 4 keep their earlier image and click handler.
        for (int i = 0; i < mListCover.size() && i < adUrlList.size(); i++) {
            loadCover(adUrlList.get(i), mListCover.get(i));
        }
    }

    public void updateRecent(List<GameData> recentList) {
        mRecent.update(mContext, recentList);
    }

    public void hideRecent() {
        mRecent.setVisibility(GONE);
    }

    /**
     * Loads the ad picture into the image and sets a click that opens the linked game's info page,
     * labeled with the advertisement string.
     */
    private void loadCover(final AdvertiseData advertiseData, ImageView imageView) {
       ImageUtil.load(mContext, advertiseData.getPic(), imageView);
        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.gotoGameInfo(mContext, advertiseData.getGameData().getId(), getResources().getString(R.string.advertisement), advertiseData.getGameData().getName());
            }
        });
    }

}
