/*
 * Finds, checks and loads the Crosswalk native core library, using one process-wide instance that
 * init creates and getInstance returns. The library is always loaded from an app-private lib
 * directory. When that copy is missing, load() first copies in a .so downloaded to shared storage,
 * then loads it only if its MD5 matches the value stored in preferences. On a mismatch the
 * downloaded zip goes to ZipExtractorTask, which checks the zip's own MD5, extracts it in the
 * background and copies the .so found at the download path into the lib directory.
 */
package com.ixvalio.gamecenter.util;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.chromium.base.PathUtils;
import org.chromium.base.library_loader.LibraryLoader;
import org.chromium.base.library_loader.ProcessInitException;

public class GameAssist {

	public static final String TAG = "GameAssist";

	// linux加载的文件名
	public static final String CROSS_WALK_SO_NAME = "libxwalkcore.so";

	public static final String CROSS_WALK_ZIP_NAME = "libxwalkcore.zip";

	private static volatile GameAssist instance;
	private Context mContext;
	/**
	 * Set to true only after System.load and both reflective flag writes succeed, and load() skips
	 * all work once it is true.
	 */
	private boolean mCrossIsLoaded;

	/**
	 * The only path ever given to System.load, inside the directory Context.getDir returns for
	 * "lib".
	 */
	private String mCrossWalkLoadedPath;
	private String mCrossWalkDownloadPath;

	private String mCrossWalkZipPath;

	private File mCrossWalkLoadFile;
	private File mCrossWalkDownloadFile;
	private File mCrossWalkZipFile;

	private GameAssist() {
	}

	private GameAssist(Context context) {
		mContext = context;

		mCrossWalkLoadedPath = new File(mContext.getDir("lib",
				Context.MODE_PRIVATE), CROSS_WALK_SO_NAME).getAbsolutePath();

		// Both shared-storage paths are built by plain string concatenation, so no separator is
		// added between the base directory and the file name.
		mCrossWalkDownloadPath = Util.getBaseDirPath() + CROSS_WALK_SO_NAME;
		mCrossWalkZipPath = Util.getBaseDirPath() + CROSS_WALK_ZIP_NAME;

		mCrossWalkLoadFile = new File(mCrossWalkLoadedPath);
		mCrossWalkDownloadFile = new File(mCrossWalkDownloadPath);
		mCrossWalkZipFile = new File(mCrossWalkZipPath);

	}

	/**
	 * 初始化GameAssist
	 */
	public static synchronized void init(Context context) {
		// A null context is rejected; once an instance exists, later calls with another context
		// change nothing.
		if (context == null) {
			throw new IllegalArgumentException(
					"GameAssist context can not be initialized with null");
		}
		if (instance == null) {
			synchronized (GameAssist.class) {
				if (instance == null) {
					instance = new GameAssist(context);
				}
			}
		}
	}

	/**
	 * Throws NullPointerException until init has run.
	 */
	public static GameAssist getInstance() {
		if (instance == null) {
			throw new NullPointerException("GameAssist instance is null ");
		}
		return instance;
	}

	public String getCrossWalkZipPath() {
		return mCrossWalkZipPath;
	}

	/**
	 * 判断libxwalkcore.so 是否已经done
	 */
	public boolean hasCrossWalkSoLibrary() {
		// Checks only that the file exists; its MD5 is checked later in loadCrosswalk.
		return mCrossWalkLoadFile.exists();
	}

	/**
	 * 判断libxwalkcore.so 是否下载
	 */
	public boolean hasDownloadCrossWalk() {
		return mCrossWalkDownloadFile.exists();
	}

	public synchronized void load() {
		LogUtils.d("demo", "尝试load crosswalk");
		// An existing private copy takes priority; otherwise a downloaded .so is copied in first,
		// and nothing happens if neither file exists.
		if (!mCrossIsLoaded) {
			synchronized (GameAssist.class) {
				if (hasCrossWalkSoLibrary()) {
					mCrossIsLoaded = false;
					LogUtils.d("demo", "可以load crosswalk,开始load");
					loadCrosswalk();
				} else if (hasDownloadCrossWalk()) {
					if (copyCrossWalk2Lib()) {
						LogUtils.d("demo", "可以load crosswalk,开始load");
						loadCrosswalk();
					}
				}
			}
		}
	}

	private void loadCrosswalk() {
		boolean isFileLoad = false;
		// A null MD5, or one that differs from the stored value, leaves isFileLoad false, so the
		// private copy is not loaded.
		String md5 = FileUtils.getFileMD5(mCrossWalkLoadFile);
		if (md5 != null) {
			if (md5.equals(PreferencesUtil.getInstance().getCrosswalkMD5())) {
				isFileLoad = true;
			}
		}
		if (isFileLoad) {
			loadCrossWalkSoLibrary();
		} else if (mCrossWalkZipFile.exists()) {
			unzip();
		}
	}

	private void loadCrossWalkSoLibrary() {
		if (mCrossWalkLoadedPath != null
				&& !TextUtils.isEmpty(mCrossWalkLoadedPath)) {
			// The native code is loaded before the reflective steps, so an exception below leaves
			// it in the process while mCrossIsLoaded stays false.
			System.load(mCrossWalkLoadedPath);

			try {
				LibraryLoader mLoader = LibraryLoader.get(1);

				// Sets the static XWalkViewDelegate.sLibraryLoaded (hence the null target) and
				// this LibraryLoader's mLoaded to true, so code reading those flags sees the
				// library as loaded.
				Class<?> actualClass = Class
						.forName("org.xwalk.core.internal.XWalkViewDelegate");

				// 通过反射标记库已加载
				Field sLibraryLoaded = actualClass
						.getDeclaredField("sLibraryLoaded");
				sLibraryLoaded.setAccessible(true);
				sLibraryLoaded.setBoolean(null, true);
				sLibraryLoaded.setAccessible(false);

				Field mLoaded = LibraryLoader.class.getDeclaredField("mLoaded");
				mLoaded.setAccessible(true);
				mLoaded.setBoolean(mLoader, true);
				mLoaded.setAccessible(false);

				PathUtils.setPrivateDataDirectorySuffix("xwalkcore");
				mCrossIsLoaded = true;
				LogUtils.d("demo", "load crosswalk成功");
				PreferencesUtil.getInstance()
						.setCrosswalkZipDownloadSuccess(true);
			} catch (NoSuchFieldException | IllegalAccessException
					| ProcessInitException | ClassNotFoundException e) {
				e.printStackTrace();
				mCrossIsLoaded = false;
				LogUtils.d("demo", "load crosswalk失败");
			}
		}
	}

	public boolean isCrossLoaded() {
		return mCrossIsLoaded;
	}

	public boolean getCrosswalkEnable() {
		return isCrossLoaded()
				&& PreferencesUtil.getInstance().getCrosswalkEnable();
	}

	/**
	 * copy 把libxwalkcore.so 从sdcard copy到/data
	 */
	public boolean copyCrossWalk2Lib() {
		File downloadFile = new File(mCrossWalkDownloadPath);
		File loadFile = new File(mCrossWalkLoadedPath);
		return copyCrossWalk2Lib(downloadFile, loadFile);
	}

	/**
	 * Returns false without copying when either file is null or the source is missing; otherwise
	 * returns FileUtils.copyFile's result.
	 */
	public boolean copyCrossWalk2Lib(File from, File to) {
		if (from == null || to == null || !from.exists()) {
			return false;
		}

		return FileUtils.copyFile(from.getAbsolutePath(), to.getAbsolutePath());
	}

	public void unzip() {
		// Extracts into the same base directory the download path is built from, so a
		// libxwalkcore.so entry at the zip root becomes the file hasDownloadCrossWalk checks.
		new ZipExtractorTask(mCrossWalkZipPath, Util.getBaseDirPath())
				.execute();
	}

	public class ZipExtractorTask extends AsyncTask<Void, Integer, Long> {
		private final String TAG = "ZipExtractorTask";
		private final File mInput;
		private final File mOutput;
		/**
		 * Running byte total across all entries, advanced by ProgressReportingOutputStream on
		 * every write.
		 */
		private int mProgress = 0;

		public ZipExtractorTask(String in, String out) {
			mInput = new File(in);
			mOutput = new File(out);
			if (!mOutput.exists()) {
				if (!mOutput.mkdirs()) {
					Log.e(TAG, "Failed to make directories:"
							+ mOutput.getAbsolutePath());
				}
			}
		}

		@Override
		protected Long doInBackground(Void... unused) {
			// The zip is accepted only if its MD5 equals the stored zip MD5. In every other case,
			// including a null MD5, the zip is deleted and -1 is returned.
			String md5 = FileUtils.getFileMD5(mInput);
			LogUtils.d("demo", "zip md5:" + md5);
			if (md5 != null) {
				if (md5.equals(PreferencesUtil.getInstance()
						.getCrosswalkZipMD5())) {
					PreferencesUtil.getInstance()
							.setCrosswalkZipDownloadSuccess(true);
					LogUtils.d("demo", "setCrosswalkZipDownloadSuccess(true)");
					return unzip();
				}
			}
			mInput.delete();
			return -1l;
		}

		@Override
		protected void onPostExecute(Long result) {
			// Runs on the main thread whatever the result, so a .so already at the download path
			// is copied even when the zip was rejected.
			if (hasDownloadCrossWalk()) {
				if (!copyCrossWalk2Lib()) {
					LogUtils.d(TAG, "copy crosswalk error");
				}
			}
		}

		/**
		 * Returns the bytes written. An IOException stops extraction at the current entry, keeps
		 * the count so far and still closes the zip.
		 */
		private long unzip() {
			ZipFile input = null;
			long originalSize = 0;
			try {
				try {
					input = new ZipFile(mInput);
					// Example: entries of 100 and 250 bytes plus one of unknown size (-1) give a
					// total of 350, published with progress 0.
					long totalSize = getOriginalSize(input);
					publishProgress(0, (int) totalSize);
					Enumeration<? extends ZipEntry> entries = input.entries();
					while (entries.hasMoreElements()) {
						ZipEntry entry = entries.nextElement();
						if (entry.isDirectory()) continue;
						File file = new File(mOutput, entry.getName());
						// An entry such as "../x" resolves outside mOutput and is skipped instead
						// of written.
						if (!isInsideOutput(file)) {
							Log.e("ZipExtractorTask",
									"skip entry=" + entry.getName());
							continue;
						}
						if (!file.getParentFile().exists()) {
							Log.e("ZipExtractorTask",
									"make="
											+ file.getParentFile()
													.getAbsolutePath());
							file.getParentFile().mkdirs();
						}
						originalSize += copy(input.getInputStream(entry),
								new ProgressReportingOutputStream(file));
					}
				} catch (IOException ie) {
					ie.printStackTrace();
				}
			} finally {
				if (input != null) {
					try {
						input.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return originalSize;
		}

		private boolean isInsideOutput(File file) throws IOException {
			String base = mOutput.getCanonicalPath();
			// The trailing separator makes a sibling such as /base/outX fail the prefix test
			// against /base/out/.
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		}

		private long getOriginalSize(ZipFile file) {
			Enumeration<? extends ZipEntry> entries = file.entries();
			long totalSize = 0;
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				if (entry.getSize() >= 0) {
					totalSize += entry.getSize();
				}
			}
			return totalSize;
		}

		/**
		 * Copies in 8 KB blocks, closes both streams and returns the byte count as an int. On a
		 * read or write error it logs and returns the partial count.
		 */
		private int copy(InputStream input, OutputStream output) {
			final int BUFFER_SIZE = 1024 * 8;
			byte[] buffer = new byte[BUFFER_SIZE];
			BufferedInputStream in = new BufferedInputStream(input, BUFFER_SIZE);
			BufferedOutputStream out = new BufferedOutputStream(output,
					BUFFER_SIZE);
			int count = 0, n = 0;
			try {
				while ((n = in.read(buffer, 0, BUFFER_SIZE)) != -1) {
					out.write(buffer, 0, n);
					count += n;
				}
				out.flush();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return count;
		}

		/**
		 * Progress advances each time the BufferedOutputStream in copy passes a block through, not
		 * once per byte.
		 */
		private final class ProgressReportingOutputStream extends
				FileOutputStream {

			public ProgressReportingOutputStream(File file)
					throws FileNotFoundException {
				super(file);
			}

			@Override
			public void write(byte[] buffer, int byteOffset, int byteCount)
					throws IOException {
				super.write(buffer, byteOffset, byteCount);

				mProgress += byteCount;
				publishProgress(mProgress);

			}
		}
	}

}
