// Stand-in for the game store and community server of the app (www.kidsplay.example, www.learnplay.example and the
// other hosts of stubs/hosts) and for the S3 bucket its uploads go to. Not part of the app: compiled with the tests.
package com.alvovan.stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves, on 127.0.0.1 ports 80 and 443, the endpoints the app calls, with state of its own: the users, games, news,
 * sticker packs and publish options of stubs/server-data/data.json, the games of stubs/server-data/games (zipped into
 * .ttb archives on request), logins and tokens, likes and follows, uploads (S3 PUTs and store/api/uploaded/), and the
 * reports it was sent, which tests read through {@link #reports(String)}.
 * Failures answer {"result":"fail","data":"reason"} with HTTP 200, as the app's parsers expect; unknown paths 404.
 */
public class StubServer {

    public static final String DIR = System.getProperty("stubserver.dir", "stubs");
    public static final String STORE_PASSWORD = "stubserver";
    private static final String MEDIA = "https://www.kidsplay.example/media/";
    private static final String NO_PURCHASE = "No reciept or subscription found";
    private static final int SEARCH_PAGE = 20;
    private static StubServer msInstance;

    /** One report the app sent: its kind (albumPlayed, albumScore, sticker, albumReport, purchase, gcm, s3), the user
     * name when the request carried a valid token, and the request's parameters. */
    public static class Report {
        public final String kind;
        public final String user;
        public final Map<String, String> params;

        Report(String kind, String user, Map<String, String> params) {
            this.kind = kind;
            this.user = user;
            this.params = params;
        }

        @Override
        public String toString() {
            return kind + " " + user + " " + params;
        }
    }

    static class User {
        int user_pk, rank, plays_count, feed_unread, followers;
        long facebook_id;
        boolean certified;
        String username, password, email, first_name, last_name, picture, bio, cover_photo, user_type;
        String old_token, new_token;
        List<JsonObject> permissions = new ArrayList<>();
        Set<String> liked = new LinkedHashSet<>();
        Set<Integer> follows = new LinkedHashSet<>();
    }

    static class Game {
        int store_pk, pk, author_pk;
        long likes_count, play_count, rank;
        float price;
        boolean is_free, is_public, editable;
        String unique_id, origin_id, folder, name, description, hash, version, apple_product_id;
        String download, share_image; // set for uploaded games: their S3 addresses
    }

    static class Data {
        List<User> users;
        List<Game> games;
        String news_url;
        JsonElement news, sticker_packs, publish_options;
    }

    private final Gson mGson = new Gson();
    private final File mDataDir = new File(DIR, "server-data");
    private final Data mData;
    private final String mBucket;
    private final Map<String, User> mTokens = new LinkedHashMap<>();
    private final Map<String, byte[]> mS3 = new LinkedHashMap<>();
    private final List<Report> mReports = new ArrayList<>();
    private final Set<String> mPaidTokens = new HashSet<>();
    private final SecureRandom mRandom = new SecureRandom();
    private ExecutorService mExecutor;
    private HttpServer mHttp;
    private HttpsServer mHttps;
    private ServerSocket mS3Socket;

    private StubServer() throws IOException {
        try (Reader reader = new InputStreamReader(new FileInputStream(new File(mDataDir, "data.json")), StandardCharsets.UTF_8)) {
            mData = mGson.fromJson(reader, Data.class);
        }
        String bucket = null;
        for (JsonElement path : mData.publish_options.getAsJsonObject().getAsJsonArray("paths")) {
            if (path.getAsJsonObject().get("id").getAsString().equals("publish_bucket"))
                bucket = path.getAsJsonObject().get("title").getAsString();
        }
        mBucket = bucket;
    }

    /** Starts the server once per JVM (later calls return the running one); one another Robolectric sandbox (its
     * own copy of this class) runs is stopped first, so that the reports read here are the ones received. */
    public static synchronized StubServer start() {
        if (msInstance == null) {
            try {
                if (System.getProperties().get("stubserver.stop") instanceof Runnable)
                    ((Runnable) System.getProperties().get("stubserver.stop")).run();
                StubServer server = new StubServer();
                server.bind();
                msInstance = server;
                System.getProperties().put("stubserver.stop", (Runnable) StubServer::stop);
            } catch (Exception e) {
                throw new IllegalStateException("StubServer could not start", e);
            }
        }
        return msInstance;
    }

    /** Stops the server; the next start() begins again from the data files. */
    public static synchronized void stop() {
        if (msInstance != null) {
            msInstance.mHttp.stop(0);
            msInstance.mHttps.stop(0);
            try {
                msInstance.mS3Socket.close();
            } catch (IOException e) {
                // already closed
            }
            msInstance.mExecutor.shutdownNow();
            msInstance = null;
        }
    }

    /** The reports of that kind received since start(), oldest first (all of them when kind is null). */
    public static synchronized List<Report> reports(String kind) {
        List<Report> result = new ArrayList<>();
        if (msInstance != null) {
            synchronized (msInstance) {
                for (Report report : msInstance.mReports)
                    if (kind == null || kind.equals(report.kind))
                        result.add(report);
            }
        }
        return result;
    }

    /** For tests only: a purchase token of a paid order, which validate_google_purchase accepts from now on. */
    public static void registerPaidPurchaseTokenForTest(String token) {
        StubServer server = start();
        synchronized (server) {
            server.mPaidTokens.add(token);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("StubServer listening on 127.0.0.1:80 and :443 (S3 bucket on 127.0.0.2:443), data in " + new File(DIR).getAbsolutePath());
        Thread.currentThread().join(); // its own threads are daemons
    }

    private void bind() throws Exception {
        mExecutor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "StubServer");
            thread.setDaemon(true);
            return thread;
        });
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(DIR, "server.jks"))) {
            keyStore.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, STORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        mHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        mHttps = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        mHttps.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer server : new HttpServer[]{mHttp, mHttps}) {
            server.createContext("/", this::handle);
            server.setExecutor(mExecutor);
        }
        // started on a daemon thread, the servers' dispatcher threads are daemons too: they don't keep the JVM alive
        mExecutor.submit(() -> {
            mHttp.start();
            mHttps.start();
        }).get();
        mS3Socket = ssl.getServerSocketFactory().createServerSocket(443, 50, InetAddress.getByName("127.0.0.2"));
        mExecutor.execute(() -> {
            while (!mS3Socket.isClosed()) {
                try {
                    Socket socket = mS3Socket.accept();
                    mExecutor.execute(() -> s3(socket));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            byte[] body = exchange.getRequestBody().readAllBytes();
            Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
            Map<String, String> params = new LinkedHashMap<>(query);
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (text.startsWith("{")) {
                for (Map.Entry<String, JsonElement> entry : new JsonParser().parse(text).getAsJsonObject().entrySet())
                    params.put(entry.getKey(), entry.getValue().isJsonPrimitive() ? entry.getValue().getAsString() : null);
            } else if (method.equals("POST")) {
                params.putAll(parseForm(text));
            }
            // the user's token: in the query (uploads, descriptions) or in the TINYTOKEN header (the app's other calls)
            String token = query.containsKey("token") ? query.get("token") : exchange.getRequestHeaders().getFirst("TINYTOKEN");
            Object answer;
            synchronized (this) {
                User me = token == null ? null : mTokens.get(token);
                if (path.startsWith("/community/") || path.startsWith("/games/facebookConnect")) {
                    answer = community(path, params, me, text.startsWith("{"));
                } else if (path.startsWith("/store/")) {
                    answer = store(path, params, me);
                } else if (path.startsWith("/reports/")) {
                    answer = reports(path, params, me);
                } else if (path.startsWith("/api/image_search")) {
                    answer = imageSearch(params.getOrDefault("q", ""), Integer.parseInt(params.getOrDefault("offset", "0")));
                } else if (path.startsWith("/media/") || path.equals("/sample/game.ttb")) {
                    answer = media(path);
                } else {
                    answer = null;
                }
            }
            byte[] bytes = answer instanceof byte[] ? (byte[]) answer
                    : answer == null ? json(fail("not_found")) : answer instanceof String ? ((String) answer).getBytes(StandardCharsets.UTF_8) : json(answer);
            String type = answer instanceof byte[] ? contentType(path) : answer instanceof String ? "text/xml; charset=utf-8" : "application/json; charset=utf-8";
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length);
            exchange.getResponseBody().write(bytes);
        } catch (RuntimeException e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    // ---------------------------------------------------------------- community: login, profiles, likes, follows

    private Object community(String path, Map<String, String> params, User me, boolean jsonBody) {
        Matcher m;
        if (path.matches("/community/api/login/?")) {
            String auth = String.valueOf(params.get("auth"));
            User user = null;
            for (User each : mData.users)
                if (auth.equalsIgnoreCase(each.username) || auth.equalsIgnoreCase(each.email))
                    user = each;
            if (user == null || !user.password.equals(params.get("password"))) {
                // the form login (RequestsManager.login) reads data as a number: 0 unknown user, 1 wrong password
                return jsonBody ? fail(user == null ? "incorrect_username" : "incorrect_password") : fail(user == null ? 0 : 1);
            }
            return ok(profile(login(user), true));
        }
        if (path.matches("/community/api/google_connect/?|/games/facebookConnect/?")) {
            User user = null;
            for (User each : mData.users)
                if (each.email != null && each.email.equalsIgnoreCase(params.get("email")))
                    user = each;
            if (user == null) {
                user = new User();
                user.user_pk = nextUserPk();
                user.email = params.get("email");
                user.username = params.getOrDefault("username", String.valueOf(user.email).replaceFirst("@.*", ""));
                user.first_name = params.get("first_name");
                user.last_name = params.get("last_name");
                user.picture = params.getOrDefault("picture", "");
                user.bio = params.getOrDefault("bio", "");
                user.cover_photo = "";
                user.user_type = "kid";
                mData.users.add(user);
            }
            if (params.containsKey("facebook_id"))
                user.facebook_id = Long.parseLong(params.get("facebook_id"));
            return ok(profile(login(user), true));
        }
        if (path.matches("/community/api/profile/(\\d+)/?")) {
            User user = user(Integer.parseInt(path.split("/")[4]));
            return user == null ? fail("user_not_found") : ok(profile(user, user == me));
        }
        if (path.matches("/community/api/album/?")) {
            Game game = gameByStorePk(params.get("album_store_id"));
            return game == null ? fail("album_not_found") : ok(description(game, me));
        }
        if (path.matches("/community/api/gcm/register/?")) { // sent without token: the device is known by dev_id
            report("gcm", me, params);
            return ok("registered");
        }
        if (me == null)
            return fail("bad_token");
        if (path.matches("/community/api/logout/?")) {
            mTokens.values().removeIf(user -> user == me);
            return ok("logged_out");
        }
        if (path.matches("/community/api/profile/me/?")) {
            // not in the login answers: Gson would make Account Permissions of them, with no product (Permission's
            // fields are named mProduct...); fetchUserInfo reads them by hand, and feed_unread from the top level
            Map<String, Object> profile = profile(me, true);
            profile.put("permissions", me.permissions);
            Map<String, Object> answer = ok(profile);
            answer.put("feed_unread", me.feed_unread);
            return answer;
        }
        if ((m = Pattern.compile("/community/api/profile/(\\d+)/follow/?").matcher(path)).matches()) {
            User author = user(Integer.parseInt(m.group(1)));
            if (author == null)
                return fail("user_not_found");
            boolean unfollow = params.containsKey("unfollow");
            if (unfollow ? me.follows.remove(author.user_pk) : me.follows.add(author.user_pk))
                author.followers += unfollow ? -1 : 1;
            return ok(unfollow ? "unfollowed" : "followed");
        }
        if ((m = Pattern.compile("/community/api/album/(\\d+)/(liked|like)/?").matcher(path)).matches()) {
            Game game = gameByStorePk(m.group(1));
            if (game == null)
                return fail("album_not_found");
            if (m.group(2).equals("liked")) {
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("liked", me.liked.contains(m.group(1)));
                data.put("followed", me.follows.contains(game.author_pk));
                return ok(data);
            }
            boolean unlike = params.containsKey("unlike");
            if (unlike ? me.liked.remove(m.group(1)) : me.liked.add(m.group(1)))
                game.likes_count += unlike ? -1 : 1;
            return ok(unlike ? "unliked" : "liked");
        }
        return null;
    }

    private User login(User user) {
        String token = randomHex(20);
        user.old_token = randomHex(10);
        user.new_token = randomHex(10);
        mTokens.put(token, user);
        return user;
    }

    private Map<String, Object> profile(User user, boolean own) {
        Map<String, Object> profile = author(user, null);
        profile.put("followers_count", user.followers);
        profile.put("following_count", user.follows.size());
        profile.put("liked_albums", new ArrayList<>(user.liked));
        if (own) {
            for (Map.Entry<String, User> entry : mTokens.entrySet())
                if (entry.getValue() == user)
                    profile.put("token", entry.getKey());
            profile.put("old_token", user.old_token);
            profile.put("new_token", user.new_token);
            profile.put("email", user.email);
            profile.put("feed_unread", user.feed_unread);
        }
        return profile;
    }

    private Map<String, Object> author(User user, User me) {
        Map<String, Object> author = new LinkedHashMap<>();
        author.put("user_pk", user.user_pk);
        author.put("username", user.username);
        author.put("first_name", user.first_name);
        author.put("last_name", user.last_name);
        author.put("picture", user.picture);
        author.put("bio", user.bio);
        author.put("cover_photo", user.cover_photo);
        author.put("user_type", user.user_type);
        author.put("rank", user.rank);
        author.put("plays_count", user.plays_count);
        author.put("certified", user.certified);
        author.put("facebook_id", user.facebook_id);
        author.put("is_followed", me != null && me.follows.contains(user.user_pk));
        return author;
    }

    /** The album-store record: DescriptionResponse reads album.fields.author, AuthorResponse album.fields.user. */
    private Map<String, Object> description(Game game, User me) {
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("name", game.name);
        fields.put("author", author(user(game.author_pk), me));
        fields.put("user", fields.get("author"));
        fields.put("description", game.description);
        fields.put("hash", game.hash);
        fields.put("origin_id", game.origin_id);
        fields.put("unique_id", game.unique_id);
        fields.put("version", game.version);
        fields.put("share_image", shareImage(game));
        fields.put("cover_image", shareImage(game));
        Map<String, Object> album = new LinkedHashMap<>();
        album.put("pk", game.pk);
        album.put("fields", fields);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("pk", game.pk);
        data.put("id", game.store_pk);
        data.put("editable", game.editable);
        data.put("is_free", game.is_free);
        data.put("is_public", game.is_public);
        data.put("likes_count", game.likes_count);
        data.put("play_count", game.play_count);
        data.put("price", game.price);
        data.put("rank", game.rank);
        data.put("show_fullscreen_ads", false);
        data.put("show_in_game_ads", false);
        data.put("apple_product_id", game.apple_product_id);
        data.put("album", album);
        return data;
    }

    // ---------------------------------------------------------------- store: downloads, related games, lists, uploads

    private Object store(String path, Map<String, String> params, User me) {
        Matcher m;
        if (path.matches("/store/album_download_path/?")) {
            Game game = null;
            for (Game each : mData.games)
                if (each.unique_id.equals(params.get("unique_id")))
                    game = each;
            if (game == null)
                return fail("album_not_found");
            if (!game.is_free && !hasPermission(me, game.apple_product_id))
                return fail(NO_PURCHASE);
            return ok(game.download != null ? game.download : MEDIA + "games/" + game.store_pk + "/AndroidGame.ttb");
        }
        if ((m = Pattern.compile("/store/api/album/(\\d+)/related/?").matcher(path)).matches()) {
            Set<String> excluded = new HashSet<>(Arrays.asList((params.getOrDefault("played", "") + "," + params.getOrDefault("skipped", "")).split(",")));
            excluded.add(m.group(1));
            List<Object> albums = new ArrayList<>();
            int count = (int) Double.parseDouble(params.getOrDefault("count", "0"));
            for (Game game : mData.games) {
                if (albums.size() < count && game.is_public && !excluded.contains(String.valueOf(game.store_pk))) {
                    Map<String, Object> related = new LinkedHashMap<>();
                    related.put("pk", game.store_pk);
                    related.put("album", description(game, me).get("album"));
                    albums.add(related);
                }
            }
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("albums", albums);
            data.put("url", mData.news_url);
            return ok(data);
        }
        if (path.matches("/store/api/stickers/?"))
            return ok(mData.sticker_packs);
        if (path.matches("/store/api/news/?"))
            return ok(mData.news);
        if (path.matches("/store/api/publish_options/?"))
            return ok(mData.publish_options);
        if (path.matches("/store/api/validate_google_purchase/?")) {
            report("purchase", me, params);
            if (!mPaidTokens.contains(params.get("token")))
                return fail("purchase_not_validated"); // no billing here: only a token a test registered was paid
            JsonObject permission = new JsonObject();
            permission.addProperty("product", params.get("sku"));
            permission.addProperty("remaining_quantity", 0);
            permission.addProperty("remaining_hours", 0);
            if (me == null)
                return ok(List.of(permission));
            me.permissions.add(permission);
            return ok(me.permissions);
        }
        if (path.matches("/store/api/uploaded/?"))
            return uploaded(params, me);
        return null;
    }

    /** store/api/uploaded/: records the game whose files were PUT to the bucket (or updates it when it exists). */
    private Object uploaded(Map<String, String> params, User me) {
        if (me == null)
            return fail("bad_token");
        Game game = null;
        for (Game each : mData.games)
            if (each.unique_id.equals(params.get("uniqueId")))
                game = each;
        String base = "https://" + mBucket + ".s3.amazonaws.com/" + params.get("albumDirectory") + "/";
        if (game == null) {
            if (!mS3.containsKey(params.get("albumDirectory") + "/" + params.get("gamePath")))
                return fail("game_not_uploaded");
            game = new Game();
            for (Game each : mData.games) {
                game.store_pk = Math.max(game.store_pk, each.store_pk + 1);
                game.pk = Math.max(game.pk, each.pk + 1);
            }
            game.unique_id = params.get("uniqueId");
            game.origin_id = params.get("originId");
            game.author_pk = me.user_pk;
            game.is_free = true;
            game.version = "1";
            game.hash = randomHex(4);
            game.apple_product_id = "";
            game.download = base + params.get("gamePath");
            game.share_image = base + params.get("shareImagePath");
            mData.games.add(game);
        } else if (game.author_pk != me.user_pk) {
            return fail("not_the_author");
        }
        game.name = params.get("title");
        game.description = params.get("description");
        game.is_public = "1".equals(params.get("public"));
        game.editable = "1".equals(params.get("editable"));
        return ok(game.store_pk);
    }

    private boolean hasPermission(User me, String product) {
        if (me != null)
            for (JsonObject permission : me.permissions) {
                String owned = permission.get("product").getAsString();
                if (owned.equals(product) || owned.equals("it.alvovan.content.allalbums"))
                    return true;
            }
        return false;
    }

    // ---------------------------------------------------------------- reports

    private Object reports(String path, Map<String, String> params, User me) {
        Matcher m;
        if (path.matches("/reports/api/albumPlayed/?")) {
            Game game = gameByStorePk(params.get("album_store_id"));
            if (game == null)
                return fail("album_not_found");
            game.play_count++;
            report("albumPlayed", me, params);
        } else if (path.matches("/reports/api/albumScore/?")) {
            report("albumScore", me, params);
        } else if ((m = Pattern.compile("/reports/api/sticker/(\\d+)/?").matcher(path)).matches()) {
            params.put("sticker_id", m.group(1));
            report("sticker", me, params);
        } else if ((m = Pattern.compile("/reports/api/album/(\\d+)/([^/]+)/report/?").matcher(path)).matches()) {
            params.put("album_id", m.group(1));
            params.put("version", m.group(2));
            report("albumReport", me, params);
        } else {
            return null;
        }
        return ok("recorded");
    }

    private void report(String kind, User me, Map<String, String> params) {
        mReports.add(new Report(kind, me == null ? null : me.username, new TreeMap<>(params)));
    }

    // ---------------------------------------------------------------- files: media, game archives, image search, S3

    private Object media(String path) {
        Matcher m = Pattern.compile("/media/games/(\\d+)/(AndroidGame\\.ttb|shareImage\\.png)").matcher(path);
        if (path.equals("/sample/game.ttb") || m.matches()) {
            Game game = path.equals("/sample/game.ttb") ? mData.games.get(0) : gameByStorePk(m.group(1));
            if (game == null || game.folder == null)
                return null;
            File folder = new File(mDataDir, "games/" + game.folder);
            return path.endsWith(".png") ? read(new File(folder, "shareImage.png")) : zip(folder);
        }
        File file = new File(mDataDir, path);
        return path.contains("..") || !file.isFile() ? null : read(file);
    }

    /** The .ttb archive of a game: its folder, zipped with the folder's name as the one top directory. */
    private byte[] zip(File folder) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            List<File> files = new ArrayList<>();
            try (var walk = Files.walk(folder.toPath())) {
                walk.filter(Files::isRegularFile).sorted().forEach(p -> files.add(p.toFile()));
            }
            for (File file : files) {
                zip.putNextEntry(new ZipEntry(folder.getName() + "/" + folder.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/')));
                zip.write(read(file));
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /** com.alvovan.lib.websearch.ImageSearch's answer: {@code <images><image url=".." thumbnail=".."/></images>}. */
    private String imageSearch(String query, int offset) {
        StringBuilder xml = new StringBuilder("<images>");
        String[] names = new File(mDataDir, "media/search").list();
        Arrays.sort(names);
        int found = 0;
        for (String name : names) {
            String words = name.replaceFirst("\\.png$", "").replace('_', ' ');
            if (name.endsWith(".png") && !query.isBlank() && words.contains(query.trim().toLowerCase(Locale.ROOT))) {
                if (found >= offset && found < offset + SEARCH_PAGE)
                    xml.append("<image url=\"").append(MEDIA).append("search/").append(name)
                            .append("\" thumbnail=\"").append(MEDIA).append("search/thumbs/").append(name).append("\"/>");
                found++;
            }
        }
        return xml.append("</images>").toString();
    }

    /**
     * The upload bucket, on its own address (127.0.0.2:443, see stubs/hosts) and with a plain socket: the S3 client
     * reads the "ETag" header (the object's MD5, which it checks) by its exact case, and com.sun.net.httpserver would
     * send it as "Etag". PUT keeps the object, GET gives it back; one request per connection.
     */
    private void s3(Socket socket) {
        try (socket) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            String[] request = line(in).split(" ");
            Map<String, String> headers = new LinkedHashMap<>();
            for (String header = line(in); !header.isEmpty(); header = line(in))
                headers.put(header.substring(0, header.indexOf(':')).trim().toLowerCase(Locale.ROOT), header.substring(header.indexOf(':') + 1).trim());
            if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
                out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
            }
            // The body is taken as exactly Content-Length raw bytes and stored as is. When a
            // client sends an aws-chunked streaming upload, S3 strips the chunk framing and
            // signatures before storing the object; this stub keeps them as part of the object.
            byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
            // The key is the whole request path, and the Host header is never read. S3 picks the
            // bucket from the Host (virtual-hosted style) or from the first path segment
            // (path-style). Here any bucket name is accepted, and a path-style request keeps the
            // bucket name inside the stored key.
            String key = URLDecoder.decode(request[1].replaceFirst("\\?.*", "").substring(1), StandardCharsets.UTF_8);
            String status = "200 OK", extra = "";
            synchronized (this) {
                // No signature or Authorization header is checked, so every PUT is stored. S3
                // verifies the request signature and answers 403 when it does not match. Every
                // method other than PUT goes down the GET branch: DELETE does not remove the
                // object, and HEAD gets the body, unlike S3.
                if (request[0].equals("PUT")) {
                    mS3.put(key, body);
                    Map<String, String> params = new TreeMap<>();
                    params.put("key", key);
                    params.put("size", String.valueOf(body.length));
                    mReports.add(new Report("s3", null, params));
                    StringBuilder md5 = new StringBuilder();
                    for (byte b : MessageDigest.getInstance("MD5").digest(body))
                        md5.append(String.format("%02x", b));
                    extra = "ETag: \"" + md5 + "\"\r\n";
                    body = new byte[0];
                } else if (mS3.containsKey(key)) {
                    body = mS3.get(key);
                    // Every GET answers application/octet-stream. S3 instead returns the
                    // Content-Type that was sent with the object's PUT.
                    extra = "Content-Type: application/octet-stream\r\n";
                } else {
                    // The 404 has an empty body. S3 answers a missing key with an XML error
                    // document whose code is NoSuchKey.
                    status = "404 Not Found";
                    body = new byte[0];
                }
            }
            out.write(("HTTP/1.1 " + status + "\r\n" + extra + "Content-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(body);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read())
            if (c != '\r')
                line.append((char) c);
        return line.toString();
    }

    // ---------------------------------------------------------------- helpers

    private Map<String, Object> ok(Object data) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("result", "success");
        answer.put("data", data);
        return answer;
    }

    private Map<String, Object> fail(Object reason) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("result", "fail");
        answer.put("data", reason);
        return answer;
    }

    private byte[] json(Object answer) {
        return mGson.toJson(answer).getBytes(StandardCharsets.UTF_8);
    }

    private User user(int pk) {
        for (User user : mData.users)
            if (user.user_pk == pk)
                return user;
        return null;
    }

    private int nextUserPk() {
        int pk = 1;
        for (User user : mData.users)
            pk = Math.max(pk, user.user_pk + 1);
        return pk;
    }

    private Game gameByStorePk(String storePk) {
        for (Game game : mData.games)
            if (String.valueOf(game.store_pk).equals(storePk))
                return game;
        return null;
    }

    private String shareImage(Game game) {
        return game.share_image != null ? game.share_image : MEDIA + "games/" + game.store_pk + "/shareImage.png";
    }

    private String randomHex(int bytes) {
        byte[] random = new byte[bytes];
        mRandom.nextBytes(random);
        StringBuilder hex = new StringBuilder();
        for (byte b : random)
            hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private static Map<String, String> parseForm(String encoded) {
        Map<String, String> params = new LinkedHashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static byte[] read(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String contentType(String path) {
        return path.endsWith(".png") ? "image/png" : path.endsWith(".plist") ? "text/xml; charset=utf-8"
                : path.endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream";
    }
}
