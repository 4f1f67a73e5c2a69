/*
 * Part of the replacement server (see ReplacementServer): users, tokens and sessions. Login, quick
 * register, e-mail lookup, QR, logout, profile/me and the updates of a user; Facebook and Google
 * connects are refused, as no sign-in service can vouch for an id here. Login failures answer the
 * codes RequestsManager.login maps ("0" unknown user, "1" wrong password, "2" other). Permissions
 * are only ever read here: the store stand-in never pays, so nothing grants one.
 */
package server;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.*;

import static server.ReplacementServer.empty;
import static server.ReplacementServer.obj;
import static server.ReplacementServer.random;
import static server.ReplacementServer.toInt;

final class Accounts {
    /** Lifetime of a login token; an older one answers bad_token. */
    static final long TOKEN_TTL_MILLIS = 30L * 24 * 3600 * 1000;
    /** The address of the privacy policy, the app's terms page (its terms_privacy_url). */
    static final String PRIVACY_POLICY = "https://www.kidsgames.example/terms/";

    static final class User {
        final int pk;
        String username, email = "", first = "", last = "", bio = "", picture = "", cover = "";
        String salt, passwordHash, dateOfBirth = "", regId;
        /** The privacy policy whose acceptance is owed: this server's until the account sends the opt-in, "" after. */
        String privacyConsent = PRIVACY_POLICY;
        final String newToken = random(), oldToken = random();
        int type = -1, ageGroup, language, birthyear, plays, marketing;
        /** Whether the marketing answer is owed: a new account owes it until it gives one. */
        boolean marketingConsent = true;
        long feedSeen;
        /** Granted products as {product, remaining_quantity, remaining_hours}. */
        final List<JsonObject> permissions = new ArrayList<>();

        User(int pk, String username) { this.pk = pk; this.username = username; }

        boolean has(String product, String all) {
            for (JsonObject p : permissions) {
                String id = p.get("product").getAsString();
                if (id.equals(product) || id.equals(all)) return true;
            }
            return false;
        }
    }

    private record Token(int user, long expires) { }

    private final ReplacementServer s;
    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<String, String> sessions = new HashMap<>();
    private final Map<String, Token> tokens = new HashMap<>();
    private final Map<String, Token> qrTokens = new HashMap<>();
    /** Push registration ids by device id. */
    final Map<String, String> pushIds = new HashMap<>();
    /** The account that owns the games of the games folder. */
    final User store;

    Accounts(ReplacementServer s) {
        this.s = s;
        store = add("store");
        store.first = "Store";
    }

    void routes() {
        s.onOpen("community/api/login/?", (r, m) -> login(r));
        s.onOpen("account/api/qr_connect/?", (r, m) -> {
            Token t = qrTokens.remove(String.valueOf(r.p("qrtoken")));
            if (t == null || t.expires < System.currentTimeMillis()) throw new ReplacementServer.Fail("2");
            return signIn(r, users.get(t.user));
        });
        s.onOpen("community/api/facebook_connect/?", (r, m) -> {
            throw new ReplacementServer.Fail("Facebook sign-in could not be verified");
        });
        s.onOpen("community/api/google_connect/?", (r, m) -> {
            throw new ReplacementServer.Fail("Google sign-in could not be verified");
        });
        s.onOpen("account/api/quick_register/?", (r, m) -> register(r));
        s.onOpen("account/api/email_lookup/?", (r, m) -> {
            User u = find(r.p("auth"));
            if (u == null || u == store) throw new ReplacementServer.Fail("User not found");
            return u.pk;
        });
        s.onOpen("community/api/logout/?", (r, m) -> {
            if (r.token != null) tokens.remove(r.token);
            sessions.put(r.session, "");
            return "logged_out";
        });
        s.on("community/api/profile/me/?", (r, m) -> account(r.me(), r.token));
        s.on("account/api/user/update/?", (r, m) -> update(r, r.me()));
        s.on("account/api/profile/picture/?", (r, m) -> {
            String pic = String.valueOf(r.p("picture"));
            if (!pic.startsWith("https://") && !pic.startsWith("http://")) throw new ReplacementServer.Fail("bad picture url");
            return r.me().picture = pic;
        });
        s.on("account/api/profile/marketing_opt_in_out/?", (r, m) -> {
            User u = r.me();
            u.marketingConsent = false;
            return u.marketing = r.has("opt_in") ? 2 : 1;
        });
        s.on("account/api/profile/set_privacy_policy_opt_in_out/?", (r, m) -> {
            User u = r.me();
            if (r.has("opt_in")) u.privacyConsent = "";
            return u.privacyConsent;
        });
        s.on("store/api/validate_google_purchase/?", (r, m) -> {
            r.me();
            if (empty(r.p("token")) || empty(r.p("sku"))) throw new ReplacementServer.Fail("token and sku are required");
            // No store can confirm a purchase here (the billing stand-in never pays): nothing is granted.
            throw new ReplacementServer.Fail("Purchase could not be verified");
        });
        s.on("community/api/gcm/register/?", (r, m) -> {
            if (empty(r.p("reg_id")) || empty(r.p("dev_id"))) throw new ReplacementServer.Fail("reg_id and dev_id are required");
            if (r.user != null) r.user.regId = r.p("reg_id");
            return pushIds.put(r.p("dev_id"), r.p("reg_id")) == null ? "registered" : "updated";
        });
    }

    User add(String username) {
        User u = new User(users.size() + 1, username);
        users.put(u.pk, u);
        return u;
    }

    User byToken(String token) {
        Token t = tokens.get(token);
        if (t == null) return null;
        if (t.expires < System.currentTimeMillis()) { tokens.remove(token); return null; }
        return users.get(t.user);
    }

    User find(String auth) {
        if (empty(auth)) return null;
        for (User u : users.values())
            if (auth.trim().equalsIgnoreCase(u.username) || auth.trim().equalsIgnoreCase(u.email)) return u;
        return null;
    }

    /** A one-time code another device can log in with (account/api/qr_connect), valid 10 minutes. */
    String qrToken(User u) {
        String code = random().substring(0, 12);
        qrTokens.put(code, new Token(u.pk, System.currentTimeMillis() + 600_000));
        return code;
    }

    private Object login(Req r) {
        String auth = r.p("auth"), password = r.p("password");
        if (empty(auth) || empty(password)) throw new ReplacementServer.Fail("2");
        User u = find(auth);
        if (u == null || u == store) throw new ReplacementServer.Fail("0");
        if (!u.passwordHash.equals(hash(u.salt, password))) throw new ReplacementServer.Fail("1");
        return signIn(r, u);
    }

    /** Quick register: "email" holds an e-mail address or a user name. */
    private Object register(Req r) {
        String name = r.p("email"), password = r.p("password");
        if (empty(name) || empty(password)) throw new ReplacementServer.Fail("E-mail and password are required");
        if (find(name) != null) throw new ReplacementServer.Fail("User already exists");
        User u = add(name.contains("@") ? freeName(name.substring(0, name.indexOf('@'))) : freeName(name));
        if (name.contains("@")) u.email = name.trim();
        u.salt = random();
        u.passwordHash = hash(u.salt, password);
        u.type = toInt(r.p("user_type_id"), -1);
        u.language = Math.max(0, toInt(r.p("language_id"), 0));
        u.ageGroup = Math.max(0, toInt(r.p("age_group_id"), 0));
        return signIn(r, u);
    }

    private String freeName(String base) {
        String name = base.replaceAll("[^A-Za-z0-9_.-]", "");
        if (name.isEmpty()) name = "user";
        String n = name;
        for (int i = 2; find(n) != null; i++) n = name + i;
        return n;
    }

    /** A new token and a new session bound to it (sent as the sessionid cookie). */
    JsonObject signIn(Req r, User u) {
        String token = random();
        tokens.put(token, new Token(u.pk, System.currentTimeMillis() + TOKEN_TTL_MILLIS));
        r.newSession = r.session = random();
        sessions.put(r.session, token);
        r.user = u;
        r.token = token;
        return account(u, token);
    }

    private Object update(Req r, User u) {
        if (r.has("first_name")) u.first = r.p("first_name");
        if (r.has("last_name")) u.last = r.p("last_name");
        if (r.has("birthyear")) u.birthyear = Math.max(0, r.i("birthyear", u.birthyear));
        if (r.has("age_group_id")) u.ageGroup = r.i("age_group_id", u.ageGroup);
        if (r.has("language_id")) u.language = r.i("language_id", u.language);
        if (r.has("user_type_id")) u.type = r.i("user_type_id", u.type);
        return account(u, r.token);
    }

    /** The account and profile object (repository.model.Account and ProfileFetchManager keys). */
    JsonObject account(User u, String token) {
        JsonObject o = publicUser(u, null);
        for (Map.Entry<String, com.google.gson.JsonElement> e : obj(
                "email", u.email, "token", token, "new_token", u.newToken, "old_token", u.oldToken,
                "feed_unread", s.social.feedUnread(u), "permissions", u.permissions, "registered", true,
                "user_type_id", u.type, "prefered_age_group", u.ageGroup, "prefered_language", u.language,
                "birthyear", u.birthyear, "year_of_birth", u.birthyear, "date_of_birth", u.dateOfBirth,
                "get_marketing_consent", u.marketingConsent, "get_privacy_policy_consent", u.privacyConsent,
                "is_subscribed_to_marketing", u.marketing, "is_pro", false, "is_staff", false,
                "open_assignments", s.social.openAssignments(u), "subaccounts", List.of()).entrySet())
            o.add(e.getKey(), e.getValue());
        return o;
    }

    /** The public fields of a user (server.entities.User), is_followed as seen by viewer. */
    JsonObject publicUser(User u, User viewer) {
        return obj("user_pk", u.pk, "username", u.username, "first_name", u.first, "last_name", u.last,
                "picture", u.picture, "bio", u.bio, "cover_photo", u.cover, "facebook_id", 0,
                "plays_count", u.plays, "rank", s.social.rank(u), "certified", u == store,
                "user_type", String.valueOf(u.type), "is_followed", viewer != null && s.social.follows(viewer, u));
    }

    static String hash(String salt, String password) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest((salt + ":" + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
