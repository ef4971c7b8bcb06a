package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * Stand-in for the chat server, which can't be had here: a small HTTP server on 127.0.0.1 (JDK
 * HttpServer, JSON with Gson) that keeps everything in memory and answers the requests the app's
 * API classes make. This class is the core: apps, sign-in by one-time code (printed to stdout
 * with the address, instead of being sent by e-mail or SMS), users, tokens, profiles, contacts,
 * invitations, push registration (taken, nothing is pushed) and a file store for uploads. Rooms
 * and Chatlets register the rest of the endpoints.
 * <p>
 * Run: java -cp ... stubserver.ChatServer [port] appId apiKey (port 8480 by default).
 */
public class ChatServer {

    public static final int DEFAULT_PORT = 8480;
    public static final String PHONE_DOMAIN = "@phone.messenger.example";
    /** The "error" value the app shows as a temporary lock. */
    public static final String ACTION_LOCKED = "actionLockedErr";

    private static final long CHALLENGE_LIFETIME = 30 * 60 * 1000L;
    private static final long CODE_LIFETIME = 10 * 60 * 1000L;
    private static final long TOKEN_LIFETIME = 30L * 24 * 60 * 60 * 1000;
    private static final int MAX_CODE_ATTEMPTS = 5;
    private static final int MAX_CODES_PER_WINDOW = 5;

    public final Gson gson = new Gson();
    /** While true the server is as if down: every connection is closed unanswered. */
    public volatile boolean down;

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final SecureRandom random = new SecureRandom();
    private final AtomicLong nextUserId = new AtomicLong(1001);
    private final AtomicLong nextFileNumber = new AtomicLong(1);

    private final Map<String, App> apps = new ConcurrentHashMap<>();
    private final Map<Long, User> users = new ConcurrentHashMap<>();
    private final Map<String, User> usersByEmail = new ConcurrentHashMap<>();
    private final Map<String, Token> tokens = new ConcurrentHashMap<>();
    private final Map<String, Challenge> challenges = new ConcurrentHashMap<>();
    private final Map<String, OneTimeCode> codes = new ConcurrentHashMap<>();
    private final List<Invitation> invitations = new CopyOnWriteArrayList<>();
    private final Map<String, StoredFile> files = new ConcurrentHashMap<>();
    private final Map<Long, Set<Long>> contacts = new ConcurrentHashMap<>();
    private final List<Consumer<User>> newUserListeners = new CopyOnWriteArrayList<>();
    /** params() of the requests being answered (exchange attributes are shared by a context). */
    private final Map<HttpExchange, JsonObject> requestParams = new ConcurrentHashMap<>();

    /** An app allowed to use the server, with the settings it gives its users. */
    public static class App {
        public final String appId;
        public final String apiKey;
        public String env = "stub";
        public boolean showAppLockScreen;
        public boolean showCoBrandingSplashScreen;

        App(String appId, String apiKey) {
            this.appId = appId;
            this.apiKey = apiKey;
        }
    }

    /** A signed-up user. A phone user's email is the pseudo address p&lt;cc&gt;-&lt;number&gt;@phone… */
    public static class User {
        public final long id;
        public final String email;
        public volatile String appId;
        public volatile String name = "";
        public volatile String phone;
        public volatile String countryCode;
        public volatile boolean phoneVerified;
        public volatile String imageUrl = "";
        public volatile String bigImgUrl = "";
        public volatile String org = "";
        public final long registered = System.currentTimeMillis();
        public volatile long lastLogin;
        public volatile long lastUpdated = registered;

        User(long id, String email) {
            this.id = id;
            this.email = email;
        }
    }

    private static class Token {
        final long userId;
        final long expiry;

        Token(long userId, long expiry) {
            this.userId = userId;
            this.expiry = expiry;
        }
    }

    private static class Challenge {
        final App app;
        final String salt;
        final long expiry;

        Challenge(App app, String salt, long expiry) {
            this.app = app;
            this.salt = salt;
            this.expiry = expiry;
        }
    }

    private static class OneTimeCode {
        App app;
        String code;
        long expiry;
        int attempts;
        final List<Long> sentAt = new ArrayList<>();
    }

    private static class Invitation {
        final long fromUserId;
        final String name;
        final String email;

        Invitation(long fromUserId, String name, String email) {
            this.fromUserId = fromUserId;
            this.name = name;
            this.email = email;
        }
    }

    private static class StoredFile {
        final byte[] data;
        final String contentType;
        final String name;

        StoredFile(byte[] data, String contentType, String name) {
            this.data = data;
            this.contentType = contentType;
            this.name = name;
        }
    }

    /** A request handler; an exception it throws becomes a 500 answer. */
    public interface Handler {
        void handle(HttpExchange exchange) throws Exception;
    }

    private ChatServer(int port, String appId, String apiKey) throws IOException {
        apps.put(appId, new App(appId, apiKey));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(executor);
        registerHandlers();
    }

    public static ChatServer start(int port, String appId, String apiKey) throws IOException {
        ChatServer server = new ChatServer(port, appId, apiKey);
        server.http.start();
        System.out.println("[server] listening on http://127.0.0.1:" + server.getPort() + "/ for app " + appId);
        return server;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: stubserver.ChatServer [port] appId apiKey");
            System.exit(2);
        }
        int port = args.length > 2 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port, args[args.length - 2], args[args.length - 1]);
    }

    private void registerHandlers() {
        route("/apps/validate", this::validateApp);
        route("/auth/challenge", this::challenge);
        route("/auth/register", this::register);
        route("/auth/verify", this::verify);
        route("/users/config", this::userConfig);
        route("/users/profile", this::profile);
        route("/users/phone/verify", this::verifyPhone);
        route("/users/contacts", this::contactList);
        route("/users/invite", this::invite);
        route("/users/push", this::pushRegistration);
        route("/files/", this::files);
        Chatlets.register(this, http, Rooms.register(this, http));
    }

    /**
     * Serves path (and everything below it) with handler; logs each request and turns an
     * exception into a 500 answer.
     */
    /** Requests being answered, and when one last started or ended: tests wait until it's quiet. */
    public final java.util.concurrent.atomic.AtomicInteger busy = new java.util.concurrent.atomic.AtomicInteger();
    public volatile long lastActivity;

    public void route(String path, Handler handler) {
        http.createContext(path, exchange -> {
            if (down) {
                exchange.close();
                return;
            }
            // The event stream stays open, so it doesn't count as a request being answered.
            boolean counted = !exchange.getRequestURI().getPath().startsWith("/events");
            if (counted) {
                busy.incrementAndGet();
            }
            lastActivity = System.currentTimeMillis();
            try {
                handler.handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    sendError(exchange, 500, "serverError", String.valueOf(e));
                } catch (IOException ignored) {
                    // The answer was already started.
                }
            } finally {
                System.out.println("[http] " + exchange.getRequestMethod() + " " + exchange.getRequestURI()
                        + " -> " + exchange.getResponseCode());
                requestParams.remove(exchange);
                exchange.close();
                if (counted) {
                    busy.decrementAndGet();
                }
                lastActivity = System.currentTimeMillis();
            }
        });
    }

    // ---------------------------------------------------------------------------------------
    // Helpers for the other server classes

    public User userById(long id) {
        return users.get(id);
    }

    public User userByEmail(String email) {
        return email == null ? null : usersByEmail.get(email.trim().toLowerCase());
    }

    public Collection<User> allUsers() {
        return users.values();
    }

    /** The pseudo e-mail a phone number signs up under, e.g. ("+91", "98765") → p91-98765@phone… */
    public static String phoneAddress(String countryCode, String phone) {
        return "p" + countryCode.replace("+", "").trim() + "-" + phone.trim() + PHONE_DOMAIN;
    }

    /** Called with each user that signs up, after an invitation to the address is honoured. */
    public void onNewUser(Consumer<User> listener) {
        newUserListeners.add(listener);
    }

    /** Makes a and b each other's contacts (both see the other in GET /users/contacts). */
    public void addContacts(long a, long b) {
        if (a == b) {
            return;
        }
        contacts.computeIfAbsent(a, k -> ConcurrentHashMap.newKeySet()).add(b);
        contacts.computeIfAbsent(b, k -> ConcurrentHashMap.newKeySet()).add(a);
    }

    /**
     * The signed-in user of the request, from "Authorization: Gupshup &lt;userId&gt;:&lt;token&gt;:echat"
     * or, failing that, the query parameters userid and sid (token); null when missing, unknown or
     * expired.
     */
    public User authenticate(HttpExchange exchange) {
        String userId = null;
        String token = null;
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header != null && header.startsWith("Gupshup ")) {
            String[] parts = header.substring("Gupshup ".length()).trim().split(":");
            if (parts.length >= 2) {
                userId = parts[0];
                token = parts[1];
            }
        } else {
            Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
            userId = query.get("userid");
            token = query.get("sid");
        }
        Token stored = token == null ? null : tokens.get(token);
        if (stored == null || stored.expiry < System.currentTimeMillis() || !String.valueOf(stored.userId).equals(userId)) {
            return null;
        }
        return users.get(stored.userId);
    }

    /** As authenticate, but answers 401 itself and returns null when nobody is signed in. */
    public User requireUser(HttpExchange exchange) throws IOException {
        User user = authenticate(exchange);
        if (user == null) {
            sendError(exchange, 401, "unauthorized", "Sign in again: the token is missing or expired");
        }
        return user;
    }

    /**
     * The request's parameters: the query string, plus the body as a form or a JSON object (a JSON
     * array body is put under "items"). The body is read once; later calls give the same object.
     */
    public JsonObject params(HttpExchange exchange) throws IOException {
        JsonObject params = requestParams.get(exchange);
        if (params != null) {
            return params;
        }
        params = new JsonObject();
        for (Map.Entry<String, String> entry : parseForm(exchange.getRequestURI().getRawQuery()).entrySet()) {
            params.addProperty(entry.getKey(), entry.getValue());
        }
        String method = exchange.getRequestMethod();
        if (!"GET".equals(method)) {
            String body = new String(readBody(exchange), StandardCharsets.UTF_8).trim();
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (body.startsWith("{") || body.startsWith("[")) {
                JsonElement json = JsonParser.parseString(body);
                if (json.isJsonArray()) {
                    params.add("items", json);
                } else {
                    for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
                        params.add(entry.getKey(), entry.getValue());
                    }
                }
            } else if (!body.isEmpty() && (type == null || type.startsWith("application/x-www-form-urlencoded"))) {
                for (Map.Entry<String, String> entry : parseForm(body).entrySet()) {
                    params.addProperty(entry.getKey(), entry.getValue());
                }
            }
        }
        requestParams.put(exchange, params);
        return params;
    }

    /** A string parameter, or null when absent or JSON null. */
    public static String param(JsonObject params, String key) {
        JsonElement value = params.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    /** Answers with body as JSON (a JsonElement, a map or any object Gson can write). */
    public void send(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** Answers {"error": error, "reason": reason, "statusCode": status}. */
    public void sendError(HttpExchange exchange, int status, String error, String reason) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("error", error);
        body.addProperty("reason", reason);
        body.addProperty("statusCode", status);
        send(exchange, status, body);
    }

    /** "http://host:port/" as the client addressed the server. */
    public String baseUrl(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null) {
            host = "127.0.0.1:" + getPort();
        }
        return "http://" + host + "/";
    }

    /**
     * A user as member and contact lists show it: id, userId, name, email, phone, countryCode, and
     * the image URLs URL-encoded (the app decodes them).
     */
    public JsonObject userJson(User user) {
        JsonObject json = new JsonObject();
        json.addProperty("id", user.id);
        json.addProperty("userId", user.id);
        json.addProperty("name", user.name);
        json.addProperty("email", user.email);
        json.addProperty("phone", user.phone);
        json.addProperty("countryCode", user.countryCode);
        json.addProperty("imageUrl", urlEncode(user.imageUrl));
        json.addProperty("bigImgUrl", urlEncode(user.bigImgUrl));
        return json;
    }

    /** A user as a profile: {id, name, email, phone, countryCode, imageUrl, bigImgUrl, lastUpdated, isPhoneVerified}. */
    public JsonObject profileJson(User user) {
        JsonObject json = new JsonObject();
        json.addProperty("id", user.id);
        json.addProperty("name", user.name);
        json.addProperty("email", user.email);
        json.addProperty("phone", user.phone);
        json.addProperty("countryCode", user.countryCode);
        json.addProperty("imageUrl", user.imageUrl);
        json.addProperty("bigImgUrl", user.bigImgUrl);
        json.addProperty("lastUpdated", user.lastUpdated);
        json.addProperty("isPhoneVerified", user.phoneVerified);
        return json;
    }

    public static String urlEncode(String value) {
        try {
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (IOException e) {
            return value;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Apps and sign-in

    /** POST appId, apiKey → {"appId", "status": "Success"}; 401 invalidApp. */
    private void validateApp(HttpExchange exchange) throws IOException {
        JsonObject params = params(exchange);
        App app = apps.get(String.valueOf(param(params, "appId")));
        if (app == null || !app.apiKey.equals(param(params, "apiKey"))) {
            sendError(exchange, 401, "invalidApp", "Unknown app ID or wrong API key");
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("appId", app.appId);
        body.addProperty("status", "Success");
        send(exchange, 200, body);
    }

    /** GET ?appId → {"challenge", "salt"}, valid for 30 minutes; 401 invalidApp. */
    private void challenge(HttpExchange exchange) throws IOException {
        App app = apps.get(String.valueOf(param(params(exchange), "appId")));
        if (app == null) {
            sendError(exchange, 401, "invalidApp", "Unknown app ID");
            return;
        }
        String challenge = randomHex(16);
        String salt = randomHex(8);
        challenges.put(challenge, new Challenge(app, salt, System.currentTimeMillis() + CHALLENGE_LIFETIME));
        JsonObject body = new JsonObject();
        body.addProperty("challenge", challenge);
        body.addProperty("salt", salt);
        send(exchange, 200, body);
    }

    /**
     * POST email, challenge, signature (SHA-256 hex of challenge + salt + API key), medium
     * ("email" or "sms"), phone, countryCode → {"email", "medium"}. Sends (prints) a new six-digit
     * code, valid for 10 minutes. More than five codes to one address within 10 minutes give 429
     * actionLockedErr.
     */
    private void register(HttpExchange exchange) throws IOException {
        JsonObject params = params(exchange);
        String email = normalise(param(params, "email"));
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            sendError(exchange, 400, "invalidEmail", "Enter a valid e-mail address or phone number");
            return;
        }
        Challenge challenge = challenges.get(String.valueOf(param(params, "challenge")));
        if (challenge == null || challenge.expiry < System.currentTimeMillis()) {
            sendError(exchange, 401, "invalidChallenge", "The request has expired, please try again");
            return;
        }
        String expected = sha256Hex(param(params, "challenge") + challenge.salt + challenge.app.apiKey);
        if (!expected.equals(param(params, "signature"))) {
            sendError(exchange, 401, "invalidSignature", "The request is not signed by a known app");
            return;
        }
        long now = System.currentTimeMillis();
        String code;
        synchronized (codes) {
            OneTimeCode entry = codes.computeIfAbsent(email, k -> new OneTimeCode());
            entry.sentAt.removeIf(time -> time < now - CODE_LIFETIME);
            if (entry.sentAt.size() >= MAX_CODES_PER_WINDOW) {
                sendError(exchange, 429, ACTION_LOCKED, "Too many codes requested; try again later");
                return;
            }
            entry.sentAt.add(now);
            entry.app = challenge.app;
            entry.code = String.format("%06d", random.nextInt(1000000));
            entry.expiry = now + CODE_LIFETIME;
            entry.attempts = 0;
            code = entry.code;
        }
        boolean sms = email.endsWith(PHONE_DOMAIN);
        System.out.println("[code] " + (sms ? "SMS to " + phoneOf(email) : "e-mail to " + email) + ": " + code);
        JsonObject body = new JsonObject();
        body.addProperty("email", email);
        body.addProperty("medium", sms ? "sms" : "email");
        send(exchange, 200, body);
    }

    /**
     * POST email, code → {"user": user info, "token": {"token", "expiry"}}, signing up the address
     * on first use. 401 invalidCode for a wrong, expired or unknown code; 403 actionLockedErr after
     * five wrong tries (a new code unlocks).
     */
    private void verify(HttpExchange exchange) throws IOException {
        JsonObject params = params(exchange);
        String email = normalise(param(params, "email"));
        String code = param(params, "code");
        App app;
        synchronized (codes) {
            OneTimeCode entry = email == null ? null : codes.get(email);
            if (entry == null || entry.code == null || entry.expiry < System.currentTimeMillis()) {
                sendError(exchange, 401, "invalidCode", "The verification code is wrong or has expired");
                return;
            }
            if (entry.attempts >= MAX_CODE_ATTEMPTS) {
                sendError(exchange, 403, ACTION_LOCKED, "Too many wrong codes; request a new one");
                return;
            }
            if (code == null || !entry.code.equals(code.trim())) {
                entry.attempts++;
                sendError(exchange, 401, "invalidCode", "The verification code is wrong or has expired");
                return;
            }
            entry.code = null;
            app = entry.app;
        }
        User user = userByEmail(email);
        if (user == null) {
            user = createUser(email);
        }
        user.appId = app.appId;
        user.lastLogin = System.currentTimeMillis();
        String token = randomHex(20);
        long expiry = System.currentTimeMillis() + TOKEN_LIFETIME;
        tokens.put(token, new Token(user.id, expiry));
        JsonObject tokenJson = new JsonObject();
        tokenJson.addProperty("token", token);
        tokenJson.addProperty("expiry", expiry);
        JsonObject body = new JsonObject();
        body.add("user", userInfoJson(user));
        body.add("token", tokenJson);
        send(exchange, 200, body);
    }

    /** Makes the user of a normalised (lower-case) address, or returns the existing one. */
    public User createUser(String email) {
        User user;
        boolean created = false;
        synchronized (usersByEmail) {
            user = usersByEmail.get(email);
            if (user == null) {
                user = new User(nextUserId.getAndIncrement(), email);
                if (email.endsWith(PHONE_DOMAIN)) {
                    String phone = phoneOf(email);
                    user.countryCode = phone.substring(1, phone.indexOf('-'));
                    user.phone = phone.substring(phone.indexOf('-') + 1);
                    user.phoneVerified = true;
                } else {
                    user.org = email.substring(email.indexOf('@') + 1);
                }
                users.put(user.id, user);
                usersByEmail.put(email, user);
                created = true;
            }
        }
        if (created) {
            for (Invitation invitation : invitations) {
                if (invitation.email.equals(email)) {
                    addContacts(invitation.fromUserId, user.id);
                }
            }
            for (Consumer<User> listener : newUserListeners) {
                listener.accept(user);
            }
        }
        return user;
    }

    /**
     * The user as sign-in and profile updates give it: {id, email, org, profile: {profileName,
     * imageUrl, bigImageUrl, registrationTime, lastLoginTime, phoneDetail: [{phone, countryCode,
     * verificationStatus}]}}.
     */
    private JsonObject userInfoJson(User user) {
        JsonObject profile = new JsonObject();
        profile.addProperty("profileName", user.name);
        profile.addProperty("imageUrl", user.imageUrl);
        profile.addProperty("bigImageUrl", user.bigImgUrl);
        profile.addProperty("registrationTime", user.registered);
        profile.addProperty("lastLoginTime", user.lastLogin);
        JsonArray phoneDetail = new JsonArray();
        if (user.phone != null) {
            JsonObject phone = new JsonObject();
            phone.addProperty("phone", user.phone);
            phone.addProperty("countryCode", user.countryCode);
            phone.addProperty("verificationStatus", user.phoneVerified ? "VERIFIED" : "UNVERIFIED");
            phoneDetail.add(phone);
        }
        profile.add("phoneDetail", phoneDetail);
        JsonObject json = new JsonObject();
        json.addProperty("id", user.id);
        json.addProperty("email", user.email);
        json.addProperty("org", user.org);
        json.add("profile", profile);
        return json;
    }

    // ---------------------------------------------------------------------------------------
    // Users

    /** GET (signed in) → {userId, org, env, showAppLockScreen, showCoBrandingSplashScreen}. */
    private void userConfig(HttpExchange exchange) throws IOException {
        User user = requireUser(exchange);
        if (user == null) {
            return;
        }
        App app = apps.get(user.appId);
        JsonObject body = new JsonObject();
        body.addProperty("userId", user.id);
        body.addProperty("org", user.org);
        body.addProperty("env", app.env);
        body.addProperty("showAppLockScreen", app.showAppLockScreen);
        body.addProperty("showCoBrandingSplashScreen", app.showCoBrandingSplashScreen);
        send(exchange, 200, body);
    }

    /**
     * GET /users/profile/{id} → the profile (profileJson); POST name, countryCode, phone, imgUrl,
     * bigImgUrl (absent ones are kept, "USE_DEFAULT_IMAGE" removes the picture) → the user info
     * as in sign-in.
     */
    private void profile(HttpExchange exchange) throws IOException {
        User user = requireUser(exchange);
        if (user == null) {
            return;
        }
        if ("GET".equals(exchange.getRequestMethod())) {
            String path = exchange.getRequestURI().getPath();
            String id = path.substring(path.lastIndexOf('/') + 1);
            User profile = id.matches("\\d+") ? users.get(Long.parseLong(id)) : user;
            if (profile == null) {
                sendError(exchange, 404, "notFound", "No such user");
            } else {
                send(exchange, 200, profileJson(profile));
            }
            return;
        }
        JsonObject params = params(exchange);
        String name = param(params, "name");
        if (name != null && name.trim().isEmpty()) {
            sendError(exchange, 400, "invalidName", "The name must not be empty");
            return;
        }
        if (name != null) {
            user.name = name.trim();
        }
        String phone = param(params, "phone");
        String countryCode = param(params, "countryCode");
        if (phone != null && !phone.equals(user.phone) && !user.email.endsWith(PHONE_DOMAIN)) {
            user.phone = phone;
            user.phoneVerified = false;
        }
        if (countryCode != null) {
            user.countryCode = countryCode.replace("+", "");
        }
        user.imageUrl = imageValue(param(params, "imgUrl"), user.imageUrl);
        user.bigImgUrl = imageValue(param(params, "bigImgUrl"), user.bigImgUrl);
        user.lastUpdated = System.currentTimeMillis();
        send(exchange, 200, userInfoJson(user));
    }

    /**
     * POST userId, token, phone, countryCode and either method=echat.resendSMSCode (sends, i.e.
     * prints, a code to the number) or code (checks it; the number becomes the user's verified
     * phone) → {"status": "Success"}; a refusal answers {"status": "Failed", "error", "reason"}.
     */
    private void verifyPhone(HttpExchange exchange) throws IOException {
        JsonObject params = params(exchange);
        Token token = tokens.get(String.valueOf(param(params, "token")));
        User user = token == null || token.expiry < System.currentTimeMillis()
                || !String.valueOf(token.userId).equals(param(params, "userId")) ? null : users.get(token.userId);
        String phone = param(params, "phone");
        String countryCode = param(params, "countryCode");
        if (user == null || phone == null || phone.trim().isEmpty() || countryCode == null) {
            sendPhoneResult(exchange, 400, "invalidRequest", "Sign in and give the phone number and country code");
            return;
        }
        String number = countryCode.replace("+", "").trim() + "-" + phone.trim();
        String key = "phone:" + user.id + ":" + number;
        String code = param(params, "code");
        synchronized (codes) {
            OneTimeCode entry = codes.computeIfAbsent(key, k -> new OneTimeCode());
            if (code == null) {
                entry.code = String.format("%06d", random.nextInt(1000000));
                entry.expiry = System.currentTimeMillis() + CODE_LIFETIME;
                entry.attempts = 0;
                System.out.println("[code] SMS to +" + number + ": " + entry.code);
            } else if (entry.code == null || entry.expiry < System.currentTimeMillis()
                    || entry.attempts >= MAX_CODE_ATTEMPTS || !entry.code.equals(code.trim())) {
                entry.attempts++;
                sendPhoneResult(exchange, 401, "invalidCode", "The verification code is wrong or has expired");
                return;
            } else {
                entry.code = null;
                user.phone = phone.trim();
                user.countryCode = countryCode.replace("+", "").trim();
                user.phoneVerified = true;
                user.lastUpdated = System.currentTimeMillis();
            }
        }
        sendPhoneResult(exchange, 200, null, code == null ? "Code sent" : "Phone number verified");
    }

    private void sendPhoneResult(HttpExchange exchange, int status, String error, String message) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("status", error == null ? "Success" : "Failed");
        body.addProperty("error", error);
        body.addProperty(error == null ? "message" : "reason", message);
        send(exchange, status, body);
    }

    private static String imageValue(String value, String current) {
        if (value == null) {
            return current;
        }
        return "USE_DEFAULT_IMAGE".equals(value) ? "" : value;
    }

    /** GET (signed in) → [userJson, …] of the user's contacts. */
    private void contactList(HttpExchange exchange) throws IOException {
        User user = requireUser(exchange);
        if (user == null) {
            return;
        }
        JsonArray body = new JsonArray();
        for (Long id : contacts.getOrDefault(user.id, ConcurrentHashMap.newKeySet())) {
            User contact = users.get(id);
            if (contact != null) {
                body.add(userJson(contact));
            }
        }
        send(exchange, 200, body);
    }

    /**
     * POST {"contacts": [{name, email}, …]} (signed in) → {"status": "Success" | "Failed",
     * "message"}. Each address gets an invitation (printed); one who is or later becomes a user
     * turns into a contact of the inviter.
     */
    private void invite(HttpExchange exchange) throws IOException {
        User user = requireUser(exchange);
        if (user == null) {
            return;
        }
        JsonObject params = params(exchange);
        JsonArray list = params.has("contacts") ? params.getAsJsonArray("contacts") : new JsonArray();
        int sent = 0;
        for (JsonElement element : list) {
            JsonObject contact = element.getAsJsonObject();
            String email = normalise(param(contact, "email"));
            if (email == null || !email.contains("@")) {
                continue;
            }
            String name = param(contact, "name");
            invitations.add(new Invitation(user.id, name, email));
            System.out.println("[invite] " + user.email + " invites " + (name == null ? "" : name + " ") + "<" + email + ">");
            User invitee = userByEmail(email);
            if (invitee != null) {
                addContacts(user.id, invitee.id);
            }
            sent++;
        }
        JsonObject body = new JsonObject();
        body.addProperty("status", sent > 0 ? "Success" : "Failed");
        body.addProperty("message", sent > 0 ? "Invitations sent to " + sent + " address(es)" : "No valid e-mail address to invite");
        send(exchange, 200, body);
    }

    /** The addresses the user invited by e-mail, in order. */
    public List<String> invitedBy(long userId) {
        List<String> emails = new ArrayList<>();
        for (Invitation invitation : invitations) {
            if (invitation.fromUserId == userId) {
                emails.add(invitation.email);
            }
        }
        return emails;
    }

    /** POST deviceToken, platform (signed in) → {"successful": true}. */
    private void pushRegistration(HttpExchange exchange) throws IOException {
        User user = requireUser(exchange);
        if (user == null) {
            return;
        }
        String deviceToken = param(params(exchange), "deviceToken");
        if (deviceToken == null || deviceToken.isEmpty()) {
            sendError(exchange, 400, "invalidDeviceToken", "deviceToken is missing");
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("successful", true);
        send(exchange, 200, body);
    }

    /** The unused one-time code last "sent" to the address (e-mail or a phone's pseudo e-mail), or null. */
    public String codeSentTo(String address) {
        OneTimeCode entry = address == null ? null : codes.get(normalise(address));
        return entry == null ? null : entry.code;
    }

    // ---------------------------------------------------------------------------------------
    // File store

    /**
     * PUT or POST /files/{fileId} (signed in) with the bytes, Content-Type and X-File-Name →
     * 201 {"url", "fileId", "size"}; GET /files/{key} serves the file with Content-Length and
     * Content-Type. Each upload gets its own URL.
     */
    private void files(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        if ("GET".equals(method)) {
            StoredFile file = files.get(name);
            if (file == null) {
                sendError(exchange, 404, "notFound", "No such file");
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", file.contentType);
            exchange.getResponseHeaders().set("Content-Disposition", "inline; filename=\"" + file.name.replace("\"", "") + "\"");
            exchange.sendResponseHeaders(200, file.data.length);
            OutputStream out = exchange.getResponseBody();
            out.write(file.data);
            out.close();
            return;
        }
        if (requireUser(exchange) == null) {
            return;
        }
        String fileId = URLDecoder.decode(name, "UTF-8").replaceAll("[^A-Za-z0-9._-]", "_");
        if (fileId.isEmpty()) {
            sendError(exchange, 400, "invalidFileId", "The file ID is missing");
            return;
        }
        byte[] data = readBody(exchange);
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String fileName = exchange.getRequestHeaders().getFirst("X-File-Name");
        fileName = fileName == null ? fileId : URLDecoder.decode(fileName, "UTF-8");
        String key = nextFileNumber.getAndIncrement() + "-" + fileId;
        files.put(key, new StoredFile(data, contentType == null ? "application/octet-stream" : contentType, fileName));
        JsonObject body = new JsonObject();
        body.addProperty("url", baseUrl(exchange) + "files/" + key);
        body.addProperty("fileId", fileId);
        body.addProperty("size", data.length);
        send(exchange, 201, body);
    }

    // ---------------------------------------------------------------------------------------

    private static byte[] readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[64 * 1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, read);
        }
        return bytes.toByteArray();
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> values = new java.util.LinkedHashMap<>();
        if (form == null || form.isEmpty()) {
            return values;
        }
        for (String pair : form.split("&")) {
            int equals = pair.indexOf('=');
            try {
                String key = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), "UTF-8");
                String value = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8");
                values.put(key, value);
            } catch (IOException | IllegalArgumentException ignored) {
                // A malformed pair is skipped.
            }
        }
        return values;
    }

    private static String normalise(String email) {
        return email == null || email.trim().isEmpty() ? null : email.trim().toLowerCase();
    }

    /** "p91-98765@phone…" → "+91-98765". */
    private static String phoneOf(String email) {
        return "+" + email.substring(1, email.indexOf('@'));
    }

    private String randomHex(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        return hex(data);
    }

    private static String sha256Hex(String text) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] data) {
        StringBuilder builder = new StringBuilder();
        for (byte b : data) {
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }
}
