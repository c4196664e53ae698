/*
 * Stand-in for the production web API server, for tests and local runs (it does not ship in the
 * app). It serves the requests of api/DefaultBooklog (the web API that the client speaks),
 * keeps its data in memory (seeded from the class path resource /api-seed.json, with dates made
 * relative to the moment of loading) and computes every answer from that data and the request.
 * Cover images come from the resource /cover.png. Local run: java apistub.ApiServer [port].
 */
package apistub;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

public final class ApiServer {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String SEED_RESOURCE = "/api-seed.json";
    private static final String COVER_RESOURCE = "/cover.png";
    private static final String URL_PROPERTY = "booklog.api.url";
    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    private static final int DEFAULT_COUNT = 20;
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter MONTH = DateTimeFormatter.ofPattern("yyyy-MM");
    private static final Pattern ALNUM = Pattern.compile("[A-Za-z0-9]+");
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final String[] PEOPLE = {"author", "artist", "actor", "director", "creator"};
    private static final Map<String, String> SIGNUP_ERRORS = Map.of("202", "account is required",
            "203", "account must be alphanumeric", "204", "account must be 3 to 20 characters", "205", "account already exists",
            "207", "password is required", "208", "password must be alphanumeric", "209", "password must be 4 to 32 characters",
            "210", "email is required", "211", "email is malformed");
    private static final int[] ANY = {};
    /** Ranking path genre to genre_ids (ANY: every genre). "honour" counts all time, the others 30 days. */
    private static final Map<String, int[]> RANKING_GENRES = Map.of("All", ANY, "honour", ANY, "Book", new int[] {1, 4},
            "PBook", new int[] {2}, "Comic", new int[] {3}, "DVD", new int[] {6}, "Music", new int[] {7}, "Game", new int[] {8});
    /** Release genre parameter to genre_ids. */
    private static final Map<String, int[]> RELEASE_GENRES = Map.of("0", ANY, "1", new int[] {1, 4}, "2", new int[] {3},
            "3", new int[] {5}, "4", new int[] {7}, "5", new int[] {6}, "6", new int[] {8});

    private static ApiServer shared;

    // ------------------------------------------------------------------ public surface

    /**
     * The JVM-wide server (per class loader): started on first call on a free 127.0.0.1 port,
     * seeded from /api-seed.json; on first start sets the system property "booklog.api.url" to its
     * base URL (DefaultBooklog reads it once, at class init).
     */
    public static synchronized ApiServer shared() {
        if (shared == null) {
            shared = new ApiServer(0);
            System.setProperty(URL_PROPERTY, shared.url);
        }
        return shared;
    }

    /** "http://127.0.0.1:PORT" */
    public String url() {
        return url;
    }

    /** Reloads the seed data (dates relative to now again) and switches maintenance off. */
    public synchronized void reset() {
        load();
        maintenance = false;
    }

    /** While on, every request is answered with HTTP 503. */
    public void setMaintenance(boolean on) {
        maintenance = on;
    }

    /** Only tests call this; seeded and signed-up users have plan_id 0. */
    public synchronized void setPlan(String account, int planId) {
        Account a = accounts.get(account);
        if (a == null) {
            throw new IllegalArgumentException("no such account: " + account);
        }
        a.planId = planId;
    }

    /** Local run: serves until the process is stopped. */
    public static void main(String[] args) throws InterruptedException {
        ApiServer server = new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("API stand-in at " + server.url());
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------------ data model

    private static final class Item {
        String asin, isbn, title, productGroup, binding, manufacturer, releaseDate, offerPrice, url, amazonUrl;
        int genreId, order;
        LocalDate releaseSort;
        final Map<String, List<String>> people = new LinkedHashMap<>();
    }

    private static final class Account {
        String userId, account, password, nickname, email, birth;
        int planId, gender, shelfPublic = 1;
        boolean publicGender, publicBirth;
        String shelfTitle = "", shelfDescription = "";
        Map<String, Object> profile = new LinkedHashMap<>();
        final List<String[]> categories = new ArrayList<>(); // {id, name}
        final List<Entry> entries = new ArrayList<>();
    }

    private static final class Entry {
        String bookId, categoryId = "0";
        Account owner;
        Item item;
        int status, rank, pub = 1;
        long createOn, reviewOn, memoOn;
        String review, memo;
        final List<Quote> quotes = new ArrayList<>();
    }

    private static final class Quote {
        String id, text;
        int page;
        long createOn;
    }

    /** Ends request handling with an HTTP status (401, 404, 500, 503). */
    private static final class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        HttpError(int status, String message) {
            super(message, null, false, false);
            this.status = status;
        }
    }

    private final String url;
    private final byte[] cover;
    private volatile boolean maintenance;
    private final Map<String, Item> items = new LinkedHashMap<>();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private int nextBookId, nextQuoteId, nextUserId;

    // ------------------------------------------------------------------ start-up

    private ApiServer(int port) {
        cover = readResource(COVER_RESOURCE);
        load();
        try {
            final HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            ExecutorService pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "api-stand-in");
                t.setDaemon(true);
                return t;
            });
            http.setExecutor(pool);
            http.createContext("/", this::handle);
            // The dispatcher thread inherits the daemon flag of the thread calling start(), so
            // start it from a daemon thread: the server then never keeps a JVM alive.
            Thread starter = new Thread(http::start, "api-stand-in-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            url = "http://127.0.0.1:" + http.getAddress().getPort();
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("cannot start the API stand-in", e);
        }
    }

    private static byte[] readResource(String name) {
        try (InputStream in = ApiServer.class.getResourceAsStream(name)) {
            if (in == null) {
                throw new IllegalStateException("resource not found on the class path: " + name);
            }
            return in.readAllBytes();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------------ seed loading

    @SuppressWarnings("unchecked")
    private synchronized void load() {
        Map<String, Object> seed;
        try {
            seed = JSON.readValue(readResource(SEED_RESOURCE), Map.class);
        } catch (IOException e) {
            throw new IllegalStateException("seed JSON: " + e.getMessage(), e);
        }
        items.clear();
        accounts.clear();
        nextBookId = 1001;
        nextQuoteId = 1;
        nextUserId = 1;
        long now = System.currentTimeMillis();
        LocalDate today = LocalDate.now();
        for (Object o : list(seed.get("items"))) {
            addItem((Map<String, Object>) o, today);
        }
        for (Object o : list(seed.get("item_series"))) {
            Map<String, Object> spec = (Map<String, Object>) o;
            for (int i = num(spec.get("from"), 1); i <= num(spec.get("to"), 0); i++) {
                addItem(expand(spec, i), today);
            }
        }
        int[] seq = {0};
        for (Object o : list(seed.get("users"))) {
            addAccount((Map<String, Object>) o, -1, now, seq);
        }
        for (Object o : list(seed.get("user_series"))) {
            Map<String, Object> spec = (Map<String, Object>) o;
            for (int i = num(spec.get("from"), 1); i <= num(spec.get("to"), 0); i++) {
                addAccount(spec, i, now, seq);
            }
        }
    }

    /**
     * Applies the series rules to one spec for index i: KEY_format, KEY_cycle, KEY_start/KEY_step,
     * KEY_every (see the seed file's "_about"). Nested objects are expanded too; lists are kept.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> expand(Map<String, Object> spec, int i) {
        Map<String, Object> out = new LinkedHashMap<>();
        List<String> every = new ArrayList<>();
        for (Map.Entry<String, Object> e : spec.entrySet()) {
            String k = e.getKey();
            Object v = e.getValue();
            if (k.endsWith("_format")) {
                out.put(cut(k, "_format"), String.format(Locale.ROOT, (String) v, i));
            } else if (k.endsWith("_cycle")) {
                List<Object> l = (List<Object>) v;
                out.put(cut(k, "_cycle"), l.get((i - 1) % l.size()));
            } else if (k.endsWith("_start")) {
                String base = cut(k, "_start");
                out.put(base, num(v, 0) + (i - 1) * num(spec.get(base + "_step"), 0));
            } else if (k.endsWith("_step")) {
                continue;
            } else if (k.endsWith("_every")) {
                if (i % num(v, 1) != 0) {
                    every.add(cut(k, "_every"));
                }
            } else if (v instanceof Map) {
                out.put(k, expand((Map<String, Object>) v, i));
            } else {
                out.put(k, v);
            }
        }
        for (String k : every) {
            out.remove(k);
        }
        return out;
    }

    private static String cut(String s, String suffix) {
        return s.substring(0, s.length() - suffix.length());
    }

    private void addItem(Map<String, Object> m, LocalDate today) {
        Item it = new Item();
        it.asin = str(m.get("asin"));
        it.isbn = str(m.get("isbn"));
        it.title = str(m.get("title"));
        it.genreId = num(m.get("genre_id"), 1);
        it.productGroup = str(m.get("ProductGroup"));
        it.binding = str(m.get("Binding"));
        it.manufacturer = str(m.get("Manufacturer"));
        it.offerPrice = str(m.get("OfferPrice"));
        it.url = str(m.get("url"));
        it.amazonUrl = str(m.get("amazon_url"));
        for (String role : PEOPLE) {
            Object v = m.get(role);
            if (v != null) {
                List<String> names = new ArrayList<>();
                if (v instanceof List) {
                    for (Object n : (List<?>) v) {
                        names.add(str(n));
                    }
                } else {
                    names.add(str(v));
                }
                it.people.put(role, names);
            }
        }
        if (m.get("release_days_ago") != null) {
            it.releaseSort = today.minusDays(num(m.get("release_days_ago"), 0));
            boolean monthOnly = Boolean.TRUE.equals(m.get("release_month_only"));
            if (monthOnly) {
                it.releaseSort = it.releaseSort.withDayOfMonth(1);
            }
            it.releaseDate = it.releaseSort.format(monthOnly ? MONTH : DATE);
        }
        it.order = items.size();
        if (it.asin == null || items.put(it.asin, it) != null) {
            throw new IllegalStateException("seed: missing or duplicate asin " + it.asin);
        }
    }

    @SuppressWarnings("unchecked")
    private void addAccount(Map<String, Object> spec, int i, long now, int[] seq) {
        Map<String, Object> m = i < 0 ? spec : expand(spec, i);
        Account a = new Account();
        a.userId = str(m.get("user_id"));
        a.account = str(m.get("account"));
        a.password = str(m.get("password"));
        a.nickname = str(m.get("nickname"));
        a.email = str(m.get("email"));
        a.gender = num(m.get("gender"), 0);
        a.publicGender = num(m.get("public_gender"), 0) == 1;
        a.birth = str(m.get("birth"));
        a.publicBirth = num(m.get("public_birth"), 0) == 1;
        if (m.get("profile") instanceof Map) {
            a.profile.putAll((Map<String, Object>) m.get("profile"));
        }
        Map<String, Object> shelf = m.get("shelf") instanceof Map ? (Map<String, Object>) m.get("shelf") : Collections.emptyMap();
        a.shelfTitle = nz(str(shelf.get("title")));
        a.shelfDescription = nz(str(shelf.get("description")));
        a.shelfPublic = num(shelf.get("public"), 1);
        for (Object c : list(m.get("categories"))) {
            Map<String, Object> cm = (Map<String, Object>) c;
            a.categories.add(new String[] {str(cm.get("category_id")), str(cm.get("name"))});
        }
        if (a.account == null || accounts.put(a.account, a) != null) {
            throw new IllegalStateException("seed: missing or duplicate account " + a.account);
        }
        nextUserId = Math.max(nextUserId, num(a.userId, 0) + 1);
        // Registrations: inside a user series, the raw spec's list is expanded with the user's i.
        List<Object> regs = list(spec.get("registrations"));
        for (Object o : regs) {
            Map<String, Object> r = (Map<String, Object>) o;
            if (r.get("from") != null) {
                for (int j = num(r.get("from"), 1); j <= num(r.get("to"), 0); j++) {
                    addEntry(a, expand(r, j), now, seq);
                }
            } else {
                addEntry(a, i < 0 ? r : expand(r, i), now, seq);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void addEntry(Account a, Map<String, Object> r, long now, int[] seq) {
        Item item = items.get(str(r.get("asin")));
        if (item == null || find(a, item.asin) != null) {
            throw new IllegalStateException("seed: unknown or duplicate registration " + r.get("asin") + " of " + a.account);
        }
        Entry e = new Entry();
        e.bookId = String.valueOf(nextBookId++);
        e.owner = a;
        e.item = item;
        e.categoryId = r.get("category_id") == null ? "0" : str(r.get("category_id"));
        e.status = num(r.get("status"), 0);
        e.rank = num(r.get("rank"), 0);
        e.pub = num(r.get("public"), 1);
        // A running offset of seconds keeps equal day counts in the order they were written.
        e.createOn = now - num(r.get("days_ago"), 0) * DAY_MS - (++seq[0]) * 1000L;
        e.review = str(r.get("review"));
        e.reviewOn = r.get("review_days_ago") == null ? e.createOn : now - num(r.get("review_days_ago"), 0) * DAY_MS - seq[0] * 1000L;
        e.memo = str(r.get("memo"));
        e.memoOn = e.createOn;
        for (Object q : list(r.get("quotes"))) {
            Map<String, Object> qm = (Map<String, Object>) q;
            Quote quote = new Quote();
            quote.id = String.valueOf(nextQuoteId++);
            quote.page = num(qm.get("page"), 0);
            quote.text = str(qm.get("description"));
            quote.createOn = e.createOn;
            e.quotes.add(quote);
        }
        a.entries.add(e);
    }

    // ------------------------------------------------------------------ HTTP plumbing

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        byte[] body;
        String type = "application/json; charset=UTF-8";
        try {
            byte[] requestBody = ex.getRequestBody().readAllBytes();
            if (maintenance) {
                throw new HttpError(503, "under maintenance");
            }
            String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            List<String> path = new ArrayList<>();
            for (String s : ex.getRequestURI().getRawPath().split("/")) {
                if (!s.isEmpty()) {
                    path.add(decode(s));
                }
            }
            if (path.size() == 2 && path.get(0).equals("images") && method.equals("GET")) {
                synchronized (this) {
                    image(path.get(1));
                }
                body = cover;
                type = "image/png";
            } else {
                Map<String, String> params = parseForm(ex.getRequestURI().getRawQuery());
                if (method.equals("POST")) {
                    params.putAll(parseForm(new String(requestBody, StandardCharsets.UTF_8)));
                }
                String[] basic = basic(ex.getRequestHeaders().getFirst("Authorization"));
                Object answer;
                synchronized (this) {
                    answer = route(method, path, params, basic);
                }
                body = JSON.writeValueAsBytes(answer);
            }
        } catch (HttpError e) {
            status = e.status;
            body = JSON.writeValueAsBytes(result(String.valueOf(e.status), e.getMessage()));
            if (status == 401) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"booklog\"");
            }
        } catch (RuntimeException e) {
            status = 500;
            body = JSON.writeValueAsBytes(result("500", "internal error: " + e));
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
        ex.close();
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return out;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq));
            String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
            out.put(k, v);
        }
        return out;
    }

    /** {account, password} of a Basic header, or null when there is none. */
    private static String[] basic(String header) {
        if (header == null) {
            return null;
        }
        String h = header.trim();
        if (!h.regionMatches(true, 0, "Basic ", 0, 6)) {
            return new String[] {"", ""};
        }
        String decoded;
        try {
            decoded = new String(Base64.getDecoder().decode(h.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return new String[] {"", ""};
        }
        int colon = decoded.indexOf(':');
        return colon < 0 ? new String[] {decoded, ""} : new String[] {decoded.substring(0, colon), decoded.substring(colon + 1)};
    }

    /** The authenticated account, or null without a header; wrong credentials give HTTP 401. */
    private Account optionalAuth(String[] basic) {
        if (basic == null) {
            return null;
        }
        Account a = accounts.get(basic[0]);
        if (a == null || !a.password.equals(basic[1])) {
            throw new HttpError(401, "authentication failed");
        }
        return a;
    }

    private Account requireAuth(String[] basic) {
        Account a = optionalAuth(basic);
        if (a == null) {
            throw new HttpError(401, "authentication required");
        }
        return a;
    }

    private Account pathAccount(String name) {
        Account a = accounts.get(name);
        if (a == null) {
            throw new HttpError(404, "no such account: " + name);
        }
        return a;
    }

    private Item pathItem(String asin) {
        Item it = items.get(asin);
        if (it == null) {
            throw new HttpError(404, "no such item: " + asin);
        }
        return it;
    }

    private void image(String file) {
        String name = file.endsWith(".png") ? file.substring(0, file.length() - 4) : null;
        if (name == null || (!items.containsKey(name) && !accounts.containsKey(name))) {
            throw new HttpError(404, "no such image: " + file);
        }
    }

    // ------------------------------------------------------------------ routing

    /**
     * Dispatches on the path with its variable segments (account, asin, ranking genre) written as
     * "*". A known path asked with the wrong method answers result 301; an unknown path HTTP 404.
     */
    private Object route(String method, List<String> p, Map<String, String> q, String[] basic) {
        List<String> shape = new ArrayList<>(p);
        String first = p.isEmpty() ? "" : p.get(0);
        if ((first.equals("users") || first.equals("reviews") || first.equals("ranking")) && p.size() > 1) {
            shape.set(1, "*");
        }
        if (first.equals("users") && p.size() > 3 && p.get(2).equals("archives")) {
            shape.set(3, "*");
        }
        String pattern = String.join("/", shape);
        boolean get = method.equals("GET");
        boolean post = method.equals("POST");
        switch (pattern) {
            case "signup": return post ? signup(q) : illegalMethod();
            case "auth": return post ? auth(basic) : illegalMethod();
            case "users/*": return get ? users(p.get(1), q, basic) : illegalMethod();
            case "users/*/profile": return get ? profile(p.get(1)) : illegalMethod();
            case "users/*/categories": return get ? categories(p.get(1)) : illegalMethod();
            case "users/*/search": return get ? shelfSearch(p.get(1), q) : illegalMethod();
            case "users/*/archives/*": return get ? archives(p.get(1), p.get(3), basic) : illegalMethod();
            case "users/*/archives/*/memo": return get ? memo(p.get(1), p.get(3), basic) : illegalMethod();
            case "reviews/*": return get ? reviews(p.get(1), q) : illegalMethod();
            case "ranking": return get ? ranking("All", q) : illegalMethod();
            case "ranking/*": return get ? ranking(p.get(1), q) : illegalMethod();
            case "release": return get ? release(q) : illegalMethod();
            case "search": return get ? search(q) : illegalMethod();
            case "setting/secret": return post ? settingShelf(q, basic) : illegalMethod();
            case "post": return post ? postOrEdit(q, basic, true) : illegalMethod();
            case "edit": return post ? postOrEdit(q, basic, false) : illegalMethod();
            case "delete": return post ? delete(q, basic) : illegalMethod();
            case "post/review": return post ? postReview(q, basic) : illegalMethod();
            case "post/memo": return post ? postMemo(q, basic) : illegalMethod();
            case "post/quote": return post ? postQuote(q, basic) : illegalMethod();
            default: throw new HttpError(404, "no such path: /" + String.join("/", p));
        }
    }

    private static Map<String, Object> illegalMethod() {
        return result("301", "illegal request method");
    }

    // ------------------------------------------------------------------ calls

    private Map<String, Object> signup(Map<String, String> f) {
        String account = nz(f.get("account"));
        String password = nz(f.get("password"));
        String email = nz(f.get("email")).trim();
        boolean taken = accounts.keySet().stream().anyMatch(account::equalsIgnoreCase);
        String code = account.isEmpty() ? "202"
                : !ALNUM.matcher(account).matches() ? "203"
                : account.length() < 3 || account.length() > 20 ? "204"
                : taken ? "205"
                : password.isEmpty() ? "207"
                : !ALNUM.matcher(password).matches() ? "208"
                : password.length() < 4 || password.length() > 32 ? "209"
                : email.isEmpty() ? "210"
                : !EMAIL.matcher(email).matches() ? "211" : null;
        if (code != null) {
            return result(code, SIGNUP_ERRORS.get(code));
        }
        Account a = new Account();
        a.userId = String.valueOf(nextUserId++);
        a.account = account;
        a.password = password;
        a.nickname = account;
        a.email = email;
        a.gender = num(f.get("gender"), 0);
        a.publicGender = "1".equals(f.get("public_gender"));
        a.birth = nz(f.get("birth"));
        a.publicBirth = "1".equals(f.get("public_birth"));
        a.shelfTitle = account + "'s bookshelf";
        for (String k : new String[] {"description", "site_url", "status", "job", "hometown"}) {
            a.profile.put(k, "");
        }
        a.profile.put("pref", 0);
        accounts.put(account, a);
        Map<String, Object> out = result("0", null);
        out.put("user", userJson(a, true));
        return out;
    }

    private Map<String, Object> auth(String[] basic) {
        if (basic == null) {
            return result("101", "authentication required");
        }
        Account a = accounts.get(basic[0]);
        if (a == null) {
            return result("102", "no such account");
        }
        if (!a.password.equals(basic[1])) {
            return result("103", "wrong password");
        }
        Map<String, Object> out = result("0", null);
        out.put("user", userJson(a, true));
        return out;
    }

    private Map<String, Object> users(String name, Map<String, String> q, String[] basic) {
        Account owner = pathAccount(name);
        Account viewer = optionalAuth(basic);
        boolean isOwner = viewer == owner;
        int genre = num(q.get("genre_id"), -1);
        String category = q.get("category_id");
        int status = num(q.get("status"), -1);
        int rank = num(q.get("rank"), -1);
        List<Entry> list = new ArrayList<>();
        for (Entry e : shelfOrder(owner)) {
            if (!visible(e, isOwner)
                    || (genre > 0 && e.item.genreId != genre)
                    || (category != null && !category.isEmpty() && !category.equals("-1") && !category.equals(e.categoryId))
                    || (status >= 1 && status <= 4 && e.status != status)
                    || (rank >= 0 && rank <= 5 && e.rank != rank)) {
                continue;
            }
            list.add(e);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("user", userJson(owner, isOwner));
        out.put("categories", categoryList(owner));
        out.put("shelf", shelfJson(owner));
        page(out, list, q, e -> entryJson(e, viewer == null ? null : viewer.account));
        return out;
    }

    private Map<String, Object> profile(String name) {
        Account a = pathAccount(name);
        Map<String, Object> profile = new LinkedHashMap<>();
        for (String k : new String[] {"description", "site_url", "status", "job", "pref", "hometown"}) {
            Object v = a.profile.get(k);
            profile.put(k, v == null ? (k.equals("pref") ? 0 : "") : v);
        }
        if (a.publicGender) {
            profile.put("gender", a.gender);
        }
        if (a.publicBirth && a.birth != null) {
            profile.put("birth", a.birth);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("user", userJson(a, false));
        out.put("profile", profile);
        return out;
    }

    private Map<String, Object> categories(String name) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("categories", categoryList(pathAccount(name)));
        return out;
    }

    private Map<String, Object> archives(String name, String asin, String[] basic) {
        Account owner = pathAccount(name);
        Item item = pathItem(asin);
        Account viewer = optionalAuth(basic);
        Entry e = find(owner, asin);
        if (e == null || !visible(e, viewer == owner)) {
            throw new HttpError(500, "the item is not on this shelf");
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("shelf", shelfJson(owner));
        out.put("user", userJson(owner, viewer == owner));
        out.put("item", itemJson(item, viewer == null ? null : viewer.account));
        out.put("book", registrationJson(e, new LinkedHashMap<>()));
        out.put("aggregate", aggregate(item, true));
        if (e.review != null && !e.review.isEmpty()) {
            out.put("review", reviewJson(e));
        }
        List<Object> quotes = new ArrayList<>();
        for (Quote qt : e.quotes) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("quote_id", qt.id);
            if (qt.page > 0) {
                m.put("page", qt.page);
            }
            m.put("description", qt.text);
            m.put("create_on", time(qt.createOn));
            quotes.add(m);
        }
        out.put("quotes", quotes);
        return out;
    }

    private Map<String, Object> memo(String name, String asin, String[] basic) {
        Account owner = pathAccount(name);
        pathItem(asin);
        if (requireAuth(basic) != owner) {
            throw new HttpError(401, "only the owner may read the memo");
        }
        Entry e = find(owner, asin);
        Map<String, Object> out = new LinkedHashMap<>();
        if (e != null && e.memo != null && !e.memo.isEmpty()) {
            out.put("memo", memoJson(e));
        }
        return out;
    }

    private Map<String, Object> reviews(String asin, Map<String, String> q) {
        Item item = pathItem(asin);
        List<Entry> list = new ArrayList<>();
        for (Entry e : registrations(item)) {
            if (e.review != null && !e.review.isEmpty() && visible(e, false)) {
                list.add(e);
            }
        }
        if (list.isEmpty()) {
            throw new HttpError(404, "no public review of: " + asin);
        }
        list.sort(Comparator.comparingLong((Entry e) -> e.reviewOn).reversed().thenComparing(e -> e.bookId, Comparator.reverseOrder()));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("item", itemJson(item, null));
        out.put("aggregate", aggregate(item, true));
        page(out, list, q, this::reviewJson);
        Object reviews = out.remove("books");
        out.put("reviews", reviews);
        return out;
    }

    private Map<String, Object> ranking(String genre, Map<String, String> q) {
        int[] genres = RANKING_GENRES.get(genre);
        if (genres == null) {
            throw new HttpError(404, "no such ranking genre: " + genre);
        }
        long since = genre.equals("honour") ? Long.MIN_VALUE : System.currentTimeMillis() - 30 * DAY_MS;
        Map<Item, Integer> counts = new HashMap<>();
        Map<Item, Long> latest = new HashMap<>();
        for (Account a : accounts.values()) {
            for (Entry e : a.entries) {
                if (e.createOn >= since && inGenres(e.item, genres)) {
                    counts.merge(e.item, 1, Integer::sum);
                    latest.merge(e.item, e.createOn, Math::max);
                }
            }
        }
        List<Item> list = new ArrayList<>(counts.keySet());
        list.sort(Comparator.comparing((Item it) -> -counts.get(it))
                .thenComparing(it -> -latest.get(it))
                .thenComparingInt(it -> it.order));
        Map<String, Object> out = new LinkedHashMap<>();
        page(out, list, q, it -> itemJson(it, q.get("account")));
        return out;
    }

    private Map<String, Object> release(Map<String, String> q) {
        String g = q.get("genre") == null || q.get("genre").isEmpty() ? "0" : q.get("genre");
        int[] genres = RELEASE_GENRES.get(g);
        if (genres == null) {
            throw new HttpError(404, "no such release genre: " + g);
        }
        List<Item> list = new ArrayList<>();
        for (Item it : items.values()) {
            if (inGenres(it, genres)) {
                list.add(it);
            }
        }
        list.sort(byReleaseDesc());
        Map<String, Object> out = new LinkedHashMap<>();
        page(out, list, q, it -> itemJson(it, q.get("account")));
        return out;
    }

    private Map<String, Object> search(Map<String, String> q) {
        String keyword = nz(q.get("keyword")).trim();
        String index = nz(q.get("index"));
        List<Item> list = new ArrayList<>();
        Item exact = codeMatch(keyword);
        for (Item it : items.values()) {
            boolean inIndex;
            switch (index) {
                case "Books":
                    inIndex = it.genreId >= 1 && it.genreId <= 5;
                    break;
                case "DVD":
                case "Music":
                case "VideoGames":
                    inIndex = index.equals(it.productGroup);
                    break;
                default:
                    inIndex = true; // "All", absent or unknown
                    break;
            }
            if (inIndex && (exact != null ? exact == it : matches(it, keyword))) {
                list.add(it);
            }
        }
        if ("date".equals(q.get("sort"))) {
            list.sort(byReleaseDesc());
        }
        Map<String, Object> out = new LinkedHashMap<>();
        page(out, list, q, it -> itemJson(it, q.get("account")));
        return out;
    }

    private Map<String, Object> shelfSearch(String name, Map<String, String> q) {
        Account owner = pathAccount(name);
        String login = q.get("login_account");
        boolean isOwner = owner.account.equals(login);
        String keyword = nz(q.get("keyword")).trim();
        Item exact = codeMatch(keyword);
        List<Entry> list = new ArrayList<>();
        for (Entry e : shelfOrder(owner)) {
            if (visible(e, isOwner) && (exact != null ? exact == e.item : matches(e.item, keyword))) {
                list.add(e);
            }
        }
        if ("date".equals(q.get("sort"))) {
            Comparator<Item> byRelease = byReleaseDesc();
            list.sort((a, b) -> byRelease.compare(a.item, b.item));
        }
        Map<String, Object> out = new LinkedHashMap<>();
        page(out, list, q, e -> entryJson(e, login));
        return out;
    }

    private Map<String, Object> settingShelf(Map<String, String> f, String[] basic) {
        Account a = requireAuth(basic);
        String secret = f.get("secret");
        if (secret == null || !(secret.isEmpty() || secret.equals("1"))) {
            return result("301", "secret must be \"1\" or empty");
        }
        a.shelfPublic = secret.equals("1") ? 0 : 1;
        Map<String, Object> out = result("0", null);
        out.put("shelf", shelfJson(a));
        return out;
    }

    private Map<String, Object> postOrEdit(Map<String, String> f, String[] basic, boolean isPost) {
        Account a = requireAuth(basic);
        String asin = f.get("asin");
        if (asin == null || asin.isEmpty()) {
            return result("302", "asin is required");
        }
        Entry e = find(a, asin);
        if (isPost) {
            if (!items.containsKey(asin)) {
                return result("303", "no such item");
            }
            if (e != null) {
                return result("204", "already registered");
            }
        } else if (e == null) {
            return result("304", "not registered");
        }
        String category = f.get("category_id");
        if (category != null && !category.isEmpty() && !category.equals("0") && categoryName(a, category) == null) {
            return result("305", "no such category: " + category);
        }
        int status = f.get("status") == null ? -1 : num(f.get("status"), 99);
        int rank = f.get("rank") == null ? -1 : num(f.get("rank"), 99);
        String secret = f.get("secret");
        if ((f.get("status") != null && (status < 0 || status > 4)) || (f.get("rank") != null && (rank < 0 || rank > 5))
                || (secret != null && !(secret.isEmpty() || secret.equals("1")))) {
            return result("301", "illegal request");
        }
        if (isPost) {
            e = new Entry();
            e.bookId = String.valueOf(nextBookId++);
            e.owner = a;
            e.item = items.get(asin);
            e.createOn = System.currentTimeMillis();
            a.entries.add(e);
        }
        if (category != null && !category.isEmpty()) {
            e.categoryId = category;
        }
        if (status >= 0) {
            e.status = status;
        }
        if (rank >= 0) {
            e.rank = rank;
        }
        if (secret != null) {
            e.pub = secret.equals("1") ? 0 : 1;
        }
        Map<String, Object> out = result("0", null);
        out.put("book", entryJson(e, a.account));
        return out;
    }

    private Map<String, Object> delete(Map<String, String> f, String[] basic) {
        Account a = requireAuth(basic);
        String asin = f.get("asin");
        if (asin == null || asin.isEmpty()) {
            return result("302", "asin is required");
        }
        Entry e = find(a, asin);
        if (e == null) {
            return result("304", "not registered");
        }
        a.entries.remove(e);
        return result("0", null);
    }

    private Map<String, Object> postReview(Map<String, String> f, String[] basic) {
        Account a = requireAuth(basic);
        Entry e = ownEntry(a, f);
        if (e == null) {
            return notRegisteredOrNoAsin(f);
        }
        String text = f.get("description");
        e.review = text == null || text.isEmpty() ? null : text;
        e.reviewOn = System.currentTimeMillis();
        Map<String, Object> out = result("0", null);
        out.put("review", reviewJson(e));
        return out;
    }

    private Map<String, Object> postMemo(Map<String, String> f, String[] basic) {
        Account a = requireAuth(basic);
        Entry e = ownEntry(a, f);
        if (e == null) {
            return notRegisteredOrNoAsin(f);
        }
        String text = f.get("description");
        e.memo = text == null || text.isEmpty() ? null : text;
        e.memoOn = System.currentTimeMillis();
        Map<String, Object> out = result("0", null);
        // A removed memo is answered without "memo", as GET .../memo answers when there is none.
        if (e.memo != null) {
            out.put("memo", memoJson(e));
        }
        return out;
    }

    private Map<String, Object> postQuote(Map<String, String> f, String[] basic) {
        Account a = requireAuth(basic);
        Entry e = ownEntry(a, f);
        if (e == null) {
            return notRegisteredOrNoAsin(f);
        }
        String text = f.get("description");
        int page = f.get("page") == null ? 0 : num(f.get("page"), -1);
        if (text == null || text.trim().isEmpty() || (f.get("page") != null && page < 1)) {
            return result("301", "description is required and page must be 1 or more");
        }
        Quote qt = new Quote();
        qt.id = String.valueOf(nextQuoteId++);
        qt.page = page;
        qt.text = text;
        qt.createOn = System.currentTimeMillis();
        e.quotes.add(qt);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("quote_id", qt.id);
        m.put("asin", e.item.asin);
        m.put("description", qt.text);
        if (qt.page > 0) {
            m.put("page", qt.page);
        }
        m.put("create_on", time(qt.createOn));
        Map<String, Object> out = result("0", null);
        out.put("quote", m);
        return out;
    }

    private Entry ownEntry(Account a, Map<String, String> f) {
        String asin = f.get("asin");
        return asin == null || asin.isEmpty() ? null : find(a, asin);
    }

    private static Map<String, Object> notRegisteredOrNoAsin(Map<String, String> f) {
        String asin = f.get("asin");
        return asin == null || asin.isEmpty() ? result("302", "asin is required") : result("304", "not registered");
    }

    // ------------------------------------------------------------------ queries

    private static Entry find(Account a, String asin) {
        for (Entry e : a.entries) {
            if (e.item.asin.equals(asin)) {
                return e;
            }
        }
        return null;
    }

    private boolean has(String account, Item item) {
        Account a = account == null ? null : accounts.get(account);
        return a != null && find(a, item.asin) != null;
    }

    /** The owner sees everything; anybody else only public entries of a public shelf. */
    private static boolean visible(Entry e, boolean isOwner) {
        return isOwner || (e.owner.shelfPublic == 1 && e.pub == 1);
    }

    private static List<Entry> shelfOrder(Account a) {
        List<Entry> list = new ArrayList<>(a.entries);
        list.sort(Comparator.comparingLong((Entry e) -> e.createOn).reversed().thenComparing(e -> Integer.parseInt(e.bookId), Comparator.reverseOrder()));
        return list;
    }

    private List<Entry> registrations(Item item) {
        List<Entry> list = new ArrayList<>();
        for (Account a : accounts.values()) {
            Entry e = find(a, item.asin);
            if (e != null) {
                list.add(e);
            }
        }
        return list;
    }

    private static boolean inGenres(Item it, int[] genres) {
        if (genres.length == 0) {
            return true;
        }
        for (int g : genres) {
            if (it.genreId == g) {
                return true;
            }
        }
        return false;
    }

    private static Comparator<Item> byReleaseDesc() {
        return (a, b) -> {
            if (a.releaseSort == null || b.releaseSort == null) {
                return a.releaseSort == b.releaseSort ? Integer.compare(a.order, b.order) : (a.releaseSort == null ? 1 : -1);
            }
            int c = b.releaseSort.compareTo(a.releaseSort);
            return c != 0 ? c : Integer.compare(a.order, b.order);
        };
    }

    /** The item whose ISBN or ASIN equals the keyword (hyphens and case ignored), or null. */
    private Item codeMatch(String keyword) {
        String k = keyword.replace("-", "");
        if (k.isEmpty()) {
            return null;
        }
        for (Item it : items.values()) {
            if (k.equalsIgnoreCase(it.asin) || k.equalsIgnoreCase(it.isbn)) {
                return it;
            }
        }
        return null;
    }

    /**
     * Every blank-separated word must occur (case-insensitive) in the title or a name; with the
     * prefix "author:" the words must occur in the names (author, artist, actor, director, creator).
     */
    private static boolean matches(Item it, String keyword) {
        boolean authorOnly = keyword.regionMatches(true, 0, "author:", 0, 7);
        String k = (authorOnly ? keyword.substring(7) : keyword).trim().toLowerCase(Locale.ROOT);
        if (k.isEmpty()) {
            return false;
        }
        StringBuilder names = new StringBuilder();
        for (List<String> l : it.people.values()) {
            for (String s : l) {
                names.append(s).append('\n');
            }
        }
        String hay = (authorOnly ? names.toString() : it.title + "\n" + names).toLowerCase(Locale.ROOT);
        for (String word : k.split("\\s+")) {
            if (!hay.contains(word)) {
                return false;
            }
        }
        return true;
    }

    private String categoryName(Account a, String id) {
        for (String[] c : a.categories) {
            if (c[0].equals(id)) {
                return c[1];
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ JSON shapes

    private static Map<String, Object> result(String code, String message) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("code", code);
        if (message != null) {
            r.put("message", message);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("result", r);
        return out;
    }

    /** Puts "pager" and the requested page of list as "books" into out. */
    private static <T> void page(Map<String, Object> out, List<T> list, Map<String, String> q, java.util.function.Function<T, Object> toJson) {
        int per = num(q.get("count"), DEFAULT_COUNT);
        if (per < 1 || per > 100) {
            per = DEFAULT_COUNT;
        }
        int page = Math.max(1, num(q.get("page"), 1));
        int total = list.size();
        int maxPage = Math.max(1, (total + per - 1) / per);
        int from = Math.min(total, (page - 1) * per);
        int to = Math.min(total, from + per);
        Map<String, Object> pager = new LinkedHashMap<>();
        pager.put("total", total);
        pager.put("start", from < to ? from + 1 : 0);
        pager.put("end", from < to ? to : 0);
        pager.put("perpage", per);
        pager.put("page", page);
        pager.put("maxpage", maxPage);
        pager.put("prevpage", page > 1 ? page - 1 : 0);
        pager.put("nextpage", page < maxPage ? page + 1 : 0);
        List<Object> books = new ArrayList<>();
        for (T t : list.subList(from, to)) {
            books.add(toJson.apply(t));
        }
        out.put("pager", pager);
        out.put("books", books);
    }

    private Map<String, Object> userJson(Account a, boolean withEmail) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("user_id", a.userId);
        m.put("account", a.account);
        m.put("nickname", a.nickname);
        m.put("image_url", url + "/images/" + a.account + ".png");
        if (withEmail) {
            m.put("email", a.email);
        }
        m.put("plan_id", a.planId);
        return m;
    }

    private static Map<String, Object> shelfJson(Account a) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("shelf_id", a.userId);
        m.put("title", a.shelfTitle);
        m.put("description", a.shelfDescription);
        m.put("public", String.valueOf(a.shelfPublic));
        return m;
    }

    /** Categories of a user with the number of (all) books in each. */
    private static List<Object> categoryList(Account a) {
        List<Object> list = new ArrayList<>();
        for (String[] c : a.categories) {
            int count = 0;
            for (Entry e : a.entries) {
                if (e.categoryId.equals(c[0])) {
                    count++;
                }
            }
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("category_id", c[0]);
            m.put("name", c[1]);
            m.put("count", count);
            list.add(m);
        }
        return list;
    }

    private Map<String, Object> itemJson(Item it, String account) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("asin", it.asin);
        if (it.isbn != null) {
            m.put("isbn", it.isbn);
        }
        m.put("title", it.title);
        for (Map.Entry<String, List<String>> p : it.people.entrySet()) {
            m.put(p.getKey(), new ArrayList<Object>(p.getValue()));
        }
        m.put("genre_id", String.valueOf(it.genreId));
        put(m, "ProductGroup", it.productGroup);
        put(m, "Binding", it.binding);
        put(m, "Manufacturer", it.manufacturer);
        put(m, "ReleaseDate", it.releaseDate);
        put(m, "OfferPrice", it.offerPrice);
        put(m, "url", it.url);
        put(m, "amazon_url", it.amazonUrl);
        String image = url + "/images/" + it.asin + ".png?_ex=64x64";
        m.put("image", image);
        m.put("SmallImageURL", image);
        m.put("aggregate", aggregate(it, false));
        m.put("having", has(account, it) ? "1" : "0");
        return m;
    }

    private Map<String, Object> entryJson(Entry e, String account) {
        return registrationJson(e, itemJson(e.item, account));
    }

    private Map<String, Object> registrationJson(Entry e, Map<String, Object> m) {
        m.put("book_id", e.bookId);
        m.put("category_id", e.categoryId);
        String name = categoryName(e.owner, e.categoryId);
        m.put("category_name", name == null ? "" : name);
        m.put("status", e.status);
        m.put("rank", e.rank);
        m.put("public", e.pub);
        m.put("create_on", time(e.createOn));
        return m;
    }

    private Map<String, Object> aggregate(Item item, boolean full) {
        int users = 0;
        int ranked = 0;
        int sum = 0;
        int[] perRank = new int[6];
        for (Entry e : registrations(item)) {
            users++;
            if (e.rank >= 1 && e.rank <= 5) {
                ranked++;
                sum += e.rank;
                perRank[e.rank]++;
            }
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("users", users);
        m.put("rating", String.format(Locale.ROOT, "%.2f", ranked == 0 ? 0.0 : (double) sum / ranked));
        if (full) {
            for (int r = 5; r >= 1; r--) {
                m.put("rank" + r, perRank[r]);
            }
        }
        return m;
    }

    private Map<String, Object> reviewJson(Entry e) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("book_id", e.bookId);
        m.put("asin", e.item.asin);
        m.put("account", e.owner.account);
        m.put("nickname", e.owner.nickname);
        m.put("image_url", url + "/images/" + e.owner.account + ".png");
        m.put("rank", e.rank);
        m.put("description", e.review == null ? "" : e.review);
        m.put("create_on", time(e.reviewOn));
        return m;
    }

    private static Map<String, Object> memoJson(Entry e) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("book_id", e.bookId);
        m.put("description", e.memo == null ? "" : e.memo);
        m.put("create_on", time(e.memoOn));
        return m;
    }

    private static void put(Map<String, Object> m, String k, String v) {
        if (v != null) {
            m.put(k, v);
        }
    }

    private static String time(long millis) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault()).format(DATE_TIME);
    }

    // ------------------------------------------------------------------ small helpers

    private static List<Object> list(Object o) {
        if (o instanceof List) {
            @SuppressWarnings("unchecked")
            List<Object> l = (List<Object>) o;
            return l;
        }
        return Collections.emptyList();
    }

    private static String str(Object o) {
        if (o == null) {
            return null;
        }
        if (o instanceof Double && (Double) o == Math.rint((Double) o)) {
            return String.valueOf(((Double) o).longValue());
        }
        return o.toString();
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static int num(Object o, int dflt) {
        if (o instanceof Number) {
            return ((Number) o).intValue();
        }
        if (o != null) {
            try {
                return Integer.parseInt(o.toString().trim());
            } catch (NumberFormatException e) {
                return dflt;
            }
        }
        return dflt;
    }
}
