package com.ixvalio.gamecenter.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.interfaces.ImageLoaderListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class ImageUtil {
	/**
	 * A public, mutable static that every method here passes to the loader.
	 */
	public static DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
			.showImageOnLoading(R.drawable.game_loading)
			.showImageForEmptyUri(R.drawable.game_error)
			.showImageOnFail(R.drawable.game_error)
			.build();

	public static void load(Context context,String url, ImageView img) {
		ImageLoader.getInstance().displayImage(url, img, options);
	}
	public static void load(Context context,int resId, ImageView img) {
		ImageLoader.getInstance().displayImage("drawable://"+resId, img, options);
	}

	public static Bitmap loadSyncImage(String url) {
		return ImageLoader.getInstance().loadImageSync(url, options);
	}
	public static Bitmap loadSyncImage(int resId) {
		return ImageLoader.getInstance().loadImageSync("drawable://"+resId, options);
	}


	public static void displayImage(final String url, final ImageView img) {
		ImageLoader.getInstance().displayImage(url, img, options);
	}

	public static void displayImage(final int resId, final ImageView img) {
		ImageLoader.getInstance().displayImage("drawable://"+resId, img, options);
	}

	/**
	 * Blocks until decoding finishes, then sets the result, which is null if loading failed.
	 */
	public static void loadSyncImage(int resId, final ImageView img) {
		Bitmap bitmap = ImageLoader.getInstance().loadImageSync("drawable://" + resId, options);
		img.setImageBitmap(bitmap);
	}

	public static void loadSyncBackground(int resId, final View v) {
		Bitmap bitmap = ImageLoader.getInstance().loadImageSync("drawable://" + resId, options);
		// setBackground exists from API 16; older versions fall back to setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			v.setBackground(new BitmapDrawable(bitmap));
		}else {
			v.setBackgroundDrawable(new BitmapDrawable(bitmap));
		}
	}

	/**
	 * The listener gets a bitmap on both outcomes: the loaded image on success, or the app logo
	 * decoded synchronously on failure.
	 */
	public static void loadAsynImage(final String url, final ImageLoaderListener listener) {
		ImageLoader.getInstance().loadImage(url,options, new SimpleImageLoadingListener(){
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                super.onLoadingComplete(imageUri, view, loadedImage);
				listener.onImageLoadingFinished(loadedImage);
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				super.onLoadingFailed(imageUri, view, failReason);
				listener.onImageLoadingFinished(ImageUtil.loadSyncImage(R.drawable.ic_logo));
			}
        });
	}
}
