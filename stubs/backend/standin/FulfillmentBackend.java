/*
 * Stand-in for the fulfillment backend, which cannot be had here: a small HTTP server on
 * localhost that answers the app's v5 API (BackendService) from the data files in
 * stubs/backend/data, and serves the sign-in stand-in and the live page. Billing is not rebuilt:
 * purchase verification refuses unless a test's own call sets it to pay, and subscription
 * cancelling always refuses.
 *
 * Run: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=standin.FulfillmentBackend
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class FulfillmentBackend {
    public static final int PORT = 8765;

    /** The data files: catalog.json, the issue folders under issues/, the pages under web/. */
    static class Catalog {
        JsonObject config;
        List<Product> issues;
        List<Category> categories;
        List<User> users;
        Featured featured;
    }

    static class Category {
        long id;
        String name;
        List<Long> issueIds;
    }

    static class Featured {
        long id;
        String type;
    }

    static class Product {
        long id;
        String title;
        String sku;
        String type;
        int version;
        boolean free;
        String folder;
        String expires;
    }

    static class User {
        String name;
        String password;
        List<Long> entitlements;
    }

    private final Gson gson = new Gson();
    private final File dataDir;
    private final Catalog catalog;
    private final HttpServer server;
    private final String base;
    private final Map<String, User> sessions = new ConcurrentHashMap<>();
    /** Download-complete notices received, as "issueId:sessionToken". */
    public final Set<String> downloadNotices = ConcurrentHashMap.newKeySet();
    /** Whether purchase verification answers paid: only a test's own call sets it. */
    public volatile boolean purchasesPaid;

    public FulfillmentBackend(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        this.catalog = gson.fromJson(Files.readString(new File(dataDir, "catalog.json").toPath()), Catalog.class);
        this.base = "http://localhost:" + port + "/";
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
    }

    public static FulfillmentBackend start(int port, File dataDir) throws IOException {
        FulfillmentBackend backend = new FulfillmentBackend(port, dataDir);
        backend.server.start();
        return backend;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        start(port, new File(args.length > 1 ? args[1] : "stubs/backend/data"));
        System.out.println("Stand-in backend on http://localhost:" + port + "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
            String method = exchange.getRequestMethod();
            User user = sessions.get(String.valueOf(query.get("session_token")));
            if (path.equals("/v5/config")) {
                send(exchange, 200, gson.toJson(catalog.config).replace("{base}", base));
            } else if (path.equals("/v5/issues/library")) {
                send(exchange, 200, gson.toJson(library(user)));
            } else if (path.equals("/v5/subscriptions")) {
                send(exchange, 200, gson.toJson(subscriptions(query.get("ids"))));
            } else if (path.equals("/v5/categories")) {
                send(exchange, 200, gson.toJson(Map.of("categories", catalog.categories)));
            } else if (path.equals("/v5/purchases/google/verify") && method.equals("POST")) {
                send(exchange, purchasesPaid ? 200 : 402, "{}");
            } else if (path.equals("/v5/subscriptions/google/cancel") && method.equals("POST")) {
                send(exchange, 403, "{}");
            } else if (path.matches("/v5/issues/\\d+/downloaded") && method.equals("POST")) {
                boolean first = downloadNotices.add(path.split("/")[3] + ":" + query.get("session_token"));
                send(exchange, first ? 201 : 200, "{}");
            } else if (path.matches("/v5/downloads/\\d+\\.mib")) {
                Product product = find(Long.parseLong(path.substring("/v5/downloads/".length(), path.length() - 4)));
                if (product == null || product.folder == null) {
                    send(exchange, 404, "");
                } else if (!product.free && (user == null || !user.entitlements.contains(product.id))) {
                    send(exchange, 403, "");
                } else {
                    send(exchange, 200, zip(new File(dataDir, "issues/" + product.folder).toPath()), "application/octet-stream");
                }
            } else if (path.equals("/account/login") && method.equals("POST")) {
                login(exchange);
            } else {
                File page = new File(dataDir, "web" + (path.equals("/account") || path.equals("/live") ? path + ".html" : path));
                if (page.isFile() && !path.contains("..")) {
                    send(exchange, 200, Files.readAllBytes(page.toPath()), path.endsWith(".png") ? "image/png" : "text/html");
                } else {
                    send(exchange, 404, "");
                }
            }
        } catch (RuntimeException e) {
            send(exchange, 500, String.valueOf(e));
        }
    }

    private Map<String, Object> library(User user) {
        Map<Long, Map<String, Object>> available = new LinkedHashMap<>();
        Map<Long, String> expired = new LinkedHashMap<>();
        List<Long> entitlements = new ArrayList<>();
        for (Product p : catalog.issues) {
            Map<String, Object> issue = new HashMap<>();
            issue.put("title", p.title);
            issue.put("sku", p.sku);
            issue.put("type", p.type);
            issue.put("version", p.version);
            if (p.folder != null) {
                issue.put("downloadUrl", base + "v5/downloads/" + p.id + ".mib");
            }
            available.put(p.id, issue);
            if (p.expires != null) {
                expired.put(p.id, p.expires);
            }
            if (p.free || (user != null && user.entitlements.contains(p.id))) {
                entitlements.add(p.id);
            }
        }
        Map<String, Object> library = new HashMap<>();
        library.put("availableIssues", available);
        library.put("entitlements", entitlements);
        library.put("expiredProducts", expired);
        library.put("featuredContent", catalog.featured);
        return library;
    }

    private List<Map<String, Object>> subscriptions(String ids) {
        List<String> wanted = ids == null ? List.of() : Arrays.asList(ids.split(","));
        List<Map<String, Object>> result = new ArrayList<>();
        for (Product p : catalog.issues) {
            if (p.type.equals("subscription") && wanted.contains(String.valueOf(p.id))) {
                result.add(Map.of("id", p.id, "title", p.title, "sku", p.sku));
            }
        }
        return result;
    }

    /** The sign-in form's submit: a known user gets a new session token. */
    private void login(HttpExchange exchange) throws IOException {
        Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        for (User user : catalog.users) {
            if (user.name.equals(form.get("user")) && user.password.equals(form.get("password"))) {
                String token = UUID.randomUUID().toString();
                sessions.put(token, user);
                exchange.getResponseHeaders().set("Location", "readerapp://myaccountview/login/" + token);
                send(exchange, 302, "");
                return;
            }
        }
        send(exchange, 401, "<html><body>Unknown user or wrong password. <a href=\"/account\">Back</a></body></html>");
    }

    private Product find(long id) {
        return catalog.issues.stream().filter(p -> p.id == id).findFirst().orElse(null);
    }

    /** An issue's .mib archive: the files of its folder, zipped with paths relative to it. */
    private static byte[] zip(Path folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(folder)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                zip.putNextEntry(new ZipEntry(folder.relativize(file).toString().replace(File.separatorChar, '/')));
                zip.write(Files.readAllBytes(file));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> values = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        send(exchange, status, body.getBytes(StandardCharsets.UTF_8), body.startsWith("<") ? "text/html" : "application/json");
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
