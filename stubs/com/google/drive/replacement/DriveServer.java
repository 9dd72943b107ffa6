/*
 * Replacement for the Google Drive v3 server: a small in-memory server on this machine's loopback
 * address, serving the requests that the real Drive client sends for DriveServiceHelper's calls.
 * Files list (q terms: name, mimeType, '<id>' in parents, trashed), folder create, multipart
 * create, PATCH update (also as POST with X-HTTP-Method-Override), get (with alt=media for the
 * content) and delete. A request without a bearer token gets 401. put() adds a file directly, as
 * another device would have made it.
 */
package com.google.drive.replacement;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class DriveServer {
    private static final Pattern TERM = Pattern.compile(
            "\\s*(?:(name|mimeType)\\s*=\\s*'((?:[^'\\\\]|\\\\.)*)'|'([^']*)'\\s+in\\s+parents|trashed\\s*=\\s*(true|false))\\s*");
    private static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";
    private static final Gson GSON = new Gson();
    private final Map<String, StoredFile> files = new LinkedHashMap<>();
    private final HttpServer server;

    static class StoredFile {
        String id;
        String name;
        String mimeType;
        String createdTime;
        List<String> parents = new ArrayList<>();
        transient String content = "";
    }

    private DriveServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static DriveServer start() throws IOException {
        return new DriveServer();
    }

    /** The root URL to give the Drive client. */
    public String rootUrl() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Forgets every stored file. */
    public synchronized void clear() {
        files.clear();
    }

    /** Name to content of each file in the folders of that name, in creation order. */
    public synchronized Map<String, String> folder(String folderName) {
        Map<String, String> result = new LinkedHashMap<>();
        for (StoredFile folder : files.values()) {
            if (folder.name.equals(folderName)) {
                for (StoredFile file : files.values()) {
                    if (file.parents.contains(folder.id)) {
                        result.put(file.name, file.content);
                    }
                }
            }
        }
        return result;
    }

    /** Puts a text file into the folder of that name, made now, and the folder first if there is none. */
    public synchronized void put(String folderName, String name, String content) {
        StoredFile folder = files.values().stream()
                .filter(f -> FOLDER_MIME_TYPE.equals(f.mimeType) && folderName.equals(f.name)).findFirst()
                .orElseGet(() -> create(folderName, FOLDER_MIME_TYPE, "root"));
        create(name, "text/plain", folder.id).content = content;
    }

    private StoredFile create(String name, String mimeType, String parent) {
        StoredFile file = newFile();
        file.name = name;
        file.mimeType = mimeType;
        file.parents.add(parent);
        files.put(file.id, file);
        return file;
    }

    private static StoredFile newFile() {
        StoredFile file = new StoredFile();
        file.id = UUID.randomUUID().toString().replace("-", "");
        file.createdTime = Instant.now().toString();
        return file;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            try {
                respond(exchange);
            } catch (RuntimeException e) {
                reply(exchange, 400, error(400, String.valueOf(e.getMessage())));
            }
        }
    }

    private void respond(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        // Any non-empty bearer token passes here, while the Drive API also checks that the token
        // is valid and grants a Drive scope.
        if (auth == null || !auth.startsWith("Bearer ") || auth.length() == "Bearer ".length()) {
            reply(exchange, 401, error(401, "Request is missing required authentication credential."));
            return;
        }
        String method = exchange.getRequestHeaders().containsKey("X-HTTP-Method-Override")
                ? exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override") : exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        byte[] body = body(exchange);
        synchronized (this) {
            route(exchange, method, path, query, body);
        }
    }

    private void route(HttpExchange exchange, String method, String path, Map<String, String> query, byte[] body) throws IOException {
        boolean upload = path.startsWith("/upload/");
        String rest = path.replaceFirst("^(/upload|/download)?/drive/v3/files", "");
        if (rest.length() == path.length()) {
            reply(exchange, 404, error(404, "Not found: " + path));
            return;
        }
        String id = rest.startsWith("/") ? rest.substring(1) : null;
        if (id == null && method.equals("GET")) {
            JsonObject list = new JsonObject();
            // Every match comes back in one response with no nextPageToken, and pageSize, orderBy
            // and fields are ignored, unlike Drive, which pages results and returns only the
            // fields asked for.
            list.add("files", GSON.toJsonTree(list(query.getOrDefault("q", ""))));
            reply(exchange, 200, list.toString());
            return;
        }
        if (id == null && method.equals("POST")) {
            StoredFile file = newFile();
            write(file, exchange, upload, body);
            files.put(file.id, file);
            reply(exchange, 200, GSON.toJson(file));
            return;
        }
        StoredFile file = id == null ? null : files.get(id);
        if (file == null) {
            reply(exchange, 404, error(404, "File not found: " + id));
        } else if (method.equals("GET")) {
            // The metadata answer holds every stored field whatever the fields parameter asks,
            // where Drive returns only the requested or default fields.
            reply(exchange, 200, "media".equals(query.get("alt")) ? file.content : GSON.toJson(file));
        } else if (method.equals("PATCH")) {
            write(file, exchange, upload, body);
            reply(exchange, 200, GSON.toJson(file));
        } else if (method.equals("DELETE")) {
            // The file is removed at once; nothing is ever trashed here, so a trashed = true term
            // empties the list.
            files.remove(id);
            exchange.sendResponseHeaders(204, -1);
        } else {
            reply(exchange, 405, error(405, method));
        }
    }

    /** Applies the metadata and, for an upload, the content of a request to the file. */
    private static void write(StoredFile file, HttpExchange exchange, boolean upload, byte[] body) {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String metadata = new String(body, StandardCharsets.UTF_8);
        if (upload) {
            // Only multipart uploads are read; a media-only or resumable upload, which Drive
            // accepts, fails with 400 here.
            Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
            if (!boundary.find()) {
                throw new IllegalArgumentException("Expected a multipart upload");
            }
            String[] parts = metadata.split("--" + Pattern.quote(boundary.group(1)));
            metadata = partBody(parts[1]);
            file.content = partBody(parts[2]);
        }
        JsonObject json = GSON.fromJson(metadata.isEmpty() ? "{}" : metadata, JsonObject.class);
        if (json.has("name")) file.name = json.get("name").getAsString();
        if (json.has("mimeType")) file.mimeType = json.get("mimeType").getAsString();
        if (json.has("parents")) {
            file.parents.clear();
            json.getAsJsonArray("parents").forEach(parent -> file.parents.add(parent.getAsString()));
        }
    }

    private static String partBody(String part) {
        int start = part.indexOf("\r\n\r\n");
        String body = part.substring(start + 4);
        return body.endsWith("\r\n") ? body.substring(0, body.length() - 2) : body;
    }

    /** The stored files that meet every term of the query. */
    private List<StoredFile> list(String q) {
        List<StoredFile> result = new ArrayList<>(files.values());
        // Only terms joined by "and" are understood; "or", "not", "contains" and other fields,
        // which Drive accepts, give 400 here.
        for (String term : q.isEmpty() ? new String[0] : q.split("\\s+and\\s+")) {
            Matcher m = TERM.matcher(term);
            if (!m.matches()) {
                throw new IllegalArgumentException("Invalid Value: " + term);
            }
            String value = m.group(2) == null ? null : m.group(2).replaceAll("\\\\(.)", "$1");
            if ("name".equals(m.group(1))) {
                result.removeIf(f -> !value.equals(f.name));
            } else if ("mimeType".equals(m.group(1))) {
                result.removeIf(f -> !value.equals(f.mimeType));
            } else if (m.group(3) != null) {
                result.removeIf(f -> !f.parents.contains(m.group(3)));
            } else if (m.group(4).equals("true")) {
                result.clear();
            }
        }
        return result;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static byte[] body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static String error(int code, String message) {
        JsonObject inner = new JsonObject();
        inner.addProperty("code", code);
        inner.addProperty("message", message);
        JsonObject error = new JsonObject();
        error.add("error", inner);
        return error.toString();
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
