/*
 * Stands in for the bank's branch-list web page (new/event/APP/brh.html) that LaunchActivity fetches over
 * HTTPS and keeps as the "lottery" preference: a JSON array of branches (the fields BranchListParser reads)
 * served from stubs/server/data/branches.json by com.sun.net.httpserver.HttpsServer, with the key store
 * generated at build time (the JVM trusts it through -Djavax.net.ssl.trustStore, not through code).
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchProviderException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

final class BranchServer implements HttpHandler {

    static final String PATH = "/new/event/APP/brh.html";

    private final Path branchFile;

    BranchServer(Path branchFile) throws IOException {
        this.branchFile = branchFile;
        // fail at start, not at the first fetch, when the file is not a JSON array
        Json.array(Json.parse(read()));
    }

    private String read() throws IOException {
        return new String(Files.readAllBytes(branchFile), StandardCharsets.UTF_8);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            if (!"GET".equals(ex.getRequestMethod()) && !"HEAD".equals(ex.getRequestMethod())) {
                ex.getResponseHeaders().set("Allow", "GET, HEAD");
                ex.sendResponseHeaders(405, -1);
                return;
            }
            if (!PATH.equals(ex.getRequestURI().getPath())) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            // the page is served as the file stands, re-read on each request
            byte[] body = read().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            if ("HEAD".equals(ex.getRequestMethod())) {
                ex.sendResponseHeaders(200, -1);
                return;
            }
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        } finally {
            ex.close();
        }
    }

    /**
     * TLS for the page from a PKCS12 key store. The context comes from the first provider that offers TLS:
     * the JDK's in a plain JVM, Conscrypt under Robolectric (which puts it first; the JDK's own TLS engine
     * then fails to initialise its EC groups through Conscrypt, so it must not be asked for there).
     */
    static HttpsConfigurator tls(Path keyStore, char[] password) throws IOException, GeneralSecurityException {
        KeyStore ks;
        try {
            ks = KeyStore.getInstance("PKCS12", "SUN");
        } catch (NoSuchProviderException | KeyStoreException e) {
            ks = KeyStore.getInstance("PKCS12");
        }
        try (InputStream in = Files.newInputStream(keyStore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return new HttpsConfigurator(ctx);
    }
}
