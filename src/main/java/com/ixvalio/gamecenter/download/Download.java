/*
 * Fetches a game's download URL from the server on a background executor, then starts a
 * DownLoaderTask that saves the file under GameData.downloadPath. The gid constructor posts the
 * URL back through a Handler. The Handler checks the requested version against the one in
 * GameData.downloadList and downloads only if the game is absent or newer. The URL constructor
 * skips both the request and the check.
 */
package com.ixvalio.gamecenter.download;

import android.os.Handler;
import android.os.Message;

import com.ixvalio.gamecenter.data.GameData;
import com.ixvalio.gamecenter.data.ServerData;
import com.ixvalio.gamecenter.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 开始下载
 */

public class Download
{
   
    public Download(int gid,final int ver)
    {
        // The Handler is bound to the looper of the thread that constructs Download, so the
        // version check and the task start run there, not on the executor thread.
        requestDownloadGameUrl(gid, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                
                switch (msg.what) {
                case 0:// 请求游戏下载url成功
                    String downloadUrl = (String) msg.obj;
                    
                    if (!GameData.downloadList.containsKey(String.valueOf(gid))) {
                        // 开始下载
                        doDownLoadWork(downloadUrl,ver, GameData.downloadPath);
                    } else{
                        //判断本地版本号
                        int oldVer = GameData.downloadList.get(String.valueOf(gid));
                        // Example: with downloadList holding 3 for this gid, ver 4 starts a
                        // download and ver 3 or lower does nothing.
                        if(ver > oldVer){
                        //开始下载
                            doDownLoadWork(downloadUrl,ver, GameData.downloadPath);
                        }
                    }
                    
                    break;
                }
            }
        });
    }

    /**
     * 开始下载
     */
    public Download(String downloadUrl,final int ver)
    {
        doDownLoadWork(downloadUrl,ver, GameData.downloadPath);

    }
    /**
     * 请求游戏下载的url
     * 
     * @param gid
     */
    private void requestDownloadGameUrl(final int gid, final Handler handler) {
        ServerData.executorService.submit(new Runnable() {

            @Override
            public void run() {
                String api = "https://www.appserver.example/app/game/getdownloadurl";
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                NameValuePair param = new BasicNameValuePair("gid", String.valueOf(gid));
                params.add(param);
                JSONObject jsonObj = Util.HttpRequest(api, params, handler);
                // Any failure reading the response, including a missing data object or url field,
                // is caught and printed and no message is sent, so nothing is downloaded.
                try {
                    String url = jsonObj.getJSONObject("data").getString("url");
                    Message msg = Message.obtain();
                    msg.what = 0;
                    msg.obj = url;
                    handler.sendMessage(msg);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

 

    /**
     * 下载实现
     * 
     * @param url
     */
    private void doDownLoadWork(String url,int ver,String downloadPath) {
        // With a null path nothing happens; otherwise a missing directory is created first.
        if (null != downloadPath) {
            File file = new File(downloadPath);
            if (!file.exists()) {// 判断路径是否存在
                file.mkdirs();
            }
            // The file name is the last path segment, e.g. .../files/game.apk gives game.apk;
            // split drops trailing empty strings, so a URL ending in / yields the segment before
            // it.
            String saveName = url.split("/")[url.split("/").length-1];
            DownLoaderTask downloader = new DownLoaderTask(url, downloadPath, saveName,ver);
            downloader.execute();
        }

    }

}
