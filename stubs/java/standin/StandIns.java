// Stand-ins of the servers and the device the app talks to (test infrastructure, not part of the
// app); all run on this machine only, in the JVM that calls start():
//   HTTPS :443 (one server for every TLS host, chosen by the Host header; the certificate comes
//              from build/stubs.sh: <build dir>/stubs/stand-in.p12, found next to the trust store
//              named by javax.net.ssl.trustStore, or -Dstandin.keystore)
//     api.mediaservice.example, api.listings.example     the media API           (Api.java)
//     *.s3.amazonaws.com, s3.amazonaws.com               S3 buckets              (Storage.java)
//     media-cdn.example, content.listingmedia.example,
//     content.listings.example, www.listings.example     CDN and web pages       (Storage.java)
//     cognito-identity.us-east-1.amazonaws.com           identity/credentials    (Cognito.java)
//   HTTP :80   the 360 camera (Host 127.0.0.1 / localhost / anything else, Camera.java) and the
//              hosts above for plain-http URLs
// The names resolve to 127.0.0.1 through stubs/hosts (-Djdk.net.hosts.file). Ports can be moved
// with -Dstandin.https.port / -Dstandin.http.port (e.g. for a run without root).
//
// StandIns.start() starts everything once per JVM (further calls return at once; it also checks a
// system property, so copies of this class in other class loaders do not start a second set) and
// returns when the servers listen. main() runs them alone:
//   java -cp target/classes:<gson jar> standin.StandIns
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandIns {
    private static final String STARTED = "standin.started";

    private StandIns() {
    }

    public static synchronized void start() {
        if (System.getProperty(STARTED) != null) {
            return;
        }
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
        try {
            Store.reset();
            ExecutorService pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stand-in server");
                t.setDaemon(true);
                return t;
            });
            InetAddress loopback = InetAddress.getByName("127.0.0.1");
            HttpsServer https = HttpsServer.create(
                    new InetSocketAddress(loopback, Integer.getInteger("standin.https.port", 443)), 64);
            SSLContext tls = sslContext();
            // Initialises the JDK's TLS tables now, without Conscrypt: when Robolectric has put it
            // first among the security providers, their initialisation fails (its EC parameters).
            Provider first = Security.getProviders()[0];
            boolean conscrypt = first.getName().equals("Conscrypt");
            if (conscrypt) {
                Security.removeProvider(first.getName());
            }
            try {
                tls.createSSLEngine().getSupportedCipherSuites();
            } finally {
                if (conscrypt) {
                    Security.insertProviderAt(first, 1);
                }
            }
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            https.createContext("/", StandIns::dispatch);
            https.setExecutor(pool);
            HttpServer http = HttpServer.create(
                    new InetSocketAddress(loopback, Integer.getInteger("standin.http.port", 80)), 64);
            http.createContext("/", StandIns::dispatch);
            http.setExecutor(pool);
            https.start();
            http.start();
            System.setProperty(STARTED, "true");
            log("listening on 127.0.0.1:" + https.getAddress().getPort() + " (https) and :"
                    + http.getAddress().getPort() + " (http)");
        } catch (Exception e) {
            throw new IllegalStateException("Stand-in servers could not start: " + e, e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        log("seeded from " + Store.seedFile() + "; press Ctrl-C to stop");
        Thread.currentThread().join();
    }

    private static void dispatch(HttpExchange http) {
        Exchange ex = new Exchange(http);
        try {
            String host = ex.host;
            boolean secure = http instanceof com.sun.net.httpserver.HttpsExchange;
            if (host.equals("api.mediaservice.example") || host.equals("api.listings.example")) {
                Api.handle(ex);
            } else if (host.equals("cognito-identity.us-east-1.amazonaws.com")) {
                Cognito.handle(ex);
            } else if (Storage.isS3Host(host)) {
                Storage.s3(ex);
            } else if (Storage.CDN_HOSTS.contains(host)) {
                Storage.cdn(ex);
            } else if (!secure) {
                Camera.handle(ex);
            } else {
                ex.text(404, "text/plain", "No stand-in serves " + host + "\n");
            }
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                // Every handler failure, S3 requests included, gets this JSON 500 body, whereas
                // Amazon S3 itself reports its errors as an XML Error document.
                ex.json(500, Exchange.map("status", "error", "code", 500, "message", "Stand-in failure: " + t));
            } catch (Throwable ignored) {
                http.close();
            }
        } finally {
            log(ex.method + " " + ex.host + ex.rawPath + (ex.rawQuery == null ? "" : "?" + ex.rawQuery)
                    + " -> " + ex.status);
        }
    }

    private static SSLContext sslContext() throws Exception {
        String name = System.getProperty("standin.keystore");
        Path keystore;
        if (name != null) {
            keystore = Paths.get(name);
        } else {
            String trust = System.getProperty("javax.net.ssl.trustStore");
            keystore = trust != null ? Paths.get(trust).resolveSibling("stand-in.p12") : Paths.get("target/stubs/stand-in.p12");
        }
        if (!Files.isRegularFile(keystore)) {
            throw new IllegalStateException(keystore + " is missing: run build/stubs.sh <build dir> first");
        }
        char[] password = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore.toFile())) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    static void log(String line) {
        if (!Boolean.getBoolean("standin.quiet")) {
            System.err.println("[stand-in] " + line);
        }
    }
}
