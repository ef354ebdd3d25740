// Stand-in for Dropbox's API v2 hosts (api.dropboxapi.com, content.dropboxapi.com), for the routes
// the app calls through dropbox-core-sdk: users/get_current_account, files/list_folder (and its
// /continue), files/delete, files/upload and files/download. Registered by StubServer. Accounts and
// their access tokens: DATA/dropbox-accounts; each account's files are kept in target/dropbox/<account>.
package photo.pdf.maker.host;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import static java.nio.charset.StandardCharsets.UTF_8;

class DropboxStub {
    static final Path ROOT = Path.of("target/dropbox");
    static final Gson GSON = new Gson();
    // Dropbox lists a folder in pages of a size it picks; has_more asks for list_folder/continue
    static final int PAGE = 10;

    static void handle(HttpExchange ex) throws IOException {
        String[] account = null; // token, account, e-mail, display name
        String bearer = ex.getRequestHeaders().getFirst("Authorization");
        for (String line : Files.readAllLines(StubServer.DATA.resolve("dropbox-accounts"))) {
            String[] f = line.split(" ", 4);
            if (!line.startsWith("#") && ("Bearer " + f[0]).equals(bearer)) account = f;
        }
        if (account == null) {
            StubServer.answer(ex, 401, "{\"error_summary\":\"invalid_access_token/\","
                + "\"error\":{\".tag\":\"invalid_access_token\"}}");
            return;
        }
        String route = ex.getRequestURI().getPath();
        byte[] body = ex.getRequestBody().readAllBytes();
        if (route.equals("/2/users/get_current_account")) {
            String[] name = account[3].split(" ", 2);
            String id = (account[1] + "0".repeat(35)).substring(0, 35), ns = "" + Math.abs(account[1].hashCode());
            StubServer.answer(ex, 200, GSON.toJson(Map.of("account_id", "dbid:" + id, "email", account[2],
                "name", Map.of("given_name", name[0], "surname", name[1], "familiar_name", name[0],
                    "display_name", account[3], "abbreviated_name", name[0].charAt(0) + "" + name[1].charAt(0)),
                "email_verified", true, "disabled", false, "locale", "en", "referral_link", "https://db.tt/" + id,
                "is_paired", false, "account_type", Map.of(".tag", "basic"),
                "root_info", Map.of(".tag", "user", "root_namespace_id", ns, "home_namespace_id", ns))));
            return;
        }
        // RPC routes take their argument as the JSON body, content routes in the Dropbox-API-Arg header
        String arg = ex.getRequestHeaders().getFirst("Dropbox-API-Arg");
        JsonObject json = JsonParser.parseString(arg != null ? arg : new String(body, UTF_8)).getAsJsonObject();
        // list_folder/continue's cursor ("list:<next entry>:<path>") names the folder and where to go on
        String[] cursor = json.has("cursor") ? json.get("cursor").getAsString().split(":", 3) : new String[] {"", "0", null};
        String path = json.has("path") ? json.get("path").getAsString() : cursor[2];
        Path home = Files.createDirectories(ROOT.resolve(account[1])), file = find(home, path);
        switch (route) {
            case "/2/files/list_folder":
            case "/2/files/list_folder/continue":
                if (!Files.isDirectory(file)) notFound(ex, "path");
                else try (Stream<Path> list = Files.list(file)) {
                    List<Object> entries = new ArrayList<>();
                    for (Path p : (Iterable<Path>) list.sorted()::iterator) entries.add(metadata(home, p));
                    int from = Integer.parseInt(cursor[1]), to = Math.min(from + PAGE, entries.size());
                    StubServer.answer(ex, 200, GSON.toJson(Map.of("entries", entries.subList(from, to),
                        "cursor", "list:" + to + ":" + path, "has_more", to < entries.size())));
                }
                break;
            case "/2/files/delete":
                if (!Files.exists(file) || file.equals(home)) notFound(ex, "path_lookup");
                else {
                    String meta = GSON.toJson(metadata(home, file));
                    try (Stream<Path> all = Files.walk(file)) {
                        for (Path p : (Iterable<Path>) all.sorted(Comparator.reverseOrder())::iterator) Files.delete(p);
                    }
                    StubServer.answer(ex, 200, meta);
                }
                break;
            case "/2/files/upload":
                Files.createDirectories(file.getParent());
                Files.write(file, body);
                StubServer.answer(ex, 200, GSON.toJson(metadata(home, file)));
                break;
            case "/2/files/download":
                if (!Files.isRegularFile(file)) notFound(ex, "path");
                else {
                    // The SDK looks the result header up by its lower-case name, as Dropbox sends it;
                    // Headers would capitalise it, so it goes into its map as it is (opened in pom.xml).
                    try {
                        Field map = Headers.class.getDeclaredField("map");
                        map.setAccessible(true);
                        ((Map<String, List<String>>) map.get(ex.getResponseHeaders()))
                            .put("dropbox-api-result", List.of(GSON.toJson(metadata(home, file))));
                    } catch (ReflectiveOperationException e) {
                        throw new IOException(e);
                    }
                    StubServer.answer(ex, 200, "application/octet-stream", Files.readAllBytes(file));
                }
                break;
            default:
                StubServer.answer(ex, 404, "Unknown route: " + route);
        }
    }

    // The file or folder at a Dropbox path ("" is the root), whose names match in any case
    static Path find(Path home, String path) throws IOException {
        Path p = home;
        for (String name : path.split("/")) {
            if (name.isEmpty()) continue;
            Path next = p.resolve(name);
            if (Files.isDirectory(p)) try (Stream<Path> list = Files.list(p)) {
                next = list.filter(c -> c.getFileName().toString().equalsIgnoreCase(name)).findFirst().orElse(next);
            }
            p = next;
        }
        return p;
    }

    static Map<String, Object> metadata(Path home, Path p) throws IOException {
        String path = "/" + home.relativize(p).toString().replace('\\', '/');
        Map<String, Object> m = new LinkedHashMap<>();
        m.put(".tag", Files.isDirectory(p) ? "folder" : "file");
        m.put("name", p.getFileName().toString());
        m.put("id", "id:" + Integer.toHexString(path.toLowerCase().hashCode()));
        m.put("path_lower", path.toLowerCase());
        m.put("path_display", path);
        if (Files.isRegularFile(p)) {
            String time = Files.getLastModifiedTime(p).toInstant().truncatedTo(ChronoUnit.SECONDS).toString();
            m.put("client_modified", time);
            m.put("server_modified", time);
            m.put("rev", String.format("%015x", Files.getLastModifiedTime(p).toMillis()));
            m.put("size", Files.size(p));
        }
        return m;
    }

    // 409 with the route's error: {".tag": tag, tag: {".tag": "not_found"}}
    static void notFound(HttpExchange ex, String tag) throws IOException {
        StubServer.answer(ex, 409, "{\"error_summary\":\"" + tag + "/not_found/\",\"error\":{\".tag\":\"" + tag
            + "\",\"" + tag + "\":{\".tag\":\"not_found\"}}}");
    }
}
