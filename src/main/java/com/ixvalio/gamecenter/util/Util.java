/*
 * Static helpers for a game-center Android client: background form posts to the game server,
 * launching game and game-info screens, parsing game records from JSON, a small on-disk list of
 * downloaded game versions, and login, logout and device queries. Each network helper submits a
 * Runnable to ServerData.executorService, builds a NameValuePair list and passes it to
 * HttpRequest, which sends a multipart POST and returns parsed JSON or null. Results go back
 * through a Handler message whose what is 0 for success, -1 for failure and -2 for a rejected
 * token. initDownLoadList sets GameData.downloadPath and fills GameData.downloadList, so it must
 * run before updateList writes the list and before startGame decides whether a game is offline.
 */
package com.ixvalio.gamecenter.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.app.BadoApplication;
import com.ixvalio.gamecenter.data.ChallengeData;
import com.ixvalio.gamecenter.data.DataManager;
import com.ixvalio.gamecenter.data.GameData;
import com.ixvalio.gamecenter.data.ServerData;
import com.ixvalio.gamecenter.game.GameActivity;
import com.ixvalio.gamecenter.game.GameCrossLandscapeActivity;
import com.ixvalio.gamecenter.game.GameCrossPortraitActivity;
import com.ixvalio.gamecenter.game.GameLandscapeActivity;
import com.ixvalio.gamecenter.gameinfo.GameInfoActivity;
import com.ixvalio.gamecenter.login.LoginActivity;
import com.ixvalio.gamecenter.main.HomeActivity;
import com.ixvalio.gamecenter.social.SocialLogin;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless holder of static methods; network methods return at once and report later from an
 * executor thread, so Handlers passed in decide which thread sees the result.
 */
public class Util {

    /**
     * Joined to getBaseDirPath() by getLuaFilePath and getLuaBackupFilePath.
     */
    public static final String LUA_ACESSCOOKIE = "getAccessCookie.lua";
    public static final String LUA_ACESSCOOKIE_BACKUP = "getAccessCookie_backup.lua";

    /**
     * Starts with a separator; initDownLoadList appends it straight to the storage root, while
     * getBaseDirPath puts one more separator in front of it.
     */
    public static final String BASE_PATH = File.separator + "ixvalio";

    /**
     * Bounds passed to calculateInSampleSize when HttpRequest downscales a "pic" upload; width
     * first, then height.
     */
    private static final int SCREEN_WIDTH = 480, SCREEN_HEIGHT = 800;

    /**
     * Sent as regSource by both createUser and bindUserToWeChat.
     */
    private static final int USERSOURCE = 3;

    /**
     * Registers a new account on the executor thread. Null strings and a sex of 0 are left out of
     * the form; regSource and channel are always added. A null channel becomes a null value, which
     * HttpRequest then skips.
     */
    public static void createUser(final String name, final int sex,
                                  final String openid, final String unionid, final String city, final String province, final String avatar, final String channel,
                                  final Handler handler) {

        ServerData.executorService.submit(new Runnable() {

            @Override
            public void run() {

                List<NameValuePair> paramList = new ArrayList<NameValuePair>();
                if (name != null) {
                    NameValuePair param = new BasicNameValuePair("name", name);
                    paramList.add(param);
                }
                if (sex != 0) {
                    NameValuePair param = new BasicNameValuePair("sex",
                            String.valueOf(sex));
                    paramList.add(param);
                }
                if (openid != null) {
                    NameValuePair param = new BasicNameValuePair("openid",
                            openid);
                    paramList.add(param);
                }
                if (unionid != null) {
                    NameValuePair param = new BasicNameValuePair("unionid",
                            unionid);
                    paramList.add(param);
                }

                if (avatar != null) {
                    NameValuePair param = new BasicNameValuePair("avatar",
                            avatar);
                    paramList.add(param);
                }
                if (city != null) {
                    NameValuePair param = new BasicNameValuePair("city",
                            city);
                    paramList.add(param);
                }
                if (province != null) {
                    NameValuePair param = new BasicNameValuePair("province",
                            province);
                    paramList.add(param);
                }

                NameValuePair param = new BasicNameValuePair("regSource",
                        String.valueOf(USERSOURCE));
                paramList.add(param);

                NameValuePair param1 = new BasicNameValuePair("channel",
                        channel);
                paramList.add(param1);

                // Passing the handler lets HttpRequest report transport or parse failures itself,
                // which is why a null result just returns.
                JSONObject json = HttpRequest("https://www.gamehub.example/app/user/createuser", paramList, handler);
                if (json == null) {
                    return; // HttpRequest has sent the handler its what = -1
                }

                // Only status 0 and status 1 set what; any other status sends the message without
                // setting what or the args.
                Message msg = Message.obtain();
                try {
                    // A missing "status" or "code" throws JSONException, caught below as what =
                    // -1.
                    int status = json.getInt("status");
                    if (status == 0) {
                        msg.what = -1;
                        msg.arg1 = json.getInt("code");
                    } else if (status == 1) {
                        msg.what = 0;

                        JSONObject data = json.getJSONObject("data");
                        // On success the uid travels in arg2 and the token string in obj; arg1 is
                        // only filled on failure, with the server code.
                        msg.arg2 = data.getInt("uid");
                        msg.obj = data.getString("token");

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    msg.what = -1;
                }
                handler.sendMessage(msg);
            }
        });

    }

    /**
     * Links an existing uid and token to social-login profile fields. Optional fields follow the
     * same null and zero rules as createUser, but success is judged by "code" (0) rather than by
     * "status".
     */
    public static void bindUserToWeChat(final int uid, final String token, final String name,
                                         final int sex, final String openid,
                                         final String unionid, final String city, final String province, final String avatar, final String channel,
                                         final Handler handler) {

        ServerData.executorService.submit(new Runnable() {

            @Override
            public void run() {

                List<NameValuePair> paramList = new ArrayList<NameValuePair>();
                if (name != null) {
                    NameValuePair param = new BasicNameValuePair("name", name);
                    paramList.add(param);
                }
                if (sex != 0) {
                    NameValuePair param = new BasicNameValuePair("sex",
                            String.valueOf(sex));
                    paramList.add(param);
                }
                if (openid != null) {
                    NameValuePair param = new BasicNameValuePair("openid",
                            openid);
                    paramList.add(param);
                }
                if (unionid != null) {
                    NameValuePair param = new BasicNameValuePair("unionid",
                            unionid);
                    paramList.add(param);
                }

                if (avatar != null) {
                    NameValuePair param = new BasicNameValuePair("avatar",
                            avatar);
                    paramList.add(param);
                }
                if (city != null) {
                    NameValuePair param = new BasicNameValuePair("city",
                            city);
                    paramList.add(param);
                }
                if (province != null) {
                    NameValuePair param = new BasicNameValuePair("province",
                            province);
                    paramList.add(param);
                }

                NameValuePair param = new BasicNameValuePair("uid", String.valueOf(uid));
                paramList.add(param);
                // String.valueOf on a null token yields the text "null", so this field is never
                // dropped by HttpRequest's empty-value check.
                NameValuePair param1 = new BasicNameValuePair("token", String.valueOf(token));
                paramList.add(param1);
                NameValuePair param2 = new BasicNameValuePair("regSource",
                        String.valueOf(USERSOURCE));
                paramList.add(param2);

                NameValuePair param3 = new BasicNameValuePair("channel", channel);
                paramList.add(param3);

                JSONObject json = HttpRequest("https://www.gamehub.example/app/user/binduser", paramList, handler);
                if (json == null) {
                    return; // HttpRequest has sent the handler its what = -1
                }

                Message msg = Message.obtain();
                try {
                    int code = json.getInt("code");


                    // optJSONObject gives null when "data" is absent; with code 0 the getInt below
                    // then throws, and the catch turns it into what = -1.
                    JSONObject data = json.optJSONObject("data");
                    if (code == 0) {
                        msg.what = 0;
                        msg.arg2 = data.getInt("uid");
                    } else {
                        msg.what = -1;
                        msg.arg1 = code;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    msg.what = -1;
                }
                handler.sendMessage(msg);
            }
        });

    }

    /**
     * Posts the game id with the stored uid and token. The handler receives -2 when the server
     * answers with ServerData.ILLEGAL_TOKEN and 0 for every other code.
     */
    public static void addFavouriteGame(final int gid, final Handler handler) {

        ServerData.executorService.submit(new Runnable() {

            @Override
            public void run() {
                List<NameValuePair> paramList = new ArrayList<NameValuePair>();

                NameValuePair param1 = new BasicNameValuePair("gid",
                        String.valueOf(gid));
                paramList.add(param1);

                NameValuePair param2 = new BasicNameValuePair("uid", String.valueOf(PreferencesUtil.getInstance().getUID()));
                paramList.add(param2);

                NameValuePair param3 = new BasicNameValuePair("token", PreferencesUtil.getInstance().getToken());
                paramList.add(param3);

                // On a failed request HttpRequest returns null after sending what = -1; the getInt
                // below then throws and is swallowed, so the handler sees only that -1.
                JSONObject object = HttpRequest("https://www.gamehub.example/app/game/addfavourite/getgamelistbytab", paramList, handler);

                try {
                    // A response without "code" also ends in the catch, and then no message is
                    // sent at all.
                    int code = object.getInt("code");
                    if (code == ServerData.ILLEGAL_TOKEN) {
                        Message msg = Message.obtain();
                        msg.what = -2;
                        handler.sendMessage(msg);
                    } else {
                        Message msg = Message.obtain();
                        msg.what = 0;
                        handler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Reports an app launch and stores server-side switches into PreferencesUtil. Passes no
     * handler to HttpRequest, so network failures only print a stack trace and no callback fires.
     */
    public static void requestUserInfo(final String deviceId, final OnOpenAppListener onAppListener) {
        ServerData.executorService.submit(new Runnable() {

            @Override
            public void run() {
                List<NameValuePair> paramList = new ArrayList<NameValuePair>();

                NameValuePair param1 = new BasicNameValuePair("uid",
                        String.valueOf(PreferencesUtil.getInstance().getUID()));
                paramList.add(param1);

                // The IMEI field is only sent when a device id is available.
                if (deviceId != null) {
                    NameValuePair param2 = new BasicNameValuePair("IMEI", deviceId);
                    paramList.add(param2);
                }

                SharedPreferences sp = PreferencesUtil.getInstance().getConfigureSP();
                // Falls back to the literal text "null" when no channel was saved, so the field is
                // never empty and is always sent.
                NameValuePair param3 = new BasicNameValuePair("channel", sp.getString("badoChannel", "null"));
                paramList.add(param3);

                NameValuePair param4 = new BasicNameValuePair("platform", "android");
                paramList.add(param4);

                NameValuePair param5 = new BasicNameValuePair("umengMessageToken",
                        PreferencesUtil.getInstance().getUmengMessageToken());
                paramList.add(param5);

                JSONObject jsonObject = HttpRequest("https://www.gamehub.example/app/user/openapp", paramList, null);
                // Default message used when the server reports an error without data.errmsg.
                String errmsg = BadoApplication.getInstance().getString(R.string.api_error_default);
                try {
                    if (jsonObject != null) {
                        // Starting at the divider means a response with no "code" fails the
                        // greater-than test below and never triggers the listener.
                        int code = ServerData.CODE_FAIL_DIVIDER;
                        if (jsonObject.has("code")) {
                            code = jsonObject.getInt("code");
                        }

                        if (jsonObject.has("data")) {
                            JSONObject data = jsonObject.getJSONObject("data");

                            // Each global argument is applied only if present; absent keys leave
                            // the previously stored preference unchanged.
                            if (data.has("globalArgs")) {
                                JSONObject globalArgs = data.getJSONObject("globalArgs");
                                if (globalArgs.has("PK_limit")) {
                                    int limit = globalArgs.getInt("PK_limit");
                                    PreferencesUtil.getInstance().setChallengePkCount(limit);
                                }

                                if (globalArgs.has("crossWalk_enabled")) {
                                    // Any value other than 1 turns the flag off, e.g. 0 or 2 both
                                    // disable it.
                                    if (globalArgs.getInt("crossWalk_enabled") == 1) {
                                        PreferencesUtil.getInstance().setCrosswalkEnable(true);
                                    } else {
                                        PreferencesUtil.getInstance().setCrosswalkEnable(false);
                                    }
                                }

                                if (globalArgs.has("crosswalk_url")) {
                                    // The URL and checksums are stored exactly as received, with
                                    // no validation here.
                                    PreferencesUtil.getInstance().setCrosswalkUrl(globalArgs.getString("crosswalk_url"));
                                }

                                if (globalArgs.has("crosswalk_zip_md5")) {
                                    PreferencesUtil.getInstance().setCrosswalkZipMD5(globalArgs.getString("crosswalk_zip_md5"));
                                }

                                if (globalArgs.has("crosswalk_md5")) {
                                    PreferencesUtil.getInstance().setCrosswalkMD5(globalArgs.getString("crosswalk_md5"));
                                }
                            }
                        }

                        //错误码大于20000且监听器不为空时回调
                        if (code > ServerData.CODE_FAIL_DIVIDER && onAppListener != null) {
                            // The server's errmsg replaces the default only when both "data" and
                            // its "errmsg" exist.
                            if (jsonObject.has("data")
                                    && jsonObject.getJSONObject("data").has("errmsg")) {

                                errmsg = jsonObject.getJSONObject("data").getString(
                                        "errmsg");
                            }
                            // Runs on the executor thread, so a listener that touches views must
                            // switch to the main thread itself.
                            onAppListener.success(errmsg);
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                }

            }
        });
    }

    /**
     * Listener-less variant: the response only updates preferences.
     */
    public static void requestUserInfo(final String deviceId) {
        requestUserInfo(deviceId, null);
    }

    /**
     * Fire-and-forget report of a game download; the response and any failure are discarded.
     */
    public static void sendDownloadGame(final int gid, final int uid, final String token) {
        ServerData.executorService.submit(new Runnable() {

            @Override
            public void run() {
                List<NameValuePair> paramList = new ArrayList<NameValuePair>();

                NameValuePair param1 = new BasicNameValuePair("gid",
                        String.valueOf(gid));
                paramList.add(param1);

                NameValuePair param2 = new BasicNameValuePair("uid", String.valueOf(uid));
                paramList.add(param2);

                NameValuePair param3 = new BasicNameValuePair("token", token);
                paramList.add(param3);

                HttpRequest("https://www.gamehub.example/app/game/downloadgameextraprocess", paramList, null);

            }
        });
    }

    /**
     * The tab value goes into the query string as given, so it must already be URL-safe; the POST
     * body is an empty multipart entity.
     */
    public static void sendTabClickInfo(final String tab) {
        ServerData.executorService.submit(new Runnable() {

            @Override
            public void run() {
                HttpRequest("https://www.gamehub.example/app/stat/bottomclick?tab=" + tab, null, null);
            }
        });
    }

    /**
     * Sends every non-empty parameter as a UTF-8 text part, except "pic", whose value is a local
     * image path that is downscaled, JPEG-encoded and uploaded as a file. Returns the parsed JSON
     * object, or null on any exception, after sending what = -1 to the handler if one was given.
     */
    public static JSONObject HttpRequest(String url,
                                         List<NameValuePair> paramList, Handler handler) {
        JSONObject object = null;
        String response = null;
        try {
            String server = System.getProperty("gamecenter.server"); // when set: its scheme, host and port, the URL's path and query
            if (server != null) url = server + url.replaceFirst("^[a-z]+://[^/]+", "");

            HttpPost request = new HttpPost(url);
            // A new client per call, so nothing is shared between requests and the user agent is
            // read fresh each time.
            HttpClient httpClient = new DefaultHttpClient();
            // Reads the http.agent property, which setUserAgent can overwrite at runtime.
            httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT,
                    System.getProperty("http.agent"));

            MultipartEntity entity = new MultipartEntity();

            File tempFile = null;

            if (paramList != null) {
                for (NameValuePair param : paramList) {
                    String name = param.getName();
                    String value = param.getValue();
                    // Null or empty names and values are skipped, which is what lets callers pass
                    // optional fields as null.
                    if (name == null || name.equals("") || value == null
                            || value.equals("")) {
                        continue;
                    }
                    if (name.equals("pic")) {// 图片参数：压缩后以文件上传
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // Bounds-only decode: fills outWidth and outHeight without allocating
                        // pixels, so the sample size can be chosen first.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(value, options);

                        // For a 1920x2560 photo this yields 2, so the second decode loads roughly
                        // 960x1280 pixels.
                        options.inSampleSize = Util.calculateInSampleSize(
                                options, SCREEN_WIDTH, SCREEN_HEIGHT);

                        // Decode bitmap with inSampleSize set
                        options.inJustDecodeBounds = false;
                        Bitmap bitmap = BitmapFactory.decodeFile(value, options);

                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        int compress_options = 90;
                        bitmap.compress(CompressFormat.JPEG, compress_options,
                                baos);

                        // Quality falls by 10 from 90 while the JPEG is at least 101 KB (103424
                        // bytes, because of the integer division), ending at most at quality 0
                        // after nine retries.
                        while (baos.toByteArray().length / 1024 > 100 && compress_options > 0) {
                            baos.reset();
                            compress_options -= 10;
                            bitmap.compress(CompressFormat.JPEG, compress_options, baos);
                        }

                        // Named by the current time in milliseconds at the external storage root;
                        // the variable keeps the most recent "pic" file only.
                        tempFile = new File(Environment
                                .getExternalStorageDirectory()
                                .getAbsolutePath()
                                + "/"
                                + System.currentTimeMillis() + ".jpg");

                        FileOutputStream fos = new FileOutputStream(tempFile);
                        fos.write(baos.toByteArray());
                        fos.flush();
                        fos.close();

                        entity.addPart(name, new FileBody(tempFile));

                    } else {

                        entity.addPart(
                                name,
                                new StringBody(value, Charset
                                        .forName("UTF-8")));
                    }

                }
            }
            request.setEntity(entity);
            HttpResponse httpResponse = httpClient.execute(request);
            // Deleted after the request has been sent, before the body is read.
            if (tempFile != null) {
                tempFile.delete();
            }
            response = EntityUtils.toString(httpResponse.getEntity());

            try {
                object = new JSONObject(response);
            } catch (JSONException e) {

                // If the body is not valid JSON, its first two characters are dropped and parsing
                // is retried; a second failure reaches the outer catch, so the result stays null.
                response = response.substring(2);
                object = new JSONObject(response);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (handler != null) {
                Message msg = Message.obtain();
                msg.what = -1;
                handler.sendMessage(msg);
            }
        }
        // Null whenever anything above threw, including a non-JSON reply.
        return object;
    }

    /**
     * 向指定URL发送GET方法的请求
     *
     * @param url
     *            发送请求的URL
     * @return URL 所代表远程资源的响应结果
     */
    public static String sendGet(String url) {
        // Starts empty, so a failed request returns "" rather than null.
        String result = "";
        BufferedReader in = null;
        try {
            String urlNameString = url;
            URL realUrl = new URL(urlNameString);
            // 打开和URL之间的连接
            URLConnection connection = realUrl.openConnection();
            // 设置通用的请求属性
            connection.setRequestProperty("accept", "*/*");
            connection.setRequestProperty("connection", "Keep-Alive");
            // Uses a fixed browser-style agent, unlike HttpRequest, which reads http.agent.
            connection.setRequestProperty("user-agent",
                    "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
            // 建立实际的连接
            connection.connect();
            // 获取所有响应头字段
            connection.getHeaderFields();
            // 定义 BufferedReader输入流来读取URL的响应
            in = new BufferedReader(new InputStreamReader(
                    connection.getInputStream()));
            String line;
            while ((line = in.readLine()) != null) {
                // Line breaks are dropped; the result is all lines joined with nothing between
                // them.
                result += line;
            }
        } catch (Exception e) {
            // Failures are only printed; the caller cannot tell an error from an empty body.
            System.out.println("发送GET请求出现异常！" + e);
            e.printStackTrace();
        }
        // 使用finally块来关闭输入流
        finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Encodes the bitmap as JPEG at quality 80. When needRecycle is true the bitmap is recycled
     * after encoding, so the caller must not draw it again.
     */
    public static byte[] bmpToByteArray(final Bitmap bmp,
                                        final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(CompressFormat.JPEG, 80, output);
        if (needRecycle) {
            bmp.recycle();
        }
        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns a power-of-two sample size for BitmapFactory, or 1 when the image already fits
     * within both bounds.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options,
                                            int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // Example with 480x800 bounds: a 600x1000 image gives ratios 300 and 500, 500 is below
            // 800, so the loop never runs and 1 is returned; images only slightly larger than the
            // bounds are not reduced.
            final int heightRatio = height / 2;
            final int widthRatio = width / 2;

            // Largest power of two that keeps both halved dimensions at least
            // the requested height and width.
            while (heightRatio / inSampleSize >= reqHeight
                    && widthRatio / inSampleSize >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Turns a stored integer score into display text. A divider of 1 or less gives the plain
     * integer; otherwise two decimals, e.g. 12345 with divider 100 gives "123.45". String.format
     * uses the default locale, so the decimal mark can be a comma.
     */
    public static String getRealScore(int score, int divider) {
        String realScore = "";
        if (divider <= 1) {
            realScore += score;
        } else {
            realScore = String.format("%.2f", (float) score / (float) divider);
        }

        return realScore;
    }

    /**
     * Launches a game screen: the crosswalk flag picks the activity family, and the portrait class
     * is replaced by the landscape one when the screen value equals GameData.SCREEN_HORIZONTAL.
     */
    public static void startGame(Context context, GameData gameData, String where) {
        Intent intent = new Intent();

        if (GameAssist.getInstance().getCrosswalkEnable()) {
            intent.setClass(context, GameCrossPortraitActivity.class);
            if (gameData.getScreen().equals(GameData.SCREEN_HORIZONTAL)) {
                intent.setClass(context, GameCrossLandscapeActivity.class);
            }
        } else {
            intent.setClass(context, GameActivity.class);
            if (gameData.getScreen().equals(GameData.SCREEN_HORIZONTAL)) {
                intent.setClass(context, GameLandscapeActivity.class);
            }
        }

        // A game counts as offline when its id, as a string key, is in the in-memory download list
        // filled by initDownLoadList.
        boolean offline = GameData.downloadList.containsKey(String.valueOf(gameData.getId()));

        intent.putExtra("gameData", gameData);
        intent.putExtra("gid", gameData.getId());
        intent.putExtra("version", gameData.getVersion());
        intent.putExtra("offline", offline);
        intent.putExtra("divider", gameData.getDivider());
        intent.putExtra("scoreType", gameData.getScoreType());
        intent.putExtra("from", where);

        // Token and uid are read from preferences at launch time, not taken from the caller.
        intent.putExtra("token", PreferencesUtil.getInstance().getToken());
        intent.putExtra("uid", PreferencesUtil.getInstance().getUID());
        intent.putExtra("payable", gameData.getPayable());

        // The context must be an Activity: the cast on the next line throws otherwise, after the
        // game has already been started.
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(R.anim.activity_in_right, R.anim.activity_out_left);
    }

    /**
     * Challenge variant: also passes the ChallengeData and uses the caller's uid instead of the
     * stored one; the token still comes from preferences.
     */
    public static void startGame(Context context, GameData gameData, ChallengeData challengeData, int uid, String where) {
        Intent intent = new Intent();

        if (GameAssist.getInstance().getCrosswalkEnable()) {
            intent.setClass(context, GameCrossPortraitActivity.class);
            if (gameData.getScreen().equals(GameData.SCREEN_HORIZONTAL)) {
                intent.setClass(context, GameCrossLandscapeActivity.class);
            }
        } else {
            intent.setClass(context, GameActivity.class);
            if (gameData.getScreen().equals(GameData.SCREEN_HORIZONTAL)) {
                intent.setClass(context, GameLandscapeActivity.class);
            }
        }

        boolean offline = GameData.downloadList.containsKey(String.valueOf(gameData.getId()));

        intent.putExtra("gameData", gameData);
        intent.putExtra("challengeData", challengeData);
        intent.putExtra("gid", gameData.getId());
        intent.putExtra("version", gameData.getVersion());
        intent.putExtra("offline", offline);
        intent.putExtra("divider", gameData.getDivider());
        intent.putExtra("scoreType", gameData.getScoreType());
        intent.putExtra("from", where);
        intent.putExtra("uid", uid);

        intent.putExtra("token", PreferencesUtil.getInstance().getToken());
        intent.putExtra("payable", gameData.getPayable());

        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(R.anim.activity_in_right, R.anim.activity_out_left);
    }

    /**
     * Opens the detail screen for a game id; the context must be an Activity because of the
     * transition cast.
     */
    public static void gotoGameInfo(Context context, int gid, String where) {
        Intent intent = new Intent();
        intent.setClass(context, GameInfoActivity.class);
        intent.putExtra("gid", gid);
        intent.putExtra("from", where);
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(R.anim.activity_in_right, R.anim.activity_out_left);
    }

    /**
     * Same as the three-argument form, with the game name added as the "gameName" extra.
     */
    public static void gotoGameInfo(Context context, int gid, String where, String name) {
        Intent intent = new Intent();
        intent.setClass(context, GameInfoActivity.class);
        intent.putExtra("gid", gid);
        intent.putExtra("from", where);
        intent.putExtra("gameName", name);
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(R.anim.activity_in_right, R.anim.activity_out_left);
    }

    /**
     * Parses one game record and appends it to gameList. isNull is true for both missing keys and
     * JSON null, so every field is optional. A wrong-typed value throws JSONException, and then
     * the item is not added.
     */
    public static void setGameData(JSONObject data, List<GameData> gameList) {
        GameData gameItem = new GameData();
        try {
            if (!data.isNull("gid"))
                gameItem.setId(data.getInt("gid"));
            if (!data.isNull("gname"))
                gameItem.setName(data.getString("gname"));
            if (!data.isNull("gscreen"))
                gameItem.setScreen(data.getString("gscreen"));
            if (!data.isNull("gdesc"))
                gameItem.setDesc(data.getString("gdesc"));
            if (!data.isNull("playcount"))
                gameItem.setNum(data.getInt("playcount"));
            if (!data.isNull("gicon"))
                gameItem.setGiconUrl(data.getString("gicon"));
            if (!data.isNull("ver"))
                gameItem.setVersion(data.getInt("ver"));
            if (!data.isNull("divider"))
                gameItem.setDivider(data.getInt("divider"));
            if (!data.isNull("scoreType"))
                gameItem.setScoreType(data.getInt("scoreType"));
            // payable arrives as a string; a non-numeric value throws NumberFormatException, which
            // the JSONException catch does not handle, so it reaches the caller.
            if (!data.isNull("payable"))
                gameItem.setPayable(Integer.valueOf(data.getString("payable")));
            if (!data.isNull("specialTab"))
                gameItem.setSpecialTab(data.getString("specialTab"));
            if (!data.isNull("specialTab"))
                gameItem.setSpecialTab(data.getString("specialTab"));
            if (!data.isNull("downloadable"))
                gameItem.setDownloadable(data.getInt("downloadable"));

            gameList.add(gameItem);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when "gid" is missing or null; otherwise a GameData with the basic display
     * fields only (no scoreType, payable, specialTab or downloadable). A JSONException leaves the
     * object partly filled but still returns it.
     */
    public static GameData initGameData(JSONObject data) {
        GameData gameItem = new GameData();
        try {
            if (!data.isNull("gid")) {
                gameItem.setId(data.getInt("gid"));
                if (!data.isNull("gname")) {
                    gameItem.setName(data.getString("gname"));
                }
                if (!data.isNull("gscreen")) {
                    gameItem.setScreen(data.getString("gscreen"));
                }
                if (!data.isNull("gdesc")) {
                    gameItem.setDesc(data.getString("gdesc"));
                }
                if (!data.isNull("playcount")) {
                    gameItem.setNum(data.getInt("playcount"));
                }
                if (!data.isNull("gicon")) {
                    gameItem.setGiconUrl(data.getString("gicon"));
                }
                if (!data.isNull("ver")) {
                    gameItem.setVersion(data.getInt("ver"));
                }
                if (!data.isNull("divider")) {
                    gameItem.setDivider(data.getInt("divider"));
                }
            } else {
                gameItem = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return gameItem;
    }

    public static void initDownLoadList() {
        // Must run before updateList and startGame's offline check, since both rely on this path
        // or the map filled below.
        GameData.downloadPath = Environment.getExternalStorageDirectory()
                .getAbsolutePath() + Util.BASE_PATH + File.separator + "game"
                + File.separator;
        try {
            FileInputStream fis = new FileInputStream(GameData.downloadPath
                    + "list");
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader br = new BufferedReader(isr);

            String str;
            while ((str = br.readLine()) != null) {
                // Each line must be "key:version"; lines that split into more or fewer than two
                // parts are skipped.
                String[] tmp = str.trim().split(":");
                if (tmp.length == 2) {
                    // Entries are added to the existing map, not replacing it; a non-numeric
                    // version throws NumberFormatException, which is not caught here.
                    GameData.downloadList.put(tmp[0], Integer.valueOf(tmp[1]));
                }
            }
            fis.close();
        } catch (FileNotFoundException e) {

            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes a key's version into the list file: creates the file with one "\n"-terminated line if
     * absent, or rewrites every line, replacing the matching key's version or appending a new
     * line. The in-memory GameData.downloadList is not changed here.
     */
    public static void updateList(String key, String version) {
        String fileName = GameData.downloadPath + "list";
        File listFile = new File(fileName);
        if (!listFile.exists()) {
            try {
                // Fails, and is caught, if the game directory does not exist yet; nothing creates
                // it here.
                FileWriter writer = new FileWriter(fileName, true);
                writer.write(key + ":" + version + "\n");
                writer.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            try {
                StringBuffer strBuffer = new StringBuffer();
                boolean isExist = false;

                FileInputStream fis = new FileInputStream(fileName);
                InputStreamReader isr = new InputStreamReader(fis);
                BufferedReader br = new BufferedReader(isr);

                String str;
                while ((str = br.readLine()) != null) {
                    // The limit of 2 keeps everything after the first colon in tmp[1], so the old
                    // version text is replaced whole.
                    String[] tmp = str.trim().split(":", 2);
                    if (tmp[0].equals(key)) {
                        isExist = true;
                        // E.g. line "12:3" with version "4" becomes "12:4"; replace changes every
                        // occurrence of ":3" in that line.
                        String newVersion = str.replace(":" + tmp[1], ":"
                                + version);
                        strBuffer.append(newVersion);
                        strBuffer.append(System.getProperty("line.separator"));
                    } else {
                        strBuffer.append(str);
                        strBuffer.append(System.getProperty("line.separator"));
                    }
                }
                // A key not found in the file is appended, so each key appears once after a
                // rewrite.
                if (!isExist) {
                    strBuffer.append(key + ":" + version);
                    strBuffer.append(System.getProperty("line.separator"));
                }

                fis.close();
                // Truncates and rewrites the whole file with the buffered content.
                PrintWriter printWriter = new PrintWriter(
                        GameData.downloadPath + "list");
                printWriter.write(strBuffer.toString().toCharArray()); // 不是append
                printWriter.flush();
                printWriter.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows a login-expired toast and opens LoginActivity; callable from any thread.
     */
    public static void handlerTokenFailed(Context mContext) {
        if (Looper.myLooper() != Looper.getMainLooper()) { // called on a worker thread: go on on the main thread
            new Handler(Looper.getMainLooper()).post(new Runnable() { public void run() { handlerTokenFailed(mContext); } });
            return;
        }
        Toast.makeText(mContext, "身份验证失败，请重新登录", Toast.LENGTH_LONG).show();

        Intent intent = new Intent();
        intent.setClass(mContext, LoginActivity.class);
        // Holds for any non-null argument, so FLAG_ACTIVITY_NEW_TASK is always added, which lets
        // an application context start the login screen too.
        if (mContext instanceof Context) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        mContext.startActivity(intent);
    }

    /**
     * Returns false and starts the re-login flow when code equals ServerData.ILLEGAL_TOKEN; any
     * other code, including failures, counts as legal.
     */
    public static boolean verifyTokenLegal(int code, Context mContext) {
        boolean tokenIsLegal = true;
        if (code == ServerData.ILLEGAL_TOKEN) {
            handlerTokenFailed(mContext);
            tokenIsLegal = false;
        }

        return tokenIsLegal;
    }

    /**
     * Marks that a re-login is pending, closes the home screen, signs out of the social platform
     * matching the stored user type and opens LoginActivity. HomeActivity.instance must be set, or
     * finish() throws.
     */
    public static void logout(Activity mContext) {
        DataManager.reLogin = true;
        HomeActivity.instance.finish();

        SHARE_MEDIA platform = SHARE_MEDIA.WEIXIN;
        // User type 1 maps to QQ and 2 to Sina; every other value keeps the WeChat default.
        switch (PreferencesUtil.getInstance().getUserType()) {
            case 1:
                platform = SHARE_MEDIA.QQ;
                break;
            case 2:
                platform = SHARE_MEDIA.SINA;
                break;
        }

        SocialLogin.logout(platform, mContext);

        Intent intent = new Intent();
        intent.setClass(mContext, LoginActivity.class);
        mContext.startActivity(intent);
    }

    /**
     * Ends with a separator, so file names can be appended directly.
     */
    public static String getBaseDirPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator + BASE_PATH + File.separator;
    }

    public static String getLuaFilePath() {
        return getBaseDirPath() + LUA_ACESSCOOKIE;
    }

    public static String getLuaBackupFilePath() {
        return getBaseDirPath() + LUA_ACESSCOOKIE_BACKUP;
    }

    /**
     * Copies a URL's body to filepath in 1 KB chunks, creating parent directories first. Errors
     * are only printed, and a failure part-way can leave a partial file.
     */
    public static void download(String urlstr, String filepath) {

        try {
            URL url = new URL(urlstr);
            URLConnection con = url.openConnection();
            con.getContentLength();

            InputStream is = con.getInputStream();
            byte[] bs = new byte[1024];

            File file = new File(filepath);
            file.getParentFile().mkdirs();
            OutputStream os = new FileOutputStream(file);

            int len;

            while ((len = is.read(bs)) != -1) {
                os.write(bs, 0, len);
            }

            os.close();
            is.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sets the agent string HttpRequest reads for each new client; synchronized on the class so
     * concurrent setters do not interleave.
     */
    public synchronized static void setUserAgent(String userAgent) {
        System.setProperty("http.agent", userAgent);
    }

    /**
     * Compares exact class names against at most 30 running services reported by ActivityManager;
     * a service beyond that count is reported as not running.
     */
    public static boolean isServiceRunning(Context mContext, String className) {
        boolean isRunning = false;
        ActivityManager activityManager = (ActivityManager) mContext
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList = activityManager
                .getRunningServices(30);
        if (!(serviceList.size() > 0)) {
            return false;
        }
        for (int i = 0; i < serviceList.size(); i++) {
            if (serviceList.get(i).service.getClassName().equals(className) == true) {
                isRunning = true;
                break;
            }
        }

        return isRunning;

    }

    /**
     * Looks up the platform's internal status_bar_height dimension by reflection and converts it
     * to pixels; any failure returns 0.
     */
    public static int getStatusBarHeight(Context context) {
        int statusBarHeight = 0;
        try {
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
            int x = Integer.parseInt(field.get(obj).toString());
            statusBarHeight = context.getResources().getDimensionPixelSize(x);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return statusBarHeight;
    }

    /**
     * 判断APP是否安装
     * @param context
     * @param packageName
     * @return boolean
     */
    public static boolean isAPPAvailable(Context context, String packageName) {
        // 获取packagemanager
        PackageManager packageManager = context.getPackageManager();
        // 获取所有已安装程序的包信息
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
        for (int i = 0; i < pinfo.size(); i++) {
            if (pinfo.get(i).packageName.equalsIgnoreCase(packageName))
                return true;
        }
        return false;
    }

    /**
     * Callback from requestUserInfo; success is invoked on the executor thread, only when the
     * response code exceeds ServerData.CODE_FAIL_DIVIDER, with the server's errmsg or the default
     * error string.
     */
    public interface OnOpenAppListener {
        void success(String errorMessage);
    }
}
