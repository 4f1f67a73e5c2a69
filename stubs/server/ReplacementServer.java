/*
 * Stands for: the app's own back end (the REST API, the pages its WebViews open, the album downloads
 * and the S3 bucket that UploadCenter writes to), which cannot be had. A small working replacement
 * written from the client code: HTTPS on loopback only, all data in memory, games read from a
 * folder of game folders. Start: java -cp <classes>:gson.jar server.ReplacementServer --port 0
 * --games <dir> [--keystore localhost.jks] [--scheme it.alvovan]; the chosen port is printed.
 */
package server;

import com.google.gson.*;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import java.io.*;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * HTTP/1.1 is spoken here over an SSLServerSocket rather than with com.sun.net.httpserver: that one
 * rewrites header names ("Set-cookie"), and the client only keeps a cookie from a header whose name
 * starts with "Set-Cookie" (AlvoVanRetrofitRequest).
 */
public final class ReplacementServer {
    /** The token the client sends when nobody is logged in (RequestsManager.getExtraHeaders). */
    static final String NO_TOKEN = "YOUR_DEFAULT_TINYTOKEN";
    private static final SecureRandom RANDOM = new SecureRandom();

    final String scheme;
    final Accounts accounts = new Accounts(this);
    final Catalogue catalogue = new Catalogue(this);
    final Social social = new Social(this);
    final Files files = new Files(this);
    final Pages pages = new Pages(this);
    private final SSLServerSocket socket;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "replacement-server");
        t.setDaemon(true);
        return t;
    });
    private final Set<Socket> connections = Collections.synchronizedSet(new HashSet<>());
    private final Map<Pattern, Handler> routes = new LinkedHashMap<>();
    private final Set<Pattern> open = new HashSet<>();

    interface Handler { Object handle(Req r, Matcher m) throws Exception; }

    /** A failed call: answered as {"result":"fail","data":data}. */
    static final class Fail extends RuntimeException {
        final Object data;
        Fail(Object data) { super(String.valueOf(data), null, false, false); this.data = data; }
    }

    /** A non-envelope answer (pages, files, S3 XML). */
    static final class Raw {
        final int status; final String type; final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();
        Raw(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
        Raw header(String k, String v) { headers.put(k, v); return this; }
    }

    private ReplacementServer(int port, File games, File keystore, String scheme) throws Exception {
        this.scheme = scheme;
        accounts.routes();
        catalogue.routes();
        social.routes();
        pages.routes();
        catalogue.load(games);
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(keystore)) { ks.load(in, "changeit".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        socket = (SSLServerSocket) ssl.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress());
        pool.execute(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket c = socket.accept();
                    pool.execute(() -> connection(c));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
    }

    /** Starts on loopback; port 0 picks a free port. gamesDir holds game folders or is one. */
    public static ReplacementServer start(int port, File gamesDir) throws Exception {
        return start(port, gamesDir, defaultKeystore(), "it.alvovan");
    }

    public static ReplacementServer start(int port, File gamesDir, File keystore, String scheme) throws Exception {
        return new ReplacementServer(port, gamesDir, keystore, scheme);
    }

    public int getPort() { return socket.getLocalPort(); }

    public void stop() {
        try {
            socket.close();
            synchronized (connections) { for (Socket c : connections) c.close(); }
        } catch (IOException ignored) {
            // already closed
        }
        pool.shutdownNow();
    }

    /** The committed keystore: the test trust store, else stubs/server. */
    static File defaultKeystore() {
        String p = System.getProperty("javax.net.ssl.trustStore");
        return new File(p != null && p.endsWith("localhost.jks") ? p : "stubs/server/localhost.jks");
    }

    public static void main(String[] args) throws Exception {
        int port = 0; File games = null, ks = defaultKeystore(); String scheme = "it.alvovan";
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[i + 1]); break;
                case "--games": games = new File(args[i + 1]); break;
                case "--keystore": ks = new File(args[i + 1]); break;
                case "--scheme": scheme = args[i + 1]; break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        ReplacementServer s = start(port, games, ks, scheme);
        System.out.println("ReplacementServer listening on https://127.0.0.1:" + s.getPort() + "/ ("
                + s.catalogue.albums.size() + " games)");
        Thread.currentThread().join(); // the server's threads are daemons
    }

    /** Registers a route on the path (no leading slash, any method); open routes ignore a bad token. */
    void on(String regex, Handler h) { routes.put(Pattern.compile(regex), h); }

    void onOpen(String regex, Handler h) { Pattern p = Pattern.compile(regex); routes.put(p, h); open.add(p); }

    /** One kept-alive connection: requests in turn, each answered before the next is read. */
    private void connection(Socket c) {
        connections.add(c);
        try (c; InputStream in = new BufferedInputStream(c.getInputStream()); OutputStream out = new BufferedOutputStream(c.getOutputStream())) {
            c.setSoTimeout(120_000);
            for (String line; (line = line(in)) != null && !line.isEmpty(); ) {
                String[] request = line.split(" ");
                Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                for (String h; !(h = line(in)).isEmpty(); )
                    if (h.indexOf(':') > 0) headers.putIfAbsent(h.substring(0, h.indexOf(':')).trim(), h.substring(h.indexOf(':') + 1).trim());
                if (String.valueOf(headers.get("Expect")).equalsIgnoreCase("100-continue")) {
                    out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                }
                Req r = new Req(this, request[0], request.length > 1 ? request[1] : "/", headers, body(in, headers));
                write(out, r, answer(r));
                out.flush();
                if ("close".equalsIgnoreCase(headers.get("Connection")) || line.endsWith("HTTP/1.0")) return;
            }
        } catch (IOException | RuntimeException e) {
            // the client went away or sent something unreadable
        } finally {
            connections.remove(c);
        }
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') if (c != '\r') b.write(c);
        return c == -1 && b.size() == 0 ? null : b.toString(StandardCharsets.ISO_8859_1);
    }

    private static byte[] body(InputStream in, Map<String, String> headers) throws IOException {
        if (String.valueOf(headers.get("Transfer-Encoding")).equalsIgnoreCase("chunked")) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            for (int n; (n = Integer.parseInt(line(in).split(";")[0].trim(), 16)) > 0; line(in)) b.write(in.readNBytes(n));
            while (!line(in).isEmpty()) { } // trailers
            return b.toByteArray();
        }
        return in.readNBytes(toInt(headers.get("Content-Length"), 0));
    }

    private Object answer(Req r) {
        try {
            return files.owns(r) ? files.handle(r) : dispatch(r);
        } catch (Fail f) {
            return f;
        } catch (Exception e) {
            return new Fail("server_error: " + e);
        }
    }

    private Object dispatch(Req r) throws Exception {
        for (Map.Entry<Pattern, Handler> e : routes.entrySet()) {
            Matcher m = e.getKey().matcher(r.path);
            if (!m.matches()) continue;
            synchronized (this) {
                r.resolve();
                if (r.badToken && !open.contains(e.getKey())) throw new Fail("bad_token");
                return e.getValue().handle(r, m);
            }
        }
        return new Raw(404, "application/json", envelope("fail", "not_found"));
    }

    private void write(OutputStream os, Req r, Object out) throws IOException {
        Raw raw;
        if (out instanceof Raw) raw = (Raw) out;
        else if (out instanceof Fail) raw = new Raw(200, "application/json", envelope("fail", ((Fail) out).data));
        else raw = new Raw(200, "application/json", envelope("success", out));
        StringBuilder h = new StringBuilder("HTTP/1.1 " + raw.status + " " + (raw.status < 300 ? "OK" : raw.status == 404 ? "Not Found" : "Error") + "\r\n");
        if (r.newSession != null) h.append("Set-Cookie: sessionid=").append(r.newSession).append("; Path=/\r\n");
        if (raw.type != null) h.append("Content-Type: ").append(raw.type).append("\r\n");
        raw.headers.forEach((k, v) -> h.append(k).append(": ").append(v).append("\r\n"));
        h.append("Content-Length: ").append(raw.body.length).append("\r\n\r\n");
        os.write(h.toString().getBytes(StandardCharsets.ISO_8859_1));
        if (!r.method.equals("HEAD")) os.write(raw.body);
    }

    static byte[] envelope(String result, Object data) {
        return obj("result", result, "data", data).toString().getBytes(StandardCharsets.UTF_8);
    }

    // ---- small JSON helpers ----

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) o.add((String) kv[i], json(kv[i + 1]));
        return o;
    }

    static JsonElement json(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Collection) {
            JsonArray a = new JsonArray();
            for (Object o : (Collection<?>) v) a.add(json(o));
            return a;
        }
        return new JsonPrimitive(String.valueOf(v));
    }

    static String random() { return String.format("%016x%016x", RANDOM.nextLong(), RANDOM.nextLong()); }

    static boolean empty(String s) { return s == null || s.trim().isEmpty(); }

    static int toInt(String s, int def) {
        try { return s == null ? def : Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return def; }
    }

    static String decode(String s) {
        try { return URLDecoder.decode(s, "UTF-8"); } catch (Exception e) { return s; }
    }

    static String esc(Object s) {
        return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
