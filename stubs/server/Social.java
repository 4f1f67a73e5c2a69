/*
 * Part of the replacement server (see ReplacementServer): profiles with their creations and likes,
 * follows (the client sends the same request to follow and to unfollow, so it toggles), likes, bios,
 * the feed, assignments, and the game result and played reports.
 */
package server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.*;
import java.util.stream.Collectors;

import static server.ReplacementServer.Fail;
import static server.ReplacementServer.obj;

final class Social {
    record Event(long seq, int actor, String type, int album, int target) { }

    static final class Assignment {
        int pk, album, assigner, assignee, score;
        String deadline = "";
        boolean handed;
    }

    private final ReplacementServer s;
    private final Map<Integer, Set<Integer>> following = new HashMap<>();
    final List<Event> events = new ArrayList<>();
    final List<Assignment> assignments = new ArrayList<>();
    /** Reported results by their unique_id: {user, album, version, report, course_id, curriculum_id, skip_reason}. */
    final Map<String, JsonObject> results = new HashMap<>();
    private long seq;

    Social(ReplacementServer s) { this.s = s; }

    void routes() {
        s.on("community/api/profile/(\\d+)/follow/?", (r, m) -> {
            Accounts.User me = r.me(), other = user(m.group(1));
            if (other == me) throw new Fail("You cannot follow yourself");
            Set<Integer> mine = following.computeIfAbsent(me.pk, k -> new LinkedHashSet<>());
            if (mine.remove(other.pk)) return "unfollowed";
            mine.add(other.pk);
            event(me.pk, "follow", 0, other.pk);
            return "followed";
        });
        s.on("community/api/album/(\\d+)/like/?", (r, m) -> {
            Catalogue.Album a = s.catalogue.visible(r, Integer.parseInt(m.group(1)));
            Accounts.User me = r.me();
            if ("1".equals(r.p("unlike"))) return a.likes.remove(me.pk) ? "unliked" : "not_liked";
            if (a.likes.add(me.pk)) event(me.pk, "like", a.pk, a.author);
            return "liked";
        });
        s.on("community/api/album/(\\d+)/liked/?", (r, m) -> {
            Catalogue.Album a = s.catalogue.visible(r, Integer.parseInt(m.group(1)));
            return obj("liked", r.user != null && a.likes.contains(r.user.pk),
                    "followed", r.user != null && follows(r.user, s.catalogue.author(a)));
        });
        s.on("community/api/profile/(\\d+)/?", (r, m) -> profile(r, user(m.group(1))));
        s.on("community/api/profile/(\\d+)/(followers|following)/?", (r, m) -> {
            Accounts.User u = user(m.group(1));
            List<Accounts.User> l = m.group(2).equals("following") ? followingOf(u) : followersOf(u);
            return Catalogue.page(r, l).stream().map(x -> s.accounts.publicUser(x, r.user)).collect(Collectors.toList());
        });
        s.on("community/api/profile/(\\d+)/(likes|creations)/?", (r, m) -> {
            Accounts.User u = user(m.group(1));
            boolean likes = m.group(2).equals("likes");
            List<Catalogue.Album> l = s.catalogue.albums.values().stream().filter(a -> s.catalogue.canSee(r, a)
                    && (likes ? a.likes.contains(u.pk) : a.author == u.pk)).sorted(Catalogue.byNewest()).collect(Collectors.toList());
            return s.catalogue.items(r, Catalogue.page(r, l));
        });
        s.on("community/api/profile/(\\d+)/bio/?", (r, m) -> {
            if (user(m.group(1)) != r.me()) throw new Fail("You can only change your own bio");
            return r.me().bio = String.valueOf(r.p("bio") == null ? "" : r.p("bio"));
        });
        s.on("reports/api/album/(\\d+)/([^/]+)/report/?", (r, m) -> report(r, r.me(), s.catalogue.visible(r, Integer.parseInt(m.group(1))), m.group(2)));
        s.on("reports/api/albumPlayed/?", (r, m) -> {
            Catalogue.Album a = s.catalogue.visible(r, r.i("album_store_id", -1));
            if (r.user != null) r.user.plays++;
            return ++a.plays;
        });
    }

    Accounts.User user(String id) {
        Accounts.User u = s.accounts.users.get(ReplacementServer.toInt(id, -1));
        if (u == null) throw new Fail("User not found");
        return u;
    }

    boolean follows(Accounts.User a, Accounts.User b) {
        return a != null && b != null && following.getOrDefault(a.pk, Set.of()).contains(b.pk);
    }

    List<Accounts.User> followingOf(Accounts.User u) {
        return following.getOrDefault(u.pk, Set.of()).stream().map(s.accounts.users::get).collect(Collectors.toList());
    }

    List<Accounts.User> followersOf(Accounts.User u) {
        return s.accounts.users.values().stream().filter(x -> follows(x, u)).collect(Collectors.toList());
    }

    int rank(Accounts.User u) {
        int r = followersOf(u).size() * 10;
        for (Catalogue.Album a : s.catalogue.albums.values()) if (a.author == u.pk) r += a.likes.size() * 5 + a.plays;
        return r;
    }

    /** server.entities.Profile: the user's public fields, lists and counts (followed = its followers). */
    private JsonObject profile(Req r, Accounts.User u) {
        JsonObject p = s.accounts.publicUser(u, r.user);
        List<Catalogue.Album> mine = new ArrayList<>(), liked = new ArrayList<>();
        for (Catalogue.Album a : s.catalogue.albums.values()) {
            if (!s.catalogue.canSee(r, a)) continue;
            if (a.author == u.pk) mine.add(a);
            if (a.likes.contains(u.pk)) liked.add(a);
        }
        List<Accounts.User> followers = followersOf(u), follows = followingOf(u);
        JsonObject more = obj("albums", s.catalogue.items(r, mine), "liked_albums", s.catalogue.items(r, liked),
                "liked_albums_count", liked.size(), "followed_count", followers.size(), "following_count", follows.size(),
                "followed", followers.stream().map(x -> s.accounts.publicUser(x, r.user)).collect(Collectors.toList()),
                "following", follows.stream().map(x -> s.accounts.publicUser(x, r.user)).collect(Collectors.toList()));
        if (r.user == u) {
            more.addProperty("get_marketing_consent", u.marketingConsent);
            more.addProperty("get_privacy_policy_consent", u.privacyConsent);
            more.addProperty("is_subscribed_to_marketing", u.marketing);
        }
        more.entrySet().forEach(e -> p.add(e.getKey(), e.getValue()));
        return p;
    }

    void event(int actor, String type, int album, int target) { events.add(new Event(++seq, actor, type, album, target)); }

    /** What the user's feed shows: uploads of the people followed, new followers, likes of the user's albums. */
    List<Event> feed(Accounts.User u) {
        List<Event> l = new ArrayList<>();
        for (Event e : events) {
            Catalogue.Album a = s.catalogue.albums.get(e.album());
            if (e.type().equals("upload") && follows(u, s.accounts.users.get(e.actor()))
                    || e.type().equals("follow") && e.target() == u.pk
                    || e.type().equals("like") && e.target() == u.pk && e.actor() != u.pk && a != null) l.add(0, e);
        }
        return l;
    }

    int feedUnread(Accounts.User u) { return (int) feed(u).stream().filter(e -> e.seq() > u.feedSeen).count(); }

    void feedRead(Accounts.User u) { u.feedSeen = seq; }

    List<Assignment> assignmentsFor(Accounts.User u) {
        return assignments.stream().filter(a -> a.assignee == u.pk && !a.handed).collect(Collectors.toList());
    }

    int openAssignments(Accounts.User u) { return assignmentsFor(u).size(); }

    Assignment assign(Accounts.User by, Accounts.User to, Catalogue.Album album, String deadline) {
        Assignment a = new Assignment();
        a.pk = assignments.size() + 1;
        a.album = album.pk;
        a.assigner = by.pk;
        a.assignee = to.pk;
        a.deadline = deadline == null ? "" : deadline;
        assignments.add(a);
        return a;
    }

    /** server.entities.AssignAlbum. */
    JsonObject assignment(Req r, Assignment a) {
        Accounts.User by = s.accounts.users.get(a.assigner), to = s.accounts.users.get(a.assignee);
        return obj("modelName", "AssignAlbum", "pk", a.pk, "assign_to", to.username, "assigned_group", "",
                "assigner", by.username, "author", s.accounts.publicUser(by, r.user), "deadline", a.deadline,
                "handed", a.handed, "score", a.score, "albumStore", s.catalogue.item(r, s.catalogue.albums.get(a.album)));
    }

    private Object report(Req r, Accounts.User u, Catalogue.Album a, String version) {
        JsonObject report;
        try {
            report = new JsonParser().parse(String.valueOf(r.p("report"))).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Fail("report must be a JSON object");
        }
        String id = report.has("unique_id") ? report.get("unique_id").getAsString() : ReplacementServer.random();
        if (results.containsKey(id)) return "already_recorded";
        int score = report.has("score") && report.get("score").isJsonPrimitive() ? (int) Math.round(report.get("score").getAsDouble()) : 0;
        results.put(id, obj("user", u.pk, "album", a.pk, "version", version, "score", score, "report", report,
                "course_id", r.p("course_id"), "curriculum_id", r.p("curriculum_id"), "skip_reason", r.p("skip_reason"), "seq", ++seq));
        for (Assignment x : assignmentsFor(u))
            if (x.album == a.pk) { x.handed = true; x.score = score; }
        return "recorded";
    }
}
