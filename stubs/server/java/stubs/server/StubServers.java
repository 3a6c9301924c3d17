/*
 * Starts the stand-ins for the bank's servers on this machine (127.0.0.1 only): the CaldaVia transaction
 * server (plain HTTP, TxnServer) and the branch-list page (HTTPS, BranchServer). Tests call ensureStarted()
 * in @Before; `main` runs them on their own. Settings (system properties, set by the pom for test runs):
 *   stub.txn.port (18080), stub.branch.port (18443), stub.data.dir (stubs/server/data),
 *   stub.keystore (the PKCS12 key store made by keytool at build time), stub.keystore.password (changeit),
 *   stub.log (true: one line per transaction-server call).
 */
package stubs.server;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubServers {

    /**
     * Set once the servers run in this JVM. Robolectric may load this class in more than one class loader,
     * each with its own statics; the property and the lock (an interned string) are the JVM's, so the
     * servers start once and their state lives in the instance that started them.
     */
    private static final String STARTED = "stubs.server.started";
    private static final String LOCK = "stubs.server.StubServers.lock";
    private static final String PING = "stubs.server";

    private StubServers() {
    }

    public static int txnPort() {
        return Integer.getInteger("stub.txn.port", 18080);
    }

    public static int branchPort() {
        return Integer.getInteger("stub.branch.port", 18443);
    }

    /** The address to give initSDK (what brasanor.sdkServer / brasanor.txnServer hold in test runs). */
    public static String txnServerUrl() {
        return "http://127.0.0.1:" + txnPort() + TxnServer.PATH;
    }

    public static String branchListUrl() {
        return "https://127.0.0.1:" + branchPort() + BranchServer.PATH;
    }

    /** Starts both servers unless they already run in this JVM. */
    public static void ensureStarted() {
        synchronized (LOCK) {
            if (System.getProperty(STARTED) != null) {
                return;
            }
            try {
                start();
            } catch (IOException | java.security.GeneralSecurityException e) {
                throw new IllegalStateException("stub servers: " + e.getMessage(), e);
            }
            System.setProperty(STARTED, txnServerUrl() + " " + branchListUrl());
        }
    }

    /**
     * Puts the transaction server back to its data file: transactions as written there, no bound devices.
     * Goes through the running server, which may belong to another class loader.
     */
    public static void reset() {
        ensureStarted();
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + txnPort() + "/stub/reset").openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.getOutputStream().close();
            if (c.getResponseCode() != 200) {
                throw new IllegalStateException("stub reset answered " + c.getResponseCode());
            }
            c.disconnect();
        } catch (IOException e) {
            throw new IllegalStateException("stub reset: " + e.getMessage(), e);
        }
    }

    /**
     * Makes the transaction server answer check_Update as if bank.json's "versions" were these (VerUpdate Y
     * below minimum, U below latest) until the next reset().
     */
    public static void setVersions(String minimum, String latest) {
        post("/stub/versions", minimum + " " + latest);
    }

    private static void post(String path, String body) {
        ensureStarted();
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + txnPort() + path).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.US_ASCII));
            }
            if (c.getResponseCode() != 200) {
                throw new IllegalStateException("stub " + path + " answered " + c.getResponseCode());
            }
            c.disconnect();
        } catch (IOException e) {
            throw new IllegalStateException("stub " + path + ": " + e.getMessage(), e);
        }
    }

    private static void start() throws IOException, java.security.GeneralSecurityException {
        Path data = dataDir();
        boolean log = Boolean.getBoolean("stub.log");
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });

        TxnServer txn = new TxnServer(data.resolve("bank.json"), log);
        HttpServer http;
        try {
            http = HttpServer.create(new InetSocketAddress(loopback, txnPort()), 0);
        } catch (BindException e) {
            if (isStub(txnPort())) {
                // another JVM on this machine runs the stubs already: use those
                System.err.println("stub servers: port " + txnPort() + " already serves the stubs; using it");
                return;
            }
            throw new BindException("port " + txnPort() + " is taken (set -Dstub.txn.port)");
        }
        http.createContext(TxnServer.PATH, txn);
        http.createContext("/stub/", ex -> {
            try {
                String path = ex.getRequestURI().getPath();
                byte[] body = PING.getBytes(StandardCharsets.US_ASCII);
                if ("/stub/reset".equals(path) && "POST".equals(ex.getRequestMethod())) {
                    txn.reset();
                } else if ("/stub/versions".equals(path) && "POST".equals(ex.getRequestMethod())) {
                    String[] v = TxnServer.readAll(ex.getRequestBody()).split(" ");
                    txn.setVersions(v[0], v.length > 1 ? v[1] : v[0]);
                } else if (!"/stub/ping".equals(path)) {
                    ex.sendResponseHeaders(404, -1);
                    return;
                }
                ex.sendResponseHeaders(200, body.length);
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(body);
                }
            } finally {
                ex.close();
            }
        });

        Path keyStore = keyStore();
        char[] password = System.getProperty("stub.keystore.password", "changeit").toCharArray();
        HttpsServer https;
        try {
            https = HttpsServer.create(new InetSocketAddress(loopback, branchPort()), 0);
        } catch (BindException e) {
            http.stop(0);
            throw new BindException("port " + branchPort() + " is taken (set -Dstub.branch.port)");
        }
        https.setHttpsConfigurator(BranchServer.tls(keyStore, password));
        https.createContext(BranchServer.PATH, new BranchServer(data.resolve("branches.json")));

        http.setExecutor(pool);
        https.setExecutor(pool);
        http.start();
        https.start();
    }

    private static boolean isStub(int port) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/stub/ping").openConnection();
            c.setConnectTimeout(2000);
            c.setReadTimeout(2000);
            try (InputStream in = c.getInputStream()) {
                return PING.equals(TxnServer.readAll(in));
            }
        } catch (IOException e) {
            return false;
        }
    }

    private static Path dataDir() throws IOException {
        String dir = System.getProperty("stub.data.dir");
        Path p = Paths.get(dir != null ? dir : "stubs/server/data");
        if (!Files.isRegularFile(p.resolve("bank.json"))) {
            throw new IOException("no bank.json in " + p.toAbsolutePath() + " (set -Dstub.data.dir)");
        }
        return p;
    }

    private static Path keyStore() throws IOException {
        String ks = System.getProperty("stub.keystore");
        Path p = Paths.get(ks != null ? ks : "target/stub-tls/server.p12");
        if (!Files.isRegularFile(p)) {
            throw new IOException("no key store at " + p.toAbsolutePath()
                    + " (made by the build's keytool step; set -Dstub.keystore)");
        }
        return p;
    }

    /** Runs both servers until the process is stopped. */
    public static void main(String[] args) throws InterruptedException {
        ensureStarted();
        System.out.println("transaction server: " + txnServerUrl());
        System.out.println("branch list:        " + branchListUrl());
        Thread.currentThread().join();
    }
}
