package com.zenrilin.recorder.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the Dropbox and Google Drive servers, which can't be reached from here: a small
 * HTTP server on the loopback address that answers the routes the app calls (upload sessions and
 * resumable chunks, list, rename, delete, download, create folder, account) and keeps the files in
 * a local folder (dropbox/ by path, drive/ by id). Start it, then set the system property
 * zenrilin.cloud.server to getHost() so the app's SDK clients and the resumable-upload address
 * point at it. Runs on a JVM (com.sun.net.httpserver); any bearer token is accepted. Standalone:
 * java com.zenrilin.recorder.stub.CloudServerStub <folder> [port]
 */
public class CloudServerStub {

    public static final String ACCOUNT_EMAIL = "tester@example.com";
    private static final String FOLDER_MIME = "application/vnd.google-apps.folder";

    private final File dropboxDir;
    private final File driveDir;
    private final File sessionDir;
    private final HttpServer server;
    private final Map<String, String> dropboxIds = new HashMap<>();
    private final Map<String, DriveItem> driveItems = new LinkedHashMap<>();
    private final Map<String, DriveSession> driveSessions = new HashMap<>();
    private int nextId = 1;

    private static class DriveItem {
        String id, name, parent, mimeType;
        long createdTime;
        boolean trashed;
    }

    private static class DriveSession {
        String name, parent;
    }

    public CloudServerStub(File folder, int port) throws IOException {
        dropboxDir = new File(folder, "dropbox");
        driveDir = new File(folder, "drive");
        sessionDir = new File(folder, "sessions");
        dropboxDir.mkdirs();
        driveDir.mkdirs();
        sessionDir.mkdirs();
        DriveItem root = new DriveItem();
        root.id = "root";
        root.name = "My Drive";
        root.mimeType = FOLDER_MIME;
        driveItems.put(root.id, root);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** host:port for the zenrilin.cloud.server setting. */
    public String getHost() {
        return "localhost:" + server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        CloudServerStub stub = new CloudServerStub(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        stub.start();
        System.out.println("-Dzenrilin.cloud.server=" + stub.getHost());
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = readBody(ex);
            if (path.startsWith("/2/")) {
                handleDropbox(ex, path.substring(3), body);
            } else if (path.startsWith("/drive/v3/") || path.startsWith("/upload/drive/v3/")) {
                handleDrive(ex, path, body);
            } else if (path.startsWith("/download/drive/v3/")) {
                // media downloads come under their own prefix
                handleDrive(ex, path.substring("/download".length()), body);
            } else {
                send(ex, 404, null, new byte[0]);
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    // ---------------------------------------------------------------- Dropbox

    private void handleDropbox(HttpExchange ex, String route, byte[] body) throws IOException {
        String argHeader = ex.getRequestHeaders().getFirst("Dropbox-API-Arg");
        JsonObject arg = parse(argHeader != null ? argHeader : new String(body, StandardCharsets.UTF_8));
        switch (route) {
            case "users/get_current_account": {
                JsonObject name = new JsonObject();
                name.addProperty("given_name", "Test");
                name.addProperty("surname", "User");
                name.addProperty("familiar_name", "Test");
                name.addProperty("display_name", "Test User");
                name.addProperty("abbreviated_name", "TU");
                JsonObject account = new JsonObject();
                account.addProperty("account_id", "dbid:AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA");
                account.add("name", name);
                account.addProperty("email", ACCOUNT_EMAIL);
                account.addProperty("email_verified", true);
                account.addProperty("disabled", false);
                account.addProperty("locale", "en");
                account.addProperty("referral_link", "http://localhost/referral");
                account.addProperty("is_paired", false);
                account.add("account_type", tag("basic"));
                JsonObject rootInfo = tag("user");
                rootInfo.addProperty("root_namespace_id", "1");
                rootInfo.addProperty("home_namespace_id", "1");
                account.add("root_info", rootInfo);
                sendJson(ex, 200, account);
                return;
            }
            case "files/get_metadata": {
                File f = dropboxFile(str(arg, "path"));
                if (!f.exists()) {
                    pathError(ex, "path", "not_found");
                } else {
                    sendJson(ex, 200, metadata(str(arg, "path"), f));
                }
                return;
            }
            case "files/create_folder":
            case "files/create_folder_v2": {
                String p = str(arg, "path");
                File f = dropboxFile(p);
                if (f.exists()) {
                    pathError(ex, "path", "conflict");
                } else if (!f.mkdirs()) {
                    pathError(ex, "path", "no_write_permission");
                } else {
                    sendJson(ex, 200, wrapV2(route, metadata(p, f)));
                }
                return;
            }
            case "files/delete":
            case "files/delete_v2": {
                String p = str(arg, "path");
                File f = dropboxFile(p);
                if (!f.exists() || p.length() == 0) {
                    pathError(ex, "path_lookup", "not_found");
                } else {
                    JsonObject meta = metadata(p, f);
                    deleteTree(f);
                    dropboxIds.remove(p);
                    sendJson(ex, 200, wrapV2(route, meta));
                }
                return;
            }
            case "files/move":
            case "files/move_v2": {
                String from = str(arg, "from_path");
                String to = str(arg, "to_path");
                File src = dropboxFile(from);
                File dst = dropboxFile(to);
                if (!src.exists()) {
                    pathError(ex, "from_lookup", "not_found");
                } else if (dst.exists()) {
                    pathError(ex, "to", "conflict");
                } else {
                    dst.getParentFile().mkdirs();
                    Files.move(src.toPath(), dst.toPath());
                    String id = dropboxIds.remove(from);
                    if (id != null) {
                        dropboxIds.put(to, id);
                    }
                    sendJson(ex, 200, wrapV2(route, metadata(to, dst)));
                }
                return;
            }
            case "files/list_folder":
            case "files/list_folder/continue": {
                String p = route.endsWith("continue") ? str(arg, "cursor").substring(1) : str(arg, "path");
                File dir = dropboxFile(p);
                if (!dir.isDirectory()) {
                    pathError(ex, "path", "not_found");
                    return;
                }
                JsonArray entries = new JsonArray();
                if (!route.endsWith("continue")) {
                    File[] children = dir.listFiles();
                    for (File child : children == null ? new File[0] : children) {
                        entries.add(metadata(p + "/" + child.getName(), child));
                    }
                }
                JsonObject result = new JsonObject();
                result.add("entries", entries);
                result.addProperty("cursor", "c" + p);
                result.addProperty("has_more", false);
                sendJson(ex, 200, result);
                return;
            }
            case "files/download": {
                String p = str(arg, "path");
                File f = dropboxFile(p);
                if (!f.isFile()) {
                    pathError(ex, "path", "not_found");
                } else {
                    ex.getResponseHeaders().set("Dropbox-API-Result", asciiJson(metadata(p, f)));
                    send(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
                }
                return;
            }
            case "files/upload_session/start": {
                String id = "s" + (nextId++);
                Files.write(sessionFile(id).toPath(), body);
                JsonObject result = new JsonObject();
                result.addProperty("session_id", id);
                sendJson(ex, 200, result);
                return;
            }
            case "files/upload_session/append":
            case "files/upload_session/append_v2":
            case "files/upload_session/finish": {
                JsonObject cursor = route.endsWith("append") ? arg : arg.getAsJsonObject("cursor");
                File session = sessionFile(str(cursor, "session_id"));
                if (!session.exists()) {
                    sessionError(ex, route, tag("not_found"));
                    return;
                }
                long held = session.length();
                if (cursor.get("offset").getAsLong() != held) {
                    JsonObject error = tag("incorrect_offset");
                    error.addProperty("correct_offset", held);
                    sessionError(ex, route, error);
                    return;
                }
                Files.write(session.toPath(), body, StandardOpenOption.APPEND);
                if (!route.endsWith("finish")) {
                    sendJson(ex, 200, null);
                    return;
                }
                String p = str(arg.getAsJsonObject("commit"), "path");
                File f = dropboxFile(p);
                f.getParentFile().mkdirs();
                Files.move(session.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
                sendJson(ex, 200, metadata(p, f));
                return;
            }
            default:
                send(ex, 400, "text/plain", ("Unknown route " + route).getBytes(StandardCharsets.UTF_8));
        }
    }

    private File dropboxFile(String path) {
        return path == null || path.length() == 0 || path.equals("/") ? dropboxDir : new File(dropboxDir, path);
    }

    private File sessionFile(String id) {
        return new File(sessionDir, id.replaceAll("[^A-Za-z0-9]", "_"));
    }

    private JsonObject metadata(String path, File f) {
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        path = path.replaceAll("/+", "/");
        String id = dropboxIds.get(path);
        if (id == null) {
            id = "id:" + (nextId++);
            dropboxIds.put(path, id);
        }
        JsonObject meta = tag(f.isDirectory() ? "folder" : "file");
        meta.addProperty("name", f.getName());
        meta.addProperty("id", id);
        meta.addProperty("path_lower", path.toLowerCase(Locale.ROOT));
        meta.addProperty("path_display", path);
        if (!f.isDirectory()) {
            String time = utc("yyyy-MM-dd'T'HH:mm:ss'Z'", f.lastModified());
            meta.addProperty("client_modified", time);
            meta.addProperty("server_modified", time);
            meta.addProperty("rev", String.format(Locale.ROOT, "%09x", f.lastModified()));
            meta.addProperty("size", f.length());
        }
        return meta;
    }

    // The _v2 routes wrap the metadata as {"metadata": ...}.
    private static JsonObject wrapV2(String route, JsonObject meta) {
        if (!route.endsWith("_v2")) {
            return meta;
        }
        JsonObject result = new JsonObject();
        result.add("metadata", meta);
        return result;
    }

    private void pathError(HttpExchange ex, String tagName, String reason) throws IOException {
        JsonObject error = tag(tagName);
        error.add(tagName, tag(reason));
        JsonObject body = new JsonObject();
        body.addProperty("error_summary", tagName + "/" + reason + "/");
        body.add("error", error);
        sendJson(ex, 409, body);
    }

    // append_v2 reports the lookup error itself; finish wraps it in lookup_failed.
    private void sessionError(HttpExchange ex, String route, JsonObject lookupError) throws IOException {
        JsonObject error = lookupError;
        if (route.endsWith("finish")) {
            error = tag("lookup_failed");
            error.add("lookup_failed", lookupError);
        }
        JsonObject body = new JsonObject();
        body.addProperty("error_summary", str(lookupError, ".tag") + "/");
        body.add("error", error);
        sendJson(ex, 409, body);
    }

    // ---------------------------------------------------------------- Google Drive

    private void handleDrive(HttpExchange ex, String path, byte[] body) throws IOException {
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        String method = ex.getRequestMethod();
        String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        if (override != null) {
            method = override;
        }
        if (path.startsWith("/upload/")) {
            handleDriveUpload(ex, method, query, body);
        } else if (path.equals("/drive/v3/about")) {
            JsonObject user = new JsonObject();
            user.addProperty("displayName", "Test User");
            user.addProperty("emailAddress", ACCOUNT_EMAIL);
            JsonObject about = new JsonObject();
            about.add("user", user);
            sendJson(ex, 200, about);
        } else if (path.equals("/drive/v3/teamdrives")) {
            JsonObject result = new JsonObject();
            result.add("teamDrives", new JsonArray());
            sendJson(ex, 200, result);
        } else if (path.equals("/drive/v3/files") && method.equals("GET")) {
            Matcher m = Pattern.compile("'((?:[^'\\\\]|\\\\.)*)' in parents(?: and name = '((?:[^'\\\\]|\\\\.)*)')?")
                    .matcher(query.getOrDefault("q", ""));
            if (!m.matches()) {
                send(ex, 400, "text/plain", new byte[0]);
                return;
            }
            String parent = unescape(m.group(1));
            String name = m.group(2) == null ? null : unescape(m.group(2));
            JsonArray files = new JsonArray();
            for (DriveItem item : driveItems.values()) {
                if (parent.equals(item.parent) && (name == null || name.equals(item.name))) {
                    files.add(driveJson(item));
                }
            }
            JsonObject result = new JsonObject();
            result.add("files", files);
            sendJson(ex, 200, result);
        } else if (path.equals("/drive/v3/files") && method.equals("POST")) {
            JsonObject meta = parse(new String(body, StandardCharsets.UTF_8));
            DriveItem item = addDriveItem(str(meta, "name"), firstParent(meta), str(meta, "mimeType"));
            if (!FOLDER_MIME.equals(item.mimeType)) {
                Files.write(driveFile(item.id).toPath(), new byte[0]);
            }
            sendJson(ex, 200, driveJson(item));
        } else if (path.startsWith("/drive/v3/files/")) {
            DriveItem item = driveItems.get(path.substring("/drive/v3/files/".length()));
            if (item == null || item.id.equals("root")) {
                driveError(ex, 404, "File not found");
            } else if (method.equals("DELETE")) {
                driveItems.remove(item.id);
                driveFile(item.id).delete();
                send(ex, 204, null, new byte[0]);
            } else if (method.equals("PATCH")) {
                JsonObject meta = parse(new String(body, StandardCharsets.UTF_8));
                if (meta.has("name")) {
                    item.name = str(meta, "name");
                }
                sendJson(ex, 200, driveJson(item));
            } else if ("media".equals(query.get("alt"))) {
                send(ex, 200, "application/octet-stream", Files.readAllBytes(driveFile(item.id).toPath()));
            } else {
                sendJson(ex, 200, driveJson(item));
            }
        } else {
            driveError(ex, 404, "Not found");
        }
    }

    private void handleDriveUpload(HttpExchange ex, String method, Map<String, String> query, byte[] body)
            throws IOException {
        String uploadId = query.get("upload_id");
        if (method.equals("POST") && uploadId == null) {
            JsonObject meta = parse(new String(body, StandardCharsets.UTF_8));
            DriveSession session = new DriveSession();
            session.name = str(meta, "name");
            session.parent = firstParent(meta);
            String id = "u" + (nextId++);
            driveSessions.put(id, session);
            Files.write(sessionFile(id).toPath(), new byte[0]);
            ex.getResponseHeaders().set("Location", "http://" + ex.getRequestHeaders().getFirst("Host")
                    + "/upload/drive/v3/files?uploadType=resumable&upload_id=" + id);
            send(ex, 200, null, new byte[0]);
            return;
        }
        DriveSession session = uploadId == null ? null : driveSessions.get(uploadId);
        String range = ex.getRequestHeaders().getFirst("Content-Range");
        Matcher m = Pattern.compile("bytes (?:(\\d+)-(\\d+)|\\*)/(\\d+)").matcher(range == null ? "" : range);
        if (session == null || !method.equals("PUT") || !m.matches()) {
            driveError(ex, 404, "No such upload session");
            return;
        }
        File data = sessionFile(uploadId);
        long total = Long.parseLong(m.group(3));
        if (m.group(1) != null && Long.parseLong(m.group(1)) == data.length()) {
            Files.write(data.toPath(), body, StandardOpenOption.APPEND);
        }
        long held = data.length();
        if (held < total) {
            if (held > 0) {
                ex.getResponseHeaders().set("Range", "bytes=0-" + (held - 1));
            }
            send(ex, 308, null, new byte[0]);
            return;
        }
        DriveItem item = addDriveItem(session.name, session.parent, "application/octet-stream");
        Files.move(data.toPath(), driveFile(item.id).toPath(), StandardCopyOption.REPLACE_EXISTING);
        driveSessions.remove(uploadId);
        sendJson(ex, 200, driveJson(item));
    }

    private DriveItem addDriveItem(String name, String parent, String mimeType) {
        DriveItem item = new DriveItem();
        item.id = "f" + (nextId++);
        item.name = name;
        item.parent = parent;
        item.mimeType = mimeType == null ? "application/octet-stream" : mimeType;
        item.createdTime = System.currentTimeMillis();
        driveItems.put(item.id, item);
        return item;
    }

    private File driveFile(String id) {
        return new File(driveDir, id);
    }

    private JsonObject driveJson(DriveItem item) {
        JsonObject json = new JsonObject();
        json.addProperty("id", item.id);
        json.addProperty("name", item.name);
        json.addProperty("mimeType", item.mimeType);
        if (!FOLDER_MIME.equals(item.mimeType)) {
            json.addProperty("size", String.valueOf(driveFile(item.id).length()));
        }
        json.addProperty("createdTime", utc("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", item.createdTime));
        json.addProperty("trashed", item.trashed);
        JsonArray parents = new JsonArray();
        if (item.parent != null) {
            parents.add(item.parent);
        }
        json.add("parents", parents);
        return json;
    }

    private static String firstParent(JsonObject meta) {
        JsonArray parents = meta.has("parents") ? meta.getAsJsonArray("parents") : null;
        return parents == null || parents.size() == 0 ? "root" : parents.get(0).getAsString();
    }

    private void driveError(HttpExchange ex, int code, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject body = new JsonObject();
        body.add("error", error);
        sendJson(ex, code, body);
    }

    private static String unescape(String value) {
        return value.replaceAll("\\\\(.)", "$1");
    }

    // ---------------------------------------------------------------- HTTP and JSON helpers

    private static byte[] readBody(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return map;
    }

    private static JsonObject parse(String text) {
        JsonElement element = text == null || text.trim().length() == 0 ? null : JsonParser.parseString(text);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
    }

    private static String str(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static JsonObject tag(String name) {
        JsonObject json = new JsonObject();
        json.addProperty(".tag", name);
        return json;
    }

    private static String utc(String pattern, long time) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    // A header value must stay ASCII, so other characters go as \\uXXXX escapes.
    private static String asciiJson(JsonObject json) {
        StringBuilder sb = new StringBuilder();
        for (char ch : json.toString().toCharArray()) {
            if (ch < 0x20 || ch > 0x7e) {
                sb.append(String.format(Locale.ROOT, "\\u%04x", (int) ch));
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        f.delete();
    }

    private static void sendJson(HttpExchange ex, int code, JsonObject json) throws IOException {
        send(ex, code, "application/json; charset=UTF-8",
                (json == null ? "null" : json.toString()).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            ex.getResponseHeaders().set("Content-Type", contentType);
        }
        boolean empty = body.length == 0;
        ex.sendResponseHeaders(code, empty ? -1 : body.length);
        if (!empty) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
    }
}
