/*
 * Wraps the system DownloadManager as a singleton for queuing, querying, pausing, resuming and
 * removing downloads. init must run once with a non-null context before getInstance; the
 * constructor also sets the shared downloadManagerPro, which pause, resume and
 * DownloadChangeObserver use. start returns the DownloadManager id, which the status, isFinish and
 * isExist queries and the completion listeners take. Completion is reported through a receiver
 * registered on the stored context; progress goes through a ContentObserver that forwards byte and
 * status values to a Handler.
 */
package com.ixvalio.gamecenter.util;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;

import com.ixvalio.gamecenter.download.DownloadManagerPro;
import com.ixvalio.gamecenter.interfaces.DownloadListener;
import com.dd.CircularProgressButton;

import java.io.File;

/**
 * 基于DownloadManager的下载工具类
 */
public class DownloadUtil {

    /**
     * Set once by init and never cleared afterwards.
     */
    private static DownloadUtil instance;
    private final DownloadManager downloadManager;

    /**
     * Static and public; it is created in the constructor, so it is null until init has run.
     */
    public static DownloadManagerPro downloadManagerPro;
    private final Context mContext;
    /**
     * These match DownloadManager.Request's NETWORK_MOBILE and NETWORK_WIFI bit flags, so they can
     * be OR-ed together for the netType argument of start.
     */
    public static final int NETWORK_MOBILE = 1;
    public static final int NETWORK_WIFI = 2;
    
    /**
     * start returns this instead of an id when the URL or file name is null.
     */
    public static final int DOWNLOAD_FAILED = -2;
    public static final int ALL_TYPE = -1;
    public static final int DOWNLOADING = 1;
    /**
     * These status values equal DownloadManager's STATUS_* constants, so they compare directly
     * with the result of status.
     */
    public static final int STATUS_PENDING = 1;
    public static final int STATUS_RUNNING = 2;
    public static final int STATUS_PAUSED = 4;
    public static final int STATUS_SUCCESSFUL = 8;
    public static final int STATUS_FAILED = 16;
    /**
     * status returns -1 when the query finds no row for the id.
     */
    public static final int TASK_NOT_FOUND = -1; // 表示下载任务不存在
    /**
     * Worked out once, when the class loads, from the external storage root plus Util.BASE_PATH.
     */
    public static final String DOWNLOAD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + Util.BASE_PATH;
    public static final Uri CONTENT_URI = Uri.parse("content://downloads/my_downloads");

    /**
     * Same values as the DownloadManager.Request visibility constants, for the visibility parameter of
     * start.
     */
    public static final int VISIBILITY_VISIBLE = 0;
    public static final int VISIBILITY_VISIBLE_NOTIFY_COMPLETED = 1;
    public static final int VISIBILITY_HIDDEN = 2;
    public static final int VISIBILITY_VISIBLE_NOTIFY_ONLY_COMPLETION = 3;

    /**
     *
     * @param context can not be null
     */
    DownloadUtil (Context context) {
        // The context is kept for registering receivers in setDownloadCompleteListener.
        mContext = context;
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        downloadManagerPro = new DownloadManagerPro(downloadManager);
    }

    /**
     * Initialize DownloadUtil instance
     * @param context can not be null
     */
    public static synchronized void init(Context context) {
        // A null context throws even when an instance already exists; a later call with a
        // different context is ignored once the instance is set.
        if (context == null)
            throw new IllegalArgumentException("DownloadUtil context can not be initialized with null");

        if (instance == null) {
            synchronized (DownloadUtil.class) {
                if (instance == null) {
                    instance = new DownloadUtil(context);
                }
            }
        }
    }

    /**
     * Throws if init has not run yet.
     */
    public static DownloadUtil getInstance() {
        if (instance == null) {
            throw new NullPointerException("PreferencesUtil instance is null ");
        }
        return instance;
    }

    /**
     * 添加一个下载任务
     * @param downloadUrl
     * @param fileName
     * @return
     */
    public long start(String downloadUrl, String fileName) {
        // Queues the URL to be saved as fileName under DOWNLOAD_PATH, on Wi-Fi only, with a
        // notification shown only on completion. Returns the DownloadManager id, or
        // DOWNLOAD_FAILED (-2) if either argument is null.
        long reference;
        if(downloadUrl != null && fileName != null) {
            Uri uri = Uri.parse(downloadUrl);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_ONLY_COMPLETION);
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
            String filePath = DOWNLOAD_PATH + File.separator + fileName;
            File file = new File(filePath);
            request.setDestinationUri(Uri.fromFile(file));
            reference = downloadManager.enqueue(request);
        } else {
            reference = DOWNLOAD_FAILED;
        }
        return reference;
    }

    /**
     * 添加一个下载任务
     * @param downloadUrl
     * @param fileName
     * @return
     */
    public long start(String downloadUrl, String fileName, int visibility) {
        long reference;
        if(downloadUrl != null && fileName != null) {
            Uri uri = Uri.parse(downloadUrl);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setNotificationVisibility(visibility);
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
            // Builds the same folder as DOWNLOAD_PATH, but at call time, so it follows the storage
            // root as it is now.
            String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + Util.BASE_PATH + File.separator + fileName;
            File file = new File(filePath);
            request.setDestinationUri(Uri.fromFile(file));
            reference = downloadManager.enqueue(request);
        } else {
            reference = DOWNLOAD_FAILED;
        }
        return reference;
    }

    /**
     * 添加一个下载任务
     * @param downloadUrl
     * @param fileName
     * @return
     */
    public long start(String downloadUrl, String fileName, int visibility, int netType) {
        long reference;
        if(downloadUrl != null && fileName != null) {
            Uri uri = Uri.parse(downloadUrl);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setNotificationVisibility(visibility);
            // netType is a bit mask: NETWORK_MOBILE | NETWORK_WIFI (3) allows both networks, and
            // NETWORK_WIFI alone (2) matches the two-argument start.
            request.setAllowedNetworkTypes(netType);
            String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + Util.BASE_PATH + File.separator + fileName;
            File file = new File(filePath);
            request.setDestinationUri(Uri.fromFile(file));
            reference = downloadManager.enqueue(request);
        } else {
            reference = DOWNLOAD_FAILED;
        }
        return reference;
    }

    /**
     * 移除下载任务
     * @param ids
     * @return
     */
    public int remove(long... ids) {
        // Passes straight to DownloadManager.remove, which returns how many downloads it removed.
        return downloadManager.remove(ids);
    }
    
    /**
     * 查询下载状态
     * @param value
     * @return
     */
    public boolean isFinish(long value) {
        // True only when the row exists and its status is STATUS_SUCCESSFUL; an unknown id gives
        // false.
        boolean result = false;
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(value);
        Cursor cursor = downloadManager.query(query);
        if (cursor.moveToNext()) {
            int status = cursor.getInt(cursor
                    .getColumnIndex(DownloadManager.COLUMN_STATUS));
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                result = true;
            }
            cursor.close();
        } else {
            cursor.close();
        }
        return result;
    }

    /**
     * 获取当前下载状态
     * @param value
     * @return
     */
    public int status(long value) {
        // Returns the raw status column, which can be compared with the STATUS_* constants, or -1
        // when no row matches the id.
        int result = -1;
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(value);
        Cursor cursor = downloadManager.query(query);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                result = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            }
        }
        cursor.close();
        return result;
    }

    /**
     * 如果下载文件依然存在，返回本地路径
     * @param value 下载任务id
     * @return string 本地路径，null 本地不存在该资源或资源已经删除
     */
    public String isExist(long value) {
        // Returns the local path only when the row exists, has a local file name and the file is
        // still on disk; otherwise returns null. Each branch closes the cursor before it returns.
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(value);
        Cursor cursor = downloadManager.query(query);

        if (cursor.moveToNext()) {
            String path = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
            if(path == null) {
                cursor.close();
                return null;
            } else {
                File file = new File(path);
                if(file == null | !file.exists()) {
                    cursor.close();
                    return null;
                } else {
                    cursor.close();
                    return path;
                }
            }
        } else {
            cursor.close();
            return null;
        }
    }

    /**
     * A receiver that only calls the listener for one download id. It is an inner class, so it
     * needs an enclosing DownloadUtil to be built, and nothing here registers it.
     */
    public class DownloadCompleteReceiver extends BroadcastReceiver {
        private long downloadReference;
        private DownloadListener listener;

        public DownloadCompleteReceiver(long downloadReference, DownloadListener listener) {
            this.downloadReference = downloadReference;
            this.listener = listener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the extra gives -1, which never matches a real id.
            Long reference = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if(downloadReference == reference) {
                listener.OnFinished();
            }
        }
    }

    /**
     * When registered, it reads byte and status values for one download on each change and posts
     * them to the handler as a DOWNLOADING message.
     */
    public class DownloadChangeObserver extends ContentObserver {
        //转发handler信息
        private Handler handler;
        private long reference;
        private CircularProgressButton progressButton;

        public DownloadChangeObserver(long reference,Handler handler) {
            super(handler);
            this.handler = handler;
            this.reference = reference;
        }

        @Override
        public void onChange(boolean selfChange) {
            int[] bytesAndStatus = downloadManagerPro.getBytesAndStatus(reference);
            // The first two array entries travel as arg1 and arg2, and the third, boxed, as obj.
            handler.sendMessage(handler.obtainMessage(DOWNLOADING, bytesAndStatus[0], bytesAndStatus[1], bytesAndStatus[2]));
        }
    }

    /**
     * Registers an anonymous completion receiver on the stored context and returns it. The caller
     * must later unregister that returned receiver with the same context. The listener fires only
     * when the broadcast's id equals downloadReference.
     */
    public BroadcastReceiver setDownloadCompleteListener(final long downloadReference, final DownloadListener listener) {
        IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Long reference = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if(downloadReference == reference) {
                    listener.OnFinished();
                }

            }
        };

        mContext.registerReceiver(receiver, intentFilter);
        return receiver;
    }

    /**
     * 暂停一个下载任务
     * @param ids
     */
    public void pause(long... ids) {
         // Both pause and resume hand the ids to the shared downloadManagerPro, which is set up by
         // init.
         downloadManagerPro.pauseDownload(ids);
    }

    /**
     *　继续下载
     * @param ids
     */
    public void resume(long... ids) {
        downloadManagerPro.resumeDownload(ids);
    }
}
