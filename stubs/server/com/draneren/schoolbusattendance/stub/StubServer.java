// Stub: stands in for the TMS backend and the SMS gateway behind the app's placeholder hosts. One handler
// for HTTP and HTTPS on 127.0.0.1, any host: transport, TLS, request parsing and lifecycle here; the
// routes and the in-memory state in Backend.
//
//   java -cp <classes> com.draneren.schoolbusattendance.stub.StubServer [keystore.p12] [password]
//   system properties: stub.seed (stubs/seed.json), stub.http.port (80), stub.https.port (443)
// Tests: StubServer.start() before each test (starts once per JVM, then resets the state to the seed),
// StubServer.state() to read what the app posted (see Backend).
package com.draneren.schoolbusattendance.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class StubServer {
    private static final Pattern ROUTE = Pattern.compile("/tms2/(?:index\\.php/)?api/([^/]+)/?");
    private static volatile Backend backend;
    private static boolean running;

    private StubServer() {
    }

    public static void main(String[] args) throws Exception {
        launch(args.length > 0 ? args[0] : "target/stub/stub-tls.p12", args.length > 1 ? args[1] : "changeit");
    }

    /** For tests: starts the server in this JVM once (keystore = javax.net.ssl.trustStore), then resets the state to the seed. */
    public static synchronized void start() {
        try {
            if (running) backend = Backend.load(seed());
            else launch(System.getProperty("javax.net.ssl.trustStore"), System.getProperty("javax.net.ssl.trustStorePassword", "changeit"));
        } catch (Exception e) {
            throw new IllegalStateException("stub server did not start", e);
        }
    }

    /** The live state (replaced by each start()). */
    public static Backend state() {
        return backend;
    }

    private static Path seed() {
        return Path.of(System.getProperty("stub.seed", "stubs/seed.json"));
    }

    private static void launch(String store, String password) throws Exception {
        backend = Backend.load(seed());
        int httpPort = Integer.getInteger("stub.http.port", 80), httpsPort = Integer.getInteger("stub.https.port", 443);
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub");
            t.setDaemon(true);
            return t;
        });
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/", StubServer::handle);
        http.setExecutor(pool);
        http.start();
        // SunJSSE's static tables must be built while Conscrypt (Robolectric's
        // provider #1) is out of the list, or this JVM's HttpsServer never completes a handshake: the TLS
        // setup and one SunJSSE client handshake run without it, then it goes back to its old place.
        Provider[] providers = Security.getProviders();
        Provider conscrypt = Security.getProvider("Conscrypt");
        if (conscrypt != null) Security.removeProvider("Conscrypt");
        try {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(Path.of(store))) {
                keys.load(in, password.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(keys, password.toCharArray());
            SSLContext server = SSLContext.getInstance("TLS", "SunJSSE");
            server.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(server));
            https.createContext("/", StubServer::handle);
            https.setExecutor(pool);
            https.start();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
            tmf.init(keys);
            SSLContext client = SSLContext.getInstance("TLS", "SunJSSE");
            client.init(null, tmf.getTrustManagers(), null);
            try (SSLSocket s = (SSLSocket) client.getSocketFactory().createSocket("127.0.0.1", httpsPort)) {
                s.startHandshake();
            }
        } finally {
            if (conscrypt != null) Security.insertProviderAt(conscrypt, List.of(providers).indexOf(conscrypt) + 1);
        }
        running = true;
        System.out.println("[stub] listening on 127.0.0.1:" + httpPort + " (http) and 127.0.0.1:" + httpsPort + " (https)");
    }

    private static void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        System.out.println("[stub] " + (x instanceof HttpsExchange ? "https " : "http ") + x.getRequestMethod() + " "
                + x.getRequestHeaders().getFirst("Host") + path);
        byte[] body = x.getRequestBody().readAllBytes();
        Backend state = backend;
        state.requests.add((x instanceof HttpsExchange ? "https://" : "http://") + x.getRequestHeaders().getFirst("Host") + path);
        Matcher api = ROUTE.matcher(path);
        int code = 200;
        String type = "application/json";
        byte[] out;
        try {
            if (path.equals("/stub/state")) {
                out = state.dump().getBytes(US_ASCII);
            } else if (api.matches() && state.down.contains(api.group(1))) {
                code = 503;
                out = Json.write(Backend.obj("status", "false", "msg2", "down")).getBytes(US_ASCII);
            } else if (api.matches()) {
                Map<String, String> p = new LinkedHashMap<>();
                form(x.getRequestURI().getRawQuery(), p);
                String contentType = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
                Backend.Upload file = null;
                if (contentType.startsWith("multipart/form-data")) file = multipart(body, contentType, p);
                else form(new String(body, UTF_8), p);
                String auth = String.valueOf(x.getRequestHeaders().getFirst("Authorization"));
                Map<String, Object> reply = state.call(api.group(1), p, file, auth.startsWith("Bearer ") ? auth.substring(7).trim() : "");
                if (reply == null) {
                    code = 404;
                    reply = Backend.obj("status", "false", "msg2", "unknown route");
                }
                out = Json.write(reply).getBytes(US_ASCII);
            } else {
                out = state.file(path);
                if (out != null) type = "image/png";
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            code = 500;
            out = Json.write(Backend.obj("status", "false", "msg2", String.valueOf(e))).getBytes(US_ASCII);
        }
        if (out == null) {
            code = 404;
            out = Json.write(Backend.obj("status", "false", "msg2", "not found")).getBytes(US_ASCII);
        }
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, out.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(out);
        }
    }

    /** Adds the form-urlencoded (UTF-8) pairs of s to p: values trimmed, empty ones left out. */
    private static void form(String s, Map<String, String> p) {
        if (s == null) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8).trim();
            if (!value.isEmpty()) p.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), value);
        }
    }

    /** Adds the text parts of a multipart/form-data body to p (as form() does) and returns its file part, if any. */
    private static Backend.Upload multipart(byte[] body, String contentType, Map<String, String> p) {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
        if (!b.find()) return null;
        Backend.Upload file = null;
        for (String part : new String(body, ISO_8859_1).split(Pattern.quote("--" + b.group(1)))) {
            int end = part.indexOf("\r\n\r\n");
            if (end < 0) continue;
            Matcher name = Pattern.compile("(?i)[; ]name=\"([^\"]*)\"").matcher(part.substring(0, end));
            Matcher fileName = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(part.substring(0, end));
            if (!name.find()) continue;
            byte[] content = part.substring(end + 4, Math.max(end + 4, part.length() - 2)).getBytes(ISO_8859_1);
            if (fileName.find()) {
                file = new Backend.Upload(fileName.group(1), content);
            } else {
                String value = new String(content, UTF_8).trim();
                if (!value.isEmpty()) p.put(name.group(1), value);
            }
        }
        return file;
    }
}
