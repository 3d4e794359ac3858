/*
 * Shows one picture in a grid cell. updateData starts an asynchronous load of a URL and, on
 * completion, puts the bitmap into one layer of a layered drawable used as the image view's
 * background. Because cells are reused, the listener compares its URL with the latest one and
 * drops results from older requests.
 */
package com.ixvalio.gamecenter.view.picture;

import android.content.Context;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.util.ImageUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class PictureItem extends LinearLayout {

    private final Context mContext;

    private final ImageView imageView;

    /**
     * Each completed load swaps the bitmap held in the pict_layer_item layer of this drawable.
     */
    private final LayerDrawable ld;

    /** the URL last given to updateData; a load for an earlier one is dropped */
    private String mUrl;

    public PictureItem(Context context) {

        super(context);

        mContext = context;

        View view = inflate(mContext, R.layout.view_picture_item, this);

        imageView = (ImageView) view.findViewById(R.id.pict_item);

        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        ld = (LayerDrawable) getResources().getDrawable(R.drawable.picture_layer);

    }

    public void updateData(final String url) {

        mUrl = url;

        ImageLoader.getInstance().loadImage(url, ImageUtil.options, new SimpleImageLoadingListener() {

            @Override
            public void onLoadingComplete(String imageUri, View view, android.graphics.Bitmap loadedImage) {
                super.onLoadingComplete(imageUri, view, loadedImage);
                // Example: a cell is asked for A, then B; if A finishes last, url is A but mUrl is
                // B, so A is ignored.
                if (!TextUtils.equals(url, mUrl)) {
                    return;
                }
                ld.setDrawableByLayerId(R.id.pict_layer_item, new android.graphics.drawable.BitmapDrawable(loadedImage));
                // API 16 added setBackground; older versions use setBackgroundDrawable.
                if (Build.VERSION.SDK_INT >= 16) {
                    imageView.setBackground(ld);
                } else
                	imageView.setBackgroundDrawable(ld);
            }
        });
    }
}
