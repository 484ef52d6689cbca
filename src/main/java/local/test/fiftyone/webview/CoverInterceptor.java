/*
 * Serves cover images to the WebView from a memory cache, then from the disk cache under
 * cacheDir/covers_v2, else fetches them once and stores them. Only GET https image requests on a
 * host that RemotePolicy.isTrustedHost accepts, and relay cover URLs that RelayEndpoint.cover
 * accepts, are taken; every other request returns null so the WebView loads it itself, as does a
 * cover that cannot be fetched. Disk files are written as .tmp and renamed once whole.
 */
package local.test.fiftyone.webview;

import android.content.Context;
import android.net.Uri;
import android.util.LruCache;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

final class CoverInterceptor {
    private static final int MAX_BYTES = 4 << 20;
    private final File dir;
    private final LruCache<String, byte[]> memory = new LruCache<String, byte[]>(12 << 20) {
        @Override protected int sizeOf(String key, byte[] value) { return value.length; }
    };

    CoverInterceptor(Context context) {
        dir = new File(context.getCacheDir(), "covers_v2");
    }

    WebResourceResponse maybeIntercept(Uri uri, String method) {
        if (uri == null || !"GET".equalsIgnoreCase(method) || !"https".equalsIgnoreCase(uri.getScheme()))
            return null;
        String url = uri.toString();
        String type = URLConnection.guessContentTypeFromName(uri.getPath());
        boolean relay = RelayEndpoint.cover(url);
        if (!relay && (!RemotePolicy.isTrustedHost(uri.getHost()) || type == null || !type.startsWith("image/")))
            return null;
        try {
            String key = name(url);
            byte[] data = memory.get(key);
            File file = new File(dir, key);
            if (data == null && file.isFile()) data = Files.readAllBytes(file.toPath());
            if (data == null) {
                data = download(url);
                if (data == null) return null;
                File tmp = new File(dir, key + ".tmp");
                if (dir.isDirectory() || dir.mkdirs()) {
                    try (FileOutputStream output = new FileOutputStream(tmp)) { output.write(data); }
                    if (!tmp.renameTo(file)) tmp.delete();
                }
            }
            memory.put(key, data);
            Map<String, String> headers = new HashMap<>();
            headers.put("Access-Control-Allow-Origin", "*");
            headers.put("Cache-Control", "public, max-age=86400");
            return new WebResourceResponse(type == null ? "image/jpeg" : type, null, 200, "OK",
                    headers, new ByteArrayInputStream(data));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * all drops the whole memory cache; otherwise half of it, least recently used first.
     */
    void trim(boolean all) {
        if (all) memory.evictAll(); else memory.trimToSize(memory.maxSize() / 2);
    }

    private static byte[] download(String url) throws Exception {
        HttpURLConnection connection = RemotePolicy.openConnection(url);
        try {
            if (connection.getResponseCode() != 200) return null;
            try (InputStream input = connection.getInputStream()) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    if (output.size() + read > MAX_BYTES) return null;
                    output.write(buffer, 0, read);
                }
                return output.size() == 0 ? null : output.toByteArray();
            }
        } finally {
            connection.disconnect();
        }
    }

    private static String name(String url) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(url.getBytes(StandardCharsets.UTF_8)))
            hex.append(String.format("%02x", value & 255));
        return hex.toString();
    }
}
