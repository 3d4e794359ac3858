/*
 * Stand-in for the app's backend, which cannot be had: the /app/... endpoints that the app posts to
 * through Util.HttpRequest (a multipart POST; set the system property gamecenter.server to url()
 * to send them here), and the files they name (images, the game page, game zips, the Lua script).
 * It keeps real state: users with uid and token, the games catalogue, tabs, adverts, goods, apps
 * and medals from stubs/server/data/data.json, and what the requests change. Every answer is the
 * app's envelope {"status":1|0,"code":0|N,"data":{...}}.
 *
 * From tests: StubServer s = StubServer.start(0); ... s.url() ...; s.stop();
 * From a shell, in the project folder: java stubserver.StubServer [port] (default 8090).
 *
 * To add an endpoint: a row in ROUTES (path under /app/ -> method name) and a method taking a Req
 * and returning the envelope's data; throw Fail for a status 0 answer.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StubServer {

    /** envelope codes (the app's data.ServerData) */
    static final int OK = 0, FAIL = 1, USER_IS_EXIST = 1012, ILLEGAL_TOKEN = 2000,
            USER_HAS_ACTIVATE = 2022, NOT_ENOUGH_COIN = 2040;

    /** path under /app/ -> the method that answers it */
    private static final String[][] ROUTES = {
            {"user/createanonymoususer", "createAnonymousUser"},
            {"user/openapp", "openApp"},
            {"user/getinfobyunionid", "getInfoByUnionid"},
            {"user/createuser", "createUser"},
            {"user/binduser", "bindUser"},
            {"user/getinfobyuid", "getInfoByUid"},
            {"stat/bottomclick", "bottomClick"},
            {"game/getmainpagegamelistv3", "mainPageGameList"},
            {"game/gettablistv2", "tabList"},
            {"game/getgamelistbytabv2", "gameListByTab"},
            {"game/getgamelistv2", "gameListByType"},
            {"game/addfavourite/getgamelistbytab", "addFavourite"},
            {"user/dailypk", "dailyPk"},
            {"store/getgoodslist", "goodsList"},
            {"store/getgoodsdetail", "goodsDetail"},
            {"store/neworder", "newOrder"},
            {"store/getapplist", "appList"},
            {"store/downloadapp", "downloadApp"},
            {"store/activateapp", "activateApp"},
            {"user/openinvitepage", "openInvitePage"},
            {"user/activateinvite", "activateInvite"},
            {"user/openpersonalcenterv2", "personalCenter"},
            {"game/getfavouritelist", "favouriteList"},
            {"user/getachievements", "achievements"},
            {"user/updateavatar", "updateAvatar"},
            {"user/openmedalcenterv2", "medalCenter"},
            {"user/getmedallist", "medalList"},
            {"user/updatepeopleinfo", "updatePeopleInfo"},
            {"user/suggestion", "suggestion"},
            {"game/getgameinfo", "gameInfo"},
            {"leaderboard/getboard", "board"},
            {"game/getdownloadurl", "downloadUrl"},
            {"game/getgameguide", "gameGuide"},
            {"game/downloadgameextraprocess", "offlinePlay"},
            {"game/checkgameregister", "checkGameRegister"},
            {"game/setgameregister", "setGameRegister"},
            {"game/getguesslist", "guessList"},
            {"game/searchgame", "searchGame"},
            {"game/getmoremostlist", "moreMostList"},
            {"game/getrecentlist", "recentList"},
            // pk
            {"challenge/getpklistv2", "pkList"},
            {"challenge/refreshpkpage", "refreshPkPage"},
            {"message/getunreadnum", "unreadNum"},
            {"challenge/acceptpkv2", "acceptPk"},
            {"leaderboard/sendscore", "sendScore"},
            {"challenge/closepkv2", "closePk"},
            {"game/getpkgamelist", "pkGameList"},
            {"challenge/generate", "generate"},
            {"challenge/getladderboard", "ladderBoard"},
            {"challenge/getinvitelist", "inviteList"},
            {"challenge/giveup", "giveUp"},
            {"challenge/getuserchallengeresultv2", "pkHistory"},
            {"challenge/getuserchallengeresultdetailv2", "pkResultDetail"},
    };

    /** the keys of a game that the app reads (Util.setGameData) */
    static final String[] GAME_KEYS = {"gid", "gname", "gscreen", "gdesc", "playcount", "gicon", "ver",
            "divider", "scoreType", "payable", "specialTab", "downloadable"};
    /** profile keys that createuser and binduser take */
    static final String[] PROFILE_KEYS = {"name", "openid", "unionid", "avatar", "city", "province"};
    static final int GUESS_SIZE = 4, MOST_SIZE = 8, PICK_PAGE = 3;

    static final File DATA = new File("stubs/server/data");
    /** where the Crosswalk runtime is served: a zip of the folder DATA/crosswalk (a placeholder library) */
    static final String RUNTIME_ZIP = "/files/crosswalk/libxwalkcore.zip";
    static final Charset UTF_8 = Charset.forName("UTF-8"), LATIN_1 = Charset.forName("ISO-8859-1");

    private final HttpServer server;
    private final String url;
    private final Map<String, Method> routes = new HashMap<String, Method>();
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final byte[] gameZip, runtimeZip;

    /** the data file, its "/files/..." paths made into this server's URLs */
    final JsonObject data;
    final List<JsonObject> users = new ArrayList<JsonObject>();
    final Map<Integer, JsonObject> games = new LinkedHashMap<Integer, JsonObject>();
    public final Map<String, Integer> tabClicks = new HashMap<String, Integer>();
    private int nextUid = 10001;

    public static StubServer start(int port) throws IOException {
        return new StubServer(port);
    }

    public static void main(String[] args) throws IOException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("stand-in backend at " + s.url() + " (gamecenter.server=" + s.url() + ")");
    }

    private StubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        InputStreamReader in = new InputStreamReader(new FileInputStream(new File(DATA, "data.json")), UTF_8);
        data = toUrls(JsonParser.parseReader(in)).getAsJsonObject();
        in.close();
        for (JsonElement u : data.getAsJsonArray("users")) {
            users.add(u.getAsJsonObject());
            nextUid = Math.max(nextUid, u.getAsJsonObject().get("uid").getAsInt() + 1);
        }
        for (JsonElement g : data.getAsJsonArray("games")) {
            games.put(g.getAsJsonObject().get("gid").getAsInt(), g.getAsJsonObject());
        }
        for (String[] route : ROUTES) {
            try {
                routes.put(route[0], StubServer.class.getDeclaredMethod(route[1], Req.class));
            } catch (NoSuchMethodException e) {
                throw new IllegalStateException(e);
            }
        }
        gameZip = zip(new File(DATA, "game"));
        runtimeZip = zip(new File(DATA, "crosswalk"));
        JsonObject args = data.getAsJsonObject("globalArgs");
        args.addProperty("crosswalk_url", url + RUNTIME_ZIP);
        args.addProperty("crosswalk_zip_md5", md5(runtimeZip));
        args.addProperty("crosswalk_md5", md5(new File(DATA, "crosswalk/libxwalkcore.so")));
        server.createContext("/app/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                api(ex);
            }
        });
        HttpHandler files = new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                file(ex);
            }
        };
        server.createContext("/files/", files);
        server.createContext("/game/", files);
        server.createContext("/third/", thirdParty());
        // No executor is set, so the JDK server runs every handler on its one dispatcher thread:
        // requests are answered one at a time, and a slow one holds up the rest.
        server.start();
    }

    public String url() {
        return url;
    }

    public void stop() {
        server.stop(0);
    }

    // ---- transport

    private void api(HttpExchange ex) throws IOException {
        Method method = routes.get(ex.getRequestURI().getPath().substring("/app/".length()));
        if (method == null) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        JsonObject envelope = new JsonObject();
        try {
            JsonElement answer = (JsonElement) method.invoke(this, new Req(ex));
            envelope.addProperty("status", 1);
            envelope.addProperty("code", OK);
            envelope.add("data", answer);
        } catch (InvocationTargetException e) {
            if (!(e.getCause() instanceof Fail)) {
                e.getCause().printStackTrace();
                send(ex, 500, "text/plain", new byte[0]);
                return;
            }
            Fail fail = (Fail) e.getCause();
            envelope.addProperty("status", 0);
            envelope.addProperty("code", fail.code);
            JsonObject answer = new JsonObject();
            if (fail.errmsg != null) {
                answer.addProperty("errmsg", fail.errmsg);
            }
            envelope.add("data", answer);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        send(ex, 200, "application/json; charset=utf-8", gson.toJson(envelope).getBytes(UTF_8));
    }

    /**
     * the files under DATA, the game zip for any catalogue game at /files/game/GID.zip and the Crosswalk runtime;
     * a Range header "bytes=FROM-[TO]" is answered with 206 and those bytes
     */
    private void file(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Matcher zip = Pattern.compile("/files/game/(\\d+)\\.zip").matcher(path);
        File f = new File(DATA, path);
        byte[] body;
        if (zip.matches() && games.containsKey(Integer.valueOf(zip.group(1)))) {
            body = gameZip;
        } else if (path.equals(RUNTIME_ZIP)) {
            body = runtimeZip;
        } else if (!path.contains("..") && f.isFile()) {
            body = read(new FileInputStream(f));
        } else {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        String ext = path.substring(path.lastIndexOf('.') + 1);
        // Only png, html and zip get their own media type. Any other file, such as a .jpg, .js,
        // .css or the Lua script, is sent as text/plain with a UTF-8 charset, where a web server
        // usually labels each extension with its own type.
        String type = ext.equals("png") ? "image/png" : ext.equals("html") ? "text/html; charset=utf-8"
                : ext.equals("zip") ? "application/zip" : "text/plain; charset=utf-8";
        String range = ex.getRequestHeaders().getFirst("Range");
        // Only one range of the form bytes=FROM- or bytes=FROM-TO is honoured. A suffix range such
        // as bytes=-500, or a list of ranges, does not match, and the whole file goes out with
        // 200, as HTTP lets a server do when it ignores Range. For a 1000-byte body, bytes=900-
        // gives Content-Range bytes 900-999/1000, and bytes=900-5000 is cut to the same. No
        // Accept-Ranges header is ever sent.
        Matcher bytes = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range == null ? "" : range);
        if (bytes.matches()) {
            int from = Integer.parseInt(bytes.group(1));
            int to = bytes.group(2).isEmpty() ? body.length - 1
                    : Math.min(Integer.parseInt(bytes.group(2)), body.length - 1);
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
            send(ex, 206, type, Arrays.copyOfRange(body, from, to + 1));
            return;
        }
        send(ex, 200, type, body);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** the folder's files at the root of a zip */
    private static byte[] zip(File dir) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream(bytes);
        addToZip(out, dir, "");
        out.close();
        return bytes.toByteArray();
    }

    private static void addToZip(ZipOutputStream out, File dir, String prefix) throws IOException {
        for (File f : dir.listFiles()) {
            if (f.isDirectory()) {
                addToZip(out, f, prefix + f.getName() + "/");
            } else {
                out.putNextEntry(new ZipEntry(prefix + f.getName()));
                out.write(read(new FileInputStream(f)));
                out.closeEntry();
            }
        }
    }

    private JsonElement toUrls(JsonElement e) {
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) {
                entry.setValue(toUrls(entry.getValue()));
            }
        } else if (e.isJsonArray()) {
            JsonArray array = e.getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                array.set(i, toUrls(array.get(i)));
            }
        } else if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()
                && e.getAsString().startsWith("/files/")) {
            return new JsonPrimitive(url + e.getAsString());
        }
        return e;
    }

    /** a request's parameters: the query string's and the multipart body's (strings, and files) */
    static class Req {
        final Map<String, String> params = new HashMap<String, String>();
        final Map<String, byte[]> files = new HashMap<String, byte[]>();

        Req(HttpExchange ex) throws IOException {
            String query = ex.getRequestURI().getRawQuery();
            if (query != null) {
                // A pair without '=' (a bare name) or with an empty name is dropped, where form
                // decoding would read a bare name as an empty value. A repeated name keeps its
                // last value, and a multipart field of the same name later overwrites it.
                for (String pair : query.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                                URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    }
                }
            }
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            // Only a multipart body is read; an application/x-www-form-urlencoded POST body is
            // ignored, so its fields are lost. Text parts are always decoded as UTF-8, whatever
            // charset a part declares, and a part's Content-Transfer-Encoding is not undone.
            if (type != null && type.startsWith("multipart/form-data")) {
                String boundary = type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
                multipart(new String(read(ex.getRequestBody()), LATIN_1), "--" + boundary);
            }
        }

        private void multipart(String body, String delimiter) {
            int pos = body.indexOf(delimiter);
            while (pos >= 0 && !body.startsWith("--", pos + delimiter.length())) {
                int start = body.indexOf("\r\n", pos) + 2;
                int next = body.indexOf("\r\n" + delimiter, start);
                int split = body.indexOf("\r\n\r\n", start);
                if (next < 0 || split < 0 || split > next) {
                    return;
                }
                String head = body.substring(start, split);
                byte[] content = body.substring(split + 4, next).getBytes(LATIN_1);
                String name = attribute(head, "name");
                if (attribute(head, "filename") != null) {
                    files.put(name, content);
                } else {
                    params.put(name, new String(content, UTF_8));
                }
                pos = next + 2;
            }
        }

        private static String attribute(String head, String key) {
            // Only a quoted value is found. An unquoted name=x, or a file name given only as
            // filename*, leaves the attribute null, so such a file part is kept as a text field.
            Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
            return m.find() ? m.group(1) : null;
        }

        String s(String key) {
            return params.get(key);
        }

        int i(String key, int def) {
            String value = params.get(key);
            return value == null ? def : Integer.parseInt(value.trim());
        }
    }

    /** a status 0 answer with its code; errmsg for the codes above 20000 */
    static class Fail extends RuntimeException {
        final int code;
        final String errmsg;

        Fail(int code) {
            this(code, null);
        }

        Fail(int code, String errmsg) {
            super(code + " " + errmsg);
            this.code = code;
            this.errmsg = errmsg;
        }
    }

    // ---- state helpers

    static JsonObject pick(JsonObject from, String... keys) {
        JsonObject to = new JsonObject();
        for (String key : keys) {
            if (from.has(key)) {
                to.add(key, from.get(key));
            }
        }
        return to;
    }

    static JsonObject game(JsonObject g) {
        return pick(g, GAME_KEYS);
    }

    JsonObject userBy(String key, String value) {
        if (value == null) {
            return null;
        }
        for (JsonObject u : users) {
            if (u.has(key) && u.get(key).getAsString().equals(value)) {
                return u;
            }
        }
        return null;
    }

    /** the user of the request's uid and token; a wrong token answers ILLEGAL_TOKEN */
    JsonObject user(Req r) {
        JsonObject u = userBy("uid", r.s("uid"));
        if (u == null || !u.get("token").getAsString().equals(r.s("token"))) {
            throw new Fail(ILLEGAL_TOKEN);
        }
        return u;
    }

    private JsonObject newUser() {
        JsonObject u = new JsonObject();
        u.addProperty("uid", nextUid++);
        u.addProperty("token", UUID.randomUUID().toString().replace("-", ""));
        u.addProperty("sex", 0);
        u.addProperty("talent", 0);
        u.addProperty("coins", 0);
        users.add(u);
        return u;
    }

    /** the user that already holds the request's unionid or openid */
    private JsonObject socialUser(Req r) {
        JsonObject u = userBy("unionid", r.s("unionid"));
        return u != null ? u : userBy("openid", r.s("openid"));
    }

    private static void setProfile(JsonObject u, Req r) {
        for (String key : PROFILE_KEYS) {
            if (r.s(key) != null) {
                u.addProperty(key, r.s(key));
            }
        }
        if (r.s("sex") != null) {
            u.addProperty("sex", r.i("sex", 0));
        }
    }

    /** the highest level whose minTalent the user's talent reaches */
    JsonObject level(JsonObject u) {
        JsonObject level = null;
        for (JsonElement l : data.getAsJsonArray("levels")) {
            if (u.get("talent").getAsInt() >= l.getAsJsonObject().get("minTalent").getAsInt()) {
                level = l.getAsJsonObject();
            }
        }
        return level;
    }

    List<Integer> recentGids(JsonObject u) {
        List<Integer> gids = new ArrayList<Integer>();
        if (u != null && u.has("recent")) {
            for (JsonElement gid : u.getAsJsonArray("recent")) {
                gids.add(gid.getAsInt());
            }
        }
        return gids;
    }

    // ---- user

    JsonElement createAnonymousUser(Req r) {
        JsonObject u = newUser();
        u.addProperty("name", "游客" + u.get("uid").getAsInt());
        return pick(u, "uid", "token", "name");
    }

    JsonElement openApp(Req r) {
        JsonObject d = new JsonObject();
        d.add("globalArgs", data.get("globalArgs"));
        return d;
    }

    /** a WeChat user by unionid, a QQ or Sina user by openid */
    JsonElement getInfoByUnionid(Req r) {
        JsonObject u = socialUser(r);
        if (u == null) {
            throw new Fail(FAIL);
        }
        return pick(u, "uid", "name", "avatar", "sex", "token");
    }

    /** USER_IS_EXIST when the social account or the name is taken */
    JsonElement createUser(Req r) {
        if (socialUser(r) != null || userBy("name", r.s("name")) != null) {
            throw new Fail(USER_IS_EXIST);
        }
        JsonObject u = newUser();
        setProfile(u, r);
        return pick(u, "uid", "token");
    }

    /** gives the signed-in (anonymous) user the social account */
    JsonElement bindUser(Req r) {
        JsonObject u = user(r);
        JsonObject holder = socialUser(r);
        if (holder != null && holder != u) {
            throw new Fail(USER_IS_EXIST);
        }
        setProfile(u, r);
        return pick(u, "uid", "token");
    }

    JsonElement getInfoByUid(Req r) {
        JsonObject u = user(r);
        JsonObject d = pick(u, "name", "avatar", "birthday", "signature", "sex");
        JsonObject level = level(u);
        d.add("lvName", level.get("lvName"));
        d.add("lvPic", level.get("lvPic"));
        return d;
    }

    // ---- stat

    JsonElement bottomClick(Req r) {
        Integer clicks = tabClicks.get(r.s("tab"));
        tabClicks.put(r.s("tab"), clicks == null ? 1 : clicks + 1);
        return new JsonObject();
    }

    // ---- game

    /**
     * Page 1: adverts, the user's recent games, a guess, the most played and the first daily
     * picks; later pages: the next daily picks only, none past the last.
     */
    JsonElement mainPageGameList(Req r) {
        int page = r.i("page", 1);
        JsonObject u = userBy("uid", r.s("uid"));
        JsonObject d = new JsonObject();
        if (page == 1) {
            JsonArray adverts = new JsonArray();
            for (JsonElement a : data.getAsJsonArray("adverts")) {
                adverts.add(advert(a.getAsJsonObject()));
            }
            d.add("advertList", adverts);
            JsonArray recent = new JsonArray();
            for (int gid : recentGids(u)) {
                recent.add(game(games.get(gid)));
            }
            d.add("recentList", recent);
            d.add("guessList", guess(u));
            d.add("mostList", most(MOST_SIZE));
        }
        JsonArray picks = data.getAsJsonArray("dailyPicks");
        JsonArray goods = new JsonArray();
        for (int i = (page - 1) * PICK_PAGE; i >= 0 && i < Math.min(page * PICK_PAGE, picks.size()); i++) {
            goods.add(dailyPick(picks.get(i).getAsJsonObject()));
        }
        if (goods.size() > 0) {
            d.add("goodList", goods);
        }
        return d;
    }

    /** an advert: adType (1 game, 2 campaign), pic, and the game's keys for a game advert */
    JsonObject advert(JsonObject a) {
        JsonObject ad = a.has("gid") ? game(games.get(a.get("gid").getAsInt())) : new JsonObject();
        ad.add("adType", a.get("adType"));
        ad.add("pic", a.get("pic"));
        return ad;
    }

    /** a daily pick: the game's keys and its tabList */
    JsonObject dailyPick(JsonObject p) {
        JsonObject g = games.get(p.get("gid").getAsInt());
        JsonObject pick = game(g);
        pick.add("tabList", g.get("tabList"));
        return pick;
    }

    /** games the user has not played lately, those sharing most tabs with the recent ones first */
    JsonArray guess(JsonObject u) {
        final List<Integer> recent = recentGids(u);
        final Map<Integer, Integer> shared = new HashMap<Integer, Integer>();
        List<JsonObject> candidates = new ArrayList<JsonObject>();
        for (JsonObject g : games.values()) {
            int gid = g.get("gid").getAsInt();
            if (recent.contains(gid)) {
                continue;
            }
            int n = 0;
            for (int played : recent) {
                for (JsonElement tab : games.get(played).getAsJsonArray("tabList")) {
                    n += g.getAsJsonArray("tabList").contains(tab) ? 1 : 0;
                }
            }
            shared.put(gid, n);
            candidates.add(g);
        }
        Collections.sort(candidates, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return shared.get(b.get("gid").getAsInt()) - shared.get(a.get("gid").getAsInt());
            }
        });
        JsonArray list = new JsonArray();
        Integer from = u == null ? null : guessFrom.get(u.get("uid").getAsInt());
        for (int i = 0; i < Math.min(GUESS_SIZE, candidates.size()); i++) {
            list.add(game(candidates.get(((from == null ? 0 : from) + i) % candidates.size())));
        }
        return list;
    }

    /** the catalogue by playcount, highest first */
    JsonArray most(int size) {
        List<JsonObject> sorted = new ArrayList<JsonObject>(games.values());
        Collections.sort(sorted, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return b.get("playcount").getAsInt() - a.get("playcount").getAsInt();
            }
        });
        JsonArray list = new JsonArray();
        for (int i = 0; i < Math.min(size, sorted.size()); i++) {
            list.add(game(sorted.get(i)));
        }
        return list;
    }

    // ---- classify

    static final int TAB_PAGE = 3;

    /** the categories: name and pic (a tab of the data file may have no pic) */
    JsonElement tabList(Req r) {
        JsonArray tabs = new JsonArray();
        for (JsonElement t : data.getAsJsonArray("tabs")) {
            tabs.add(pick(t.getAsJsonObject(), "name", "pic"));
        }
        JsonObject d = new JsonObject();
        d.add("tabList", tabs);
        return d;
    }

    /** one page of a category's games, TAB_PAGE a page; none past the last */
    JsonElement gameListByTab(Req r) {
        List<JsonObject> list = tabGames(r.s("gtab"));
        JsonArray page = new JsonArray();
        int from = (r.i("page", 1) - 1) * TAB_PAGE;
        for (int i = Math.max(from, 0); i < Math.min(from + TAB_PAGE, list.size()); i++) {
            page.add(game(list.get(i)));
        }
        return page;
    }

    /** all the games of a type (the types are the games' tabs) */
    JsonElement gameListByType(Req r) {
        JsonArray list = new JsonArray();
        for (JsonObject g : tabGames(r.s("gtype"))) {
            list.add(game(g));
        }
        return list;
    }

    /** the games whose tabList or specialTab names the tab, in catalogue order */
    List<JsonObject> tabGames(String tab) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonObject g : games.values()) {
            if (tab != null && (g.getAsJsonArray("tabList").contains(new JsonPrimitive(tab))
                    || g.has("specialTab") && g.get("specialTab").getAsString().equals(tab))) {
                list.add(g);
            }
        }
        return list;
    }

    // ---- discover: daily PK, coin mall, app wall, invites

    static final int STORE_PAGE = 10;

    /** records a challenge the user sent today, for the daily PK streak (challenge/generate's part) */
    public void pkToday(int uid) {
        JsonObject u = userBy("uid", String.valueOf(uid));
        String today = dayOf(0);
        if (!today.equals(optStr(u, "lastPkDay"))) {
            u.addProperty("continuePKDays", pkDays(u) + 1);
            u.addProperty("lastPkDay", today);
        }
    }

    /** a user of the data file with what the requests changed (coins, orders, apps, invites) */
    public JsonObject userOf(int uid) {
        return userBy("uid", String.valueOf(uid));
    }

    /** how often the app reported a click on the bottom tab */
    public int tabClicks(String tab) {
        Integer clicks = tabClicks.get(tab);
        return clicks == null ? 0 : clicks;
    }

    /** yyyy-MM-dd, days from today */
    static String dayOf(int days) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.add(java.util.Calendar.DATE, days);
        return new java.text.SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    static String optStr(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsString() : null;
    }

    /** the streak of days with a challenge, still running when the last one was today or yesterday */
    static int pkDays(JsonObject u) {
        String last = optStr(u, "lastPkDay");
        boolean running = dayOf(0).equals(last) || dayOf(-1).equals(last);
        return running ? u.get("continuePKDays").getAsInt() : 0;
    }

    JsonElement dailyPk(Req r) {
        JsonObject u = userBy("uid", r.s("uid"));
        if (u == null) {
            throw new Fail(FAIL);
        }
        JsonObject words = data.getAsJsonObject("dailyPk");
        int days = pkDays(u);
        boolean done = dayOf(0).equals(optStr(u, "lastPkDay"));
        JsonObject d = new JsonObject();
        d.addProperty("continuePKDays", days);
        d.addProperty("alreadyPKed", done ? 1 : 0);
        d.addProperty("todayWords", String.format(words.get("todayWords").getAsString(), days));
        d.addProperty("tomorrowWords", String.format(words.get("tomorrowWords").getAsString(), days + 1));
        return d;
    }

    /** the page's slice of a list (pages from 1) */
    static JsonArray storePage(JsonArray all, int page, String... keys) {
        JsonArray list = new JsonArray();
        for (int i = (page - 1) * STORE_PAGE; i >= 0 && i < Math.min(page * STORE_PAGE, all.size()); i++) {
            list.add(pick(all.get(i).getAsJsonObject(), keys));
        }
        return list;
    }

    static JsonObject itemBy(JsonArray all, String key, String value) {
        for (JsonElement e : all) {
            if (e.getAsJsonObject().get(key).getAsString().equals(value)) {
                return e.getAsJsonObject();
            }
        }
        throw new Fail(FAIL);
    }

    JsonElement goodsList(Req r) {
        JsonObject d = new JsonObject();
        d.add("goodList", storePage(data.getAsJsonArray("goods"), r.i("page", 1), "goodId", "name", "image", "price"));
        return d;
    }

    JsonElement goodsDetail(Req r) {
        JsonObject g = itemBy(data.getAsJsonArray("goods"), "goodId", r.s("goodId"));
        JsonObject d = new JsonObject();
        d.add("goodList", pick(g, "name", "image", "description", "price", "exchange", "notice", "type"));
        d.add("words", g.get("words"));
        return d;
    }

    /** the fields an order of each goods type needs: 1 phone bill, 2 cash, 3 goods */
    static final String[][] ORDER_FIELDS = {{}, {"phone"}, {"realName", "phone", "alipay"},
            {"realName", "phone", "postCode", "address"}};

    /** takes the price from the user's coins and keeps the order */
    JsonElement newOrder(Req r) {
        JsonObject u = user(r);
        JsonObject g = itemBy(data.getAsJsonArray("goods"), "goodId", r.s("goodId"));
        JsonObject order = new JsonObject();
        order.add("goodId", g.get("goodId"));
        for (String key : ORDER_FIELDS[g.get("type").getAsInt()]) {
            if (r.s(key) == null) {
                throw new Fail(FAIL);
            }
            order.addProperty(key, r.s(key));
        }
        int coins = u.get("coins").getAsInt() - g.get("price").getAsInt();
        if (coins < 0) {
            throw new Fail(NOT_ENOUGH_COIN);
        }
        u.addProperty("coins", coins);
        if (!u.has("orders")) {
            u.add("orders", new JsonArray());
        }
        order.addProperty("orderId", u.getAsJsonArray("orders").size() + 1);
        u.getAsJsonArray("orders").add(order);
        return pick(u, "coins");
    }

    JsonElement appList(Req r) {
        JsonObject d = new JsonObject();
        d.add("appList", storePage(data.getAsJsonArray("apps"), r.i("page", 1),
                "appId", "name", "image", "description", "award", "packageName", "url"));
        return d;
    }

    /** adds the item to the object's array of that name unless it is there; false when it was */
    static boolean addOnce(JsonObject u, String list, JsonElement item) {
        if (!u.has(list)) {
            u.add(list, new JsonArray());
        }
        if (u.getAsJsonArray(list).contains(item)) {
            return false;
        }
        u.getAsJsonArray(list).add(item);
        return true;
    }

    /** a download from the wall: the app's award may then be claimed */
    JsonElement downloadApp(Req r) {
        JsonObject u = userBy("uid", r.s("uid"));
        JsonObject app = itemBy(data.getAsJsonArray("apps"), "appId", r.s("appId"));
        if (u == null) {
            throw new Fail(FAIL);
        }
        addOnce(u, "downloadedApps", app.get("appId"));
        return new JsonObject();
    }

    /** the award of an app downloaded from the wall and installed, credited once */
    JsonElement activateApp(Req r) {
        JsonObject u = user(r);
        JsonObject app = itemBy(data.getAsJsonArray("apps"), "appId", r.s("appId"));
        if (!u.has("downloadedApps") || !u.getAsJsonArray("downloadedApps").contains(app.get("appId"))) {
            throw new Fail(FAIL);
        }
        if (!addOnce(u, "activatedApps", app.get("appId"))) {
            throw new Fail(USER_HAS_ACTIVATE);
        }
        u.addProperty("coins", u.get("coins").getAsInt() + app.get("award").getAsInt());
        return pick(u, "coins");
    }

    /** a user's invite code: the uid in base 36 */
    static String inviteCode(JsonObject u) {
        return Integer.toString(u.get("uid").getAsInt(), 36).toUpperCase();
    }

    JsonElement openInvitePage(Req r) {
        JsonObject u = userBy("uid", r.s("uid"));
        if (u == null) {
            throw new Fail(FAIL);
        }
        JsonObject d = pick(data.getAsJsonObject("invite"), "shareIcon", "shareText", "shareTitle", "pageUrl");
        d.addProperty("inviteCode", inviteCode(u));
        d.addProperty("inviteCount", u.has("invited") ? u.getAsJsonArray("invited").size() : 0);
        return d;
    }

    /** a friend's code: the inviter counts the user, the user gets the award; once per user and device */
    JsonElement activateInvite(Req r) {
        JsonObject u = user(r);
        JsonObject inviter = null;
        for (JsonObject other : users) {
            inviter = inviteCode(other).equalsIgnoreCase(r.s("inviteCode")) ? other : inviter;
        }
        if (inviter == null) {
            throw new Fail(20001, "邀请码不存在");
        }
        if (inviter == u) {
            throw new Fail(20002, "不能填写自己的邀请码");
        }
        String imei = r.s("imei") == null ? "" : r.s("imei");
        if (u.has("invitedBy") || !addOnce(data.getAsJsonObject("invite"), "imeis", new JsonPrimitive(imei))) {
            throw new Fail(USER_HAS_ACTIVATE);
        }
        u.add("invitedBy", inviter.get("uid"));
        addOnce(inviter, "invited", u.get("uid"));
        u.addProperty("coins", u.get("coins").getAsInt() + data.getAsJsonObject("invite").get("award").getAsInt());
        return pick(u, "coins");
    }

    // ---- game: game info, leaderboard, favourites, game downloads, offline plays, paid third-party games
    // A user's state: "favourites" (gids, in the order added), "scores" (the best score of each game
    // played: gid, score, date "yyyy-MM-dd HH:mm:ss"), "offlinePlays" (gid -> downloaded plays reported),
    // "thirdNames" (gid -> the account name registered at a third-party game's site). A game's guide
    // and screenshots are in "gameDetails"; the third-party games in "thirdGames". The third-party
    // site (register and login by name, answering {"ok":1,"session":"..."}) is served at /third/.

    static final int BOARD_SIZE = 10;
    /** the third-party site's accounts: name -> the session of the latest register or login */
    public final Map<String, String> thirdSessions = new HashMap<String, String>();

    /** the server's state of a user (for tests: what the requests changed) */
    public JsonObject account(int uid) {
        return userBy("uid", String.valueOf(uid));
    }

    /** the catalogue game of the request's gid */
    JsonObject catalogueGame(Req r) {
        JsonObject g = games.get(r.i("gid", 0));
        if (g == null) {
            throw new Fail(FAIL);
        }
        return g;
    }

    JsonObject gameDetail(int gid) {
        for (JsonElement d : data.getAsJsonArray("gameDetails")) {
            if (d.getAsJsonObject().get("gid").getAsInt() == gid) {
                return d.getAsJsonObject();
            }
        }
        return new JsonObject();
    }

    static JsonArray userArray(JsonObject u, String key) {
        if (!u.has(key)) {
            u.add(key, new JsonArray());
        }
        return u.getAsJsonArray(key);
    }

    static JsonObject userMap(JsonObject u, String key) {
        if (!u.has(key)) {
            u.add(key, new JsonObject());
        }
        return u.getAsJsonObject(key);
    }

    /** whether score a is better than b in the game (the lower is better for scoreType 2) */
    static boolean better(JsonObject game, int a, int b) {
        return game.get("scoreType").getAsInt() == 2 ? a < b : a > b;
    }

    JsonObject bestScore(JsonObject u, int gid) {
        for (JsonElement s : u.has("scores") ? u.getAsJsonArray("scores") : new JsonArray()) {
            if (s.getAsJsonObject().get("gid").getAsInt() == gid) {
                return s.getAsJsonObject();
            }
        }
        return null;
    }

    /** the download of a downloadable game */
    JsonObject downloadOf(JsonObject g) {
        JsonObject d = new JsonObject();
        if (g.get("downloadable").getAsInt() == 1) {
            d.addProperty("url", url + "/files/game/" + g.get("gid").getAsInt() + ".zip");
        }
        return d;
    }

    JsonElement gameInfo(Req r) {
        JsonObject g = catalogueGame(r);
        JsonObject d = pick(g, "gname", "gdesc", "ver", "gicon", "divider", "gscreen", "scoreType", "tabList", "payable");
        d.add("gnum", g.get("playcount"));
        d.addProperty("boardNum", 1);
        JsonObject detail = gameDetail(g.get("gid").getAsInt());
        d.add("gguide", detail.get("gguide"));
        d.add("gplaypics", detail.has("gplaypics") ? detail.get("gplaypics") : new JsonArray());
        JsonObject u = userBy("uid", r.s("uid"));
        boolean favourite = u != null && u.has("favourites") && u.getAsJsonArray("favourites").contains(g.get("gid"));
        d.addProperty("isFavourite", favourite ? 1 : 0);
        return d;
    }

    /** a game's board: every player's best score, the best first, length rows from startRank on */
    JsonElement board(Req r) {
        final JsonObject g = catalogueGame(r);
        int gid = g.get("gid").getAsInt();
        final Map<JsonObject, JsonObject> best = new HashMap<JsonObject, JsonObject>();
        List<JsonObject> players = new ArrayList<JsonObject>();
        for (JsonObject u : users) {
            JsonObject s = bestScore(u, gid);
            if (s != null) {
                best.put(u, s);
                players.add(u);
            }
        }
        Collections.sort(players, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                int sa = best.get(a).get("score").getAsInt(), sb = best.get(b).get("score").getAsInt();
                return better(g, sa, sb) ? -1 : better(g, sb, sa) ? 1 : 0;
            }
        });
        int length = r.i("length", BOARD_SIZE);
        int from = r.i("startRank", 1) - 1 + (r.i("page", 1) - 1) * length;
        JsonArray rows = new JsonArray();
        for (int i = Math.max(from, 0); i < Math.min(from + length, players.size()); i++) {
            JsonObject u = players.get(i), row = new JsonObject();
            row.add("uid", u.get("uid"));
            row.add("user", u.get("name"));
            row.add("avatar", u.get("avatar"));
            row.add("score", best.get(u).get("score"));
            row.add("date", best.get(u).get("date"));
            rows.add(row);
        }
        JsonObject d = new JsonObject();
        d.addProperty("boardInfoList", rows.size() == 0 ? "" : gson.toJson(rows));
        d.add("divider", g.get("divider"));
        return d;
    }

    /** keeps the game among the user's favourites; answers its download when it has one */
    JsonElement addFavourite(Req r) {
        JsonObject u = user(r);
        JsonObject g = catalogueGame(r);
        JsonArray favourites = userArray(u, "favourites");
        if (!favourites.contains(g.get("gid"))) {
            favourites.add(g.get("gid"));
        }
        return downloadOf(g);
    }

    JsonElement downloadUrl(Req r) {
        JsonObject d = downloadOf(catalogueGame(r));
        if (!d.has("url")) {
            throw new Fail(FAIL);
        }
        return d;
    }

    JsonElement gameGuide(Req r) {
        JsonObject d = new JsonObject();
        d.add("gguide", gameDetail(catalogueGame(r).get("gid").getAsInt()).get("gguide"));
        return d;
    }

    /** counts a play of a downloaded game while online */
    JsonElement offlinePlay(Req r) {
        JsonObject plays = userMap(user(r), "offlinePlays");
        String gid = String.valueOf(catalogueGame(r).get("gid").getAsInt());
        plays.addProperty(gid, plays.has(gid) ? plays.get(gid).getAsInt() + 1 : 1);
        return new JsonObject();
    }

    /** the board part of a reported score: the user's best score of the game */
    JsonElement keepScore(Req r) {
        JsonObject u = userBy("uid", r.s("uid"));
        if (u == null) {
            throw new Fail(FAIL);
        }
        JsonObject g = catalogueGame(r);
        int score = r.i("score", 0);
        JsonObject s = bestScore(u, g.get("gid").getAsInt());
        if (s == null) {
            s = new JsonObject();
            s.add("gid", g.get("gid"));
            userArray(u, "scores").add(s);
        } else if (!better(g, score, s.get("score").getAsInt())) {
            return new JsonObject();
        }
        s.addProperty("score", score);
        s.addProperty("date", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
        return new JsonObject();
    }

    JsonObject thirdGame(Req r) {
        for (JsonElement t : data.getAsJsonArray("thirdGames")) {
            if (t.getAsJsonObject().get("gid").getAsInt() == r.i("gid", 0)) {
                return t.getAsJsonObject();
            }
        }
        throw new Fail(FAIL);
    }

    /** how the app signs the user in at a third-party game's site, and the script that reads its answers */
    JsonElement checkGameRegister(Req r) {
        JsonObject u = user(r);
        JsonObject t = thirdGame(r);
        String uid = u.get("uid").getAsString(), gid = t.get("gid").getAsString();
        JsonObject d = pick(t, "type", "isGet", "scriptVer", "scriptUrl");
        d.addProperty("md5sum", md5(new File(DATA, t.get("scriptUrl").getAsString().substring(url.length()))));
        d.addProperty("gameUrl", url + "/game/index.html?uid=" + uid + "&gid=" + gid);
        d.addProperty("cookieUrl", url);
        d.addProperty("registerUrl", url + "/third/register?name={username}");
        d.addProperty("username", "gc" + uid);
        d.addProperty("backupName", "gc" + uid + "x");
        JsonObject names = u.has("thirdNames") ? u.getAsJsonObject("thirdNames") : new JsonObject();
        d.addProperty("isRegister", names.has(gid) ? 1 : 0);
        if (names.has(gid)) {
            d.addProperty("loginUrl", url + "/third/login?name=" + names.get(gid).getAsString());
        }
        return d;
    }

    /** the name the user registered at the third-party game's site */
    JsonElement setGameRegister(Req r) {
        JsonObject u = user(r);
        JsonObject t = thirdGame(r);
        if (!thirdSessions.containsKey(r.s("name"))) {
            throw new Fail(FAIL);
        }
        userMap(u, "thirdNames").addProperty(t.get("gid").getAsString(), r.s("name"));
        return new JsonObject();
    }

    static String md5(File f) {
        try {
            return md5(read(new FileInputStream(f)));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static String md5(byte[] content) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("MD5").digest(content)) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** the third-party game's site: /third/register?name= (a new account) and /third/login?name= */
    private HttpHandler thirdParty() {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                String name = new Req(ex).s("name");
                boolean register = ex.getRequestURI().getPath().equals("/third/register");
                JsonObject answer = new JsonObject();
                synchronized (thirdSessions) {
                    if (name == null || name.isEmpty() || register == thirdSessions.containsKey(name)) {
                        answer.addProperty("ok", 0);
                        answer.addProperty("msg", register ? "name taken" : "no such account");
                    } else {
                        String session = UUID.randomUUID().toString().replace("-", "");
                        thirdSessions.put(name, session);
                        answer.addProperty("ok", 1);
                        answer.addProperty("session", session);
                    }
                }
                send(ex, 200, "application/json; charset=utf-8", gson.toJson(answer).getBytes(UTF_8));
            }
        };
    }

    // ---- user: personal centre (profile head, favourites, achievements, avatar, medals, profile, feedback, invite)
    // A user's state: "favourites" (gids, in the order added), "scores" (best score of each game played:
    // gid, score, date "yyyy-MM-dd HH:mm:ss"), "challengeWins"; medals come from the scores and the
    // thresholds in "medals"; an invitee's "invitedBy" holds the inviter's uid.

    static final int USER_PAGE = 10;
    static final String[] MEDALS = {"copper", "silver", "gold"}, SEXES = {"", "男", "女"};
    /** the feedback user/suggestion received: uid, type, content */
    public final List<JsonObject> suggestions = new ArrayList<JsonObject>();
    /** the avatars user/updateavatar received, by the path they are served at */
    final Map<String, byte[]> avatars = new HashMap<String, byte[]>();

    /** the user of the request's uid (these requests send no token) */
    JsonObject uidUser(Req r) {
        JsonObject u = userBy("uid", r.s("uid"));
        if (u == null) {
            throw new Fail(FAIL);
        }
        return u;
    }

    static List<JsonObject> scores(JsonObject u) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        if (u.has("scores")) {
            for (JsonElement s : u.getAsJsonArray("scores")) {
                list.add(s.getAsJsonObject());
            }
        }
        return list;
    }

    /** whether score a beats score b in the game (the lower wins for scoreType 2) */
    boolean beats(int gid, int a, int b) {
        return games.get(gid).get("scoreType").getAsInt() == 2 ? a < b : a > b;
    }

    /** the medal a best score earns: 0 none, 1 copper, 2 silver, 3 gold */
    int medal(JsonObject score) {
        int gid = score.get("gid").getAsInt(), medal = 0;
        for (JsonElement m : data.getAsJsonArray("medals")) {
            if (m.getAsJsonObject().get("gid").getAsInt() == gid) {
                for (int i = 0; i < MEDALS.length; i++) {
                    if (!beats(gid, m.getAsJsonObject().get(MEDALS[i]).getAsInt(), score.get("score").getAsInt())) {
                        medal = i + 1;
                    }
                }
            }
        }
        return medal;
    }

    /** the games the user holds a medal of (the given one, or any for 0), every value a string */
    JsonArray medalGames(JsonObject u, int only) {
        JsonArray list = new JsonArray();
        for (JsonObject s : scores(u)) {
            int medal = medal(s);
            if (medal > 0 && (only == 0 || medal == only)) {
                JsonObject g = new JsonObject();
                for (Map.Entry<String, JsonElement> e : pick(games.get(s.get("gid").getAsInt()),
                        "gicon", "gscreen", "gdesc", "gname", "gid", "divider", "ver").entrySet()) {
                    g.addProperty(e.getKey(), e.getValue().getAsString());
                }
                g.addProperty("medal", String.valueOf(medal));
                list.add(g);
            }
        }
        return list;
    }

    /** [copper, silver, gold] */
    JsonArray medalCounts(JsonObject u) {
        int[] counts = new int[MEDALS.length + 1];
        for (JsonObject s : scores(u)) {
            counts[medal(s)]++;
        }
        JsonArray medal = new JsonArray();
        for (int i = 1; i < counts.length; i++) {
            medal.add(counts[i]);
        }
        return medal;
    }

    static JsonArray page(List<? extends JsonElement> all, int page) {
        JsonArray list = new JsonArray();
        for (int i = Math.max(0, (page - 1) * USER_PAGE); i < Math.min(page * USER_PAGE, all.size()); i++) {
            list.add(all.get(i));
        }
        return list;
    }

    JsonElement personalCenter(Req r) {
        JsonObject u = uidUser(r);
        JsonObject d = pick(u, "avatar", "coins");
        d.add("userName", u.get("name"));
        d.addProperty("gamePlayed", scores(u).size());
        d.add("lvName", level(u).get("lvName"));
        d.add("lvPic", level(u).get("lvPic"));
        d.addProperty("challengeWins", String.valueOf(u.has("challengeWins") ? u.get("challengeWins").getAsInt() : 0));
        d.add("medal", medalCounts(u));
        return d;
    }

    /** the user's favourite games, the latest first */
    JsonElement favouriteList(Req r) {
        JsonObject u = uidUser(r);
        List<JsonObject> list = new ArrayList<JsonObject>();
        if (u.has("favourites")) {
            for (JsonElement gid : u.getAsJsonArray("favourites")) {
                list.add(0, game(games.get(gid.getAsInt())));
            }
        }
        return page(list, r.i("page", 1));
    }

    /** the user's best scores, the latest first, with their rank among all players of the game */
    JsonElement achievements(Req r) {
        List<JsonObject> mine = scores(uidUser(r));
        Collections.sort(mine, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return b.get("date").getAsString().compareTo(a.get("date").getAsString());
            }
        });
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonObject s : mine) {
            int gid = s.get("gid").getAsInt(), rank = 1;
            for (JsonObject other : users) {
                for (JsonObject o : scores(other)) {
                    rank += o.get("gid").getAsInt() == gid
                            && beats(gid, o.get("score").getAsInt(), s.get("score").getAsInt()) ? 1 : 0;
                }
            }
            JsonObject a = pick(games.get(gid), "gid", "gname", "gicon", "divider");
            a.add("score", s.get("score"));
            a.addProperty("rank", rank);
            a.add("date", s.get("date"));
            list.add(a);
        }
        JsonObject d = new JsonObject();
        d.add("rankList", page(list, r.i("page", 1)));
        return d;
    }

    /** keeps a base64 PNG as the user's avatar, served from this server */
    JsonElement updateAvatar(Req r) {
        JsonObject u = uidUser(r);
        byte[] png;
        try {
            png = java.util.Base64.getMimeDecoder().decode(r.s("file_base64"));
        } catch (RuntimeException e) {
            throw new Fail(FAIL);
        }
        // Of the eight bytes of the PNG signature, only the first four are compared, though at
        // least eight bytes must be present.
        if (png.length < 8 || png[0] != (byte) 0x89 || png[1] != 'P' || png[2] != 'N' || png[3] != 'G') {
            throw new Fail(FAIL);
        }
        if (avatars.isEmpty()) {
            server.createContext("/avatars/", new HttpHandler() {
                @Override
                public void handle(HttpExchange ex) throws IOException {
                    byte[] body = avatars.get(ex.getRequestURI().getPath());
                    send(ex, body == null ? 404 : 200, "image/png", body == null ? new byte[0] : body);
                }
            });
        }
        String path = "/avatars/" + u.get("uid").getAsInt() + "-" + (avatars.size() + 1) + ".png";
        avatars.put(path, png);
        u.addProperty("avatar", url + path);
        return pick(u, "avatar");
    }

    JsonElement medalCenter(Req r) {
        JsonObject u = uidUser(r);
        JsonObject d = new JsonObject();
        d.add("medalList", medalGames(u, 0));
        d.add("medal", medalCounts(u));
        return d;
    }

    /** the games of one medal (medal 1 copper, 2 silver, 3 gold) */
    JsonElement medalList(Req r) {
        int medal = r.i("medal", 0);
        if (medal < 1 || medal > MEDALS.length) {
            throw new Fail(FAIL);
        }
        List<JsonElement> list = new ArrayList<JsonElement>();
        for (JsonElement g : medalGames(uidUser(r), medal)) {
            list.add(g);
        }
        JsonObject d = new JsonObject();
        d.add("medalList", page(list, r.i("page", 1)));
        return d;
    }

    /** one profile field: type username, gender (男 / 女, kept as sex 1 / 2), birth (yyyy-MM-dd) or signature */
    JsonElement updatePeopleInfo(Req r) {
        JsonObject u = user(r);
        String type = r.s("type"), info = r.s("info");
        if (info == null) {
            throw new Fail(FAIL);
        } else if ("username".equals(type)) {
            u.addProperty("name", info);
        } else if ("gender".equals(type) && java.util.Arrays.asList(SEXES).indexOf(info) > 0) {
            u.addProperty("sex", java.util.Arrays.asList(SEXES).indexOf(info));
        } else if ("birth".equals(type) && info.matches("\\d{4}-\\d{2}-\\d{2}")) {
            u.addProperty("birthday", info);
        } else if ("signature".equals(type)) {
            u.addProperty("signature", info);
        } else {
            throw new Fail(FAIL);
        }
        return new JsonObject();
    }

    /** feedback: type 1 a feature, 2 a problem */
    JsonElement suggestion(Req r) {
        JsonObject u = user(r);
        int type = r.i("type", 0);
        if ((type != 1 && type != 2) || r.s("content") == null) {
            throw new Fail(FAIL);
        }
        JsonObject s = pick(u, "uid");
        s.addProperty("type", type);
        s.addProperty("content", r.s("content"));
        suggestions.add(s);
        return new JsonObject();
    }

    // ---- home: guess exchange, search, hot games, recent games

    /** where each user's guess starts in the list of candidates (by uid); an exchange moves it on */
    final Map<Integer, Integer> guessFrom = new HashMap<Integer, Integer>();

    /** the next guess: the candidates after the ones the user was last shown */
    JsonElement guessList(Req r) {
        JsonObject u = userBy("uid", r.s("uid"));
        if (u != null) {
            int uid = u.get("uid").getAsInt();
            guessFrom.put(uid, (guessFrom.containsKey(uid) ? guessFrom.get(uid) : 0) + GUESS_SIZE);
        }
        JsonObject d = new JsonObject();
        d.add("guessList", guess(u));
        return d;
    }

    /** the games whose name or one of whose tabs holds the keyword */
    JsonElement searchGame(Req r) {
        String keyword = r.s("keyword");
        JsonArray list = new JsonArray();
        for (JsonObject g : games.values()) {
            boolean found = keyword != null && g.get("gname").getAsString().contains(keyword);
            for (JsonElement tab : g.getAsJsonArray("tabList")) {
                found |= keyword != null && tab.getAsString().contains(keyword);
            }
            if (found) {
                list.add(game(g));
            }
        }
        return list;
    }

    /** the whole catalogue by playcount */
    JsonElement moreMostList(Req r) {
        JsonObject d = new JsonObject();
        d.add("mostList", most(games.size()));
        return d;
    }

    /** the signed-in user's recent games, the latest first */
    JsonElement recentList(Req r) {
        JsonArray list = new JsonArray();
        for (int gid : recentGids(user(r))) {
            list.add(game(games.get(gid)));
        }
        return list;
    }


    // ---- pk: the challenge tab. A challenge holds its sender's bounty until someone beats its score;
    // an acceptor reserves it (acceptpkv2), the game page reports the acceptor's scores with its tid
    // (leaderboard/sendscore) and closepkv2 settles the best of them: the winner gains talent, the
    // loser loses some, and the bounty goes to the acceptor (the challenge ends) or from the acceptor
    // to the sender. An invitation is a challenge with a uidB, answered once. Results feed the
    // history, the win ratio, the unread counts and the talent board.

    static final int PK_PAGE = 5, BOARD_PAGE = 10, PK_GAMES = 4, WIN_TALENT = 10, LOSE_TALENT = 5,
            SIMILAR_TALENT = 50, SENDS_PER_DAY = 10;

    JsonArray challenges() {
        return data.getAsJsonArray("challenges");
    }

    JsonArray pkResults() {
        return data.getAsJsonArray("pkResults");
    }

    static String now(String pattern) {
        return new java.text.SimpleDateFormat(pattern).format(new java.util.Date());
    }

    static int n(JsonObject o, String key) {
        return o.get(key).getAsInt();
    }

    /** adds to a user's coins or talent; talent stays at 0 or above */
    static void add(JsonObject u, String key, int amount) {
        u.addProperty(key, key.equals("talent") ? Math.max(0, n(u, key) + amount) : n(u, key) + amount);
    }

    JsonObject challenge(int tid) {
        for (JsonElement c : challenges()) {
            if (n(c.getAsJsonObject(), "tid") == tid) {
                return c.getAsJsonObject();
            }
        }
        return null;
    }

    /** the open challenge that uid is playing: reserved by uid, or an invitation to uid */
    JsonObject playing(int uid, int tid) {
        JsonObject c = challenge(tid);
        if (c == null || c.has("closed") || !(c.has("activeUid") && n(c, "activeUid") == uid
                || c.has("uidB") && n(c, "uidB") == uid)) {
            return null;
        }
        return c;
    }

    /** whether score beats than; for scoreType 2 (times) the lower wins */
    boolean beats(JsonObject c, int score, int than) {
        return n(games.get(n(c, "gid")), "scoreType") == 2 ? score < than : score > than;
    }

    /** the results that count for uid, newest first: played ones, and declined invitations they sent */
    List<JsonObject> results(int uid, boolean played) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (int i = pkResults().size() - 1; i >= 0; i--) {
            JsonObject res = pkResults().get(i).getAsJsonObject();
            boolean giveup = n(res, "giveup") == 1;
            if (n(res, "uidA") == uid && !(played && giveup) || n(res, "uidB") == uid && !giveup) {
                list.add(res);
            }
        }
        return list;
    }

    static boolean won(JsonObject res, int uid) {
        return (n(res, "uidA") == uid) == (n(res, "awins") == 1);
    }

    /** winCount, totalCount and coins of a user */
    JsonObject pkRecord(JsonObject u) {
        int uid = n(u, "uid"), wins = 0;
        List<JsonObject> played = results(uid, true);
        for (JsonObject res : played) {
            wins += won(res, uid) ? 1 : 0;
        }
        JsonObject d = new JsonObject();
        d.addProperty("winCount", wins);
        d.addProperty("totalCount", played.size());
        d.addProperty("coins", n(u, "coins"));
        return d;
    }

    int sent(JsonObject u, String day) {
        int count = 0;
        for (JsonElement c : challenges()) {
            JsonObject o = c.getAsJsonObject();
            count += n(o, "uid") == n(u, "uid") && o.get("time").getAsString().startsWith(day) ? 1 : 0;
        }
        return count;
    }

    static JsonArray page(List<JsonObject> list, int page, int size) {
        JsonArray a = new JsonArray();
        for (int i = (page - 1) * size; i >= 0 && i < Math.min(page * size, list.size()); i++) {
            a.add(list.get(i));
        }
        return a;
    }

    /**
     * Open public challenges, newest first; typeFilter is a tab's place in tabs (0 = all), isSimilar
     * keeps senders within SIMILAR_TALENT; isTutorial while the user has accepted none, and then
     * the user's own challenges stay out, so that the first row can be taken.
     */
    JsonElement pkList(Req r) {
        JsonObject u = userBy("uid", r.s("uid"));
        if (u == null) {
            throw new Fail(FAIL);
        }
        boolean accepted = false;
        for (JsonObject res : results(n(u, "uid"), true)) {
            accepted |= res.get("uidB").equals(u.get("uid"));
        }
        JsonArray tabs = data.getAsJsonArray("tabs");
        int type = r.i("typeFilter", 0);
        JsonElement tab = type > 0 ? tabs.get(type - 1).getAsJsonObject().get("name") : null;
        List<JsonObject> rows = new ArrayList<JsonObject>();
        for (int i = challenges().size() - 1; i >= 0; i--) {
            JsonObject c = challenges().get(i).getAsJsonObject();
            JsonObject g = games.get(n(c, "gid"));
            JsonObject a = userBy("uid", c.get("uid").getAsString());
            if (c.has("closed") || c.has("uidB") || !accepted && a == u || tab != null && !g.getAsJsonArray("tabList").contains(tab)
                    || r.i("isSimilar", 0) == 1 && Math.abs(n(a, "talent") - n(u, "talent")) > SIMILAR_TALENT) {
                continue;
            }
            JsonObject row = game(g);
            for (String key : new String[] {"tid", "uid", "score", "words", "coins", "time"}) {
                row.add(key, c.get(key));
            }
            row.add("userName", a.get("name"));
            row.add("avatar", a.get("avatar"));
            row.add("expert", a.get("talent"));
            int bounty = n(c, "coins");
            row.addProperty("color", bounty >= 100 ? "255,96,96" : bounty >= 10 ? "247,249,0" : "255,255,255");
            row.addProperty("activated", c.has("activeUid") ? 1 : 0);
            if (c.has("activeUid")) {
                row.add("userNameB", userBy("uid", c.get("activeUid").getAsString()).get("name"));
            }
            rows.add(row);
        }
        JsonObject d = pkRecord(u);
        d.add("expert", u.get("talent"));
        d.addProperty("isTutorial", accepted ? "0" : "1");
        JsonArray types = new JsonArray();
        for (int i = 0; i <= tabs.size(); i++) {
            JsonObject t = new JsonObject();
            t.addProperty("typeName", i == 0 ? "全部" : tabs.get(i - 1).getAsJsonObject().get("name").getAsString());
            t.addProperty("typeId", String.valueOf(i));
            types.add(t);
        }
        d.add("typeList", types);
        d.add("pkList", page(rows, r.i("page", 1), PK_PAGE));
        return d;
    }

    JsonElement refreshPkPage(Req r) {
        JsonObject u = user(r);
        JsonObject d = pkRecord(u);
        d.addProperty("expert", u.get("talent").getAsString());
        return d;
    }

    /** results the user has not listed in the history yet, invitations not listed yet */
    JsonElement unreadNum(Req r) {
        JsonObject u = user(r);
        int results = 0, invites = 0;
        for (JsonElement res : pkResults()) {
            results += res.getAsJsonObject().getAsJsonArray("unread").contains(u.get("uid")) ? 1 : 0;
        }
        for (JsonElement c : challenges()) {
            JsonObject o = c.getAsJsonObject();
            invites += o.has("uidB") && o.get("uidB").equals(u.get("uid")) && !o.has("closed") && !o.has("seen") ? 1 : 0;
        }
        JsonObject d = new JsonObject();
        d.addProperty("unreadChallengeNum", results);
        d.addProperty("unreadInviteNum", invites);
        return d;
    }

    static JsonObject change(int talent, int coins) {
        JsonObject c = new JsonObject();
        c.addProperty("expertChange", talent);
        c.addProperty("coinChange", coins);
        return c;
    }

    /** reserves the challenge for the user; asks first (isAlert 1) when the bounty is over half their coins */
    JsonElement acceptPk(Req r) {
        JsonObject u = user(r);
        JsonObject c = challenge(r.i("tid", 0));
        int uid = n(u, "uid");
        if (c == null || c.has("closed")) {
            throw new Fail(20001, "这个挑战已经结束了");
        } else if (n(c, "uid") == uid) {
            throw new Fail(20002, "不能应战自己发起的挑战");
        } else if (c.has("activeUid") && n(c, "activeUid") != uid) {
            throw new Fail(20003, "有人正在应战这个挑战，请稍后再来");
        }
        int bounty = n(c, "coins");
        if (bounty > n(u, "coins")) {
            throw new Fail(NOT_ENOUGH_COIN);
        }
        boolean alert = !"0".equals(r.s("isAlert")) && bounty * 2 > n(u, "coins");
        JsonObject d = new JsonObject();
        d.add("winChange", change(WIN_TALENT, bounty));
        d.add("loseChange", change(LOSE_TALENT, bounty));
        d.addProperty("isAlert", alert ? 1 : 0);
        d.addProperty("words", alert ? "赏金" + bounty + "巴朵币超过了你金币的一半，输了就会失去，确定应战吗？" : "");
        if (!alert) {
            c.addProperty("activeUid", uid);
            c.remove("best");
        }
        return d;
    }

    /** the PK part of a reported score: the best score of the challenge being played (tid) */
    JsonElement sendScore(Req r) {
        keepScore(r);
        JsonObject c = playing(r.i("uid", 0), r.i("tid", 0));
        int score = r.i("score", 0);
        if (c != null && (!c.has("best") || beats(c, score, n(c, "best")))) {
            c.addProperty("best", score);
        }
        return new JsonObject();
    }

    /** settles the challenge the user played; with no score reported nothing changes */
    JsonElement closePk(Req r) {
        JsonObject u = user(r);
        int uid = n(u, "uid");
        JsonObject c = playing(uid, r.i("tid", 0));
        if (c == null) {
            throw new Fail(20005, "没有进行中的挑战");
        }
        c.remove("activeUid");
        if (!c.has("best")) {
            return change(0, 0);
        }
        int best = c.remove("best").getAsInt(), bounty = n(c, "coins");
        boolean win = beats(c, best, n(c, "score"));
        JsonObject a = userBy("uid", c.get("uid").getAsString());
        add(win ? u : a, "talent", WIN_TALENT);
        add(win ? a : u, "talent", -LOSE_TALENT);
        add(u, "coins", win ? bounty : -bounty);
        if (!win) {
            add(a, "coins", bounty);
        }
        if (win || c.has("uidB")) {
            c.addProperty("closed", true);
        }
        pkResults().add(pkResult(c, uid, best, win ? 0 : 1, 0));
        return change(win ? WIN_TALENT : -LOSE_TALENT, win ? bounty : -bounty);
    }

    JsonObject pkResult(JsonObject c, int uidB, int scoreB, int awins, int giveup) {
        JsonObject res = new JsonObject();
        res.addProperty("id", pkResults().size() + 1);
        res.add("tid", c.get("tid"));
        res.add("uidA", c.get("uid"));
        res.addProperty("uidB", uidB);
        res.add("scoreA", c.get("score"));
        res.addProperty("scoreB", scoreB);
        res.addProperty("awins", awins);
        res.addProperty("giveup", giveup);
        res.addProperty("time", now("yyyy-MM-dd HH:mm:ss"));
        JsonArray unread = new JsonArray();
        unread.add(c.get("uid"));
        res.add("unread", unread);
        return res;
    }

    /**
     * The free games to challenge with, most played first, PK_GAMES - 1 at a time (needRandom=1 moves
     * on to the next ones), and last a random one of the others (the app shows it as the random game).
     */
    JsonElement pkGameList(Req r) {
        JsonObject u = user(r);
        List<JsonObject> free = new ArrayList<JsonObject>();
        for (JsonElement g : most(games.size())) {
            if (g.getAsJsonObject().get("payable").getAsString().equals("0")) {
                free.add(g.getAsJsonObject());
            }
        }
        int batch = (u.has("pkBatch") ? n(u, "pkBatch") : 0) + r.i("needRandom", 0);
        u.addProperty("pkBatch", batch);
        JsonArray list = new JsonArray();
        for (int i = 0; i < PK_GAMES - 1; i++) {
            list.add(free.get((batch * (PK_GAMES - 1) + i) % free.size()));
        }
        List<JsonObject> others = new ArrayList<JsonObject>(free);
        others.removeAll(list.asList());
        list.add(others.get(new java.util.Random().nextInt(others.size())));
        int today = sent(u, now("yyyy-MM-dd"));
        JsonObject d = new JsonObject();
        d.add("pkList", list);
        d.addProperty("forbidden", today >= SENDS_PER_DAY ? 1 : 0);
        d.addProperty("words", "今天已经发起了" + today + "个挑战，明天再来吧");
        d.add("coins", u.get("coins"));
        d.add("defaultWords", data.getAsJsonObject("pk").get("defaultWords"));
        d.addProperty("isTutorial", sent(u, "") == 0 ? "1" : "0");
        return d;
    }

    /** a new challenge with the best score of a game; its bounty leaves the sender's coins */
    JsonElement generate(Req r) {
        JsonObject u = userBy("uid", r.s("uid"));
        if (u == null || !games.containsKey(r.i("gid", 0))) {
            throw new Fail(FAIL);
        }
        int bounty = r.i("coins", 0);
        if (sent(u, now("yyyy-MM-dd")) >= SENDS_PER_DAY) {
            throw new Fail(20004, "今天发起的挑战太多了，明天再来吧");
        } else if (bounty > n(u, "coins")) {
            throw new Fail(NOT_ENOUGH_COIN);
        }
        add(u, "coins", -bounty);
        pkToday(n(u, "uid"));
        JsonObject c = new JsonObject();
        c.addProperty("tid", n(challenges().get(challenges().size() - 1).getAsJsonObject(), "tid") + 1);
        c.add("uid", u.get("uid"));
        c.addProperty("gid", r.i("gid", 0));
        c.addProperty("score", r.i("score", 0));
        c.addProperty("words", r.s("words") != null ? r.s("words")
                : data.getAsJsonObject("pk").get("defaultWords").getAsString());
        c.addProperty("coins", bounty);
        c.addProperty("time", now("yyyy-MM-dd HH:mm:ss"));
        if (r.i("needInvite", 0) == 1) {
            c.addProperty("uidB", r.i("uidB", 0));
        }
        challenges().add(c);
        JsonObject d = new JsonObject();
        d.add("tid", c.get("tid"));
        return d;
    }

    /** the season's prize tier for a rank (rank 0: none) */
    JsonObject prize(int rank) {
        for (JsonElement p : data.getAsJsonObject("pk").getAsJsonArray("prizes")) {
            if (rank > 0 && rank <= n(p.getAsJsonObject(), "rank")) {
                return p.getAsJsonObject();
            }
        }
        return null;
    }

    /** the tier just above a rank's (rank 0: the lowest tier) */
    JsonObject nextPrize(int rank) {
        JsonObject next = null;
        for (JsonElement p : data.getAsJsonObject("pk").getAsJsonArray("prizes")) {
            if (rank == 0 || n(p.getAsJsonObject(), "rank") < rank) {
                next = p.getAsJsonObject();
            }
        }
        return next;
    }

    /** users who have played a PK by talent, highest first; the season ends with the month */
    JsonElement ladderBoard(Req r) {
        List<JsonObject> ranked = new ArrayList<JsonObject>();
        for (JsonObject u : users) {
            if (!results(n(u, "uid"), true).isEmpty()) {
                ranked.add(u);
            }
        }
        Collections.sort(ranked, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return n(b, "talent") != n(a, "talent") ? n(b, "talent") - n(a, "talent") : n(a, "uid") - n(b, "uid");
            }
        });
        List<JsonObject> rows = new ArrayList<JsonObject>();
        for (JsonObject u : ranked) {
            JsonObject row = pick(u, "uid", "name", "avatar");
            row.addProperty("rank", String.valueOf(rows.size() + 1));
            row.addProperty("expert", u.get("talent").getAsString());
            JsonObject record = pkRecord(u);
            row.addProperty("percent", Math.round(100f * n(record, "winCount") / n(record, "totalCount")) + "%");
            rows.add(row);
        }
        JsonObject me = userBy("uid", r.s("uid"));
        if (me == null) {
            throw new Fail(FAIL);
        }
        int rank = ranked.indexOf(me) + 1;
        JsonObject now = prize(rank), next = nextPrize(rank);
        JsonObject my = pick(me, "uid", "name", "avatar");
        my.addProperty("expert", me.get("talent").getAsString());
        my.addProperty("rank", rank);
        my.addProperty("words1", now == null ? "暂时没有奖品" : "当前可得：<font color=\"#fff660\">" + now.get("prize").getAsString() + "</font>");
        my.addProperty("words2", next == null ? "" : "进入前" + n(next, "rank") + "名可得：<font color=\"#fff660\">" + next.get("prize").getAsString() + "</font>");
        java.util.Calendar end = java.util.Calendar.getInstance();
        end.set(java.util.Calendar.DAY_OF_MONTH, end.getActualMaximum(java.util.Calendar.DAY_OF_MONTH));
        JsonObject d = new JsonObject();
        d.add("boardList", page(rows, r.i("page", 1), BOARD_PAGE));
        d.add("myRank", my);
        d.add("season", data.getAsJsonObject("pk").get("season"));
        d.add("prizeImg", data.getAsJsonObject("pk").get("prizeImg"));
        d.addProperty("nextPrize", next == null ? "" : next.get("prize").getAsString());
        d.addProperty("nextPrizeRank", next == null ? "" : next.get("rank").getAsString());
        d.addProperty("seasonEndTime", new java.text.SimpleDateFormat("yyyy-MM-dd").format(end.getTime()) + " 23:59:59");
        return d;
    }

    /** open invitations to the user, newest first; listing them marks them seen */
    JsonElement inviteList(Req r) {
        JsonObject u = user(r);
        List<JsonObject> rows = new ArrayList<JsonObject>();
        for (int i = challenges().size() - 1; i >= 0; i--) {
            JsonObject c = challenges().get(i).getAsJsonObject();
            if (c.has("uidB") && c.get("uidB").equals(u.get("uid")) && !c.has("closed")) {
                JsonObject a = userBy("uid", c.get("uid").getAsString());
                JsonObject row = game(games.get(n(c, "gid")));
                for (String key : new String[] {"tid", "time"}) {
                    row.add(key, c.get(key));
                }
                row.add("uidA", c.get("uid"));
                row.add("scoreA", c.get("score"));
                row.add("userNameA", a.get("name"));
                row.add("avatar", a.get("avatar"));
                rows.add(row);
                c.addProperty("seen", true);
            }
        }
        JsonObject d = new JsonObject();
        d.add("inviteList", page(rows, r.i("page", 1), PK_PAGE));
        return d;
    }

    /** declines an invitation: it ends, and its sender finds the refusal in the history */
    JsonElement giveUp(Req r) {
        JsonObject c = challenge(r.i("tid", 0));
        int uid = r.i("uid", 0);
        if (c == null || c.has("closed") || !c.has("uidB") || n(c, "uidB") != uid) {
            throw new Fail(20005, "没有这个邀请");
        }
        c.addProperty("closed", true);
        pkResults().add(pkResult(c, uid, 0, 1, 1));
        return new JsonObject();
    }

    /** the user's results, newest first, as the user sees them; listing them marks them read */
    JsonElement pkHistory(Req r) {
        JsonObject u = user(r);
        int uid = n(u, "uid");
        List<JsonObject> rows = new ArrayList<JsonObject>();
        for (JsonObject res : results(uid, false)) {
            boolean giveup = n(res, "giveup") == 1, won = won(res, uid);
            JsonObject other = userBy("uid", res.get(n(res, "uidA") == uid ? "uidB" : "uidA").getAsString());
            JsonObject row = new JsonObject();
            row.addProperty("tid", res.get("tid").getAsString());
            row.addProperty("ouid", other.get("uid").getAsString());
            row.addProperty("ko", res.get("id").getAsString());
            row.add("userName", other.get("name"));
            row.add("avatar", other.get("avatar"));
            row.add("gicon", games.get(n(challenge(n(res, "tid")), "gid")).get("gicon"));
            row.addProperty("text", giveup ? "弃战" : won ? "胜利" : "失败");
            row.addProperty("color", giveup ? "255,255,255" : won ? "243,148,243" : "0,248,255");
            row.addProperty("giveup", giveup ? "1" : "0");
            row.addProperty("wins", won);
            row.add("time", res.get("time"));
            rows.add(row);
        }
        JsonArray shown = page(rows, r.i("page", 1), PK_PAGE);
        for (JsonElement row : shown) {
            for (JsonElement res : pkResults()) {
                if (res.getAsJsonObject().get("id").getAsString().equals(row.getAsJsonObject().get("ko").getAsString())) {
                    res.getAsJsonObject().getAsJsonArray("unread").remove(u.get("uid"));
                }
            }
        }
        JsonObject d = new JsonObject();
        d.add("challengeList", shown);
        return d;
    }

    /** one result (ko) of a challenge (tid) that the user (uid1) took part in */
    JsonElement pkResultDetail(Req r) {
        for (JsonElement e : pkResults()) {
            JsonObject res = e.getAsJsonObject();
            if (res.get("id").getAsString().equals(r.s("ko")) && res.get("tid").getAsString().equals(r.s("tid"))
                    && (res.get("uidA").getAsString().equals(r.s("uid1")) || res.get("uidB").getAsString().equals(r.s("uid1")))) {
                JsonObject c = challenge(n(res, "tid"));
                JsonObject g = games.get(n(c, "gid"));
                JsonObject a = userBy("uid", res.get("uidA").getAsString()), b = userBy("uid", res.get("uidB").getAsString());
                JsonObject info = new JsonObject();
                info.add("uidA", res.get("uidA"));
                info.add("userNameA", a.get("name"));
                info.add("avatarA", a.get("avatar"));
                info.add("scoreA", res.get("scoreA"));
                info.add("userNameB", b.get("name"));
                info.add("avatarB", b.get("avatar"));
                info.add("scoreB", res.get("scoreB"));
                info.add("divider", g.get("divider"));
                info.add("gname", g.get("gname"));
                info.addProperty("Awins", res.get("awins").getAsString());
                JsonObject d = new JsonObject();
                d.add("resultInfo", info);
                return d;
            }
        }
        throw new Fail(FAIL);
    }
}
