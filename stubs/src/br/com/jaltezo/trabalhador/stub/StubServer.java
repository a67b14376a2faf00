/*
 * Stand-in for the app's server, for tests and for the README's start command. It is not the real
 * backend: a small farm API on the JDK's HttpServer that keeps its records in memory. The records
 * are loaded at start from stub-farm.json (classpath root, or stubs/data/ when run by hand). POST
 * stores with a new id, PUT changes the stored record, GET lists what is stored now.
 * Tests: StubServer s = StubServer.start(); Var.urlPrimary = s.url(); ... s.records("people"); s.stop().
 * By hand: java -cp <gson.jar>:<classes>:stubs/data br.com.jaltezo.trabalhador.stub.StubServer [port] [host]
 */
package br.com.jaltezo.trabalhador.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("unchecked")
public class StubServer {

    private static final String API = "/api/v1/";
    private static final int PAGE_SIZE = 10;
    private static final Gson GSON = new GsonBuilder().serializeNulls()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
    /** Plain reference lists: path → {collection, reply key}. */
    private static final String[][] LISTS = {
            {"activity_categories", "categories", "categories"}, {"areas", "areas", "areas"},
            {"sub_kind_activities", "sub_kind_activities", "sub_kind_activities"},
            {"supplies", "supplies", "supplies"}, {"buildings", "buildings", "buildings"},
            {"crops", "crops", "crops"}, {"machines", "machines", "machines"},
            {"other_resources", "other_resources", "other_resources"},
            {"operational_units", "operational_units", "crops"}, {"tags", "tags", "tags"},
            {"business_units", "business_units", "business_units"},
            {"cost_centers", "cost_centers", "cost_centers"},
            {"counterparties", "counterparties", "counterparties"}};
    /** Activity endpoints: path → {collection, list key, item key}. crop_activities shares the day list. */
    private static final String[][] KINDS = {
            {"day_crop_activities", "day_crop_activities", "day_aggregated_activities", "day_aggregated_activity"},
            {"crop_activities", "day_crop_activities", "day_aggregated_activities", "day_aggregated_activity"},
            {"machine_activities", "machine_activities", "machine_activities", "machine_activity"},
            {"building_activities", "building_activities", "building_activities", "building_activity"},
            {"other_activities", "other_activities", "other_activities", "other_activity"}};
    private static final List<String> PAYABLE_TYPES = Arrays.asList("employee_expense", "training",
            "supply_purchase", "acquisition", "maintenance", "building_acquisition", "building_maintenance",
            "crop_sale", "herd_sale", "other_expense", "other_resource_expense");
    private static final Pattern TIME = Pattern.compile("(\\d{1,2})[:h](\\d{2})");
    private static final Pattern BR_DATE = Pattern.compile("(\\d{1,2})/(\\d{1,2})/(\\d{4}).*");
    private static final Color[] PALETTE = {new Color(0x2E7D32), new Color(0x1565C0), new Color(0xC62828),
            new Color(0xF9A825), new Color(0x6A1B9A), new Color(0x00838F)};

    private final Map<String, List<Map<String, Object>>> data;
    private final Set<String> tokens = new HashSet<>();
    private final List<String[]> sent = new ArrayList<>();
    private HttpServer http;
    private long nextId;

    private StubServer(Map<String, List<Map<String, Object>>> data) {
        this.data = data;
        nextId = Math.max(maxId(data), 999) + 1;
    }

    // ------------------------------------------------------------------ test / manual API

    /** Binds 127.0.0.1 on a free port with the data file from the classpath. */
    public static StubServer start() throws IOException {
        return start("127.0.0.1", 0);
    }

    public static StubServer start(String host, int port) throws IOException {
        StubServer s = new StubServer(load());
        s.http = HttpServer.create(new InetSocketAddress(host, port), 0);
        s.http.createContext("/", ex -> s.handle(ex));
        s.http.start();
        return s;
    }

    /** "http://127.0.0.1:&lt;port&gt;/", the value tests give Var.urlPrimary. */
    public String url() {
        InetSocketAddress a = http.getAddress();
        return "http://" + a.getAddress().getHostAddress() + ":" + a.getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /** What is stored now in a collection (a copy of the list; "date_payments" is computed). */
    public synchronized List<Map<String, Object>> records(String collection) {
        return collection.equals("date_payments") ? datePayments() : new ArrayList<>(coll(collection));
    }

    /** The bodies the app has POSTed or PUT to a path such as "supply_purchases", oldest first. */
    public synchronized List<Map<String, Object>> sent(String path) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (String[] s : sent) if (s[0].equals(path)) out.add(parse(s[1]));
        return out;
    }

    public static void main(String[] args) throws IOException {
        StubServer s = start(args.length > 1 ? args[1] : "127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 3000);
        Map<String, Object> u = s.coll("users").get(0);
        System.out.println("Stub server at " + s.url() + " (user " + u.get("email") + " / " + u.get("password") + ")");
    }

    private static Map<String, List<Map<String, Object>>> load() throws IOException {
        InputStream in = StubServer.class.getResourceAsStream("/stub-farm.json");
        if (in == null) in = new FileInputStream("stubs/data/stub-farm.json");
        try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return GSON.fromJson(r, new TypeToken<LinkedHashMap<String, List<Map<String, Object>>>>() {}.getType());
        }
    }

    // ------------------------------------------------------------------ HTTP

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (path.startsWith("/images/") && method.equals("GET")) {
                send(ex, 200, "image/png", png(path.substring(8)));
                return;
            }
            if (!path.startsWith(API)) throw new NoSuchElementException("not found: " + path);
            String p = path.substring(API.length()).replaceAll("/+$", "");
            String body = read(ex.getRequestBody());
            if (p.equals("user_token") && method.equals("POST")) {
                login(ex, body);
                return;
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth != null && auth.startsWith("Bearer ")) auth = auth.substring(7);
            if (auth == null || !tokens.contains(auth.trim())) {
                json(ex, 401, error("unauthorized"));
                return;
            }
            if (!method.equals("GET")) sent.add(new String[]{p, body});
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            Map<String, Object> in = body.trim().isEmpty() ? new LinkedHashMap<String, Object>() : parse(body);
            String host = ex.getRequestHeaders().getFirst("Host");
            json(ex, 200, route(method, p, q, in, host == null ? url() : "http://" + host + "/"));
        } catch (NoSuchElementException e) {
            json(ex, 404, error(e.getMessage()));
        } catch (IllegalArgumentException | ClassCastException | JsonParseException e) {
            json(ex, 422, error(e.getMessage() == null ? e.toString() : e.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            json(ex, 500, error(e.toString()));
        }
    }

    private void login(HttpExchange ex, String body) throws IOException {
        Map<String, Object> auth = map(parse(body).get("auth"), "auth");
        for (Map<String, Object> u : coll("users")) {
            if (String.valueOf(u.get("email")).equalsIgnoreCase(String.valueOf(auth.get("email")))
                    && String.valueOf(u.get("password")).equals(String.valueOf(auth.get("password")))) {
                String token = "stub-" + UUID.randomUUID();
                tokens.add(token);
                json(ex, 200, obj("jwt", token));
                return;
            }
        }
        send(ex, 401, "application/json", new byte[0]);
    }

    private Object route(String method, String p, Map<String, String> q, Map<String, Object> in, String base) {
        String[] seg = p.split("/");
        if (method.equals("GET")) {
            for (String[] l : LISTS) if (l[0].equals(p)) return obj(l[2], coll(l[1]));
            if (p.equals("form_setting")) return coll("form_setting");
            if (p.equals("people")) return obj("people", people(base));
            if (p.equals("people/permissions")) return obj("permissions", permissions());
            if (p.equals("sub_kind_activities/all")) return obj("sub_kind_activities", allSubKinds());
            if (p.equals("date_payments")) return page(datePayments(), q, "date_payments");
        }
        String[] kind = null;
        for (String[] k : KINDS) if (k[0].equals(seg[0])) kind = k;
        if (kind != null) return activity(method, kind, seg, q, in);
        if (seg[0].endsWith("s") && PAYABLE_TYPES.contains(seg[0].substring(0, seg[0].length() - 1)) && seg.length <= 2)
            return finance(method, seg[0].substring(0, seg[0].length() - 1), seg.length == 2 ? num(seg[1]) : null, in);
        throw new NoSuchElementException("not found: " + method + " " + API + p);
    }

    // ------------------------------------------------------------------ reference data

    /** People with mobile_image_url made absolute from the URL the client called. */
    private List<Map<String, Object>> people(String base) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> p : coll("people")) {
            Map<String, Object> c = new LinkedHashMap<>(p);
            c.remove("permitted");
            Object img = c.get("mobile_image_url");
            if (img != null && !String.valueOf(img).startsWith("http")) c.put("mobile_image_url", base + img);
            out.add(c);
        }
        return out;
    }

    private List<Object> permissions() {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> p : coll("people")) if (Boolean.TRUE.equals(p.get("permitted"))) out.add(p.get("codigo"));
        return out;
    }

    private List<Map<String, Object>> allSubKinds() {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> s : coll("sub_kind_activities"))
            out.add(obj("codigo", s.get("codigo"), "name", s.get("name"), "specific_case", s.get("specific_case"),
                    "mobile_icon", s.get("mobile_icon"), "activity_type", s.get("activity_type")));
        return out;
    }

    /** A small PNG: one solid circle whose colour follows the file name. */
    private static byte[] png(String name) {
        BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(PALETTE[Math.abs(name.hashCode() % PALETTE.length)]);
        g.fillOval(4, 4, 40, 40);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    // ------------------------------------------------------------------ activities

    private Object activity(String method, String[] kind, String[] seg, Map<String, String> q, Map<String, Object> in) {
        List<Map<String, Object>> list = coll(kind[1]);
        if (method.equals("GET") && seg.length == 1) {
            List<Map<String, Object>> found = new ArrayList<>();
            String ym = q.containsKey("year") ? q.get("year") + (q.containsKey("month") ? String.format("-%02d", Integer.parseInt(q.get("month"))) : "") : "";
            for (Map<String, Object> a : list)
                if (String.valueOf(a.get("at")).startsWith(ym) && (!q.containsKey("person_id") || hasPerson(a, num(q.get("person_id")))))
                    found.add(a);
            return page(found, q, kind[2]);
        }
        if (method.equals("GET") && seg.length == 2) return obj(kind[3], find(list, num(seg[1]), kind[0]));
        if (method.equals("PUT") && seg.length == 3 && seg[2].equals("active")) {
            Map<String, Object> a = find(list, num(seg[1]), kind[0]);
            if (!(in.get("activated") instanceof Boolean)) throw new IllegalArgumentException("activated must be true or false");
            a.put("activated", in.get("activated"));
            return obj(kind[3], a);
        }
        if ((method.equals("POST") && seg.length == 1) || (method.equals("PUT") && seg.length == 2)) {
            boolean day = kind[1].equals("day_crop_activities");
            Object root = day ? (in.containsKey("day_crop_activity") ? in.get("day_crop_activity") : in.get("crop_activity"))
                    : in.get(kind[3]);
            Map<String, Object> body = map(root, day ? "day_crop_activity or crop_activity" : kind[3]);
            Map<String, Object> old = seg.length == 2 ? find(list, num(seg[1]), kind[0]) : null;
            Map<String, Object> a = storedActivity(body, old, kind[1]);
            if (old == null) list.add(a);
            else list.set(list.indexOf(old), a);
            return obj(kind[3], a);
        }
        throw new NoSuchElementException("not found: " + method + " " + API + String.join("/", seg));
    }

    private static boolean hasPerson(Map<String, Object> a, long person) {
        for (Object r : list(a.get("resources")))
            if ("people".equals(((Map<String, Object>) r).get("resource")) && person == num(((Map<String, Object>) r).get("person_id")))
                return true;
        for (Object id : list(a.get("person_ids"))) if (num(id) == person) return true;
        return false;
    }

    /**
     * Turns what the app posts (CreateJsonAtualize: dates dd/MM/yyyy, "other_id", resource times as
     * "HHhMM" or full dates, "_destroy" flags, *_attributes) into the shape saveDayActivity and
     * saveAnotherActivity read, merged into the stored record on a PUT.
     */
    private Map<String, Object> storedActivity(Map<String, Object> in, Map<String, Object> old, String coll) {
        Map<String, Object> sub = findBy("sub_kind_activities", "codigo", in.containsKey("sub_kind_activity_id")
                ? in.get("sub_kind_activity_id") : old == null ? null : old.get("sub_kind_activity_id"), "sub_kind_activity_id");
        Map<String, Object> a = old == null ? new LinkedHashMap<String, Object>() : new LinkedHashMap<>(old);
        if (old == null) a.put("id", nextId++);
        for (Map.Entry<String, Object> e : in.entrySet()) {
            String k = e.getKey();
            Object v = e.getValue();
            if (k.equals("id") || k.equals("operational") || k.equals("_destroy")) continue;
            if (k.equals("at")) a.put("at", isoDate(v));
            else if (k.equals("resources")) a.put("resources", resources(v));
            else if (k.equals("products") || k.equals("activity_destiny_products")) a.put(k, kept(v));
            else if (k.equals("activity_customizable_parameters_attributes")) a.put("activity_customizable_parameters", kept(v));
            else a.put(k, v);
        }
        if (coll.equals("day_crop_activities")) {
            Object parent = a.remove("activity_id");
            if (parent != null && !a.containsKey("day_crop_activity_id")) a.put("day_crop_activity_id", parent);
            if (!list(sub.get("kind_operational_units")).isEmpty() && a.get("kind_operational_unit_id") == null)
                a.put("kind_operational_unit_id", ((Map<String, Object>) list(sub.get("kind_operational_units")).get(0)).get("id"));
            a.putIfAbsent("crops", new ArrayList<Object>());
        } else if (coll.equals("machine_activities")) {
            findBy("machines", "codigo", a.get("machine_id"), "machine_id");
            a.remove("building_id");
        } else if (coll.equals("building_activities")) {
            findBy("buildings", "id", a.get("building_id"), "building_id");
            a.remove("machine_id");
        } else {
            a.remove("machine_id");
            a.remove("building_id");
        }
        defaults(a, "at", isoDate(null), "cost", 0.0, "activated", true, "prevision", false, "description", "",
                "resources", new ArrayList<Object>(), "products", new ArrayList<Object>());
        return a;
    }

    private List<Object> resources(Object v) {
        List<Object> out = new ArrayList<>();
        for (Object o : kept(v)) {
            Map<String, Object> r = (Map<String, Object>) o;
            if (r.containsKey("other_id")) r.put("other_resource_id", r.remove("other_id"));
            if (r.get("id") == null) r.put("id", nextId++);
            for (String k : new String[]{"start_date", "end_date"})
                if (r.get(k) != null) r.put(k, hhmm(String.valueOf(r.get(k))));
            for (String k : new String[]{"qty_required", "initial_amount", "final_amount"})
                if (r.get(k) instanceof String) r.put(k, number((String) r.get(k)));
            out.add(r);
        }
        return out;
    }

    /** Copies of the list's objects, without those flagged "_destroy" and without the flag. */
    private static List<Object> kept(Object v) {
        List<Object> out = new ArrayList<>();
        for (Object o : list(v)) {
            Map<String, Object> m = new LinkedHashMap<>(map(o, "list item"));
            if (!truthy(m.remove("_destroy"))) out.add(m);
        }
        return out;
    }

    // ------------------------------------------------------------------ finance

    private Object finance(String method, String type, Long id, Map<String, Object> in) {
        List<Map<String, Object>> list = coll(type + "s");
        if (method.equals("GET")) return id == null ? obj(type + "s", list) : obj(type, find(list, id, type + "s"));
        if (!method.equals("POST") && !method.equals("PUT")) throw new NoSuchElementException("not found: " + method);
        Map<String, Object> body = map(in.get(type), type);
        Map<String, Object> units = in.get("business_unit_ids") == null ? null : map(in.get("business_unit_ids"), "business_unit_ids");
        if (id == null && type.equals("supply_purchase") && body.get("supplies") != null) {
            List<Object> lines = list(body.get("supplies"));
            double total = 0;
            for (Object l : lines) total += lineTotal((Map<String, Object>) l);
            List<Object> out = new ArrayList<>();
            for (Object l : lines) {
                Map<String, Object> one = new LinkedHashMap<>(body);
                one.remove("supplies");
                one.putAll((Map<String, Object>) l);
                Object lineUnits = one.remove("business_unit_ids");
                double share = total > 0 ? lineTotal((Map<String, Object>) l) / total : 1.0 / lines.size();
                Map<String, Object> m = storedMovement(type, one, lineUnits == null ? null : map(lineUnits, "business_unit_ids"), null, share);
                list.add(m);
                out.add(m);
            }
            return obj("supply_purchases", out);
        }
        Map<String, Object> old = id == null ? null : find(list, id, type + "s");
        Map<String, Object> m = storedMovement(type, body, units, old, 1.0);
        if (old == null) list.add(m);
        else list.set(list.indexOf(old), m);
        return obj(type, m);
    }

    private static double lineTotal(Map<String, Object> l) {
        if (l.get("total_cost") != null) return dbl(l.get("total_cost"));
        return dbl(orZero(l.get("amount"))) * dbl(orZero(l.get("unit_cost")));
    }

    /** The app's serializePurchasesJson object → the movement GET {type}s/{id} and the save replies give. */
    private Map<String, Object> storedMovement(String type, Map<String, Object> in, Map<String, Object> units,
                                               Map<String, Object> old, double share) {
        Map<String, Object> m = old == null ? new LinkedHashMap<String, Object>() : new LinkedHashMap<>(old);
        if (old == null) m.put("id", nextId++);
        List<Object> pays = null;
        for (Map.Entry<String, Object> e : in.entrySet()) {
            String k = e.getKey();
            if (k.equals("id") || k.equals("_destroy") || k.equals("supplies")) continue;
            if (k.equals("date_payments_attributes") || (type.equals("crop_sale") && k.equals("employee_expense"))) pays = list(e.getValue());
            else if (k.equals("at") || k.equals("payment_date") || k.equals("job_year_month")) m.put(k, isoDate(e.getValue()));
            else if (k.equals("prevision")) m.put(k, truthy(e.getValue()));
            else m.put(k, e.getValue());
        }
        if (units != null) {
            List<Object> ids = new ArrayList<>();
            for (Map.Entry<String, Object> u : units.entrySet()) ids.add(obj("id", num(u.getKey()), "percent", dbl(u.getValue())));
            m.put("business_unit_ids", ids);
        }
        if (m.get("at") == null && m.get("payment_date") != null) m.put("at", m.get("payment_date"));
        if (m.get("cost_center_id") == null) m.put("cost_center_id", m.get("cost_center_in") != null ? m.get("cost_center_in") : 0L);
        defaults(m, "at", isoDate(null), "description", "", "invoice", "", "counterparty_id", 0L, "business_unit_id", 0L,
                "prevision", false, "payable_tag_ids", new ArrayList<Object>(), "date_payments", new ArrayList<Object>());
        if (type.equals("employee_expense")) {
            defaults(m, "person_id", 0L, "percentage_allocation", 100L, "salary", 0.0, "charges", 0.0, "hours", 0.0,
                    "payment_date", m.get("at"), "job_year_month", m.get("at"));
            List<Object> olds = list(m.get("date_payments"));
            if (pays != null && pays.size() == 1 && !olds.isEmpty()) ((Map<String, Object>) pays.get(0)).put("id", ((Map<String, Object>) olds.get(0)).get("id"));
        } else if (type.equals("supply_purchase")) {
            defaults(m, "supply_id", 0L, "amount", 0.0, "unit_cost", 0.0);
            defaults(m, "total_cost", dbl(m.get("amount")) * dbl(m.get("unit_cost")));
        } else if (type.equals("crop_sale") || type.equals("herd_sale")) {
            defaults(m, "amount", 0.0, "unit_value", 0.0, "total_value", 0.0, "extern", true, "buy", false);
            if (type.equals("crop_sale")) defaults(m, "crop_id", 0L);
            else defaults(m, "herd_id", 0L, "herd_activity_id", 0L);
            if (Boolean.FALSE.equals(m.get("extern")))
                defaults(m, "business_unit_in", 0L, "business_unit_out", 0L, "cost_center_in", 0L, "cost_center_out", 0L,
                        "supply_purchase", obj("supply_id", 0L));
        } else {
            defaults(m, "value", 0.0);
            if (type.contains("building")) defaults(m, "building_id", 0L, "buy", true);
            else if (type.equals("acquisition") || type.equals("maintenance")) defaults(m, "machine_id", 0L);
            else if (type.equals("training")) defaults(m, "person_id", 0L);
            else defaults(m, "other_resource_id", 0L);
        }
        if (pays != null) m.put("date_payments", payments(list(m.get("date_payments")), pays, share));
        return m;
    }

    private List<Object> payments(List<Object> stored, List<Object> incoming, double share) {
        List<Object> out = new ArrayList<>();
        for (Object s : stored) out.add(new LinkedHashMap<>((Map<String, Object>) s));
        for (Object o : incoming) {
            Map<String, Object> p = map(o, "date payment");
            Map<String, Object> t = null;
            for (Object s : out) if (p.get("id") != null && num(((Map<String, Object>) s).get("id")) == num(p.get("id"))) t = (Map<String, Object>) s;
            if (truthy(p.get("_destroy"))) {
                out.remove(t);
                continue;
            }
            if (t == null) {
                if (p.get("id") != null) throw new NoSuchElementException("unknown date payment id " + p.get("id"));
                t = obj("id", nextId++, "position", (long) out.size() + 1);
                out.add(t);
            }
            for (Map.Entry<String, Object> e : p.entrySet()) {
                String k = e.getKey();
                if (k.equals("id") || k.equals("_destroy") || (k.endsWith("_id") && !k.equals("date_payment_id"))) continue;
                if (k.equals("at")) t.put(k, isoDate(e.getValue()));
                else if (k.equals("value")) t.put(k, dbl(e.getValue()) * share);
                else if (k.equals("prevision")) t.put(k, previsionWord(e.getValue()));
                else t.put(k, e.getValue());
            }
            defaults(t, "prevision", "estimated", "at", isoDate(null), "value", 0.0, "early", false, "individual_tags", new ArrayList<Object>());
        }
        return out;
    }

    private static String previsionWord(Object v) {
        String s = String.valueOf(v);
        if (s.equals("estimated") || s.equals("mandatory") || s.equals("realized")) return s;
        return s.equals("true") ? "estimated" : "mandatory";
    }

    /** Every payment of every stored movement, as ModuleSync.syncPayments reads them. */
    private List<Map<String, Object>> datePayments() {
        List<Map<String, Object>> out = new ArrayList<>();
        for (String type : PAYABLE_TYPES)
            for (Map<String, Object> m : coll(type + "s"))
                for (Object o : list(m.get("date_payments"))) {
                    Map<String, Object> p = (Map<String, Object>) o;
                    Map<String, Object> cc = null;
                    for (Map<String, Object> c : coll("cost_centers")) if (num(c.get("codigo")) == num(orZero(m.get("cost_center_id")))) cc = c;
                    out.add(obj("codigo", p.get("id"), "at", p.get("at"), "value", p.get("value"), "position", p.get("position"),
                            "prevision", p.get("prevision"), "payable_id", m.get("id"), "payable_type", type,
                            "date_payment_id", p.get("date_payment_id"), "factor", cc == null ? -1L : cc.get("factor"),
                            "cost_center_id", m.get("cost_center_id"), "counterparty_id", m.get("counterparty_id"),
                            "individual_tags", p.get("individual_tags") == null ? new ArrayList<Object>() : p.get("individual_tags")));
                }
        Collections.sort(out, (a, b) -> (a.get("at") + "|" + (1000000000L + num(a.get("codigo"))))
                .compareTo(b.get("at") + "|" + (1000000000L + num(b.get("codigo")))));
        return out;
    }

    // ------------------------------------------------------------------ helpers

    private List<Map<String, Object>> coll(String name) {
        List<Map<String, Object>> l = data.get(name);
        if (l == null) data.put(name, l = new ArrayList<>());
        return l;
    }

    private static Map<String, Object> page(List<Map<String, Object>> all, Map<String, String> q, String key) {
        int pages = Math.max(1, (all.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        if (!q.containsKey("page")) return obj(key, all, "meta", obj("total_pages", 1L, "current_page", 1L, "total_count", (long) all.size()));
        int page = Integer.parseInt(q.get("page"));
        if (page < 1) throw new IllegalArgumentException("page must be 1 or more");
        int from = Math.min(all.size(), (page - 1) * PAGE_SIZE);
        return obj(key, new ArrayList<>(all.subList(from, Math.min(all.size(), from + PAGE_SIZE))),
                "meta", obj("total_pages", (long) pages, "current_page", (long) page, "total_count", (long) all.size()));
    }

    private static Map<String, Object> find(List<Map<String, Object>> list, long id, String what) {
        for (Map<String, Object> m : list) if (num(m.get("id")) == id) return m;
        throw new NoSuchElementException("unknown " + what + " id " + id);
    }

    private Map<String, Object> findBy(String coll, String key, Object value, String what) {
        if (value == null) throw new IllegalArgumentException(what + " is required");
        for (Map<String, Object> m : coll(coll)) if (num(m.get(key)) == num(value)) return m;
        throw new NoSuchElementException("unknown " + what + " " + value);
    }

    private static long maxId(Object o) {
        long max = 0;
        if (o instanceof Map) for (Map.Entry<String, Object> e : ((Map<String, Object>) o).entrySet()) {
            if (e.getKey().equals("id") && e.getValue() instanceof Number) max = Math.max(max, ((Number) e.getValue()).longValue());
            max = Math.max(max, maxId(e.getValue()));
        }
        else if (o instanceof List) for (Object v : (List<Object>) o) max = Math.max(max, maxId(v));
        return max;
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static void defaults(Map<String, Object> m, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) if (m.get(kv[i]) == null) m.put((String) kv[i], kv[i + 1]);
    }

    private static Map<String, Object> error(String message) {
        return obj("errors", Collections.singletonList(message));
    }

    private static Map<String, Object> map(Object o, String what) {
        if (!(o instanceof Map)) throw new IllegalArgumentException("missing or invalid " + what);
        return (Map<String, Object>) o;
    }

    private static List<Object> list(Object o) {
        return o instanceof List ? (List<Object>) o : new ArrayList<Object>();
    }

    private static Map<String, Object> parse(String body) {
        Object o = GSON.fromJson(body, Object.class);
        return map(o, "JSON object body");
    }

    private static Object orZero(Object o) {
        return o == null ? 0L : o;
    }

    private static long num(Object o) {
        if (o instanceof Number) return ((Number) o).longValue();
        if (o == null) throw new IllegalArgumentException("missing id");
        try {
            return (long) Double.parseDouble(String.valueOf(o).trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("not a number: " + o);
        }
    }

    private static double dbl(Object o) {
        if (o instanceof Number) return ((Number) o).doubleValue();
        try {
            return Double.parseDouble(String.valueOf(o).trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("not a number: " + o);
        }
    }

    private static Object number(String s) {
        try {
            double d = Double.parseDouble(s.trim());
            return d == Math.rint(d) && !s.contains(".") ? (Object) (long) d : (Object) d;
        } catch (NumberFormatException e) {
            return s;
        }
    }

    private static boolean truthy(Object o) {
        return Boolean.TRUE.equals(o) || "true".equals(String.valueOf(o));
    }

    /** "dd/MM/yyyy" (or d/M/yyyy, or already yyyy-MM-dd…) → "yyyy-MM-dd"; null → today. */
    private static String isoDate(Object v) {
        if (v == null) return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        String s = String.valueOf(v).trim();
        Matcher m = BR_DATE.matcher(s);
        if (m.matches()) return String.format("%s-%02d-%02d", m.group(3), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(1)));
        if (s.matches("\\d{4}-\\d{2}-\\d{2}.*")) return s.substring(0, 10);
        throw new IllegalArgumentException("bad date: " + s);
    }

    /** The last "HH:MM" or "HHhMM" in a time or date-time → "HH:MM". */
    private static String hhmm(String s) {
        Matcher m = TIME.matcher(s);
        String out = s;
        while (m.find()) out = String.format("%02d:%s", Integer.parseInt(m.group(1)), m.group(2));
        return out;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            try {
                q.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return q;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void json(HttpExchange ex, int status, Object body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
