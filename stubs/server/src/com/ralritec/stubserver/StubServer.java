// Server stand-in: a small in-memory backend that stands in for the app's web service and REST
// APIs, answering from its own state. Not part of the app.
package com.ralritec.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * The server stand-in. Web service actions are POSTs of a JSON object to {@code <service_host><Action>}
 * (headers X-Client-Id, X-Session-Id), answered with 200 and the JSON the app's result class reads,
 * or with {"error":{...}} on failure; REST calls are routed by method and path (e.g.
 * {@code GET /v2/dynamicflow/api/flows/experiment-data}). Unknown actions and paths answer 404.
 * The port comes from the app's {@code service_host} string resource.
 */
public final class StubServer {
    public static final int FAULT_WRONG_CREDENTIALS = 1;
    public static final int FAULT_NOT_ACTIVATED = 2;
    public static final int FAULT_BAD_EMAIL = 4;
    public static final int FAULT_BAD_NAME = 8;
    public static final int FAULT_EMAIL_TAKEN = 16;
    public static final int FAULT_BAD_PASSWORD = 32;
    public static final int FAULT_BLOCKED = 256;
    public static final int FAULT_NOT_FOUND = 512;
    public static final int FAULT_FOLLOW_LIMIT = 1024;

    static final Gson GSON = new GsonBuilder().registerTypeAdapter(Date.class, new DateAdapter()).create();

    private static StubServer instance;

    private final State state;
    private final String serviceHost;
    private final String basePath;
    private final int port;
    private final Map<String, Action> actions = new LinkedHashMap<>();
    private final List<Route> routes = new ArrayList<>();
    private HttpServer http;

    interface Action {
        Object handle(Call call);
    }

    interface RestHandler {
        Object handle(RestCall call);
    }

    /**
     * Starts the stand-in once per JVM on the port of the app's service_host and returns it; later
     * calls return the running instance. Its threads are daemons.
     */
    public static synchronized StubServer start() {
        if (instance == null) {
            Path root = projectRoot();
            StubServer server = new StubServer(root, readServiceHost(root));
            server.listen();
            instance = server;
        }
        return instance;
    }

    public static void main(String[] args) throws InterruptedException {
        StubServer server = start();
        System.out.println("Server stand-in listening on " + server.getServiceHost());
        new CountDownLatch(1).await();
    }

    private StubServer(Path root, String serviceHost) {
        this.serviceHost = serviceHost.endsWith("/") ? serviceHost : serviceHost + "/";
        URI uri = URI.create(this.serviceHost);
        this.port = uri.getPort() != -1 ? uri.getPort() : 80;
        this.basePath = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
        this.state = new State(root.resolve("stubs/server/data"));
        AccountActions.register(this);
        LearnActions.register(this);
        AppActions.register(this);
        RestApi.register(this);
        LearnExtrasActions.register(this);
        PlaygroundActions.register(this);
        JudgeActions.register(this);
        DiscussionActions.register(this);
        FeedActions.register(this);
        ProfileActions.register(this);
        FollowActions.register(this);
        MessengerActions.register(this);
        PlayActions.register(this);
        JobsActions.register(this);
        SettingsActions.register(this);
        PremiumActions.register(this);
        FactoryActions.register(this);
        GoalsActions.register(this);
    }

    public String getServiceHost() {
        return serviceHost;
    }

    public int getPort() {
        return port;
    }

    /**
     * The in-memory state, for tests that set up or inspect accounts and progress.
     */
    public State getState() {
        return state;
    }

    void action(String name, Action action) {
        actions.put(name, action);
    }

    void route(String method, String pathPattern, RestHandler handler) {
        routes.add(new Route(method, Pattern.compile(pathPattern), handler));
    }

    private void listen() {
        try {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new IllegalStateException("Server stand-in cannot listen on 127.0.0.1:" + port
                    + " (another test run holds the port: in a private copy of the project, give service_host in"
                    + " src/main/res/values/gen_strings.xml another port)", e);
        }
        ExecutorService executor = Executors.newFixedThreadPool(4, r -> {
            Thread thread = new Thread(r, "stub-server");
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        // The dispatcher thread takes its daemon flag from the thread that starts it.
        Thread starter = new Thread(http::start, "stub-server-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = readAll(exchange.getRequestBody());
            String path = exchange.getRequestURI().getRawPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String method = exchange.getRequestMethod();
            for (Route route : routes) {
                Matcher matcher = route.pattern.matcher(path);
                if (matcher.matches()) {
                    if (!route.method.equals(method)) {
                        continue;
                    }
                    handleRest(exchange, route, matcher, query, body);
                    return;
                }
            }
            if ("POST".equals(method) && path.startsWith(basePath)) {
                Action action = actions.get(path.substring(basePath.length()));
                if (action != null) {
                    handleAction(exchange, path.substring(basePath.length()), action, query, body);
                    return;
                }
            }
            send(exchange, 404, errorJson(404, "No such action or path: " + method + " " + path));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, errorJson(500, String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    private void handleAction(HttpExchange exchange, String name, Action action, Map<String, String> query, byte[] body) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        JsonObject params = new JsonObject();
        if (contentType == null || !contentType.startsWith("application/octet-stream")) {
            params = parseObject(body);
        }
        String sessionId = exchange.getRequestHeaders().getFirst("X-Session-Id");
        String clientId = exchange.getRequestHeaders().getFirst("X-Client-Id");
        JsonElement answer;
        synchronized (state) {
            State.Session session = sessionId != null ? state.sessions.get(sessionId) : null;
            try {
                if (session == null && !"Authenticate".equals(name)) {
                    throw new Fault(2, "SessionExpired", 0);
                }
                Object result = action.handle(new Call(state, name, params, body, query, session, clientId));
                if (result instanceof Binary) {
                    byte[] bytes = ((Binary) result).bytes;
                    exchange.getResponseHeaders().set("Content-Type", ((Binary) result).contentType);
                    exchange.sendResponseHeaders(200, bytes.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(bytes);
                    }
                    return;
                }
                answer = result == null ? new JsonObject() : result instanceof JsonElement ? (JsonElement) result : GSON.toJsonTree(result);
            } catch (Fault fault) {
                JsonObject error = new JsonObject();
                error.addProperty("code", fault.code);
                error.addProperty("name", fault.name);
                error.addProperty("faults", fault.faults);
                JsonObject wrapper = fault.partial != null ? fault.partial : new JsonObject();
                wrapper.add("error", error);
                answer = wrapper;
            }
        }
        send(exchange, 200, answer);
    }

    private void handleRest(HttpExchange exchange, Route route, Matcher matcher, Map<String, String> query, byte[] body) throws IOException {
        List<String> groups = new ArrayList<>();
        for (int i = 1; i <= matcher.groupCount(); i++) {
            groups.add(matcher.group(i));
        }
        JsonElement json = JsonNull.INSTANCE;
        if (body.length > 0) {
            try {
                json = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            } catch (JsonParseException e) {
                send(exchange, 400, errorJson(400, "Body is not JSON"));
                return;
            }
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        int status = 200;
        JsonElement answer;
        synchronized (state) {
            try {
                Object result = route.handler.handle(new RestCall(state, groups, query, json, authorization));
                if (result instanceof Binary) {
                    exchange.getResponseHeaders().set("Content-Type", ((Binary) result).contentType);
                    exchange.sendResponseHeaders(200, ((Binary) result).bytes.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(((Binary) result).bytes);
                    }
                    return;
                }
                if (result == null) {
                    status = 204;
                    answer = null;
                } else {
                    answer = result instanceof JsonElement ? (JsonElement) result : GSON.toJsonTree(result);
                }
            } catch (RestError error) {
                status = error.status;
                answer = errorJson(error.status, error.getMessage());
            }
        }
        send(exchange, status, answer);
    }

    private static JsonObject errorJson(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonArray errors = new JsonArray();
        errors.add(error);
        JsonObject root = new JsonObject();
        root.addProperty("success", false);
        root.add("errors", errors);
        return root;
    }

    private static void send(HttpExchange exchange, int status, JsonElement answer) throws IOException {
        if (answer == null) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        byte[] bytes = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static JsonObject parseObject(byte[] body) {
        if (body.length == 0) {
            return new JsonObject();
        }
        try {
            JsonElement element = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            return element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
        } catch (JsonParseException e) {
            throw new Fault(1, "OperationFault", 0);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            // A repeated key (ids=1&ids=2) keeps all its values, comma joined.
            query.merge(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8), (a, b) -> a + "," + b);
        }
        return query;
    }

    private static Path projectRoot() {
        String configured = System.getProperty("stubserver.root");
        if (configured != null) {
            return Paths.get(configured).toAbsolutePath();
        }
        Path found = findRoot(Paths.get("").toAbsolutePath());
        if (found == null) {
            try {
                found = findRoot(Paths.get(StubServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
            } catch (Exception ignored) {
                // No code source location to search from.
            }
        }
        if (found == null) {
            throw new IllegalStateException("Server stand-in: project root with stubs/server/data not found; set -Dstubserver.root");
        }
        return found;
    }

    private static Path findRoot(Path start) {
        for (Path dir = start; dir != null; dir = dir.getParent()) {
            if (Files.isDirectory(dir.resolve("stubs/server/data")) && Files.isDirectory(dir.resolve("src/main/res"))) {
                return dir;
            }
        }
        return null;
    }

    /**
     * The service_host string of the app's values resources.
     */
    private static String readServiceHost(Path root) {
        Pattern pattern = Pattern.compile("<string\\s+name=\"service_host\"[^>]*>([^<]+)</string>");
        List<Path> files = new ArrayList<>();
        files.add(root.resolve("src/main/res/values/gen_strings.xml"));
        files.add(root.resolve("src/main/res/values/strings.xml"));
        try (DirectoryStream<Path> values = Files.newDirectoryStream(root.resolve("src/main/res/values"), "*.xml")) {
            values.forEach(files::add);
        } catch (IOException ignored) {
            // Only the two named files are searched then.
        }
        for (Path file : files) {
            if (!Files.isRegularFile(file)) {
                continue;
            }
            try {
                Matcher matcher = pattern.matcher(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
                if (matcher.find()) {
                    return matcher.group(1).trim();
                }
            } catch (IOException e) {
                throw new IllegalStateException("Server stand-in cannot read " + file, e);
            }
        }
        throw new IllegalStateException("Server stand-in: no service_host string under " + root.resolve("src/main/res/values"));
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final RestHandler handler;

        Route(String method, Pattern pattern, RestHandler handler) {
            this.method = method;
            this.pattern = pattern;
            this.handler = handler;
        }
    }

    /**
     * A failed web service action: code 1 OperationFault with fault bits, or 2 SessionExpired.
     * partial holds fields answered along with the error (e.g. an anonymous sessionId).
     */
    static final class Fault extends RuntimeException {
        final int code;
        final String name;
        final int faults;
        JsonObject partial;

        Fault(int code, String name, int faults) {
            super(name + " " + faults);
            this.code = code;
            this.name = name;
            this.faults = faults;
        }

        static Fault of(int faults) {
            return new Fault(1, "OperationFault", faults);
        }

        Fault with(JsonObject partial) {
            this.partial = partial;
            return this;
        }
    }

    /** A plain PNG picture of the given size, in a colour of its own for each name. */
    static Binary plainImage(String name, int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(name.hashCode() & 0xFFFFFF));
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new Binary("image/png", png.toByteArray());
    }

    /**
     * An action's non-JSON answer (e.g. an image), sent as is with its content type.
     */
    static final class Binary {
        final String contentType;
        final byte[] bytes;

        Binary(String contentType, byte[] bytes) {
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    /**
     * A failed REST call, answered with its HTTP status.
     */
    static final class RestError extends RuntimeException {
        final int status;

        RestError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /**
     * One web service request: its action, JSON parameters, raw body, query string and session.
     */
    static final class Call {
        final State state;
        final String action;
        final JsonObject params;
        final byte[] body;
        final Map<String, String> query;
        final State.Session session;
        final String clientId;

        Call(State state, String action, JsonObject params, byte[] body, Map<String, String> query, State.Session session, String clientId) {
            this.state = state;
            this.action = action;
            this.params = params;
            this.body = body;
            this.query = query;
            this.session = session;
            this.clientId = clientId;
        }

        boolean has(String key) {
            return params.has(key) && !params.get(key).isJsonNull();
        }

        String str(String key) {
            return has(key) ? params.get(key).getAsString() : null;
        }

        int integer(String key, int fallback) {
            return has(key) ? params.get(key).getAsInt() : fallback;
        }

        boolean bool(String key, boolean fallback) {
            return has(key) ? params.get(key).getAsBoolean() : fallback;
        }

        /**
         * The signed-in account of the session, or null for an anonymous session.
         */
        State.Account user() {
            return session != null ? state.accounts.get(session.userId) : null;
        }

        State.Account requireUser() {
            State.Account account = user();
            if (account == null) {
                throw Fault.of(FAULT_WRONG_CREDENTIALS);
            }
            return account;
        }

        /**
         * Sets the signed-in user's vote (the sign of "vote"; 0 takes it back) in the voter-to-vote map.
         */
        void vote(Map<Integer, Integer> votes) {
            State.Account user = requireUser();
            int vote = Integer.signum(integer("vote", 0));
            if (vote == 0) {
                votes.remove(user.id);
            } else {
                votes.put(user.id, vote);
            }
        }

        /**
         * The courses the user (or, signed out, the session) learns.
         */
        Set<Integer> courses() {
            State.Account account = user();
            return account != null ? account.courses : session.courses;
        }

        Set<Integer> shownPopups() {
            State.Account account = user();
            return account != null ? account.shownPopups : session.shownPopups;
        }

        /**
         * Whose course progress this is: the account, or the anonymous session.
         */
        String owner() {
            State.Account account = user();
            return account != null ? "u" + account.id : "s" + session.id;
        }
    }

    /**
     * One REST request: the path's captured groups, query, JSON body and bearer token.
     */
    static final class RestCall {
        final State state;
        final List<String> path;
        final Map<String, String> query;
        final JsonElement body;
        final String authorization;

        RestCall(State state, List<String> path, Map<String, String> query, JsonElement body, String authorization) {
            this.state = state;
            this.path = path;
            this.query = query;
            this.body = body;
            this.authorization = authorization;
        }

        int pathInt(int index) {
            try {
                return Integer.parseInt(path.get(index));
            } catch (NumberFormatException e) {
                throw new RestError(400, "Not a number: " + path.get(index));
            }
        }

        String query(String key) {
            return query.get(key);
        }

        int queryInt(String key, int fallback) {
            String value = query.get(key);
            if (value == null || value.isEmpty()) {
                return fallback;
            }
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                throw new RestError(400, "Not a number: " + key);
            }
        }

        JsonObject bodyObject() {
            if (body == null || !body.isJsonObject()) {
                throw new RestError(400, "A JSON object body is required");
            }
            return body.getAsJsonObject();
        }

        /**
         * The account of the bearer token ("Bearer x" or the bare token); 401 without one.
         */
        State.Account requireUser() {
            String token = authorization;
            if (token != null && token.regionMatches(true, 0, "Bearer ", 0, 7)) {
                token = token.substring(7).trim();
            }
            Integer userId = token != null ? state.tokens.get(token) : null;
            State.Account account = userId != null ? state.accounts.get(userId) : null;
            if (account == null) {
                throw new RestError(401, "Unauthorized");
            }
            return account;
        }
    }

    /**
     * Dates as "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" in UTC. Reads ISO 8601 text (with or without
     * milliseconds or zone, or a plain date), epoch milliseconds, and Gson's default US format.
     */
    static final class DateAdapter extends TypeAdapter<Date> {
        @Override
        public void write(JsonWriter out, Date value) throws IOException {
            if (value == null) {
                out.nullValue();
            } else {
                out.value(format(value));
            }
        }

        @Override
        public Date read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            if (in.peek() == JsonToken.NUMBER) {
                return new Date(in.nextLong());
            }
            Date date = parse(in.nextString());
            if (date == null) {
                throw new JsonParseException("Not a date");
            }
            return date;
        }

        static String format(Date date) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.format(date);
        }

        static Date parse(String text) {
            if (text == null || text.isEmpty()) {
                return null;
            }
            String[] patterns = {"yyyy-MM-dd'T'HH:mm:ss.SSSX", "yyyy-MM-dd'T'HH:mm:ssX", "yyyy-MM-dd'T'HH:mm:ss.SSS",
                    "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"};
            for (String pattern : patterns) {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                format.setLenient(false);
                try {
                    return format.parse(text);
                } catch (ParseException ignored) {
                    // Next pattern.
                }
            }
            // Gson's default form, written in the client's time zone.
            String plain = text.replace('\u202f', ' ');
            for (String pattern : new String[]{"MMM d, yyyy h:mm:ss a", "MMM d, yyyy, h:mm:ss a"}) {
                try {
                    return new SimpleDateFormat(pattern, Locale.US).parse(plain);
                } catch (ParseException ignored) {
                    // Next pattern.
                }
            }
            return null;
        }
    }
}
