package com.ixvalio.gamecenter.download;

import android.os.AsyncTask;

import com.ixvalio.gamecenter.data.GameData;
import com.ixvalio.gamecenter.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 下载游戏包（<gid>.zip）到下载目录，解压到同一目录供离线游戏使用，并记录gid:版本号
 */
public class DownLoaderTask extends AsyncTask<Void, Integer, Boolean> {

	private final String mUrl;
	private final String mOutDir;
	private final String mSaveName;
	private final int mVer;

	public DownLoaderTask(String url, String outDir, String saveName, int ver) {
		mUrl = url;
		mOutDir = outDir;
		mSaveName = saveName;
		mVer = ver;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		File zip = new File(mOutDir, mSaveName);
		Util.download(mUrl, zip.getAbsolutePath());
		try {
			return zip.length() > 0 && unzip(zip, new File(mOutDir));
		} finally {
			zip.delete();
		}
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (success) {
			int dot = mSaveName.lastIndexOf('.');
			String gid = dot > 0 ? mSaveName.substring(0, dot) : mSaveName;
			GameData.downloadList.put(gid, mVer);
			Util.updateList(gid, String.valueOf(mVer));
		}
	}

	private boolean unzip(File zip, File outDir) {
		ZipFile input = null;
		try {
			input = new ZipFile(zip);
			String base = outDir.getCanonicalPath() + File.separator;
			Enumeration<? extends ZipEntry> entries = input.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File file = new File(outDir, entry.getName());
				if (entry.isDirectory() || !file.getCanonicalPath().startsWith(base)) {
					continue;
				}
				file.getParentFile().mkdirs();
				InputStream in = input.getInputStream(entry);
				OutputStream out = new FileOutputStream(file);
				byte[] buffer = new byte[8 * 1024];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
				out.close();
				in.close();
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
