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
            {"game/getgameinfo", "gameInfo"},
            {"leaderboard/getboard", "board"},
            {"game/getdownloadurl", "downloadUrl"},
            {"game/getgameguide", "gameGuide"},
            {"game/downloadgameextraprocess", "offlinePlay"},
            {"leaderboard/sendscore", "keepScore"},
            {"game/checkgameregister", "checkGameRegister"},
            {"game/setgameregister", "setGameRegister"},
            {"challenge/generate", "generateChallenge"},
    };

    /** the keys of a game that the app reads (Util.setGameData) */
    static final String[] GAME_KEYS = {"gid", "gname", "gscreen", "gdesc", "playcount", "gicon", "ver",
            "divider", "scoreType", "payable", "specialTab", "downloadable"};
    /** profile keys that createuser and binduser take */
    static final String[] PROFILE_KEYS = {"name", "openid", "unionid", "avatar", "city", "province"};
    static final int GUESS_SIZE = 4, MOST_SIZE = 8, PICK_PAGE = 3;

    static final File DATA = new File("stubs/server/data");
    static final Charset UTF_8 = Charset.forName("UTF-8"), LATIN_1 = Charset.forName("ISO-8859-1");

    private final HttpServer server;
    private final String url;
    private final Map<String, Method> routes = new HashMap<String, Method>();
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final byte[] gameZip;

    /** the data file, its "/files/..." paths made into this server's URLs */
    final JsonObject data;
    final List<JsonObject> users = new ArrayList<JsonObject>();
    final Map<Integer, JsonObject> games = new LinkedHashMap<Integer, JsonObject>();
    final Map<String, Integer> tabClicks = new HashMap<String, Integer>();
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

    /** the files under DATA, and the game zip for any catalogue game at /files/game/GID.zip */
    private void file(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Matcher zip = Pattern.compile("/files/game/(\\d+)\\.zip").matcher(path);
        File f = new File(DATA, path);
        byte[] body;
        if (zip.matches() && games.containsKey(Integer.valueOf(zip.group(1)))) {
            body = gameZip;
        } else if (!path.contains("..") && f.isFile()) {
            body = read(new FileInputStream(f));
        } else {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        String ext = path.substring(path.lastIndexOf('.') + 1);
        String type = ext.equals("png") ? "image/png" : ext.equals("html") ? "text/html; charset=utf-8"
                : ext.equals("zip") ? "application/zip" : "text/plain; charset=utf-8";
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
                for (String pair : query.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                                URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    }
                }
            }
            String type = ex.getRequestHeaders().getFirst("Content-Type");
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
        for (int i = 0; i < Math.min(GUESS_SIZE, candidates.size()); i++) {
            list.add(game(candidates.get(i)));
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

    /** how often the app reported a click on the bottom tab */
    public int tabClicks(String tab) {
        Integer clicks = tabClicks.get(tab);
        return clicks == null ? 0 : clicks;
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

    /** a challenge with the user's score of a game, its tid next after the last (challenge mode's own) */
    JsonElement generateChallenge(Req r) {
        JsonObject u = userBy("uid", r.s("uid"));
        JsonObject g = catalogueGame(r);
        if (u == null) {
            throw new Fail(FAIL);
        }
        if (!data.has("challenges")) {
            data.add("challenges", new JsonArray());
        }
        JsonArray challenges = data.getAsJsonArray("challenges");
        JsonObject c = new JsonObject();
        c.addProperty("tid", challenges.size() == 0 ? 1
                : challenges.get(challenges.size() - 1).getAsJsonObject().get("tid").getAsInt() + 1);
        c.add("uid", u.get("uid"));
        c.add("gid", g.get("gid"));
        c.addProperty("score", r.i("score", 0));
        challenges.add(c);
        return pick(c, "tid");
    }

    static String md5(File f) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("MD5").digest(read(new FileInputStream(f)))) {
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
}
