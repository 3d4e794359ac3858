package com.ixvalio.gamecenter.interfaces;

import android.graphics.Bitmap;

/**
 * Callback that receives the Bitmap once an image load finishes.
 */
public interface ImageLoaderListener {
	void onImageLoadingFinished(Bitmap bitmap);
}
