/*
 * Part of the replacement server (see ReplacementServer): the albums it holds (the game folders it
 * was started with, plus the games users upload) and what the client asks about them: publish
 * options, content rows, categories, search, see-all pages, album description, related albums,
 * courses, sticker packs, image search, the download path (the paywall: a paid album answers fail
 * without the permission) with its zip, album media and flag images. A game folder's albumModal.plist
 * gives the name, ids and pages, and its category, language and age by their titles (e.g. Math,
 * Italiano, 5+; the first of each where absent); a non-empty productIdentifier makes the album paid.
 */
package server;

import com.google.gson.JsonObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.*;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static server.ReplacementServer.Fail;
import static server.ReplacementServer.Raw;
import static server.ReplacementServer.empty;
import static server.ReplacementServer.obj;

final class Catalogue {
    static final String BUCKET = "alvovan-publish", ALL_ALBUMS = "it.alvovan.content.allalbums";
    static final String MAP_KEY = "3SLACOL", HASH = "KEY"; // the S3 access key is reverse(map_key) + hash
    static final String[] AGES = {"1+", "3+", "5+", "7+"};
    static final String[][] LANGUAGES = {{"English", "US", "en"}, {"Italiano", "IT", "it"}, {"Español", "ES", "es"},
            {"Français", "FR", "fr"}, {"Deutsch", "DE", "de"}};
    static final String[] CATEGORIES = {"Language", "Math", "Science", "Art & Music", "Life skills"};
    static final float[] PRICES = {0.99f, 1.99f, 2.99f};
    static final int PASS_MARK = 50; // the minimum score (percent) of a course's units

    static final class Album {
        int pk, author, category = 1, language = 1, age = 1, coverType, plays;
        String name = "", description = "", uniqueId, originId, productId, version = "0", gameContent = "";
        boolean free = true, isPublic = true, editable, store;
        float price;
        long created = System.nanoTime();
        File dir;            // a game folder, or null for an upload
        String s3Dir, zip;    // an upload: its key prefix in the bucket and its archive name
        String cover, share;  // file names relative to the folder or prefix
        List<String> previews = new ArrayList<>(), images = new ArrayList<>();
        final Set<Integer> likes = new LinkedHashSet<>();
    }

    private final ReplacementServer s;
    final Map<Integer, Album> albums = new LinkedHashMap<>();
    private final Map<String, Object[]> tickets = new HashMap<>(); // download ticket -> {album, expiry}
    private final Map<Integer, Integer> stickerUses = new HashMap<>();

    Catalogue(ReplacementServer s) { this.s = s; }

    void routes() {
        s.on("store/api/publish_options/?", (r, m) -> {
            if (empty(r.p("bundle_id"))) throw new Fail("Application not found");
            return publishOptions(r);
        });
        s.on("store/api/contentrows/?", (r, m) -> rows(r));
        s.on("store/api/contentrows/(\\w+)/?", (r, m) -> row(r, m.group(1)));
        s.on("store/api/categories/?", (r, m) -> categories(r));
        s.on("activities/api/category/(\\d+)/?", (r, m) -> {
            int c = Integer.parseInt(m.group(1));
            return list(r, a -> a.category == c, byNewest(), true);
        });
        s.on("activities/api/search/?", (r, m) -> {
            String q = Objects.toString(r.p("searchTerm"), "").trim().toLowerCase();
            return list(r, a -> (a.name + " " + a.description + " " + author(a).first + " " + author(a).last + " "
                    + author(a).username).toLowerCase().contains(q), byNewest(), true);
        });
        s.on("store/api/album/(\\d+)/related/?", (r, m) -> {
            Album a = visible(r, Integer.parseInt(m.group(1)));
            return items(r, related(r, a, r.i("count", 6)));
        });
        s.on("community/api/album/?", (r, m) -> description(r, visible(r, r.i("album_store_id", -1))));
        s.on("store/api/course/(\\d+)/?", (r, m) -> {
            JsonObject c = course(r, Integer.parseInt(m.group(1)));
            if (c == null) throw new Fail("Course not found");
            return c;
        });
        s.on("store/api/stickers/?", (r, m) -> stickers(r));
        s.on("reports/api/sticker/(\\d+)/?", (r, m) -> stickerUses.merge(Integer.parseInt(m.group(1)), 1, Integer::sum));
        s.on("store/api/image_search/?", (r, m) -> imageSearch(r));
        s.on("store/album_download_path/?", (r, m) -> downloadPath(r));
        s.on("store/api/uploaded/?", (r, m) -> upload(r, r.me()));
        s.onOpen("media/download/(\\w+)/[^/]+\\.zip", (r, m) -> zip(m.group(1)));
        s.onOpen("media/albums/(\\d+)/(.+)", (r, m) -> media(Integer.parseInt(m.group(1)), m.group(2)));
        s.onOpen("media/images/flags/16/(\\w+)\\.png", (r, m) -> flag(m.group(1)));
    }

    // ---- the games folder ----

    void load(File root) throws Exception {
        if (root == null) return;
        File[] dirs = new File(root, "albumModal.plist").isFile() ? new File[]{root} : root.listFiles(File::isDirectory);
        if (dirs == null) throw new IOException("no games folder: " + root);
        Arrays.sort(dirs);
        for (File d : dirs) if (new File(d, "albumModal.plist").isFile()) add(d);
    }

    @SuppressWarnings("unchecked")
    private void add(File dir) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Element root = f.newDocumentBuilder().parse(new File(dir, "albumModal.plist")).getDocumentElement();
        Map<String, Object> p = (Map<String, Object>) plist(children(root).get(0));
        Album a = new Album();
        a.pk = albums.size() + 1;
        a.dir = dir;
        a.store = true;
        a.author = s.accounts.store.pk;
        a.name = String.valueOf(p.getOrDefault("name", dir.getName()));
        a.description = String.valueOf(p.getOrDefault("description", ""));
        a.uniqueId = String.valueOf(p.getOrDefault("uniqueId", dir.getName()));
        a.originId = String.valueOf(p.getOrDefault("originId", a.uniqueId));
        a.version = String.valueOf(p.getOrDefault("version", "0"));
        a.coverType = ReplacementServer.toInt(String.valueOf(p.get("coverType")), 0);
        a.category = id(CATEGORIES, p.get("category"));
        a.language = id(Arrays.stream(LANGUAGES).map(l -> l[0]).toArray(String[]::new), p.get("language"));
        a.age = id(AGES, p.get("age"));
        String product = String.valueOf(p.getOrDefault("productIdentifier", "")).trim();
        a.free = product.isEmpty();
        a.productId = a.free ? a.uniqueId : product;
        a.price = a.free ? 0 : PRICES[0];
        for (Object o : (List<Object>) p.getOrDefault("photos", List.of())) {
            Map<String, Object> photo = (Map<String, Object>) o;
            Object image = photo.get("filePathImage"), thumb = photo.get("filePathImageThumb");
            if (image != null && new File(dir, image.toString()).isFile()) a.images.add(image.toString());
            if (thumb != null && new File(dir, thumb.toString()).isFile() && a.previews.size() < 3) a.previews.add(thumb.toString());
        }
        String[] shares = dir.list((d, n) -> n.startsWith("shareImage."));
        Object coverPath = p.get("coverImagePath");
        a.share = shares != null && shares.length > 0 ? shares[0] : null;
        a.cover = a.share != null ? a.share : coverPath != null && new File(dir, coverPath.toString()).isFile()
                ? coverPath.toString() : a.previews.isEmpty() ? null : a.previews.get(0);
        albums.put(a.pk, a);
    }

    /** The id (from 1) of the title among the titles; 1 when absent or unknown. */
    private static int id(String[] titles, Object title) {
        return Math.max(1, Arrays.asList(titles).indexOf(String.valueOf(title)) + 1);
    }

    private static List<Element> children(Node n) {
        List<Element> l = new ArrayList<>();
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) if (c instanceof Element) l.add((Element) c);
        return l;
    }

    private static Object plist(Element e) {
        String t = e.getTextContent().trim();
        switch (e.getTagName()) {
            case "dict":
                Map<String, Object> m = new LinkedHashMap<>();
                String key = null;
                for (Element c : children(e)) if (c.getTagName().equals("key")) key = c.getTextContent(); else m.put(key, plist(c));
                return m;
            case "array": return children(e).stream().map(Catalogue::plist).collect(Collectors.toList());
            case "true": return true;
            case "false": return false;
            case "integer": return Long.parseLong(t);
            case "real": return Double.parseDouble(t);
            default: return t;
        }
    }

    // ---- what the client reads ----

    Accounts.User author(Album a) { return s.accounts.users.get(a.author); }

    String url(Req r, Album a, String rel) {
        if (rel == null) return null;
        return a.dir != null ? r.base() + "media/albums/" + a.pk + "/" + rel : r.base() + BUCKET + "/" + a.s3Dir + "/" + rel;
    }

    boolean canSee(Req r, Album a) { return a.isPublic || r.user != null && r.user.pk == a.author; }

    Album visible(Req r, int pk) {
        Album a = albums.get(pk);
        if (a == null || !canSee(r, a)) throw new Fail("Album not found");
        return a;
    }

    boolean hasAccess(Accounts.User u, Album a) { return a.free || u != null && u.has(a.productId, ALL_ALBUMS); }

    /** An AlbumStore item: store fields plus album {pk, fields} (server.entities.Album/AlbumFields). */
    JsonObject item(Req r, Album a) {
        Accounts.User au = author(a);
        String[] lang = LANGUAGES[a.language - 1];
        JsonObject fields = obj("name", a.name, "description", a.description, "cover_image", url(r, a, a.cover),
                "share_image", url(r, a, a.share != null ? a.share : a.cover), "age_group_text", AGES[a.age - 1],
                "language_abbrivation", lang[2], "language_locale", lang[1], "version", a.version,
                "unique_id", a.uniqueId, "origin_id", a.originId, "hash", Integer.toHexString(a.uniqueId.hashCode()),
                "previews", a.previews.stream().map(p -> url(r, a, p)).collect(Collectors.toList()),
                "user", s.accounts.publicUser(au, r.user));
        return obj("modelName", "AlbumStore", "pk", a.pk, "play_count", a.plays, "likes_count", a.likes.size(),
                "rank", a.likes.size() * 5 + a.plays, "price", a.price, "author", s.accounts.publicUser(au, r.user),
                "apple_product_id", a.productId, "public", a.isPublic, "is_free", a.free, "album", obj("pk", a.pk, "fields", fields));
    }

    List<JsonObject> items(Req r, List<Album> list) {
        return list.stream().map(a -> item(r, a)).collect(Collectors.toList());
    }

    /** Public albums that fit the ageGroup/language of the call (an album fits an age from its own up). */
    List<Album> filtered(Req r, Predicate<Album> p) {
        int age = r.i("ageGroup", 0), lang = r.i("language", 0);
        return albums.values().stream().filter(a -> a.isPublic && (age <= 0 || a.age <= age)
                && (lang <= 0 || a.language == lang) && p.test(a)).collect(Collectors.toList());
    }

    static Comparator<Album> byNewest() { return Comparator.comparingLong((Album a) -> a.created).reversed(); }

    static Comparator<Album> byPopular() { return Comparator.comparingInt((Album a) -> a.likes.size() * 5 + a.plays).reversed(); }

    /** One page (page_num from 1, per_page) of the albums; featured=1 keeps the store's own albums. */
    Object list(Req r, Predicate<Album> p, Comparator<Album> order, boolean featuredFilter) {
        boolean featured = featuredFilter && "1".equals(r.p("featured"));
        List<Album> l = filtered(r, a -> p.test(a) && (!featured || a.store));
        l.sort(order);
        return items(r, page(r, l));
    }

    static <T> List<T> page(Req r, List<T> l) {
        int per = Math.max(1, r.i("per_page", 30)), from = (Math.max(1, r.i("page_num", 1)) - 1) * per;
        return from >= l.size() ? List.of() : l.subList(from, Math.min(l.size(), from + per));
    }

    private Object rows(Req r) {
        List<JsonObject> rows = new ArrayList<>();
        String base = r.base() + "store/api/contentrows/";
        if (r.user != null && !s.social.assignmentsFor(r.user).isEmpty())
            rows.add(obj("id", 4, "title", "Assigned to you", "type", "Assignments", "path", "assignments", "url", base + "assignments/", "previewsCount", 10));
        rows.add(obj("id", 1, "title", "New", "type", "Albums", "path", "new", "url", base + "new/", "previewsCount", 10));
        rows.add(obj("id", 2, "title", "Popular", "type", "Albums", "path", "popular", "url", base + "popular/", "previewsCount", 10));
        if (!courses(r).isEmpty())
            rows.add(obj("id", 3, "title", "Courses", "type", "Courses", "path", "courses", "url", base + "courses/", "previewsCount", 10));
        for (int c = 1; c <= CATEGORIES.length; c++) {
            int cat = c;
            if (!filtered(r, a -> a.category == cat).isEmpty())
                rows.add(obj("id", 100 + c, "title", CATEGORIES[c - 1], "type", "Albums", "path", "category",
                        "url", r.base() + "activities/api/category/" + c, "previewsCount", 10));
        }
        return rows;
    }

    private Object row(Req r, String key) {
        switch (key) {
            case "new": return list(r, a -> true, byNewest(), false);
            case "popular": return list(r, a -> true, byPopular(), false);
            case "courses": return page(r, courses(r));
            case "assignments": return page(r, s.social.assignmentsFor(r.me()).stream().map(x -> s.social.assignment(r, x)).collect(Collectors.toList()));
            default: throw new Fail("Row not found");
        }
    }

    private Object categories(Req r) {
        List<JsonObject> l = new ArrayList<>();
        for (int c = 1; c <= CATEGORIES.length; c++) {
            int cat = c;
            l.add(obj("id", c, "title", CATEGORIES[c - 1], "albums_count", filtered(r, a -> a.category == cat).size(),
                    "selectable", true, "default", c == 1, "subcategories", List.of()));
        }
        return l;
    }

    List<Album> related(Req r, Album a, int count) {
        List<Album> l = filtered(r, x -> x != a && x.category == a.category);
        l.sort(byPopular());
        return l.subList(0, Math.min(count, l.size()));
    }

    /** server.DescriptionResponse: the item plus id, is_public, editable, related, fields.author. */
    private Object description(Req r, Album a) {
        JsonObject d = item(r, a), fields = d.getAsJsonObject("album").getAsJsonObject("fields");
        obj("id", a.pk, "is_public", a.isPublic, "editable", a.editable, "show_in_game_ads", false, "show_fullscreen_ads", false,
                "related", items(r, related(r, a, 6))).entrySet().forEach(e -> d.add(e.getKey(), e.getValue()));
        fields.add("author", fields.remove("user"));
        return d;
    }

    /** Courses: the store's public albums of one category and language, in order; id = category * 100 + language. */
    List<JsonObject> courses(Req r) {
        List<JsonObject> l = new ArrayList<>();
        for (int c = 1; c <= CATEGORIES.length; c++)
            for (int lang = 1; lang <= LANGUAGES.length; lang++) {
                JsonObject course = course(r, c * 100 + lang);
                if (course != null && (r.i("language", 0) <= 0 || r.i("language", 0) == lang)) l.add(course);
            }
        return l;
    }

    JsonObject course(Req r, int id) {
        int cat = id / 100, lang = id % 100;
        List<Album> units = albums.values().stream().filter(a -> a.store && a.isPublic && a.category == cat && a.language == lang)
                .sorted(Comparator.comparingInt(a -> a.pk)).collect(Collectors.toList());
        if (units.isEmpty() || cat > CATEGORIES.length || lang > LANGUAGES.length) return null;
        int age = units.stream().mapToInt(a -> a.age).min().orElse(1);
        return obj("modelName", "Course", "id", id, "title", CATEGORIES[cat - 1] + " (" + LANGUAGES[lang - 1][0] + ")",
                "lang", LANGUAGES[lang - 1][2], "language", lang, "language_locale", LANGUAGES[lang - 1][1],
                "language_abbrivation", LANGUAGES[lang - 1][2], "premium_content", units.stream().anyMatch(a -> !a.free),
                "coverImage", url(r, units.get(0), units.get(0).cover), "thumbnail", url(r, units.get(0), units.get(0).cover),
                "age", AGES[age - 1], "age_group_text", AGES[age - 1], "units_count", units.size(), "minimum", PASS_MARK,
                "user", s.accounts.publicUser(s.accounts.store, r.user), "units", items(r, units));
    }

    private Object publishOptions(Req r) {
        List<JsonObject> ages = new ArrayList<>(), langs = new ArrayList<>(), cats = new ArrayList<>(), covers = new ArrayList<>(),
                prices = new ArrayList<>(), curricula = new ArrayList<>();
        for (int i = 0; i < AGES.length; i++) ages.add(obj("id", i + 1, "title", AGES[i], "description", AGES[i], "selectable", true, "default", i == 0));
        for (int i = 0; i < LANGUAGES.length; i++)
            langs.add(obj("id", i + 1, "title", LANGUAGES[i][0], "description", LANGUAGES[i][1], "selectable", true, "default", i == 0));
        for (int i = 0; i < CATEGORIES.length; i++) cats.add(obj("id", i + 1, "title", CATEGORIES[i], "description", CATEGORIES[i], "selectable", true, "default", i == 0));
        for (int i = 0; i <= 10; i++) covers.add(obj("id", i, "title", "Cover " + i, "selectable", true, "default", i == 0));
        for (int i = 0; i < PRICES.length; i++) prices.add(obj("id", i + 1, "title", String.valueOf(PRICES[i]), "price", PRICES[i], "selectable", true, "default", i == 0));
        for (int l = 0; l < LANGUAGES.length; l++)
            for (int a = 0; a < AGES.length; a++) {
                String name = LANGUAGES[l][0] + " " + AGES[a];
                curricula.add(obj("id", (l + 1) * 10 + a + 1, "title", name, "name", name, "modelName", "Curriculum",
                        "url", r.base() + "store/curriculum/?ageGroup=" + (a + 1) + "&language=" + (l + 1), "locale", LANGUAGES[l][1],
                        "description", LANGUAGES[l][1], "age_group", AGES[a], "age_group_id", a + 1, "language_id", l + 1, "selectable", true));
            }
        return obj("age_groups", ages, "languages", langs, "categories", cats, "coverTypes", covers, "price_tiers", prices,
                "curriculums", curricula, "paths", List.of(obj("id", "publish_bucket", "title", BUCKET),
                        obj("id", "profile_pictures", "title", "profile_pictures")), "hash", HASH, "map_key", MAP_KEY);
    }

    /** One pack per public album of the store: its photos as backgrounds (type 1); a paid album's pack is not free and holds what media() serves of it (cover, previews). */
    private Object stickers(Req r) {
        List<JsonObject> packs = new ArrayList<>();
        for (Album a : albums.values()) {
            if (!a.store || !a.isPublic || a.images.isEmpty()) continue;
            List<String> images = a.free ? a.images : new ArrayList<>(a.previews);
            if (!a.free && a.cover != null && !images.contains(a.cover)) images.add(0, a.cover);
            List<JsonObject> list = new ArrayList<>();
            for (int i = 0; i < images.size(); i++)
                list.add(obj("id", a.pk * 1000 + i, "type", 1, "sprite", url(r, a, images.get(i)), "thumbnail", url(r, a, images.get(i))));
            packs.add(obj("pk", a.pk, "title", a.name, "thumbnail", url(r, a, a.cover), "apple_product_id", a.productId,
                    "is_free", a.free, "stickers", list));
        }
        return packs;
    }

    /** Query='words'/ over the names of the free public albums' images; needs it.alvovan.imagesearch. */
    private Object imageSearch(Req r) {
        Accounts.User u = r.me();
        if (!u.has("it.alvovan.imagesearch", "it.alvovan.imagesearch")) throw new Fail("no_permission");
        String q = Objects.toString(r.p("Query"), "").replaceAll("^'|'?/?$", "").toLowerCase();
        List<JsonObject> hits = new ArrayList<>();
        for (Album a : albums.values())
            if (a.isPublic && a.free && (a.name.toLowerCase().contains(q) || a.description.toLowerCase().contains(q)))
                for (String img : a.images) hits.add(obj("name", a.name, "url", url(r, a, img), "thumbnail", url(r, a, img)));
        int from = Math.max(0, r.i("offset", 0));
        return hits.subList(Math.min(from, hits.size()), Math.min(hits.size(), from + Math.max(1, r.i("count", 20))));
    }

    // ---- downloads ----

    private Object downloadPath(Req r) {
        String product = r.p("product_id");
        Album a = albums.values().stream().filter(x -> x.productId.equals(product) && canSee(r, x)).findFirst().orElse(null);
        if (a == null) throw new Fail("Invalid Transaction Id");
        if (!hasAccess(r.user, a)) throw new Fail("no_permission");
        if (a.dir == null) {
            if (a.zip == null || !s.files.exists(BUCKET + "/" + a.s3Dir + "/" + a.zip)) throw new Fail("Album archive missing");
            return url(r, a, a.zip);
        }
        String ticket = ReplacementServer.random();
        tickets.put(ticket, new Object[]{a.pk, System.currentTimeMillis() + 3600_000});
        return r.base() + "media/download/" + ticket + "/game" + a.pk + ".zip";
    }

    private Object zip(String ticket) throws IOException {
        Object[] t = tickets.get(ticket);
        if (t == null || (Long) t[1] < System.currentTimeMillis()) return new Raw(404, "text/plain", "expired".getBytes());
        File dir = albums.get((Integer) t[0]).dir;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bytes)) {
            List<File> all = new ArrayList<>();
            collect(dir, all);
            for (File f : all) {
                String name = dir.getName() + "/" + dir.toPath().relativize(f.toPath()).toString().replace('\\', '/');
                z.putNextEntry(new ZipEntry(f.isDirectory() ? name + "/" : name));
                if (f.isFile()) z.write(Files.readAllBytes(f.toPath()));
                z.closeEntry();
            }
        }
        return new Raw(200, "application/zip", bytes.toByteArray());
    }

    private static void collect(File d, List<File> out) {
        File[] l = d.listFiles();
        if (l == null) return;
        Arrays.sort(l);
        for (File f : l) { out.add(f); if (f.isDirectory()) collect(f, out); }
    }

    /** Cover and previews of any album; the other files only of a free one. */
    private Object media(int pk, String rel) throws IOException {
        Album a = albums.get(pk);
        String path = ReplacementServer.decode(rel);
        if (a == null || a.dir == null || path.contains("..") || !(a.free || path.equals(a.cover) || a.previews.contains(path)))
            return new Raw(404, "text/plain", "not found".getBytes());
        File f = new File(a.dir, path);
        if (!f.isFile()) return new Raw(404, "text/plain", "not found".getBytes());
        return new Raw(200, Files.probeContentType(f.toPath()), Files.readAllBytes(f.toPath()));
    }

    /** A 16x11 placeholder flag (the server holds no flag art): two bands coloured from the code. */
    private Object flag(String code) throws IOException {
        BufferedImage img = new BufferedImage(16, 11, BufferedImage.TYPE_INT_RGB);
        int h = code.toUpperCase().hashCode();
        for (int y = 0; y < 11; y++) for (int x = 0; x < 16; x++) img.setRGB(x, y, y < 6 ? h & 0xffffff : ~h & 0xffffff);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return new Raw(200, "image/png", out.toByteArray());
    }

    // ---- uploads (SaveGameDialog through UploadCenter.uploadGame) ----

    private Object upload(Req r, Accounts.User u) {
        if (empty(r.p("title")) || empty(r.p("uniqueId"))) throw new Fail("Title and uniqueId are required");
        boolean isPublic = !"0".equals(r.p("public"));
        if (!isPublic && !u.has("it.alvovan.share.private", "it.alvovan.share.private"))
            throw new Fail("Private upload needs a subscription");
        Album a = albums.values().stream().filter(x -> x.author == u.pk && x.uniqueId.equals(r.p("uniqueId"))).findFirst().orElse(null);
        boolean first = a == null;
        if (first) { a = new Album(); a.pk = albums.size() + 1; a.author = u.pk; a.uniqueId = r.p("uniqueId"); a.productId = a.uniqueId; }
        else a.version = String.valueOf(ReplacementServer.toInt(a.version, 0) + 1);
        a.name = r.p("title");
        a.description = String.valueOf(r.p("description") == null ? "" : r.p("description"));
        a.originId = empty(r.p("originId")) ? a.uniqueId : r.p("originId");
        a.gameContent = String.valueOf(r.p("gameContent"));
        a.language = clamp(r.i("langId", 1), LANGUAGES.length);
        a.age = clamp(r.i("ageId", 1), AGES.length);
        a.category = clamp(r.i("catId", 1), CATEGORIES.length);
        a.coverType = r.i("coverTypeId", 0);
        a.isPublic = isPublic;
        a.editable = "1".equals(r.p("editable"));
        a.s3Dir = r.p("albumDirectory");
        a.zip = r.p("gamePath");
        a.cover = r.p("coverImagePath");
        a.share = r.p("shareImagePath");
        a.previews = new ArrayList<>();
        try {
            for (com.google.gson.JsonElement e : new com.google.gson.JsonParser().parse(String.valueOf(r.p("previewsPath"))).getAsJsonArray())
                a.previews.add(e.getAsString());
        } catch (RuntimeException ignored) {
            // no previews
        }
        a.images = new ArrayList<>(a.previews);
        albums.put(a.pk, a);
        if (first && a.isPublic) s.social.event(u.pk, "upload", a.pk, 0);
        return a.pk;
    }

    private static int clamp(int v, int max) { return v < 1 || v > max ? 1 : v; }
}
