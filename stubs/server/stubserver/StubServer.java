/*
 * Replacement for the two servers the app calls, www.app-host.example (update JSON, APK and the
 * heartbeat log) and fs.school-site.example (course video upload): one HTTPS server on this
 * machine, port 443, with a certificate for both names (keystore.p12; truststore.p12 trusts it,
 * hosts points both names at 127.0.0.1). GET serves files from www/, a POST with a file stores it
 * and answers JSON naming it, and every request is logged with its headers and parameters.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
    public static final File HOME = new File(System.getProperty("stub.home", "stubs/server"));
    public static final File UPLOADS = new File(System.getProperty("java.io.tmpdir"), "stub-uploads");
    /** Every request received, oldest first. */
    public static final List<Logged> LOG = Collections.synchronizedList(new ArrayList<>());
    private static HttpsServer server;

    public static class Logged {
        public String method;
        public String host;
        public String path;
        public String authorization;
        public final Map<String, String> params = new LinkedHashMap<>();
        public File stored;

        @Override
        public String toString() {
            return method + " " + host + path + " Authorization=" + authorization + " " + params
                    + (stored == null ? "" : " stored=" + stored);
        }
    }

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(new File(HOME, "keystore.p12"))) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", StubServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Logged logged = new Logged();
        logged.method = exchange.getRequestMethod();
        logged.host = exchange.getRequestHeaders().getFirst("Host");
        logged.path = exchange.getRequestURI().getPath();
        logged.authorization = exchange.getRequestHeaders().getFirst("Authorization");
        parseQuery(exchange.getRequestURI().getRawQuery(), logged.params);
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        int status;
        byte[] answer;
        if ("GET".equals(logged.method)) {
            File file = new File(new File(HOME, "www"), logged.path);
            status = file.isFile() ? 200 : 404;
            answer = file.isFile() ? Files.readAllBytes(file.toPath()) : "{\"code\":404}".getBytes();
        } else if (type != null && type.startsWith("multipart/form-data")) {
            parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), logged);
            status = logged.stored != null ? 200 : 400;
            answer = (logged.stored != null
                    ? "{\"code\":0,\"name\":\"" + logged.stored.getName() + "\",\"url\":\"https://fs.school-site.example/files/"
                    + logged.stored.getName() + "\",\"size\":" + logged.stored.length() + "}"
                    : "{\"code\":400,\"msg\":\"no file\"}").getBytes(StandardCharsets.UTF_8);
        } else {
            parseQuery(new String(body, StandardCharsets.UTF_8), logged.params);
            status = 400;
            answer = "{\"code\":400,\"msg\":\"no file\"}".getBytes();
        }
        LOG.add(logged);
        System.out.println("[stub server] " + status + " " + logged);
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private static void parseQuery(String query, Map<String, String> params) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Logged logged) throws IOException {
        // ISO-8859-1 maps each byte to one char, so the file's bytes survive the split.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + boundary)) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String headers = part.substring(0, split);
            String content = part.substring(split + 4, part.length() - 2);
            String name = attribute(headers, "name");
            String fileName = attribute(headers, "filename");
            if (fileName == null) {
                logged.params.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            } else {
                UPLOADS.mkdirs();
                File stored = new File(UPLOADS, System.nanoTime() + "_" + new File(fileName).getName());
                Files.write(stored.toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
                logged.params.put(name, fileName);
                logged.stored = stored;
            }
        }
    }

    private static String attribute(String headers, String key) {
        int at = headers.indexOf(" " + key + "=\"");
        if (at < 0) {
            return null;
        }
        int from = at + key.length() + 3;
        return headers.substring(from, headers.indexOf('"', from));
    }
}
