/*
 * Serves data read once into memory, over plain HTTP on the loopback address, whereas Instagram's
 * API is served over HTTPS from Instagram's own hosts.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for Instagram's private API server, which can't be had here: a small HTTP server on this
 * machine's loopback that answers the paths the app calls, computing every answer from the
 * accounts, posts and followers in stubs/instagram.json. Sign-in checks the signed form with the
 * same placeholder key as the app's RequestSigner and the account's password, and opens a session
 * kept in the "sessionid" cookie; every other call needs a live session, or it answers 403
 * login_required. Started by the tests, and by main for the README's start command.
 */
public class InstagramServer {
    private static final String SIGNING_KEY = "YOUR_SIGNING_KEY";
    /**
     * Follower pages hold four users, far fewer than Instagram's, so a handful of followers
     * already spans several pages.
     */
    private static final int FOLLOWERS_PAGE_SIZE = 4;
    private static final Pattern FEED = Pattern.compile("/api/v1/feed/user/(\\d+)/");
    private static final Pattern LIKERS = Pattern.compile("/api/v1/media/([^/]+)/likers/");
    private static final Pattern COMMENTS = Pattern.compile("/api/v1/media/([^/]+)/comments/");
    private static final Pattern FOLLOWERS = Pattern.compile("/api/v1/friendships/(\\d+)/followers/");

    private final Map<Long, JSONObject> accounts = new HashMap<>();
    private final Map<String, JSONObject> posts = new HashMap<>();
    private final List<JSONObject> postOrder = new ArrayList<>();
    private final Map<Long, List<Long>> followers = new ConcurrentHashMap<>();
    private final Map<String, Long> sessions = new ConcurrentHashMap<>();
    private final HttpServer server;

    public InstagramServer(String dataFile, int port) throws IOException, JSONException {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        JSONArray accountList = data.getJSONArray("accounts");
        for (int i = 0; i < accountList.length(); i++) {
            accounts.put(accountList.getJSONObject(i).getLong("pk"), accountList.getJSONObject(i));
        }
        JSONArray postList = data.getJSONArray("posts");
        for (int i = 0; i < postList.length(); i++) {
            posts.put(postList.getJSONObject(i).getString("id"), postList.getJSONObject(i));
            postOrder.add(postList.getJSONObject(i));
        }
        JSONObject follows = data.getJSONObject("followers");
        for (String user : iterable(follows.keys())) {
            followers.put(Long.parseLong(user), new ArrayList<>(longs(follows.getJSONArray(user))));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The follower stops following the user.
     */
    public void unfollow(long followerPk, long userPk) {
        followers.get(userPk).remove(followerPk);
    }

    public boolean hasSession(long pk) {
        return sessions.containsValue(pk);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject body;
        try {
            String path = exchange.getRequestURI().getPath();
            Long user = sessionUser(exchange);
            if (path.equals("/api/v1/accounts/login/") && exchange.getRequestMethod().equals("POST")) {
                body = login(exchange);
                status = body.has("logged_in_user") ? 200 : 400;
            } else if (user == null) {
                status = 403;
                body = fail("login_required");
            } else {
                body = answer(exchange, path);
                if (body == null) {
                    status = 404;
                    body = fail("Page not found");
                }
            }
        } catch (JSONException | GeneralSecurityException | RuntimeException e) {
            status = 500;
            body = fail(String.valueOf(e));
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject answer(HttpExchange exchange, String path) throws JSONException {
        Matcher m;
        if (path.equals("/api/v1/accounts/logout/") && exchange.getRequestMethod().equals("POST")) {
            sessions.remove(sessionId(exchange));
            return ok();
        } else if ((m = FEED.matcher(path)).matches() && accounts.containsKey(Long.parseLong(m.group(1)))) {
            JSONArray items = new JSONArray();
            for (JSONObject post : postOrder) {
                if (post.getLong("owner") == Long.parseLong(m.group(1))) {
                    items.put(new JSONObject().put("id", post.getString("id"))
                            .put("like_count", post.getJSONArray("likers").length())
                            .put("comment_count", post.getJSONArray("comments").length()));
                }
            }
            return ok().put("items", items).put("num_results", items.length());
        } else if ((m = LIKERS.matcher(path)).matches() && posts.containsKey(m.group(1))) {
            JSONArray users = new JSONArray();
            for (long pk : longs(posts.get(m.group(1)).getJSONArray("likers"))) {
                users.put(user(pk));
            }
            return ok().put("users", users).put("user_count", users.length());
        } else if ((m = COMMENTS.matcher(path)).matches() && posts.containsKey(m.group(1))) {
            JSONArray comments = new JSONArray();
            JSONArray given = posts.get(m.group(1)).getJSONArray("comments");
            for (int i = 0; i < given.length(); i++) {
                comments.put(new JSONObject().put("pk", i + 1).put("text", given.getJSONObject(i).getString("text"))
                        .put("user", user(given.getJSONObject(i).getLong("user"))));
            }
            return ok().put("comments", comments).put("comment_count", comments.length());
        } else if ((m = FOLLOWERS.matcher(path)).matches() && followers.containsKey(Long.parseLong(m.group(1)))) {
            List<Long> all = followers.get(Long.parseLong(m.group(1)));
            String maxId = query(exchange).get("max_id");
            int from = maxId == null || maxId.isEmpty() ? 0 : Integer.parseInt(maxId);
            int to = Math.min(all.size(), from + FOLLOWERS_PAGE_SIZE);
            JSONArray users = new JSONArray();
            for (long pk : all.subList(from, to)) {
                users.put(user(pk));
            }
            JSONObject page = ok().put("users", users).put("page_size", FOLLOWERS_PAGE_SIZE);
            return to < all.size() ? page.put("next_max_id", String.valueOf(to)) : page;
        }
        return null;
    }

    private JSONObject login(HttpExchange exchange) throws IOException, JSONException, GeneralSecurityException {
        String signedBody = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                .get("signed_body");
        int dot = signedBody == null ? -1 : signedBody.indexOf('.');
        if (dot < 0 || !signedBody.substring(0, dot).equals(sign(signedBody.substring(dot + 1)))) {
            return fail("Invalid Signature");
        }
        JSONObject params = new JSONObject(signedBody.substring(dot + 1));
        for (JSONObject account : accounts.values()) {
            if (account.getString("username").equals(params.optString("username"))) {
                if (!account.getString("password").equals(params.optString("password"))) {
                    return fail("The password you entered is incorrect. Please try again.");
                }
                String session = UUID.randomUUID().toString();
                sessions.put(session, account.getLong("pk"));
                exchange.getResponseHeaders().add("Set-Cookie",
                        "sessionid=" + session + "; Path=/; Max-Age=7776000; HttpOnly");
                return ok().put("logged_in_user", user(account.getLong("pk")));
            }
        }
        return fail("The username you entered doesn't appear to belong to an account.");
    }

    private JSONObject user(long pk) throws JSONException {
        JSONObject account = accounts.get(pk);
        // Picture URLs point back at this server, while Instagram's point at its separate image
        // hosts.
        return new JSONObject().put("pk", pk).put("username", account.getString("username"))
                .put("full_name", account.getString("full_name"))
                .put("profile_pic_url", baseUrl() + account.getString("profile_pic_url"));
    }

    private Long sessionUser(HttpExchange exchange) {
        String id = sessionId(exchange);
        return id == null ? null : sessions.get(id);
    }

    private static String sessionId(HttpExchange exchange) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", new ArrayList<>())) {
            for (String cookie : header.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals("sessionid")) {
                    return pair[1].replace("\"", "");
                }
            }
        }
        return null;
    }

    private static String sign(String data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(SIGNING_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static Map<String, String> query(HttpExchange exchange) {
        String query = exchange.getRequestURI().getRawQuery();
        return form(query == null ? "" : query);
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> values = new HashMap<>();
        for (String pair : encoded.split("&")) {
            String[] kv = pair.split("=", 2);
            values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    private static List<Long> longs(JSONArray array) throws JSONException {
        List<Long> values = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            values.add(array.getLong(i));
        }
        return values;
    }

    private static <T> Iterable<T> iterable(java.util.Iterator<T> iterator) {
        return () -> iterator;
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("status", "ok");
    }

    private static JSONObject fail(String message) {
        try {
            return new JSONObject().put("message", message).put("status", "fail");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Serves stubs/instagram.json on the given port (8080 unless one is given) until stopped.
     */
    public static void main(String[] args) throws Exception {
        InstagramServer server = new InstagramServer("stubs/instagram.json",
                args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Instagram API stand-in at " + server.baseUrl());
    }
}
