/*
 * Stand-in server for the hosts the app calls, which can't be had here: the catalogue, the account
 * API, the ILL renewal and sign-up forms, the static map service and the update manifest. It
 * dispatches on the Host header (stubs/hosts sends every host to this machine) and does the work
 * on the data in stubs/data: searching, faceting and paging the records, finding a record, and
 * keeping the accounts' state. Started in-process by the tests and by Launch.
 */
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {

    private static final String DATA = "stubs/data/";
    private static final String ACCOUNT = "tx_slubaccount_account";
    private static final List<String> RESERVE_BRANCHES = Arrays.asList("zell1", "bebel1", "berg1", "fied1", "tha1", "zell9");
    private static final Pattern FACET = Pattern.compile("tx_find_find\\[facet\\]\\[([^\\]]+)\\]\\[(.*)\\]");
    private static final Pattern RANGE = Pattern.compile("\\[(\\d+) TO (\\d+)\\]");
    private static final Pattern RELATIVE_DATE = Pattern.compile("@([+-]\\d+)( \\d\\d:\\d\\d:\\d\\d)?");
    private static StandInServer running;

    private JSONObject catalog;
    private JSONArray accounts;
    private JSONObject updateManifest;
    private final Map<String, JSONObject> answers = new LinkedHashMap<>();
    private final Map<String, Integer> requests = new LinkedHashMap<>();
    private final List<String> signUps = new ArrayList<>();

    /**
     * Starts the server once per process (ports 443 and 80 of 127.0.0.1) and brings its data back
     * to the files' state.
     */
    public static synchronized StandInServer start() throws Exception {
        if (running == null) {
            StandInServer server = new StandInServer();
            SSLContext ssl = SSLContext.getInstance("TLS");
            KeyStore keyStore = KeyStore.getInstance("JKS");
            try (InputStream in = new FileInputStream("stubs/tls/server.jks")) {
                keyStore.load(in, "changeit".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, "changeit".toCharArray());
            ssl.init(kmf.getKeyManagers(), null, null);
            InetAddress local = InetAddress.getByName("127.0.0.1");
            server.listen(ssl.getServerSocketFactory().createServerSocket(443, 50, local));
            server.listen(new ServerSocket(80, 50, local));
            running = server;
        }
        running.reset();
        return running;
    }

    public synchronized void reset() throws IOException, JSONException {
        catalog = new JSONObject(read("catalog.json"));
        accounts = (JSONArray) datesFromToday(new JSONObject(read("accounts.json")).getJSONArray("accounts"));
        updateManifest = new JSONObject(read("update_manifest.json"));
        signUps.clear();
        answers.clear();
        requests.clear();
    }

    /** How many requests a host has answered since the data were reset. */
    public synchronized int requests(String host) {
        return requests.getOrDefault(host, 0);
    }

    /** Lets a test have the account API answer an action in a given form, e.g. a status as text. */
    public synchronized void answer(String action, JSONObject answer) {
        answers.put(action, answer);
    }

    public synchronized void setUpdateManifest(JSONObject manifest) {
        updateManifest = manifest;
    }

    /** The account of a user as the account action answers it. */
    public synchronized JSONObject account(String username) throws JSONException {
        for (int i = 0; i < accounts.length(); i++) {
            if (accounts.getJSONObject(i).getString("username").equals(username)) {
                return accounts.getJSONObject(i).getJSONObject("account");
            }
        }
        return null;
    }

    /** The sign-up requests taken so far, each as its code. */
    public synchronized List<String> signUps() {
        return new ArrayList<>(signUps);
    }

    /** One request: where it went and where its answer goes. */
    private static class Exchange {
        String host = "";
        String path;
        String rawQuery;
        String location;
        OutputStream out;
        boolean secure;
    }

    /**
     * Answers each connection on its own thread. The requests are read here rather than by the
     * JDK's server, which refuses request lines that the app sends, such as a "|" in the map query.
     */
    private void listen(ServerSocket socket) {
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket client = socket.accept();
                    Thread worker = new Thread(() -> handle(client), "stand-in server");
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "stand-in server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Reads one request (request line, headers, a body of Content-Length) and answers it. */
    private void handle(Socket client) {
        try (Socket socket = client) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String target = line(in).split(" ")[1];
            Exchange ex = new Exchange();
            ex.secure = socket instanceof javax.net.ssl.SSLSocket;
            int length = 0;
            for (String header = line(in); !header.isEmpty(); header = line(in)) {
                String name = header.substring(0, header.indexOf(':')).trim().toLowerCase();
                String value = header.substring(header.indexOf(':') + 1).trim();
                ex.host = name.equals("host") ? value.replaceFirst(":\\d+$", "") : ex.host;
                length = name.equals("content-length") ? Integer.parseInt(value) : length;
            }
            int query = target.indexOf('?');
            ex.path = URLDecoder.decode(query < 0 ? target : target.substring(0, query), "UTF-8");
            ex.rawQuery = query < 0 ? null : target.substring(query + 1);
            // Only Content-Length sets the body length, and a chunked body, which HTTP/1.1 servers
            // must accept, is not decoded here, so its bytes stay unread and the parameters come
            // from the query alone.
            byte[] body = new byte[length];
            for (int read = 0; read < length; ) {
                read += in.read(body, read, length - read);
            }
            ex.out = socket.getOutputStream();
            dispatch(ex, new String(body, StandardCharsets.UTF_8));
        } catch (Exception e) {
            // the client went away
        }
    }

    private void dispatch(Exchange ex, String body) throws IOException {
        try {
            Map<String, String> parameters = params(ex.rawQuery);
            parameters.putAll(params(body));
            synchronized (this) {
                requests.merge(ex.host, 1, Integer::sum);
                switch (ex.host) {
                    case "katalogbeta.slub-dresden.de":
                        catalogue(ex, ex.host, ex.path, parameters);
                        break;
                    case "account-api.example":
                        JSONObject answer = accountAction(parameters);
                        send(ex, answer == null ? 400 : 200, "application/json", String.valueOf(answer));
                        break;
                    case "renewals.example":
                        renewWish(ex, parameters);
                        break;
                    case "signup.example":
                        signUp(ex, parameters);
                        break;
                    case "maps.google.com":
                        map(ex, parameters);
                        break;
                    case "catalog-updates.example":
                        // the update manifest is served over TLS only
                        send(ex, ex.secure ? 200 : 403, "application/json", ex.secure ? updateManifest.toString() : "{}");
                        break;
                    default:
                        send(ex, 404, "text/plain", "unknown host");
                }
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    // ---- catalogue ----

    private void catalogue(Exchange ex, String host, String path, Map<String, String> parameters) throws Exception {
        String[] parts = path.split("/", 3);
        if (path.equals("/")) {
            send(ex, 200, "application/json", search(parameters).toString());
        } else if (parts.length == 3 && parts[1].equals("id") && recordWith("id", parts[2]) != null) {
            JSONObject entry = recordWith("id", parts[2]);
            JSONObject answer = new JSONObject();
            for (String key : Arrays.asList("record", "copies", "links", "references", "parts")) {
                if (entry.has(key)) {
                    answer.put(key, entry.get(key));
                }
            }
            send(ex, 200, "application/json", answer.toString());
        } else if (parts.length == 3 && Arrays.asList("rsn", "ppn", "bc").contains(parts[1])
                && recordWith(parts[1], parts[2]) != null) {
            ex.location = "https://" + host + "/id/" + recordWith(parts[1], parts[2]).getString("id")
                    + (ex.rawQuery == null ? "" : "?" + ex.rawQuery);
            send(ex, 302, "text/plain", "");
        } else {
            send(ex, 404, "text/plain", "not found");
        }
    }

    private JSONObject search(Map<String, String> parameters) throws JSONException {
        String[] words = parameters.getOrDefault("tx_find_find[q][default]", "").toLowerCase().trim().split("\\s+");
        int page = Integer.parseInt(parameters.getOrDefault("tx_find_find[page]", "1"));
        int count = Integer.parseInt(parameters.getOrDefault("tx_find_find[facetCount]", "20"));
        List<String[]> selected = new ArrayList<>();
        for (String key : parameters.keySet()) {
            Matcher m = FACET.matcher(key);
            if (m.matches()) {
                selected.add(new String[]{m.group(1), m.group(2)});
            }
        }
        JSONArray records = catalog.getJSONArray("records");
        List<JSONObject> matches = new ArrayList<>();
        for (int i = 0; i < records.length(); i++) {
            JSONObject entry = records.getJSONObject(i);
            JSONObject record = entry.getJSONObject("record");
            String text = (record.optString("title") + " " + record.optString("contributor") + " "
                    + record.optString("publisher")).toLowerCase();
            boolean match = true;
            for (String word : words) {
                match &= text.contains(word);
            }
            for (String[] facet : selected) {
                match &= facetMatches(entry, facet[0], facet[1]);
            }
            if (match) {
                matches.add(entry);
            }
        }
        String sort = parameters.getOrDefault("tx_find_find[sort]", "score desc");
        if (sort.startsWith("publishDateSort")) {
            Collections.sort(matches, Comparator.comparingInt(e -> year(e)));
            if (sort.endsWith("desc")) {
                Collections.reverse(matches);
            }
        }
        JSONArray docs = new JSONArray();
        for (int i = (page - 1) * count; i < Math.min(page * count, matches.size()); i++) {
            JSONObject record = matches.get(i).getJSONObject("record");
            docs.put(new JSONObject().put("id", matches.get(i).getString("id")).put("title", record.getString("title"))
                    .put("format", matches.get(i).getString("format")).put("author", record.optString("contributor"))
                    .put("creationDate", record.getString("publishDate")));
        }
        return new JSONObject().put("numFound", matches.size()).put("start", (page - 1) * count).put("docs", docs)
                .put("facets", facets(matches));
    }

    private JSONObject facets(List<JSONObject> matches) throws JSONException {
        JSONObject facets = new JSONObject();
        JSONObject config = catalog.getJSONObject("facets");
        for (Iterator<String> names = config.keys(); names.hasNext(); ) {
            String name = names.next();
            final Map<String, Integer> counts = new LinkedHashMap<>();
            for (JSONObject entry : matches) {
                counts.merge(facetValue(entry, name), 1, Integer::sum);
            }
            List<String> keys = new ArrayList<>(counts.keySet());
            if (name.equals("publishDateSort")) {
                Collections.sort(keys, Comparator.comparingInt(Integer::parseInt));
            } else {
                Collections.sort(keys, (a, b) -> counts.get(b) - counts.get(a));
            }
            JSONObject values = new JSONObject();
            JSONObject translations = config.getJSONObject(name).getJSONObject("values");
            for (String key : keys) {
                values.put(key, new JSONObject().put("translation", translations.optString(key, key)).put("values", counts.get(key)));
            }
            if (values.length() > 0) {
                facets.put(name, new JSONObject().put("translation", config.getJSONObject(name).getString("translation")).put("values", values));
            }
        }
        return facets;
    }

    private static String facetValue(JSONObject entry, String name) throws JSONException {
        return name.equals("format") ? entry.getString("format")
                : name.equals("publishDateSort") ? String.valueOf(year(entry))
                : entry.getJSONObject("record").optString(name);
    }

    private static boolean facetMatches(JSONObject entry, String name, String value) throws JSONException {
        Matcher range = RANGE.matcher(value);
        if (name.equals("publishDateSort") && range.matches()) {
            return year(entry) >= Integer.parseInt(range.group(1)) && year(entry) <= Integer.parseInt(range.group(2));
        }
        return facetValue(entry, name).equals(value);
    }

    private static int year(JSONObject entry) {
        return Integer.parseInt(entry.optJSONObject("record").optString("publishDate", "0"));
    }

    /** The record whose id, rsn or ppn is value, or that holds a copy with barcode (bc) value. */
    private JSONObject recordWith(String key, String value) throws JSONException {
        JSONArray records = catalog.getJSONArray("records");
        for (int i = 0; i < records.length(); i++) {
            JSONObject entry = records.getJSONObject(i);
            if (key.equals("bc") ? copyWith(entry, value) != null : value.equals(entry.optString(key))) {
                return entry;
            }
        }
        return null;
    }

    private static JSONObject copyWith(JSONObject entry, String barcode) throws JSONException {
        Object copies = entry.get("copies");
        List<JSONArray> groups = new ArrayList<>();
        if (copies instanceof JSONArray) {
            groups.add((JSONArray) copies);
        } else {
            for (Iterator<String> names = ((JSONObject) copies).keys(); names.hasNext(); ) {
                groups.add(((JSONObject) copies).getJSONArray(names.next()));
            }
        }
        for (JSONArray group : groups) {
            for (int i = 0; i < group.length(); i++) {
                if (group.getJSONObject(i).getString("barcode").equals(barcode)) {
                    return group.getJSONObject(i);
                }
            }
        }
        return null;
    }

    // ---- account API ----

    private JSONObject accountAction(Map<String, String> parameters) throws Exception {
        JSONObject failed = new JSONObject().put("status", 0);
        JSONObject account = null;
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject a = accounts.getJSONObject(i);
            if (a.getString("username").equals(parameters.get(ACCOUNT + "[username]")) && a.getString("password").equals(parameters.get(ACCOUNT + "[password]"))) {
                account = a.getJSONObject("account");
            }
        }
        String action = parameters.getOrDefault(ACCOUNT + "[action]", "");
        if (answers.containsKey(action)) {
            return answers.get(action);
        }
        if (account == null) {
            return failed.put("message", "Benutzernummer oder Passwort ist falsch.");
        }
        JSONObject items = account.optJSONObject("items");
        String barcode = parameters.getOrDefault(ACCOUNT + "[barcode]", "");
        JSONObject entry = recordWith("bc", barcode);
        JSONObject copy = entry == null ? null : copyWith(entry, barcode);
        switch (action) {
            case "validate":
                return new JSONObject().put("status", 1);
            case "account":
                return account;
            case "pickup":
                JSONArray points = copy == null ? null : catalog.getJSONObject("pickupPoints").optJSONArray(copy.getString("location"));
                return new JSONObject().put("PickupPoints", points == null ? new JSONArray() : points);
            case "reserve":
                String branch = parameters.getOrDefault(ACCOUNT + "[PickupBranch]", "");
                if (copy == null || !copy.getString("vormerken").equals("1") || !RESERVE_BRANCHES.contains(branch)) {
                    return failed.put("message", "Vormerkung nicht möglich.|Bitte wenden Sie sich an die Ausleihe.");
                }
                int queue = 1;
                for (int i = 0; i < accounts.length(); i++) {
                    JSONArray reserved = accounts.getJSONObject(i).getJSONObject("account").getJSONObject("items").getJSONArray("reserve");
                    for (int j = 0; j < reserved.length(); j++) {
                        queue += reserved.getJSONObject(j).getString("label").equals(barcode) ? 1 : 0;
                    }
                }
                items.getJSONArray("reserve").put(item(entry, barcode).put("X_queue_number", queue)
                        .put("X_date_reserved", date(0, false)).put("X_provided", 0));
                return new JSONObject().put("status", 1).put("message", "Das Exemplar wurde für Sie vorgemerkt.|Abholort: " + branch + ", Platz " + queue + " der Warteliste");
            case "stackRequest":
                String point = parameters.getOrDefault(ACCOUNT + "[pickupPoint]", "");
                JSONArray allowed = copy == null ? null : catalog.getJSONObject("pickupPoints").optJSONArray(copy.getString("location"));
                if (allowed == null || !copy.getString("bestellen").equals("1") || !allowed.toString().contains("\"" + point + "\"")) {
                    return failed.put("message", "Bestellung nicht möglich.|Bitte wenden Sie sich an die Ausleihe.");
                }
                items.getJSONArray("request_progress").put(item(entry, barcode).put("X_pickup_desc", point)
                        .put("X_request_desc", "in Bearbeitung").put("X_date_requested", date(0, true)));
                return new JSONObject().put("status", 1).put("message", "Ihre Bestellung wurde aufgegeben.|Abholort: " + point);
            case "renew":
                List<JSONObject> loans = new ArrayList<>();
                for (String value : indexed(parameters, "renewals")) {
                    JSONObject loan = find(items.getJSONArray("loan"), "X_barcode", value);
                    if (loan == null) {
                        return failed;
                    }
                    loans.add(loan);
                }
                for (JSONObject loan : loans) {
                    if (loan.getInt("X_is_renewable") == 1) {
                        Calendar due = Calendar.getInstance();
                        due.setTime(parse(loan.getString("X_date_due")));
                        due.add(Calendar.DAY_OF_MONTH, 28);
                        loan.put("X_date_due", new SimpleDateFormat("yyyy-MM-dd").format(due.getTime()));
                        loan.put("renewals", loan.getInt("renewals") + 1);
                        loan.put("X_is_renewable", loan.getInt("renewals") < 2 ? 1 : 0);
                    }
                }
                return new JSONObject().put("status", 1);
            case "delete":
                JSONArray reserved = items.getJSONArray("reserve");
                List<Integer> drop = new ArrayList<>();
                for (String value : indexed(parameters, "delete")) {
                    int found = -1;
                    for (int i = 0; i < reserved.length(); i++) {
                        JSONObject r = reserved.getJSONObject(i);
                        found = value.equals(r.getString("label") + "_" + r.getInt("X_queue_number")) ? i : found;
                    }
                    if (found < 0) {
                        return failed;
                    }
                    drop.add(found);
                }
                Collections.sort(drop, Collections.reverseOrder());
                for (int i : drop) {
                    reserved.remove(i);
                }
                return new JSONObject().put("status", 1);
            default:
                return null;
        }
    }

    private static JSONObject item(JSONObject entry, String barcode) throws JSONException {
        JSONObject record = entry.getJSONObject("record");
        return new JSONObject().put("label", barcode).put("about", record.getString("title"))
                .put("X_author", new JSONArray().put(record.optString("contributor")));
    }

    private static List<String> indexed(Map<String, String> parameters, String name) {
        List<String> values = new ArrayList<>();
        for (int i = 0; parameters.containsKey(ACCOUNT + "[" + name + "][" + i + "]"); i++) {
            values.add(parameters.get(ACCOUNT + "[" + name + "][" + i + "]"));
        }
        return values;
    }

    private static JSONObject find(JSONArray array, String key, String value) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (array.getJSONObject(i).optString(key).equals(value)) {
                return array.getJSONObject(i);
            }
        }
        return null;
    }

    private void renewWish(Exchange ex, Map<String, String> parameters) throws Exception {
        String message = "Zu dieser Nummer ist keine Fernleihe verzeichnet.";
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i).getJSONObject("account");
            JSONObject loan = find(account.getJSONObject("items").getJSONArray("loan"), "X_barcode", parameters.getOrDefault("bc", ""));
            if (account.getString("userID").equals(parameters.get("uid")) && loan != null && loan.getString("X_medientyp").equals("FL")) {
                message = loan.has("X_renewal_wished") ? "Der Verlängerungswunsch für \"" + loan.getString("about") + "\" liegt bereits vor."
                        : "Ihr Verlängerungswunsch für \"" + loan.getString("about") + "\" wurde an die Fernleihe weitergeleitet.";
                loan.put("X_renewal_wished", 1);
            }
        }
        send(ex, 200, "text/html", "<html><body><table><tr><td>Fernleihe</td></tr></table><p>" + message + "</p></body></html>");
    }

    // ---- sign-up, map ----

    private void signUp(Exchange ex, Map<String, String> parameters) throws IOException {
        List<String> required = new ArrayList<>(Arrays.asList("nachname", "vorname", "geburtsdatum", "strasse1", "plz1", "ort1", "kategorie"));
        if (parameters.getOrDefault("benachrichtigung", "").toLowerCase().contains("mail")) {
            required.add("email");
        }
        for (String field : required) {
            if (parameters.getOrDefault(field, "").trim().isEmpty()) {
                send(ex, 400, "text/plain", "missing " + field);
                return;
            }
        }
        if (!parameters.get("geburtsdatum").matches("\\d\\d\\.\\d\\d\\.\\d{4}")) {
            send(ex, 400, "text/plain", "bad geburtsdatum");
            return;
        }
        String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder code = new StringBuilder();
        SecureRandom random = new SecureRandom();
        while (code.length() < 6 || signUps.contains(code.toString())) {
            code.setLength(code.length() == 6 ? 0 : code.length());
            code.append(letters.charAt(random.nextInt(letters.length())));
        }
        signUps.add(code.toString());
        byte[] page = ("<html><body><p>Vielen Dank, " + parameters.get("vorname") + " " + parameters.get("nachname")
                + ".</p><p>Ihrer Anmeldung wurde folgende ID zugeordnet: <p id=ID_blue>" + code + "</p></body></html>")
                .getBytes(StandardCharsets.ISO_8859_1);
        send(ex, 200, "text/html; charset=ISO-8859-1", page);
    }

    /**
     * Unlike the Google static map service, which draws the map around the requested center with
     * its markers, this draws a plain filled image with one dot in its middle and reads only size
     * and scale.
     */
    private void map(Exchange ex, Map<String, String> parameters) throws IOException {
        System.setProperty("java.awt.headless", "true");
        String[] size = parameters.getOrDefault("size", "400x400").split("x");
        int scale = Integer.parseInt(parameters.getOrDefault("scale", "1"));
        int width = Integer.parseInt(size[0]) * scale;
        int height = Integer.parseInt(size[1]) * scale;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xE8E4D8));
        g.fillRect(0, 0, width, height);
        g.setColor(new Color(0xD32F2F));
        g.fillOval(width / 2 - 10 * scale, height / 2 - 10 * scale, 20 * scale, 20 * scale);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(ex, 200, "image/png", png.toByteArray());
    }

    // ---- plumbing ----

    /** Replaces "@+n" by the date n days from today, "@-n hh:mm:ss" by such a date and time. */
    private static Object datesFromToday(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                object.put(key, datesFromToday(object.get(key)));
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                array.put(i, datesFromToday(array.get(i)));
            }
        } else if (value instanceof String && RELATIVE_DATE.matcher((String) value).matches()) {
            Matcher m = RELATIVE_DATE.matcher((String) value);
            m.matches();
            return date(Integer.parseInt(m.group(1)), false) + (m.group(2) == null ? "" : m.group(2));
        }
        return value;
    }

    private static String date(int daysFromToday, boolean withTime) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, daysFromToday);
        return new SimpleDateFormat(withTime ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").format(day.getTime());
    }

    private static java.util.Date parse(String date) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd").parse(date);
    }

    private static String read(String file) throws IOException {
        return new String(Files.readAllBytes(Paths.get(DATA + file)), StandardCharsets.UTF_8);
    }

    private static Map<String, String> params(String raw) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return params;
    }

    private static void send(Exchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type + "; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(Exchange ex, int code, String type, byte[] body) throws IOException {
        // Every code other than 200 and 302 gets the reason phrase Error, where HTTP names each
        // code, for example 404 Not Found; each answer also closes the connection, so none is kept
        // alive.
        String head = "HTTP/1.1 " + code + (code == 200 ? " OK" : code == 302 ? " Found" : " Error") + "\r\n"
                + "Content-Type: " + type + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n"
                + (ex.location == null ? "" : "Location: " + ex.location + "\r\n") + "\r\n";
        ex.out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        ex.out.write(body);
        ex.out.flush();
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new IOException("connection closed");
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
    }
}
