/*
 * Part of the replacement server (see ReplacementServer): the pages the app opens in its WebViews
 * (market, feed, highlights, curriculum, insights, assign, offer), plain HTML built from the data,
 * whose links are the app's own deep links (<scheme>://<action>/<id>, read by DeepLinksManager).
 */
package server;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static server.ReplacementServer.Raw;
import static server.ReplacementServer.esc;

final class Pages {
    private final ReplacementServer s;
    /** One-time form tickets of the assign page: ticket -> user pk (a WebView form sends no token). */
    private final Map<String, Integer> forms = new HashMap<>();

    Pages(ReplacementServer s) { this.s = s; }

    void routes() {
        s.onOpen("activities/?", (r, m) -> {
            String q = String.valueOf(r.p("search") == null ? "" : r.p("search")).toLowerCase();
            List<Catalogue.Album> l = s.catalogue.filtered(r, a -> (a.name + " " + a.description).toLowerCase().contains(q));
            l.sort(Catalogue.byNewest());
            return page(q.isEmpty() ? "Market" : "Results for " + q, albums(l));
        });
        s.onOpen("activities/feed/?", (r, m) -> {
            if (r.user == null) return page("Feed", link("login", "", "Log in to see your feed"));
            StringBuilder b = new StringBuilder("<ul>");
            for (Social.Event e : s.social.feed(r.user)) {
                Accounts.User who = s.accounts.users.get(e.actor());
                Catalogue.Album a = s.catalogue.albums.get(e.album());
                b.append("<li>").append(e.seq() > r.user.feedSeen ? "<b>new</b> " : "").append(link("profile", who.pk, name(who)))
                        .append(e.type().equals("follow") ? " follows you" : e.type().equals("like") ? " likes " : " made ");
                if (a != null) b.append(link("play", a.pk, a.name));
                b.append("</li>");
            }
            s.social.feedRead(r.user);
            return page("Feed", b.append("</ul>").toString());
        });
        s.onOpen("store/highlights/?", (r, m) -> {
            List<Catalogue.Album> l = s.catalogue.filtered(r, a -> true);
            l.sort(Catalogue.byPopular());
            return page("Highlights", albums(l.subList(0, Math.min(5, l.size()))));
        });
        s.onOpen("store/curriculum/?", (r, m) -> curriculum(r));
        s.onOpen("reports/insights/?", (r, m) -> insights(r));
        s.onOpen("reports/album/(\\d+)/assign/?", (r, m) -> assign(r, s.catalogue.visible(r, Integer.parseInt(m.group(1)))));
        s.onOpen("store/offer/?", (r, m) -> offer(r, String.valueOf(r.p("product_id"))));
        s.onOpen("store/offer/([^/]+)/?", (r, m) -> offer(r, m.group(1)));
    }

    private String link(String action, Object id, String text) {
        return "<a href=\"" + esc(s.scheme + "://" + action + "/" + id) + "\">" + esc(text) + "</a>";
    }

    private static String name(Accounts.User u) { return (u.first + " " + u.last).trim().isEmpty() ? u.username : (u.first + " " + u.last).trim(); }

    private String albums(List<Catalogue.Album> l) {
        if (l.isEmpty()) return "<p>No games here yet.</p>";
        return "<ul>" + l.stream().map(a -> "<li id=\"g" + a.pk + "\">" + link("play", a.pk, a.name) + (a.free ? "" : " (premium)") + " by "
                + link("profile", a.author, name(s.catalogue.author(a))) + " " + link("albumStore", a.pk, "details") + "</li>")
                .collect(Collectors.joining()) + "</ul>";
    }

    private static Raw page(String title, String body) {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>"
                + esc(title) + "</title><script>function setInstalledGamesIds(ids){ids.split(',').forEach(function(i){"
                + "var e=document.getElementById('g'+i.trim());if(e)e.innerHTML+=' (installed)';});}</script></head><body><h1>"
                + esc(title) + "</h1>" + body + "</body></html>";
        return new Raw(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** The courses of the chosen language for the age; each unit plays through curriculumplay/<pk>/<min score>/<course>/<curriculum>. */
    private Raw curriculum(Req r) {
        int lang = Math.max(1, r.i("language", 1)), age = Math.max(1, r.i("ageGroup", 1)), curriculum = lang * 10 + age;
        StringBuilder b = new StringBuilder("<p>" + link("curriculumSelector", curriculum, "Change plan") + "</p>");
        String first = null;
        for (int c = 1; c <= Catalogue.CATEGORIES.length; c++) {
            com.google.gson.JsonObject course = s.catalogue.course(r, c * 100 + lang);
            if (course == null) continue;
            int id = course.get("id").getAsInt(), min = course.get("minimum").getAsInt();
            if (first == null) first = s.scheme + "://preloadCourse/" + id;
            b.append("<h2>").append(esc(course.get("title").getAsString())).append("</h2><ol>");
            for (com.google.gson.JsonElement u : course.getAsJsonArray("units")) {
                int pk = u.getAsJsonObject().get("pk").getAsInt();
                Catalogue.Album a = s.catalogue.albums.get(pk);
                if (a.age <= age) b.append("<li>").append(link("curriculumplay", pk + "/" + min + "/" + id + "/" + curriculum, a.name)).append("</li>");
            }
            b.append("</ol>");
        }
        if (first == null) return page("Learning plan", b + "<p>No courses for this plan yet.</p>");
        // after a course the app calls updateNow() (the plan is fetched again) and ttCourse.showCleanDiploma() (a diploma line)
        return page("Learning plan", "<div id=\"plan\">" + b + "</div><p id=\"diploma\"></p><p><a id=\"preload\" href=\""
                + esc(first) + "\">Start</a></p><script>window.onload=function(){location.href=document.getElementById('preload').href;};"
                + "function updateNow(){fetch(location.href).then(function(r){return r.text();}).then(function(t){document.getElementById('plan')"
                + ".innerHTML=new DOMParser().parseFromString(t,'text/html').getElementById('plan').innerHTML;});}"
                + "var ttCourse={showCleanDiploma:function(){document.getElementById('diploma').textContent='Course complete: well done!';}};</script>");
    }

    /** The parent's view: results of the assignments made, a QR code to log in another device. */
    private Raw insights(Req r) {
        if (r.user == null) return page("Insights", link("login", "", "Log in to see insights"));
        Accounts.User u = r.user;
        StringBuilder b = new StringBuilder("<p>Log in on another device with code <b>" + s.accounts.qrToken(u) + "</b></p>");
        b.append("<p>").append(link("pd.assign.start", "", "Assign a game")).append(" ").append(link("store", "", "Store")).append("</p>");
        if (!u.has("it.alvovan.share.insights", "it.alvovan.share.insights"))
            return page("Insights", b + "<p>Results need insights. " + link("buy_product", "it.alvovan.share.insights", "Get insights") + "</p>");
        b.append("<table><tr><th>Game</th><th>Assigned to</th><th>Done</th><th>Score</th></tr>");
        for (Social.Assignment a : s.social.assignments)
            if (a.assigner == u.pk)
                b.append("<tr><td>").append(link("play", a.album, s.catalogue.albums.get(a.album).name)).append("</td><td>")
                        .append(link("profile", a.assignee, name(s.accounts.users.get(a.assignee)))).append("</td><td>")
                        .append(a.handed ? "yes" : "no").append("</td><td>").append(a.score).append("</td></tr>");
        return page("Insights", b.append("</table>").toString());
    }

    /** Assigns the album to a user named in the form (a one-time ticket stands for the logged-in assigner). */
    private Raw assign(Req r, Catalogue.Album a) {
        Integer by = r.has("ticket") ? forms.remove(r.p("ticket")) : r.user != null ? Integer.valueOf(r.user.pk) : null;
        if (by == null) return page("Assign " + a.name, link("login", "", "Log in to assign"));
        Accounts.User to = s.accounts.find(r.p("assign_to"));
        if (r.has("assign_to") && to != null) {
            s.social.assign(s.accounts.users.get(by), to, a, r.p("deadline"));
            return page("Assigned", "<p>" + esc(a.name) + " is assigned to " + esc(name(to)) + ".</p>"
                    + link("track_event", "assigned_successful", "Done"));
        }
        String ticket = ReplacementServer.random();
        forms.put(ticket, by);
        return page("Assign " + a.name, (r.has("assign_to") ? "<p>No such user.</p>" : "") + "<form method=\"get\">"
                + "<input type=\"hidden\" name=\"ticket\" value=\"" + ticket + "\">User name or e-mail <input name=\"assign_to\"> "
                + "Deadline <input name=\"deadline\" type=\"date\"> <button>Assign</button></form>");
    }

    /**
     * The offer of a product; buying goes through the app (buy_product deep link). The private
     * upload is a subscription, which the app buys from an "it.alvovan.subscription." product.
     */
    private Raw offer(Req r, String product) {
        Catalogue.Album a = s.catalogue.albums.values().stream().filter(x -> x.productId.equals(product)).findFirst().orElse(null);
        String what = a != null ? a.name : product.equals(Catalogue.ALL_ALBUMS) ? "All premium games" : product;
        String price = a != null ? String.valueOf(a.price) : String.valueOf(Catalogue.PRICES[Catalogue.PRICES.length - 1]);
        String buy = product.equals("it.alvovan.share.private") ? "it.alvovan.subscription.share.private" : product;
        return page(what, "<p>Price: " + esc(price) + "</p><p>" + link("buy_product", buy, "Buy") + "</p>");
    }
}
