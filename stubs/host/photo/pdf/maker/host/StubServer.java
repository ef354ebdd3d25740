// Stand-in for the https servers the app calls: the title-data server, the mail relay, the IP
// country lookup and Dropbox's API hosts (DropboxStub). One HttpsServer on port 443 of a
// loopback address, started once per test JVM by surefire (a JUnit RunListener, see pom.xml). It
// writes the hosts file named by -Djdk.net.hosts.file so that those names lead to it, and serves
// with the certificate of the trust store (-Djavax.net.ssl.trustStore). Data: stubs/resources/server.
package photo.pdf.maker.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer extends RunListener {
    static final String[] HOSTS = {"titledata.example", "mail-relay.example", "ipapi.co", "api.dropboxapi.com", "content.dropboxapi.com"};
    static final Path DATA = Path.of("stubs/resources/server");
    static final Path OUTBOX = Path.of("target/outbox");
    // Handlers by host + path. Without one, a file DATA/www/<host>/<path> is served as it is.
    static final Map<String, HttpHandler> HANDLERS = Map.of(
        "titledata.example/Server/GetTitleData", StubServer::titleData,
        "mail-relay.example/webserver/email_generic.php", StubServer::mail,
        "ipapi.co/json/", StubServer::country,
        "api.dropboxapi.com/2/users/get_current_account", DropboxStub::handle,
        "api.dropboxapi.com/2/files/list_folder", DropboxStub::handle,
        "api.dropboxapi.com/2/files/list_folder/continue", DropboxStub::handle,
        "api.dropboxapi.com/2/files/delete", DropboxStub::handle,
        "content.dropboxapi.com/2/files/upload", DropboxStub::handle,
        "content.dropboxapi.com/2/files/download", DropboxStub::handle);

    @Override
    public void testRunStarted(Description description) throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(KeyStore.getInstance(new File(System.getProperty("javax.net.ssl.trustStore")), password), password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer server = null;
        // 127.0.0.1, or the next loopback address whose port 443 no other test JVM holds
        for (int i = 1; server == null; i++) {
            try {
                server = HttpsServer.create(new InetSocketAddress("127.0.0." + i, 443), 0);
            } catch (BindException e) {
                if (i == 254) throw e;
            }
        }
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", StubServer::dispatch);
        server.start();
        Files.writeString(Path.of(System.getProperty("jdk.net.hosts.file")), "127.0.0.1 localhost\n"
            + server.getAddress().getAddress().getHostAddress() + " " + String.join(" ", HOSTS) + "\n");
        // One request to itself before Robolectric puts Conscrypt first among the JVM's security
        // providers: the JDK's TLS classes fail to load after that (ECFieldF2m), on both ends.
        ((HttpURLConnection) new URL("https://titledata.example/").openConnection()).getResponseCode();
    }

    static void dispatch(HttpExchange ex) throws IOException {
        String where = ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "") + ex.getRequestURI().getPath();
        Path file = DATA.resolve("www/" + where);
        if (HANDLERS.containsKey(where)) HANDLERS.get(where).handle(ex);
        else if (Files.isRegularFile(file)) answer(ex, 200, Files.probeContentType(file), Files.readAllBytes(file));
        else answer(ex, 404, "Not found: " + where);
    }

    // POST /Server/GetTitleData: the stored title data, for the right X-SecretKey only. A test
    // may set the property stub.titledata.key to make the server expect another key.
    static void titleData(HttpExchange ex) throws IOException {
        String key = System.getProperty("stub.titledata.key", Files.readString(DATA.resolve("titledata-key")).trim());
        if (!key.equals(ex.getRequestHeaders().getFirst("X-SecretKey"))) {
            answer(ex, 401, "{\"code\":401,\"status\":\"Unauthorized\",\"error\":\"NotAuthenticated\"}");
        } else {
            answer(ex, 200, "{\"code\":200,\"status\":\"OK\",\"data\":{\"Data\":" + Files.readString(DATA.resolve("titledata.json")) + "}}");
        }
    }

    // GET /webserver/email_generic.php?email=&subject=&body=&from=: writes the message into OUTBOX.
    // No address: 400; an address without "@": 200 with an error body, as a relay that refuses it.
    static void mail(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
        }
        String to = q.getOrDefault("email", "");
        if (to.isBlank()) {
            answer(ex, 400, "ERROR: no address");
            return;
        }
        if (!to.contains("@")) {
            answer(ex, 200, "ERROR: invalid address");
            return;
        }
        Files.writeString(Files.createTempFile(Files.createDirectories(OUTBOX), "mail-", ".txt"), "To: " + to
            + "\nFrom: " + q.get("from") + "\nSubject: " + q.get("subject") + "\n\n" + q.get("body") + "\n");
        answer(ex, 200, "SUCCESS");
    }

    // GET /json/: the country of the caller's address, from the table ip-countries.
    static void country(HttpExchange ex) throws IOException {
        String ip = ex.getRemoteAddress().getAddress().getHostAddress();
        for (String line : Files.readAllLines(DATA.resolve("ip-countries"))) {
            String[] f = line.split(" ");
            if (!line.startsWith("#") && f.length == 2 && ip.startsWith(f[0])) {
                answer(ex, 200, "{\"ip\":\"" + ip + "\",\"country_code\":\"" + f[1] + "\"}");
                return;
            }
        }
        answer(ex, 404, "{\"ip\":\"" + ip + "\",\"error\":true,\"reason\":\"Unknown address\"}");
    }

    static void answer(HttpExchange ex, int code, String body) throws IOException {
        answer(ex, code, body.startsWith("{") ? "application/json; charset=utf-8" : "text/plain; charset=utf-8", body.getBytes(UTF_8));
    }

    static void answer(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
