// Stands in for the web front of the app's and SDK's servers: small HTTP/HTTPS helpers over the JDK's com.sun.net.httpserver.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

final class Http {
    /** One answer: HTTP code, content type and body. */
    static final class Reply {
        final int code;
        final String type;
        final String body;

        Reply(int code, String type, String body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    interface Handler {
        Reply handle(HttpExchange ex, String body) throws Exception;
    }

    static Reply json(Object o) {
        return new Reply(200, "application/json; charset=utf-8", com.alibaba.fastjson.JSON.toJSONString(o));
    }

    static Reply text(int code, String s) {
        return new Reply(code, "text/plain; charset=utf-8", s);
    }

    private Http() {
    }

    static HttpServer create(int port, File keyStore, ExecutorService pool) throws Exception {
        InetSocketAddress addr = new InetSocketAddress("127.0.0.1", port);
        HttpServer server;
        if (keyStore == null) {
            server = HttpServer.create(addr, 50);
        } else {
            HttpsServer https = HttpsServer.create(addr, 50);
            https.setHttpsConfigurator(new HttpsConfigurator(tls(keyStore)));
            server = https;
        }
        server.setExecutor(pool);
        return server;
    }

    /** The JDK's own TLS (not whatever provider the test sandbox put first), keyed by the local keystore. */
    static SSLContext tls(File keyStore) throws Exception {
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
        ctx.init(kmf.getKeyManagers(), null, null);
        // The JDK's TLS sets up its EC groups once per JVM from the first provider that offers EC
        // parameters; a provider put first by a test sandbox (Conscrypt) rejects some curves, so
        // do that set-up with the JDK's own providers.
        Provider first = Security.getProviders()[0];
        boolean lift = !first.getName().startsWith("SUN");
        if (lift) {
            Security.removeProvider(first.getName());
        }
        try {
            ctx.createSSLEngine();
        } finally {
            if (lift) {
                Security.insertProviderAt(first, 1);
            }
        }
        return ctx;
    }

    /** Serves path with h; a path named in failOnce answers one reply that is not JSON. */
    static void route(HttpServer server, final String path, final Handler h, final Set<String> failOnce) {
        server.createContext(path, ex -> {
            Reply r;
            try {
                String body = read(ex.getRequestBody());
                if (failOnce.remove(path)) {
                    r = text(200, "<html><body>502 Bad Gateway</body></html>");
                } else {
                    r = h.handle(ex, body);
                }
            } catch (Exception e) {
                r = text(500, String.valueOf(e));
            }
            byte[] out = r.body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", r.type);
            ex.sendResponseHeaders(r.code, out.length == 0 ? -1 : out.length);
            if (out.length > 0) {
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(out);
                }
            }
            ex.close();
        });
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            bos.write(buf, 0, n);
        }
        return new String(bos.toByteArray(), StandardCharsets.UTF_8);
    }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new LinkedHashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) {
            return q;
        }
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            try {
                q.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"),
                        i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            } catch (IOException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return q;
    }

    static ExecutorService daemonPool(final String name) {
        return Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        });
    }
}
