/*
 * Intercepts WebView requests whose URL RelayEndpoint.stream accepts, and returns null wherever
 * the WebView should load the request itself. CORS preflights are answered locally. GET requests
 * first try one-shot startup bytes that remember captured from an earlier index playlist response,
 * served by prepared when the same proof arrives in time. Otherwise the request is proxied over
 * HttpURLConnection, with one retry for fast gateway errors, and the body is streamed back through
 * a wrapper that logs byte counts. warm separately fires a throttled background HEAD to the
 * primary relay host.
 */
package local.test.fiftyone.webview;

import android.net.Uri;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class LiveStreamInterceptor {
    private static final String TAG = "51LiveProxy";

    // Earliest elapsed time at which the next warm-up may run.
    private static long nextWarm;

    /**
     * Numbers proxied requests for log sampling: the first six, every fifteenth, and errors are
     * logged.
     */
    private final AtomicInteger hitCounter = new AtomicInteger(0);
    /**
     * The startup fields are set together in remember and cleared together; a null startProof
     * means nothing is cached.
     */
    private String initUrl;
    private String levelUrl;
    private String startProof;
    private long validUntil;
    private byte[] initBytes;
    private byte[] levelBytes;

    /**
     * Echoes the request origin, or "*" when it is missing or empty, and returns a new mutable map
     * so callers can add headers.
     */
    private static Map<String, String> corsHeaders(String origin) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Access-Control-Allow-Origin", origin == null || origin.isEmpty() ? "*" : origin);
        headers.put("Access-Control-Allow-Methods", "GET, HEAD, OPTIONS");
        headers.put("Access-Control-Allow-Headers",
                "X-Playback-Proof, Range, Accept, Origin, Content-Type");
        headers.put("Access-Control-Expose-Headers",
                "Content-Length, Content-Range, Content-Type");
        headers.put("Access-Control-Max-Age", "86400");
        headers.put("Cache-Control", "no-store");
        return headers;
    }

    /**
     * Every null return means "not served from cache", so the caller proxies instead. An expired
     * entry clears all startup state. Each byte array is handed out once. For example, a request
     * for levelUrl with the matching proof 1,000 ms after the playlist request gets the cached
     * playlist; a repeat for the same URL goes to the network.
     */
    private synchronized WebResourceResponse prepared(
            String uri, String proof, String origin
    ) {
        if (startProof == null) return null;
        if (SystemClock.elapsedRealtime() >= validUntil) {
            initUrl = levelUrl = startProof = null;
            initBytes = levelBytes = null;
            return null;
        }
        if (!startProof.equals(proof)) return null;
        boolean level = uri.equals(levelUrl);
        byte[] bytes = level ? levelBytes : uri.equals(initUrl) ? initBytes : null;
        if (bytes == null) return null;
        if (level) {
            levelBytes = null;
        } else {
            initBytes = null;
        }
        // Once both payloads are consumed, the URLs and proof are dropped so later proofs stop
        // matching.
        if (levelBytes == null && initBytes == null) {
            initUrl = levelUrl = startProof = null;
        }
        Map<String, String> headers = corsHeaders(origin);
        headers.put("Content-Length", Integer.toString(bytes.length));
        Log.i(TAG, level ? "startup level" : "startup init");
        return new WebResourceResponse(level ? "application/vnd.apple.mpegurl" : "video/mp4",
                null, 200, "OK", headers, new ByteArrayInputStream(bytes));
    }

    /**
     * Reads the start header, which must have four dot-separated fields: two 32-character
     * lowercase hex names, a base64 playlist and base64 init bytes. For ".../abc/index.m3u8", the
     * names become ".../abc/<first>.m3u8" and ".../abc/<second>.bin". Oversized payloads, other
     * paths, init data under 16 bytes or a playlist without "#EXTM3U" leave the previous state
     * untouched.
     */
    private synchronized void remember(
            String uri, String proof, String payload, long requestedAt
    ) {
        if (proof == null || payload == null || payload.length() > 3050
                || !uri.endsWith("/index.m3u8")) {
            return;
        }
        // The -1 limit keeps trailing empty fields, so a payload ending in a dot fails the count
        // check.
        String[] fields = payload.split("\\.", -1);
        if (fields.length != 4 || !fields[0].matches("[a-f0-9]{32}")
                || !fields[1].matches("[a-f0-9]{32}")) {
            return;
        }
        try {
            // Both fields are decoded before any field is assigned, so invalid base64 throws here
            // and changes nothing.
            byte[] level = Base64.decode(fields[2], Base64.NO_WRAP);
            byte[] init = Base64.decode(fields[3], Base64.NO_WRAP);
            if (init.length < 16
                    || !new String(level, StandardCharsets.UTF_8).startsWith("#EXTM3U")) {
                return;
            }
            String directory = uri.substring(0, uri.lastIndexOf('/') + 1);
            levelUrl = directory + fields[0] + ".m3u8";
            initUrl = directory + fields[1] + ".bin";
            levelBytes = level;
            initBytes = init;
            startProof = proof;
            // Startup bytes expire shortly after the playlist request.
            validUntil = requestedAt + 1300;
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * nextWarm advances before the host check, so a rejected host also waits 20 seconds before
     * another attempt.
     */
    static synchronized void warm() {
        long now = SystemClock.elapsedRealtime();
        if (now < nextWarm) return;
        nextWarm = now + 20_000L;
        String host = RelayEndpoint.primary();
        String stream = "https://" + host + "/live/warm.m3u8";
        if (!RelayEndpoint.stream(stream)) return;
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL("https://" + host + "/healthz")
                        .openConnection();
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false);
                connection.setConnectTimeout(1_800);
                connection.setReadTimeout(1_600);
                connection.setRequestMethod("HEAD");
                // Only the response status matters; the body stream is closed immediately.
                InputStream body = connection.getInputStream();
                if (body != null) body.close();
            } catch (IOException ignored) {
                if (connection != null) connection.disconnect();
            }
        }, "LiveHandshake").start();
    }

    public WebResourceResponse maybeIntercept(WebResourceRequest request) {
        if (request == null) return null;
        Uri requestUri = request.getUrl();
        if (requestUri == null || !RelayEndpoint.stream(requestUri.toString())) return null;
        String path = requestUri.getPath();
        // A missing method is treated as GET.
        String method = request.getMethod() == null ? "GET" : request.getMethod().toUpperCase();

        String origin = null;
        String proof = null;
        String range = null;
        Map<String, String> requestHeaders = request.getRequestHeaders();
        if (requestHeaders != null) {
            // Header names match case-insensitively; a later duplicate overwrites an earlier one.
            for (Map.Entry<String, String> entry : requestHeaders.entrySet()) {
                String name = entry.getKey();
                if (name == null) continue;
                if ("Origin".equalsIgnoreCase(name)) {
                    origin = entry.getValue();
                } else if ("X-Playback-Proof".equalsIgnoreCase(name)) {
                    proof = entry.getValue();
                } else if ("Range".equalsIgnoreCase(name)) {
                    range = entry.getValue();
                }
            }
        }

        // Preflights get an empty 200 with the CORS headers and never reach the network.
        if ("OPTIONS".equals(method)) {
            Map<String, String> headers = corsHeaders(origin);
            ByteArrayInputStream empty = new ByteArrayInputStream(new byte[0]);
            return new WebResourceResponse("text/plain", "UTF-8", 200, "OK", headers, empty);
        }
        if (!"GET".equals(method)) {
            return null;
        }

        // Range requests and requests without a proof always go to the network.
        if (range == null && proof != null) {
            WebResourceResponse startup = prepared(requestUri.toString(), proof, origin);
            if (startup != null) return startup;
        }

        long startedAt = SystemClock.elapsedRealtime();
        boolean isPlaylist = path.endsWith(".m3u8");
        // Counted once per request, not per attempt.
        int hitNumber = hitCounter.incrementAndGet();
        String summary = "HLS #" + hitNumber + " path=" + (isPlaylist ? "m3u8" : "segment");

        HttpURLConnection connection = null;
        int attempt = 0;
        // At most two passes, because retryable only allows a retry on attempt 0.
        while (attempt < 2) {
            try {
                connection = (HttpURLConnection) new URL(requestUri.toString()).openConnection();
                connection.setRequestMethod("GET");
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false);
                connection.setConnectTimeout(2_800);
                connection.setReadTimeout(isPlaylist ? 4_000 : 6_500);
                connection.setRequestProperty("User-Agent",
                        "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 Mobile Safari/537.36");
                if (proof != null && !proof.isEmpty()) {
                    connection.setRequestProperty("X-Playback-Proof", proof);
                    // The first-request marker goes only on non-range requests for the index
                    // playlist or .bin paths.
                    if (range == null && (path.endsWith("/index.m3u8") || path.endsWith(".bin"))) {
                        connection.setRequestProperty("X-51-First", "sync4");
                    }
                }
                if (range != null && !range.isEmpty()) {
                    connection.setRequestProperty("Range", range);
                }

                int code = connection.getResponseCode();
                if (code == 200 && !isPlaylist
                        && "hit".equals(connection.getHeaderField("X-51-First"))) {
                    Log.i(TAG, "startup first");
                }
                // Only a complete 200 playlist fetched with a proof can seed the startup cache.
                if (code == 200 && isPlaylist && range == null && proof != null) {
                    remember(requestUri.toString(), proof,
                            connection.getHeaderField("X-51-Start"), startedAt);
                }
                // For example, a 503 after 400 ms without Retry-After on the first attempt sleeps
                // 180 ms and retries; a second 503 is passed to the WebView. An interrupted thread
                // is never retried.
                if (retryable(code, attempt, SystemClock.elapsedRealtime() - startedAt,
                        connection.getHeaderField("Retry-After"))
                        && !Thread.currentThread().isInterrupted()) {
                    connection.disconnect();
                    SystemClock.sleep(180L);
                    attempt++;
                    continue;
                }
                // Redirects are not followed; any 3xx reaches the WebView as an empty 502.
                if (code >= 300 && code < 400) {
                    connection.disconnect();
                    Map<String, String> headers = corsHeaders(origin);
                    ByteArrayInputStream empty = new ByteArrayInputStream(new byte[0]);
                    return new WebResourceResponse("text/plain", "UTF-8", 502,
                            "Unexpected relay redirect", headers, empty);
                }

                long headersReady = SystemClock.elapsedRealtime() - startedAt;

                // Drops parameters, so "application/vnd.apple.mpegurl; charset=utf-8" becomes
                // "application/vnd.apple.mpegurl"; with no type, the extension picks a playlist or
                // MPEG-TS default.
                String contentType = connection.getContentType();
                if (contentType != null && contentType.contains(";")) {
                    contentType = contentType.substring(0, contentType.indexOf(';')).trim();
                }
                if (contentType == null || contentType.isEmpty()) {
                    contentType = path.endsWith(".m3u8")
                            ? "application/vnd.apple.mpegurl"
                            : "video/mp2t";
                }

                // Error statuses use the error stream, which can be null, so an empty stream
                // stands in.
                InputStream input = code >= 200 && code < 400
                        ? connection.getInputStream() : connection.getErrorStream();
                if (input == null) input = new ByteArrayInputStream(new byte[0]);
                String reason = connection.getResponseMessage();
                if (reason == null || reason.isEmpty()) {
                    reason = code == 200 ? "OK" : "Status";
                }
                Map<String, String> headers = corsHeaders(origin);
                // A negative length means unknown, so Content-Length is left out and the body
                // streams without it.
                int length = connection.getContentLength();
                if (length >= 0) headers.put("Content-Length", String.valueOf(length));
                String[] copied = {"Content-Range", "Accept-Ranges", "Retry-After"};
                for (String name : copied) {
                    String value = connection.getHeaderField(name);
                    if (value != null) headers.put(name, value);
                }

                String summaryLine = summary + " code=" + code + " headersMs=" + headersReady;
                if (hitNumber <= 6 || hitNumber % 15 == 0 || code >= 400) {
                    Log.i(TAG, summaryLine);
                }

                // The wrapper counts delivered bytes and logs once, at end of stream or on close,
                // whichever comes first.
                BufferedInputStream body = new BufferedInputStream(input, 32 * 1024);
                input = new FilterInputStream(body) {
                    private long bytes;
                    private boolean reported;

                    private void report(String end) {
                        if (reported) return;
                        reported = true;
                        long elapsed = SystemClock.elapsedRealtime() - startedAt;
                        // Besides sampled and error requests, any transfer taking 1,500 ms or more
                        // is logged.
                        if (hitNumber <= 6 || hitNumber % 15 == 0 || elapsed >= 1_500
                                || code >= 400) {
                            Log.i(TAG, summaryLine + " bytes=" + bytes + " elapsedMs=" + elapsed + " end=" + end);
                        }
                    }

                    @Override public int read() throws IOException {
                        int value = super.read();
                        if (value < 0) report("eof"); else bytes++;
                        return value;
                    }

                    @Override public int read(byte[] buffer, int offset, int count)
                            throws IOException {
                        int copied = super.read(buffer, offset, count);
                        if (copied > 0) bytes += copied;
                        if (copied < 0) report("eof");
                        return copied;
                    }

                    @Override public void close() throws IOException {
                        try {
                            super.close();
                        } finally {
                            report("close");
                        }
                    }
                };
                // The connection stays open while the WebView reads the body; closing the stream
                // releases it and triggers the close report.
                return new WebResourceResponse(contentType, null, code, reason, headers, input);
            } catch (Exception error) {
                if (connection != null) connection.disconnect();
                Log.w(TAG, summary + " webFallback=" + error.getClass().getSimpleName()
                        + " elapsedMs=" + (SystemClock.elapsedRealtime() - startedAt));
                return null;
            }
        }
        return null;
    }

    // A gateway error is retried once, only if it came quickly and carried no Retry-After.
    static boolean retryable(
            int code, int attempt, long elapsedMs, String retryAfter
    ) {
        // For example, a 504 on attempt 0 after 900 ms with no Retry-After returns true; the same
        // error after 2,000 ms returns false.
        return attempt == 0 && elapsedMs < 1_800 && retryAfter == null
                && (code == 502 || code == 503 || code == 504);
    }

}
