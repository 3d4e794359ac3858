/*
 * Displays one game-type image that opens GameTypeActivity for its type. The constructor inflates
 * view_typeitem into this LinearLayout and finds the image. updateData loads the URL with
 * ImageUtil.options and sets a click that starts the activity with a "type" extra and a
 * slide-from-right transition. The click casts mContext to Activity, so the context passed to the
 * constructor must be an Activity.
 */
package com.ixvalio.gamecenter.classify;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.util.ImageUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

public class TypeItem extends LinearLayout {
    private final Context mContext;
    private final ImageView typePic;

    public TypeItem(Context context) {
        super(context);
        this.mContext = context;
        inflate(mContext, R.layout.view_typeitem, this);
        typePic = (ImageView) findViewById(R.id.type_pic);
    }

    /**
     * Each call replaces the image's click listener, so a reused item opens the type from its
     * latest call.
     */
    public void updateData(String url,final String type){
        ImageLoader.getInstance().displayImage(url, typePic, ImageUtil.options);
        typePic.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(mContext, GameTypeActivity.class);
                intent.putExtra("type", type);
                mContext.startActivity(intent);
                ((Activity)mContext).overridePendingTransition(R.anim.activity_in_right, R.anim.activity_out_left);
            }
        });
    }
}
