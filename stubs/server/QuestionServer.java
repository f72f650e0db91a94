package server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A stand-in for the app's web server, for development and tests. It is not the real server: it
 * answers only the calls the app makes (question version check, question download, trial,
 * login, test upload, new password) from the files under the data folder, on 127.0.0.1.
 * The data folder is stubs/data under the working directory, or the system property
 * "autoskola.stubs.data". Users and uploaded tests live in memory only.
 * Run alone: java -cp <gson jar> stubs/server/QuestionServer.java [port], then start the app with
 * -Dautoskola.server=http://127.0.0.1:port (see Constants.SERVER).
 */
public class QuestionServer {

    public static final String VERSION_PATH = "/_ext_android_otazky_verze.php";
    public static final String DOWNLOAD_PATH = "/otazky.zip";
    public static final String TRIAL_PATH = "/_ext_android_init.php";
    public static final String LOGIN_PATH = "/_ext_login.php";
    public static final String UPLOAD_PATH = "/_ext_upload.php";
    public static final String PASSWORD_PATH = "/_ext_psw.php";

    private static final List<String> LANGUAGES = Arrays.asList("cs", "en", "ru", "uk");
    private static final String[] QUESTION_FILES = { "otazky.json", "otazky_en.json", "otazky_ru.json", "otazky_uk.json" };
    private static final String[] PICTURE_FOLDERS = { "single", "tripple", "single_anim" };

    private final HttpServer server;
    private final File dataDir;
    /** e-mail (lower case) -> password */
    private final Map<String, String> users = new HashMap<>();
    /** e-mail -> uploaded tests, each a parsed TestForSend object */
    private final Map<String, List<Object>> tests = new HashMap<>();

    private QuestionServer(int port) throws IOException {
        dataDir = new File(System.getProperty("autoskola.stubs.data", "stubs/data"));
        for (String line : readLines("users.txt")) {
            String[] parts = line.split("\\s+", 2);
            users.put(parts[0].toLowerCase(), parts.length > 1 ? parts[1] : "");
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(VERSION_PATH, this::version);
        server.createContext(DOWNLOAD_PATH, this::download);
        server.createContext(TRIAL_PATH, this::trial);
        server.createContext(LOGIN_PATH, this::login);
        server.createContext(UPLOAD_PATH, this::upload);
        server.createContext(PASSWORD_PATH, this::newPassword);
    }

    /** Starts listening on 127.0.0.1; port 0 takes any free port. */
    public static QuestionServer start(int port) throws IOException {
        QuestionServer questionServer = new QuestionServer(port);
        questionServer.server.start();
        return questionServer;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Tests uploaded so far under this e-mail, each a Map of the TestForSend fields. */
    public synchronized List<Object> getUploadedTests(String email) {
        List<Object> list = tests.get(email.toLowerCase());
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    public static void main(String[] args) throws IOException {
        QuestionServer questionServer = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("http://127.0.0.1:" + questionServer.getPort());
    }

    // GET hash, brand, version, lng, timestamp, question_version, auth -> ServerGetVersionResponse
    private void version(HttpExchange ex) throws IOException {
        if (!method(ex, "GET")) return;
        Map<String, String> p = parseForm(ex.getRequestURI().getRawQuery());
        String auth = md5(p.getOrDefault("hash", "") + "autoskola" + p.getOrDefault("timestamp", ""));
        auth = auth.substring(0, 10);
        if (!auth.equals(p.get("auth"))) {
            sendJson(ex, versionJson("ERROR", "", "", "Authorisation failed.", ""));
        } else if (!LANGUAGES.contains(p.get("lng"))) {
            sendJson(ex, versionJson("ERROR", "", "", "Unknown language: " + p.get("lng"), ""));
        } else {
            // version.txt: the version number, the comment, the message
            List<String> v = readLines("version.txt");
            String host = ex.getRequestHeaders().getFirst("Host");
            if (host == null) host = "127.0.0.1:" + getPort();
            sendJson(ex, versionJson("OK", v.get(0), v.size() > 1 ? v.get(1) : "", v.size() > 2 ? v.get(2) : "",
                    "http://" + host + DOWNLOAD_PATH));
        }
    }

    // The zip the app unzips: the question files at the root, the pictures and videos in folders.
    // POST too, because the app's download sets doOutput, which turns GET into POST on Android.
    private void download(HttpExchange ex) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : QUESTION_FILES) {
                addToZip(zip, name, new File(dataDir, name));
            }
            for (String folder : PICTURE_FOLDERS) {
                String[] names = new File(dataDir, folder).list();
                if (names == null) continue;
                Arrays.sort(names);
                for (String name : names) {
                    addToZip(zip, folder + "/" + name, new File(new File(dataDir, folder), name));
                }
            }
        }
        ex.getResponseHeaders().set("Content-Type", "application/zip");
        send(ex, bytes.toByteArray());
    }

    // Stands in for a licence server, so the trial is never granted (the app wants "ok").
    private void trial(HttpExchange ex) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        send(ex, "Trial refused: this stand-in server grants no licence.".getBytes(StandardCharsets.UTF_8));
    }

    // POST hash, email, heslo (SHA-1 hex of the password) -> ServerResponse
    private void login(HttpExchange ex) throws IOException {
        if (!method(ex, "POST")) return;
        Map<String, String> p = parseForm(readBody(ex));
        String email = p.getOrDefault("email", "").toLowerCase();
        synchronized (this) {
            if (!users.containsKey(email)) {
                sendJson(ex, response("ERROR", "Neznámý uživatel."));
            } else if (!sha1(users.get(email)).equalsIgnoreCase(p.getOrDefault("heslo", ""))) {
                sendJson(ex, response("ERROR", "Špatné heslo."));
            } else {
                sendJson(ex, response("OK", ""));
            }
        }
    }

    // POST json=[TestForSend, ...] -> ServerResponse
    private void upload(HttpExchange ex) throws IOException {
        if (!method(ex, "POST")) return;
        Object parsed;
        try {
            parsed = new Gson().fromJson(parseForm(readBody(ex)).getOrDefault("json", ""), List.class);
        } catch (RuntimeException e) {
            parsed = null;
        }
        if (!(parsed instanceof List)) {
            sendJson(ex, response("ERROR", "Data are not a JSON array of tests."));
            return;
        }
        synchronized (this) {
            for (Object test : (List<?>) parsed) {
                Object email = test instanceof Map ? ((Map<?, ?>) test).get("email") : null;
                String key = email == null ? "" : email.toString().toLowerCase();
                tests.computeIfAbsent(key, k -> new ArrayList<>()).add(test);
                System.out.println("upload: test stored for " + key);
            }
        }
        sendJson(ex, response("OK", ""));
    }

    // POST hash, lng, email -> ServerResponse; the new password is printed as the mail it would send
    private void newPassword(HttpExchange ex) throws IOException {
        if (!method(ex, "POST")) return;
        String email = parseForm(readBody(ex)).getOrDefault("email", "").toLowerCase();
        synchronized (this) {
            if (!users.containsKey(email)) {
                sendJson(ex, response("ERROR", "Neznámý e-mail."));
                return;
            }
            String chars = "abcdefghijkmnpqrstuvwxyz23456789";
            SecureRandom random = new SecureRandom();
            StringBuilder password = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                password.append(chars.charAt(random.nextInt(chars.length())));
            }
            users.put(email, password.toString());
            System.out.println("mail to " + email + ": your new password is " + password);
        }
        sendJson(ex, response("OK", ""));
    }

    private static String versionJson(String result, String version, String comment, String message, String url) {
        return json("result", result, "question_version", version, "question_version_comment", comment,
                "message", message, "question_download_url", url);
    }

    private static String response(String vysledek, String duvod) {
        return json("vysledek", vysledek, "duvod", duvod);
    }

    /** A JSON object of the given key, value pairs, in that order. */
    private static String json(String... keysAndValues) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new Gson().toJson(map);
    }

    private boolean method(HttpExchange ex, String method) throws IOException {
        if (method.equals(ex.getRequestMethod())) return true;
        ex.sendResponseHeaders(405, -1);
        ex.close();
        return false;
    }

    private static String readBody(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void sendJson(HttpExchange ex, String json) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(ex, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, byte[] data) throws IOException {
        ex.sendResponseHeaders(200, data.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data);
        }
    }

    private static void addToZip(ZipOutputStream zip, String entry, File file) throws IOException {
        if (!file.isFile()) return;
        zip.putNextEntry(new ZipEntry(entry));
        zip.write(Files.readAllBytes(file.toPath()));
        zip.closeEntry();
    }

    /** Lines of a data file, without blank lines and "#" comments. */
    private List<String> readLines(String name) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(new File(dataDir, name).toPath(), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) lines.add(line.trim());
        }
        return lines;
    }

    private static Map<String, String> parseForm(String s) {
        Map<String, String> map = new LinkedHashMap<>();
        if (s == null) return map;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static String md5(String s) {
        return hex("MD5", s);
    }

    private static String sha1(String s) {
        return hex("SHA-1", s);
    }

    private static String hex(String algorithm, String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
