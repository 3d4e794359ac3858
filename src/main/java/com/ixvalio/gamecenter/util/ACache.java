package com.ixvalio.gamecenter.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A small disk cache: each key is one file in a folder under the app's cache dir, so what is put
 * survives the process and is seen by every process of the app. get() is the general cache,
 * getMoreAppCache() a separate one for the app wall.
 */
public class ACache {

	private final File mDir;

	private ACache(File dir) {
		mDir = dir;
		mDir.mkdirs();
	}

	public static ACache get(Context context) {
		return new ACache(new File(context.getCacheDir(), "ACache"));
	}

	public static ACache getMoreAppCache(Context context) {
		return new ACache(new File(context.getCacheDir(), "MoreAppCache"));
	}

	private File file(String key) {
		return new File(mDir, key);
	}

	public void put(String key, Serializable value) {
		ObjectOutputStream out = null;
		try {
			out = new ObjectOutputStream(new FileOutputStream(file(key)));
			out.writeObject(value);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public Object getAsObject(String key) {
		File f = file(key);
		if (!f.isFile()) {
			return null;
		}
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(new FileInputStream(f));
			return in.readObject();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public void put(String key, Bitmap value) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file(key));
			value.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public Bitmap getAsBitmap(String key) {
		File f = file(key);
		return f.isFile() ? BitmapFactory.decodeFile(f.getAbsolutePath()) : null;
	}

	public void put(String key, JSONObject value) {
		put(key, value.toString());
	}

	public JSONObject getAsJSONObject(String key) {
		Object text = getAsObject(key);
		if (!(text instanceof String)) {
			return null;
		}
		try {
			return new JSONObject((String) text);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
}
