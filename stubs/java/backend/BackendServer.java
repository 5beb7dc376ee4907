/*
 * Stand-in for the app's backend server, which can't be had here. It serves the API the app calls
 * plus the web pages and files the app loads, on 127.0.0.1, from an in-memory
 * state loaded from stubs/data/data.json (override: -Dbackend.data=<path of data.json>).
 * Demo doctor: mobile 13800138000, password 123456 (service opened, doctor_id D1001).
 * Second doctor: 13900139000 / 123456 (service not opened). Identify codes are printed as
 * "[SMS] mobile=... type=... code=...".
 * Run alone: java -cp <fastjson.jar>:<classes> backend.BackendServer [port]
 */
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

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
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.TimeUnit;

public class BackendServer {
    static final String CONTEXT = "/mobile-webapp";
    static final int PAGE_SIZE = 20;
    static final long CODE_TTL = 10 * 60 * 1000L;

    /** A refused request: answered as {error_code: code, error_msg: msg}. */
    static class ApiException extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        ApiException(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private final HttpServer http;
    private final ExecutorService executor;
    private final File dataFile;
    private final BackendApi api = new BackendApi(this);
    private final BackendPages pages = new BackendPages(this);
    final SecureRandom random = new SecureRandom();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    JSONObject state;
    /** mobile|type -> {code, time sent}. */
    Map<String, Object[]> codes;
    /** uploaded images by name (head icons). */
    Map<String, byte[]> images;
    private int seq;
    /** Test switches by API path (e.g. /api/patient/get_all): "fail" answers HTTP 500, "empty" error_code 0 with no data. */
    private final Map<String, String> answers = new ConcurrentHashMap<>();
    /** Requests to this path wait until release() (at most 10 s), so a test can act while one is under way. */
    private volatile String heldPath;
    private volatile CountDownLatch held = new CountDownLatch(0);
    private final AtomicInteger open = new AtomicInteger();

    public static BackendServer start(int port) throws IOException {
        return new BackendServer(new File(System.getProperty("backend.data", "stubs/data/data.json")), port);
    }

    private BackendServer(File dataFile, int port) throws IOException {
        this.dataFile = dataFile;
        reset();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext(CONTEXT + "/", this::handle);
        executor = Executors.newFixedThreadPool(8);
        http.setExecutor(executor);
        http.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + CONTEXT;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** The plain code last sent to this mobile for this type (1 register, 2 reset, 3 modify), or null. */
    public synchronized String lastCode(String mobile, int type) {
        Object[] c = codes.get(mobile + "|" + type);
        return c == null ? null : (String) c[0];
    }

    /** The live state: doctors, patients, groups, feedback, ... */
    public JSONObject state() {
        return state;
    }

    /** From now on requests to this API path fail with HTTP 500 (a server or network error). */
    public void fail(String path) {
        answers.put(path, "fail");
    }

    /** From now on requests to this API path succeed with no data (data null). */
    public void empty(String path) {
        answers.put(path, "empty");
    }

    /** Holds requests to this API path until release(). */
    public void hold(String path) {
        held = new CountDownLatch(1);
        heldPath = path;
    }

    public void release() {
        heldPath = null;
        held.countDown();
    }

    /** Reloads data.json and forgets codes and uploads; issued tokens stay valid. Ends the test switches above. */
    public synchronized void reset() {
        answers.clear();
        release();
        try {
            state = JSON.parseObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + dataFile.getAbsolutePath(), e);
        }
        codes = new HashMap<>();
        images = new HashMap<>();
        seq = 10000;
        normalize();
    }

    public static void main(String[] args) throws IOException {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(server.baseUrl());
    }

    /** Fills what data.json leaves out: the patient's ids on visits and documents, document defaults. */
    private void normalize() {
        for (JSONObject p : list("patients")) {
            for (JSONObject v : objects(p.getJSONArray("visits"))) {
                v.put("patient_id", p.getString("patient_id"));
                v.put("hospital_no", p.getString("hosptal_no"));
                v.put("hospital_name", hospitalName(p.getString("hosptal_no")));
                for (JSONObject d : objects(v.getJSONArray("documents"))) {
                    d.put("patient_id", p.getString("patient_id"));
                    d.put("hospital_no", p.getString("hosptal_no"));
                    d.put("visit_id", v.getString("visit_id"));
                    d.putIfAbsent("is_web", 0);
                    d.putIfAbsent("file_type", d.getIntValue("is_web") == 1 ? "html" : "png");
                    d.putIfAbsent("exist_flag", "1");
                    d.putIfAbsent("doc_rowkey", "");
                    d.putIfAbsent("resource_flag", 1);
                    d.putIfAbsent("data_resource", "1");
                    d.putIfAbsent("image_acc_no", "");
                    d.putIfAbsent("part_first_class_code", "");
                }
            }
        }
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange ex) throws IOException {
        open.incrementAndGet();
        try {
            serve(ex);
        } finally {
            open.decrementAndGet();
        }
    }

    /** True while no request is being answered. */
    public boolean quiet() {
        return open.get() == 0;
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(CONTEXT.length());
        if (path.equals(heldPath)) {
            try {
                held.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if ("fail".equals(answers.get(path))) {
            log(ex, path, "500 (failing)", null);
            send(ex, 500, "text/plain; charset=utf-8", "failing".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String version = ex.getRequestHeaders().getFirst("api-version");
        String host = ex.getRequestHeaders().getFirst("Host");
        String base = host == null ? baseUrl() : "http://" + host + CONTEXT;
        JSONObject in = new JSONObject(true);
        in.putAll(parseQuery(ex.getRequestURI().getRawQuery()));
        byte[] raw = ex.getRequestBody().readAllBytes();
        String body = new String(raw, StandardCharsets.UTF_8).trim();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Object json = null;
        if (!body.isEmpty()) {
            if (type.contains("json") || body.startsWith("{") || body.startsWith("[")) {
                try {
                    json = JSON.parse(body, Feature.OrderedField);
                } catch (RuntimeException e) {
                    json = null; // handlers then refuse the missing fields
                }
                if (json instanceof JSONObject) {
                    in.putAll((JSONObject) json);
                }
            } else {
                in.putAll(parseQuery(body));
            }
        }
        try {
            if (path.equals("/api/get_image") || path.equals("/api/doc/stream") || path.startsWith("/files/")) {
                byte[] bytes;
                synchronized (this) {
                    bytes = path.startsWith("/files/") ? file(path.substring(7)) : api.image(path, in);
                }
                if (bytes == null) {
                    log(ex, path, "404", version);
                    send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    log(ex, path, "bytes", version);
                    send(ex, 200, contentType(path, bytes), bytes);
                }
            } else if (path.startsWith("/pages/")) {
                String[] page;
                synchronized (this) {
                    page = pages.page(path, in, base);
                }
                log(ex, path, page == null ? "404" : "page", version);
                if (page == null) {
                    send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, page[0], page[1].getBytes(StandardCharsets.UTF_8));
                }
            } else {
                JSONObject out = new JSONObject(true);
                try {
                    Object data;
                    if (path.equals("/api/token")) {
                        String token = UUID.randomUUID().toString().replace("-", "");
                        tokens.add(token);
                        data = obj("token", token);
                    } else if (in.getString("token") == null || !tokens.contains(in.getString("token"))) {
                        throw new ApiException(3, "token已过期，请重新获取");
                    } else if ("empty".equals(answers.get(path))) {
                        data = null;
                    } else {
                        synchronized (this) {
                            data = api.call(path, in, json, base);
                        }
                    }
                    out.put("error_code", 0);
                    out.put("error_msg", "");
                    out.put("data", data);
                } catch (ApiException e) {
                    out.put("error_code", e.code);
                    out.put("error_msg", e.getMessage());
                    out.put("data", null);
                }
                log(ex, path, String.valueOf(out.get("error_code")), version);
                send(ex, 200, "application/json; charset=utf-8",
                        JSON.toJSONString(out, SerializerFeature.WriteMapNullValue).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            log(ex, path, "500 " + e, version);
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void log(HttpExchange ex, String path, String result, String version) {
        System.out.println("[backend] " + ex.getRequestMethod() + " " + path
                + (version == null || version.isEmpty() ? "" : " v" + version) + " -> " + result);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static String contentType(String path, byte[] b) {
        if (path.endsWith(".apk")) {
            return "application/vnd.android.package-archive";
        }
        if (b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P') {
            return "image/png";
        }
        if (b.length > 3 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) {
            return "image/jpeg";
        }
        return "application/octet-stream";
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return m;
        }
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    /** A file of the data folder (update.apk, ad.png, head.png, doc.png), or null. */
    byte[] file(String name) {
        if (!name.matches("[A-Za-z0-9_.-]+") || name.startsWith(".") || name.endsWith(".json")) {
            return null;
        }
        File f = new File(dataFile.getAbsoluteFile().getParentFile(), name);
        try {
            return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
        } catch (IOException e) {
            return null;
        }
    }

    // ---- helpers for the handlers ----

    static ApiException refuse(String msg) {
        return new ApiException(5, msg);
    }

    static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject(true);
        for (int i = 0; i < kv.length; i += 2) {
            o.put((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    static List<JSONObject> objects(JSONArray a) {
        List<JSONObject> l = new ArrayList<>();
        if (a != null) {
            for (int i = 0; i < a.size(); i++) {
                l.add(a.getJSONObject(i));
            }
        }
        return l;
    }

    List<JSONObject> list(String key) {
        JSONArray a = state.getJSONArray(key);
        if (a == null) {
            a = new JSONArray();
            state.put(key, a);
        }
        return objects(a);
    }

    static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new id with this prefix, e.g. U10001. */
    String newId(String prefix) {
        return prefix + (++seq);
    }

    String hospitalName(String hospitalNo) {
        for (JSONObject h : list("hospitals")) {
            if (h.getString("hospital_no").equals(hospitalNo)) {
                return h.getString("hospital_name");
            }
        }
        return "";
    }

    JSONObject doctor(String uid) {
        for (JSONObject d : list("doctors")) {
            if (d.getString("uid").equals(uid)) {
                return d;
            }
        }
        throw refuse("用户不存在");
    }

    JSONObject doctorByMobile(String mobile) {
        for (JSONObject d : list("doctors")) {
            if (d.getString("mobile").equals(mobile)) {
                return d;
            }
        }
        return null;
    }

    /** Sends a new 4-digit code (printed, standing for the SMS) and returns it. */
    String sendCode(String mobile, int type) {
        String code = String.format("%04d", random.nextInt(10000));
        codes.put(mobile + "|" + type, new Object[]{code, System.currentTimeMillis()});
        System.out.println("[SMS] mobile=" + mobile + " type=" + type + " code=" + code);
        return code;
    }

    /** Checks and uses up the code sent to this mobile for this type. */
    void useCode(String mobile, int type, String code) {
        Object[] c = codes.get(mobile + "|" + type);
        if (c == null || !c[0].equals(code) || System.currentTimeMillis() - (Long) c[1] > CODE_TTL) {
            throw refuse("验证码错误");
        }
        codes.remove(mobile + "|" + type);
    }
}
