/*
 * Stand-in for every server the app talks to, reached on this machine only (127.0.0.1:443, with
 * stubs/hosts mapping the names the code uses here and stubs/truststore.p12 trusting its
 * certificate). It answers by Host header: the API hosts (signed policy, COS route, health,
 * activation and upgrade posts, APK download), the COS origins (signed notice.json with its
 * android notice, /film-app/index.js and current.json), the live relay (/healthz, /live/...,
 * room snapshots) and the cover host. Documents are signed with the stand-in key whose public half
 * is cos-routing.json's publicKey. Every request is recorded in received. Settings: code (the
 * policy's version code, -Dstub.code), down (hosts that answer 503) and tamper (breaks signatures).
 * Run alone with: java stubs/java/stubs/StubServer.java
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    public static final String PRIMARY = "https://cos-a.example", STANDBY = "https://cos-b.example";
    public static volatile int code = Integer.getInteger("stub.code", 1);
    public static volatile long serial = 1, revision = 1;
    public static volatile boolean tamper;
    public static final Set<String> down = ConcurrentHashMap.newKeySet();
    public static final List<String> received = new CopyOnWriteArrayList<>();
    static final byte[] INDEX = ("// The web app's entry on the COS origins: reads /film-app/current.json and renders #app.\n"
            + "(function(){var base=document.currentScript.src.replace(/\\/film-app\\/index\\.js.*$/,'');"
            + "fetch(base+'/film-app/current.json').then(function(r){return r.json()}).then(function(p){"
            + "document.getElementById('app').innerHTML='<main>51 '+p.sha256.slice(0,8)+'</main>'})})();\n")
            .getBytes(StandardCharsets.UTF_8);
    private static HttpsServer server;
    private static PrivateKey key;

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stand-in servers on 127.0.0.1:443");
    }

    public static synchronized void start() throws Exception {
        if (server != null) return;
        char[] password = "stubpass".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("stub.dir", "stubs") + "/keystore.p12")) {
            store.load(input, password);
        }
        key = (PrivateKey) store.getKey("stub", password);
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", StubServer::handle);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
    }

    private static void handle(HttpExchange exchange) {
        try (exchange) {
            String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":443$", "");
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            received.add(exchange.getRequestMethod() + " " + host + path + (body.isEmpty() ? "" : " " + body));
            byte[] reply = down.contains(host) ? null : answer(host, path, body);
            int status = reply == null ? (down.contains(host) ? 503 : 404) : 200;
            if (reply == null) reply = new byte[0];
            exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
            if (reply.length > 0) exchange.getResponseBody().write(reply);
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    private static byte[] answer(String host, String path, String body) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        if (host.startsWith("api-")) {
            if (path.equals("/api/v1/app/policy")) return text(data(policy(now)));
            if (path.equals("/api/v1/cos/route")) return text(data(route()));
            if (path.equals("/api/v1/app/apk")) return apk();
            if (body.isEmpty()) return null;
            if (path.equals("/api/v1/app/health"))
                return text(data(obj("ok", has(body, "id") && body.matches(".*\"seq\":[1-9].*"))));
            boolean known = body.matches(".*\"installationId\":\"[^\"]+\".*");
            if (path.equals("/api/v1/app/activation"))
                return text(data(obj("accepted", known && has(body, "kind"), "deviceBound", known && has(body, "deviceKey"))));
            if (path.equals("/api/v1/app/upgrade"))
                return text(data(obj("accepted", known && has(body, "stage"))));
            return null;
        }
        if (("https://" + host).equals(PRIMARY) || ("https://" + host).equals(STANDBY)) {
            if (path.equals("/film-h5/notice.json")) return text(notice(now));
            if (path.equals("/film-app/index.js")) return INDEX;
            if (path.equals("/film-app/current.json")) return text(pointer(host));
            return null;
        }
        if (host.equals("relay.example")) {
            if (path.equals("/healthz")) return text("ok");
            if (path.startsWith("/v1/image/room-")) return image(path);
            if (path.endsWith(".m3u8"))
                return text("#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2,\n" + path.replace(".m3u8", "-0.ts") + "\n");
            if (path.startsWith("/live/")) return path.getBytes(StandardCharsets.UTF_8);
            return null;
        }
        if (host.equals("cover-host.example") && path.matches("/.+\\.(png|jpg|jpeg|webp)")) return image(path);
        return null;
    }

    private static Json data(Object value) {
        return obj("data", value);
    }

    private static byte[] text(Object value) {
        return value.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The envelope that SignedFetcher and RemotePolicy verify: SHA256withRSA over the payload's
     * UTF-8 bytes, in hex. With tamper set, one byte of the signature is changed.
     */
    public static Json signed(Json payload, Object... extra) throws Exception {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        signature.update(payload.text.getBytes(StandardCharsets.UTF_8));
        byte[] bytes = signature.sign();
        if (tamper) bytes[0] ^= 1;
        Object[] fields = java.util.Arrays.copyOf(new Object[]{"payload", payload.text, "signature", hex(bytes)}, 4 + extra.length);
        System.arraycopy(extra, 0, fields, 4, extra.length);
        return obj(fields);
    }

    public static Json policy(long now) throws Exception {
        return signed(obj("scope", "51-android-policy-v1", "revision", revision, "code", code,
                "version", "1.0." + code, "apk", "/api/v1/app/apk", "relays", arr("relay.example"),
                "covers", arr("cover-host.example"), "expires", now + 86400));
    }

    /**
     * The webview manifest for SignedFetcher, carrying the signed android notice (with the policy)
     * that RemotePolicy.probeAll applies. The selected slot follows which origin is up.
     */
    static Json notice(long now) throws Exception {
        Json android = signed(obj("scope", "51-android-notice-v1", "issued", now - 60,
                "expires", now + 86400, "serial", serial,
                "apiHosts", arr("api-primary.example", "api-backup.example"), "policy", policy(now)));
        return signed(obj("scope", "51-webview-v1", "revision", revision, "origins", arr(PRIMARY, STANDBY),
                "notices", arr(), "issued", now - 60, "expires", now + 86400, "generation", revision,
                "integrity", integrity(INDEX), "selected", selected()), "android", android);
    }

    static Json route() throws Exception {
        return obj("ready", true, "primary", PRIMARY, "standby", STANDBY, "generation", revision,
                "integrity", integrity(INDEX), "selected", selected());
    }

    private static String selected() {
        return down.contains("cos-a.example") ? "standby" : "primary";
    }

    /**
     * The launch pointer: the release the origin serves, as an envelope with sha256, iv and ct.
     */
    private static Json pointer(String host) throws Exception {
        byte[] release = obj("origin", host, "index", integrity(INDEX)).text.getBytes(StandardCharsets.UTF_8);
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        return obj("sha256", hex(MessageDigest.getInstance("SHA-256").digest(release)),
                "iv", Base64.getEncoder().encodeToString(iv), "ct", Base64.getEncoder().encodeToString(release));
    }

    /**
     * JSON text; strings are quoted, numbers, booleans and Json values written as they are.
     */
    public static final class Json {
        public final String text;
        Json(String text) { this.text = text; }
        @Override public String toString() { return text; }
    }

    public static Json obj(Object... pairs) {
        StringBuilder out = new StringBuilder("{");
        for (int i = 0; i < pairs.length; i += 2)
            out.append(i == 0 ? "" : ",").append(value(pairs[i])).append(':').append(value(pairs[i + 1]));
        return new Json(out.append('}').toString());
    }

    public static Json arr(Object... items) {
        StringBuilder out = new StringBuilder("[");
        for (int i = 0; i < items.length; i++) out.append(i == 0 ? "" : ",").append(value(items[i]));
        return new Json(out.append(']').toString());
    }

    private static String value(Object item) {
        if (!(item instanceof String)) return String.valueOf(item);
        return "\"" + ((String) item).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static boolean has(String body, String field) {
        return body.contains("\"" + field + "\":");
    }

    /**
     * A zip whose one entry names the policy's version code, standing in for the release APK.
     */
    private static byte[] apk() throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(output)) {
            zip.putNextEntry(new ZipEntry("version.txt"));
            zip.write(String.valueOf(code).getBytes(StandardCharsets.UTF_8));
        }
        return output.toByteArray();
    }

    /**
     * A 1x1 PNG whose colour is taken from the path, so each cover differs.
     */
    private static byte[] image(String path) throws Exception {
        java.awt.image.BufferedImage picture = new java.awt.image.BufferedImage(1, 1,
                java.awt.image.BufferedImage.TYPE_INT_RGB);
        picture.setRGB(0, 0, path.hashCode());
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(picture, "png", output);
        return output.toByteArray();
    }

    static String integrity(byte[] value) throws Exception {
        return "sha256-" + Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(value));
    }

    private static String hex(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        for (byte value : bytes) result.append(String.format("%02x", value & 255));
        return result.toString();
    }
}
