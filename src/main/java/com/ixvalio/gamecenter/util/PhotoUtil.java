/*
 * Runs the user-icon flow through system activities: the camera or gallery supplies an image, and
 * a crop activity returns a square 300x300 bitmap. handlePhoto then shows that bitmap, saves a PNG
 * backup and passes a Base64 copy to a caller-supplied AsyncTask. Each start method tags its
 * request with a REQUESTCODE constant so the caller's onActivityResult can tell the results apart.
 * The camera writes user_icon.png under getBasePath(), which startPhotoZoomDefaultUserIcon then
 * crops, while a gallery pick returns a Uri for startPhotoZoom. The Activity and Fragment
 * overloads mirror each other, and the Fragment ones deliver results to the fragment.
 */
package com.ixvalio.gamecenter.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PhotoUtil {

	public static final int REQUESTCODE_TAKE = 1;
	public static final int REQUESTCODE_CUTTING = 2;
	public static final int REQUESTCODE_PICK = 3;
	public static final String USER_ICON = "user_icon.png";
	public static final String USER_ICON_BACKUP = "user_icon_backup.png";


	public static void takePhoto(Activity activity){
		takePhoto(activity, new File(getBasePath(), USER_ICON));
	}
	public static void takePhoto(Activity activity,File file){
		// Creates the target directory first so the camera app has somewhere to write the
		// full-size image.
		file.getParentFile().mkdirs();
		Intent takeIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		takeIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		activity.startActivityForResult(takeIntent, REQUESTCODE_TAKE);
	}

	public static void pickPhoto(Activity activity){
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		activity.startActivityForResult(intent, REQUESTCODE_PICK);
	}

	public static void startPhotoZoomDefaultUserIcon(Activity activity){
		File file = new File(getBasePath(), USER_ICON);
		Uri uri = Uri.fromFile(file);
		startPhotoZoom(activity, uri);
	}
	public static void startPhotoZoom(Activity activity,Uri uri) {
		if (uri == null) return ;

		// return-data asks the crop activity to put the cropped bitmap in the result's "data"
		// extra, which handlePhoto reads; a 1:1 aspect with 300x300 output gives a square icon.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 300);
		intent.putExtra("outputY", 300);
		intent.putExtra("return-data", true);
		activity.startActivityForResult(intent, REQUESTCODE_CUTTING);
	}

	/**
	 * Does nothing when the result has no extras or no "data" bitmap; otherwise the view is
	 * updated before the upload starts.
	 */
	public static void handlePhoto(Intent picdata,ImageView img,AsyncTask<String,String,String> asyncTask) {
		Bundle extras = picdata.getExtras();
		if (extras != null) {
			Bitmap photo = extras.getParcelable("data");
			if (photo == null) return ; // 没有裁剪结果：不显示，也不上传
			Drawable drawable = new BitmapDrawable(null, photo);
			img.setImageDrawable(drawable);
			uploadBitmap(photo,asyncTask);
		}
	}

	/**
	 * Plain concatenation of the external storage root and Util.BASE_PATH.
	 */
	public static String getBasePath() {
		return Environment.getExternalStorageDirectory() + Util.BASE_PATH;
	}

	private static void uploadBitmap(Bitmap photo,AsyncTask<String,String,String> asyncTask) {
		FileOutputStream fis = null;
		try {
			/**
			 * 备份一份
			 * 300 * 300
			 */
			new File(getBasePath()).mkdirs();
			fis = new FileOutputStream(new File(getBasePath(), USER_ICON_BACKUP));
			// PNG is lossless, so the quality of 100 is ignored. The bitmap is encoded once to the
			// backup file and again to memory for Base64.
			photo.compress(Bitmap.CompressFormat.PNG, 100, fis);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			photo.compress(Bitmap.CompressFormat.PNG, 100, baos);
			// Base64.DEFAULT inserts line breaks into the encoded text.
			String bs64String = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
			// An AsyncTask can run only once, so a reused task throws here. That exception is
			// caught and logged like a write failure, and the file is still closed.
			asyncTask.execute(bs64String);
		}catch (Exception e) {
			e.printStackTrace();
		}finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static void takePhoto(Fragment fragment){
		takePhoto(fragment, new File(getBasePath(), USER_ICON));
	}
	public static void takePhoto(Fragment fragment,File file){
		file.getParentFile().mkdirs();
		Intent takeIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		takeIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		fragment.startActivityForResult(takeIntent, REQUESTCODE_TAKE);
	}

	public static void pickPhoto(Fragment fragment){
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		fragment.startActivityForResult(intent, REQUESTCODE_PICK);
	}

	public static void startPhotoZoomDefaultUserIcon(Fragment fragment){
		File file = new File(getBasePath(), USER_ICON);
		Uri uri = Uri.fromFile(file);
		startPhotoZoom(fragment, uri);
	}
	public static void startPhotoZoom(Fragment fragment,Uri uri) {
		if (uri == null) return ;

		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 300);
		intent.putExtra("outputY", 300);
		intent.putExtra("return-data", true);
		fragment.startActivityForResult(intent, REQUESTCODE_CUTTING);
	}

}
