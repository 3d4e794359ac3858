/*
 * Shows one full-window image whose address comes from the intent extra talentCompaign, and closes
 * the activity when the image is tapped.
 */
package com.ixvalio.gamecenter.challenge;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.util.ImageUtil;

/**
 * 达人榜赛季奖品图片，extra talentCompaign为图片地址，点击关闭
 */
public class ChallengeAwardActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android only accepts window feature requests
        // before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_challenge_award);
        ImageView award = (ImageView) findViewById(R.id.img_challenge_award);
        ImageUtil.displayImage(getIntent().getStringExtra("talentCompaign"), award);
        award.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
