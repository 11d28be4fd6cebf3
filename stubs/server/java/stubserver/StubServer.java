// Stand-in for the app's backend, which can't be had: the stub server itself. It listens on
// the address the hosts file gives (127.0.0.1), ports 443 (HTTPS) and 80 (HTTP), serves every host name of stubs/server/hosts
// and dispatches on the Host header: API hosts (Api), CMS/push/vendor/maps/share/web hosts (Cms).
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * In tests: {@code StubServer server = StubServer.start(); ... server.stop();}.
 * System properties (paths relative to the working directory, normally /work/main):
 * stubserver.keystore (target/stub-server/server.p12, password "changeit"), stubserver.seed
 * (stubs/server/seed.json), stubserver.hosts (stubs/server/hosts), stubserver.settings
 * (src/main/res/values/settings.xml, holds the signing key), stubserver.httpPort (80),
 * stubserver.httpsPort (443).
 */
public final class StubServer {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

    private final State state;
    private final Api api;
    private final Cms cms;
    private final Set<String> hosts = new HashSet<>();
    private HttpServer http;
    private HttpsServer https;
    private ExecutorService pool;

    private String address = "127.0.0.1";
    private final Map<String, String> lastHosts = new java.util.concurrent.ConcurrentHashMap<>();

    private StubServer() throws IOException {
        state = new State(new File(System.getProperty("stubserver.seed", "stubs/server/seed.json")));
        api = new Api(state, new File(System.getProperty("stubserver.settings", "src/main/res/values/settings.xml")));
        cms = new Cms(state);
        File hostsFile = new File(System.getProperty("stubserver.hosts", "stubs/server/hosts"));
        if (hostsFile.exists())
            for (String line : Files.readAllLines(hostsFile.toPath(), StandardCharsets.UTF_8)) {
                String[] parts = line.replaceAll("#.*", "").trim().split("\\s+");
                if (parts.length > 1) address = parts[0];
                for (int i = 1; i < parts.length; i++) hosts.add(parts[i].toLowerCase());
            }
    }

    public static StubServer start() throws Exception {
        return start(Integer.getInteger("stubserver.httpPort", 80), Integer.getInteger("stubserver.httpsPort", 443));
    }

    /** A port of 0 or less leaves that listener off. */
    public static StubServer start(int httpPort, int httpsPort) throws Exception {
        System.setProperty("java.awt.headless", "true");
        StubServer s = new StubServer();
        s.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        if (httpsPort > 0) {
            char[] pw = "changeit".toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("stubserver.keystore", "target/stub-server/server.p12"))) {
                ks.load(in, pw);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pw);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            s.https = HttpsServer.create(new InetSocketAddress(s.address, httpsPort), 64);
            s.https.setHttpsConfigurator(new HttpsConfigurator(ctx));
            s.https.createContext("/", s::handle);
            s.https.setExecutor(s.pool);
            s.https.start();
        }
        if (httpPort > 0) {
            s.http = HttpServer.create(new InetSocketAddress(s.address, httpPort), 64);
            s.http.createContext("/", s::handle);
            s.http.setExecutor(s.pool);
            s.http.start();
        }
        return s;
    }

    public void stop() {
        if (https != null) https.stop(0);
        if (http != null) http.stop(0);
        if (pool != null) pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("[stub-server] listening on the hosts file's address, HTTP port " + Integer.getInteger("stubserver.httpPort", 80)
                + ", HTTPS port " + Integer.getInteger("stubserver.httpsPort", 443));
        Thread.currentThread().join();
    }

    // ----- test API (all state is also reachable through state(); synchronize on it) -----

    public State state() { return state; }

    /** The pending account/retrieve code mailed to this e-mail address, or null. */
    public String retrieveCode(String email) {
        synchronized (state) {
            String code = null;
            for (State.Retrieval r : state.retrievals.values()) if (r.email.equalsIgnoreCase(email)) code = r.code;
            return code;
        }
    }

    /** Body of the last mail sent to this address (retrieve code, temporary password), or null. */
    public String lastMail(String email) {
        synchronized (state) {
            String body = null;
            for (State.Mail m : state.mails) if (m.to.equalsIgnoreCase(email)) body = m.body;
            return body;
        }
    }

    public String userId(String email) {
        synchronized (state) {
            State.User u = state.userByEmail(email);
            return u == null ? null : u.id;
        }
    }

    public void expireSessions(String userId) {
        synchronized (state) {
            state.expireSessions(userId);
        }
    }

    /** The host name the last request for this path (e.g. "/profile/info") was sent to, or null. */
    public String lastHost(String path) {
        return lastHosts.get(path);
    }

    /** What other people do meanwhile: a new account that shares pictures (newest first) and follows users; returns its id. */
    public String addUser(String email, String password, String username, int pictures, String... followed) {
        synchronized (state) {
            State.User u = state.createUser(email, State.sha1Hex(password), username, false);
            for (int i = 0; i < pictures; i++) {
                byte[] jpg = State.renderImage(160, 120, java.awt.Color.getHSBColor(i / (float) pictures, 0.5f, 0.8f), username + i);
                state.addShare(u.id, state.addImage(jpg, null, u.id).id, state.startTime - i * 60L).shMode = "01";
            }
            for (String id : followed) state.follow(u.id, id);
            return u.id;
        }
    }

    /** Another user asks for friendship, as my/addfd does. */
    public void requestFriend(String fromUserId, String toUserId, String msg) {
        synchronized (state) {
            state.requestFriend(fromUserId, toUserId, msg);
        }
    }

    /** Two users who became friends. */
    public void befriend(String userId, String otherUserId) {
        synchronized (state) {
            state.friendships.add(State.pair(userId, otherUserId));
            state.touchFriends(userId, otherUserId);
        }
    }

    // ----- dispatch -----

    private void handle(HttpExchange ex) throws IOException {
        Req r;
        try {
            r = new Req(ex);
        } catch (Exception e) {
            send(ex, 400, "text/plain", ("bad request: " + e).getBytes(StandardCharsets.UTF_8));
            return;
        }
        Res res;
        try {
            if (!hosts.isEmpty() && !hosts.contains(r.host)) res = Res.text(404, "unknown host " + r.host);
            else if (r.path.startsWith("/img/")) res = image(r.path.substring(5));
            else synchronized (state) {
                res = r.host.startsWith("api") ? api.handle(r) : cms.handle(r);
            }
        } catch (Exception e) {
            e.printStackTrace();
            res = Res.text(500, "server error: " + e);
        }
        lastHosts.put(r.path, r.host);
        if (Boolean.getBoolean("stubserver.log"))
            System.out.println("[stub-server] " + r.method + " " + r.host + r.path + " -> " + res.status + " " + new String(res.body, 0, Math.min(res.body.length, 160), StandardCharsets.UTF_8).replace('\n', ' '));
        send(ex, res.status, res.type, res.body);
    }

    /** /img/&lt;id&gt;.jpg is the full image, /img/&lt;id&gt;_s.jpg its thumbnail. */
    private Res image(String name) {
        Matcher m = Pattern.compile("(\\d+)(_s)?\\.jpg").matcher(name);
        synchronized (state) {
            State.Image im = m.matches() ? state.images.get(m.group(1)) : null;
            if (im == null) return Res.text(404, "no such image");
            return new Res(200, "image/jpeg", m.group(2) == null ? im.full : im.thumb);
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** A parsed request: form, query and multipart text fields in one map; files apart. */
    static final class Req {
        final String method, host, path, base;
        final byte[] body;
        final Map<String, String> params = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();

        Req(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod();
            String h = ex.getRequestHeaders().getFirst("Host");
            String hostPort = (h == null ? "localhost" : h).toLowerCase();
            host = hostPort.replaceAll(":\\d+$", "");
            path = ex.getRequestURI().getRawPath();
            base = (ex instanceof HttpsExchange ? "https://" : "http://") + hostPort + "/";
            body = readAll(ex.getRequestBody());
            parseForm(ex.getRequestURI().getRawQuery());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.toLowerCase().startsWith("multipart/")) {
                Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
                if (m.find()) parseMultipart(m.group(1));
            } else if (type == null || type.toLowerCase().contains("x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.UTF_8));
            }
        }

        String p(String name) {
            String v = params.get(name);
            return v == null ? "" : v.trim();
        }

        private void parseForm(String s) throws IOException {
            if (s == null || s.isEmpty()) return;
            for (String kv : s.split("&")) {
                int i = kv.indexOf('=');
                if (i <= 0) continue;
                params.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
        }

        private void parseMultipart(String boundary) {
            byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delim, 0);
            while (pos >= 0) {
                int start = pos + delim.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
                start += 2;
                int next = indexOf(body, delim, start);
                int hdrEnd = indexOf(body, crlf2, start);
                if (next < 0 || hdrEnd < 0 || hdrEnd > next) break;
                String headers = new String(body, start, hdrEnd - start, StandardCharsets.ISO_8859_1);
                byte[] content = Arrays.copyOfRange(body, hdrEnd + 4, Math.max(hdrEnd + 4, next - 2));
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
                if (name.find()) {
                    if (headers.contains("filename=")) files.put(name.group(1), content);
                    else {
                        Matcher cs = Pattern.compile("charset=([\\w-]+)").matcher(headers);
                        Charset charset = StandardCharsets.UTF_8;
                        if (cs.find() && !cs.group(1).equalsIgnoreCase("US-ASCII")) charset = Charset.forName(cs.group(1));
                        params.put(name.group(1), new String(content, charset));
                    }
                }
                pos = next;
            }
        }

        private static int indexOf(byte[] hay, byte[] needle, int from) {
            outer:
            for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
                for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
                return i;
            }
            return -1;
        }
    }

    /** A reply: status, content type and bytes. */
    static final class Res {
        final int status;
        final String type;
        final byte[] body;

        Res(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Res json(JsonElement e) {
            return new Res(200, "application/json; charset=utf-8", GSON.toJson(e).getBytes(StandardCharsets.UTF_8));
        }

        static Res text(int status, String s) {
            return new Res(status, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
        }

        static Res html(String s) {
            return new Res(200, "text/html; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
        }
    }

    static JsonObject code(String code, String errMsg) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("errMsg", errMsg);
        return o;
    }

    static List<String> csv(String s) {
        List<String> out = new ArrayList<>();
        for (String x : s.split(",")) if (!x.trim().isEmpty()) out.add(x.trim());
        return out;
    }
}
