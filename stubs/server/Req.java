/*
 * Part of the replacement server (see ReplacementServer): one request with its parameters and the
 * caller's identity. Parameters come from the query and, for a form POST, the body; the client
 * repeats bundle_id and ver, the first value of a key is kept (a form field wins over the query).
 */
package server;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

final class Req {
    final ReplacementServer s;
    private final Map<String, String> headers;
    final String method, path;
    final Map<String, String> params = new LinkedHashMap<>();
    final byte[] body;
    Accounts.User user;
    String token, session, newSession;
    boolean badToken;

    Req(ReplacementServer s, String method, String uri, Map<String, String> headers, byte[] body) {
        this.s = s;
        this.method = method.toUpperCase();
        this.headers = headers;
        this.body = body;
        int q = uri.indexOf('?');
        path = (q < 0 ? uri : uri.substring(0, q)).replaceAll("/{2,}", "/").replaceFirst("^/", "");
        String type = String.valueOf(header("Content-Type"));
        if (type.startsWith("application/x-www-form-urlencoded")) parse(new String(body, StandardCharsets.UTF_8));
        parse(q < 0 ? null : uri.substring(q + 1));
    }

    private void parse(String q) {
        if (q == null) return;
        for (String pair : q.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = ReplacementServer.decode(eq < 0 ? pair : pair.substring(0, eq));
            String v = eq < 0 ? "" : ReplacementServer.decode(pair.substring(eq + 1));
            params.putIfAbsent(k, v);
        }
    }

    String p(String k) { return params.get(k); }

    int i(String k, int def) { return ReplacementServer.toInt(params.get(k), def); }

    boolean has(String k) { return params.containsKey(k); }

    String header(String k) { return headers.get(k); }

    /** The address the client used for this server, for the absolute URLs the answers carry. */
    String base() {
        String host = header("Host");
        return "https://" + (host != null ? host : "127.0.0.1:" + s.getPort()) + "/";
    }

    /** Who calls: the TINYTOKEN header, else the token bound to the sessionid cookie. */
    void resolve() {
        String cookie = header("Cookie");
        if (cookie != null)
            for (String c : cookie.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("sessionid") && s.accounts.sessions.containsKey(kv[1])) session = kv[1];
            }
        if (session == null) { session = newSession = ReplacementServer.random(); s.accounts.sessions.put(session, ""); }
        String t = header("TINYTOKEN");
        boolean sent = !ReplacementServer.empty(t) && !t.equals(ReplacementServer.NO_TOKEN);
        if (!sent) t = s.accounts.sessions.get(session);
        if (ReplacementServer.empty(t)) return;
        user = s.accounts.byToken(t);
        if (user != null || sent) token = t;
        if (user == null && sent) badToken = true;
        if (user == null && !sent) s.accounts.sessions.put(session, "");
    }

    /** The logged-in caller; without one the client is told to log in (bad_token). */
    Accounts.User me() {
        if (user == null) throw new ReplacementServer.Fail("bad_token");
        return user;
    }
}
