package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.x500.X500Principal;

/**
 * Starts the stand-ins that the app needs here: the AndroidKeyStore provider, and one HTTPS server
 * on 127.0.0.1:443 that answers for the auth server (auth.provider.example) and the update server
 * (update.vendor.example), told apart by the Host header. The JVM reaches both names through the
 * hosts file that it is given (-Djdk.net.hosts.file=stubs/hosts). The server's key is made for the
 * run, and the app's HTTPS connections are told to trust it.
 */
public final class StandIns {
    public static final String AUTH_HOST = "auth.provider.example";
    public static final String UPDATE_HOST = "update.vendor.example";
    /** Where the running server is kept, so that a start from another sandbox replaces it. */
    private static final String SERVER_PROPERTY = "standin.server";

    /** The auth server stand-in of the last start. */
    public static volatile AuthServer auth;
    private static HttpServer running;
    /** Answers that a test sets for paths of the auth host; they come before the stand-in's own. */
    public static final Map<String, HttpHandler> authOverrides = new ConcurrentHashMap<>();
    /** The folder whose files the update server serves under /app/auth/. */
    public static volatile Path updateFolder;

    private StandIns() {
    }

    /** Fresh keystore, fresh auth server, and an update server that serves the given folder. */
    public static synchronized void start(Path folder) throws Exception {
        AndroidKeyStoreProvider.install();
        updateFolder = folder;
        auth = new AuthServer();
        authOverrides.clear();
        if (running != null) {
            return;
        }
        Object previous = System.getProperties().get(SERVER_PROPERTY);
        if (previous instanceof HttpServer) {
            ((HttpServer) previous).stop(0);
        }

        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        KeyPair pair = generator.generateKeyPair();
        long now = System.currentTimeMillis();
        X509Certificate cert = Certificates.selfSigned(pair, new X500Principal("CN=stand-in servers"),
                BigInteger.valueOf(now), new Date(now - 86_400_000L), new Date(now + 86_400_000L),
                AUTH_HOST, UPDATE_HOST);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, null);
        keys.setKeyEntry("server", pair.getPrivate(), new char[0], new Certificate[] {cert});
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, new char[0]);
        SSLContext serverTls = SSLContext.getInstance("TLS");
        serverTls.init(keyManagers.getKeyManagers(), null, null);

        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("server", cert);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext clientTls = SSLContext.getInstance("TLS");
        clientTls.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(clientTls.getSocketFactory());

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverTls));
        server.createContext("/", exchange -> {
            try (exchange) {
                String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host"));
                HttpHandler own = authOverrides.get(exchange.getRequestURI().getPath());
                if (host.startsWith(AUTH_HOST) && own != null) {
                    own.handle(exchange);
                } else if (host.startsWith(AUTH_HOST)) {
                    auth.handle(exchange);
                } else if (host.startsWith(UPDATE_HOST)) {
                    serveUpdateFile(exchange);
                } else {
                    send(exchange, 404, "{}");
                }
            }
        });
        server.start();
        System.getProperties().put(SERVER_PROPERTY, server);
        running = server;
    }

    /** The update server: GET /app/auth/NAME answers the folder's file NAME. */
    private static void serveUpdateFile(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        Path folder = updateFolder;
        Path file = folder == null || name.isEmpty() ? null : folder.resolve(name);
        if (!"GET".equals(exchange.getRequestMethod()) || !path.equals("/app/auth/" + name) || file == null
                || !Files.isRegularFile(file)) {
            send(exchange, 404, "");
            return;
        }
        exchange.sendResponseHeaders(200, Files.size(file));
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file, out);
        }
    }

    static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
