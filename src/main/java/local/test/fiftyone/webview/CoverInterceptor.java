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
import java.io.File;
import java.io.FileOutputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
            String key = CosCacheInterceptor.fingerprint(url.getBytes(StandardCharsets.UTF_8));
            byte[] data = memory.get(key);
            File file = new File(dir, key);
            if (data == null && file.isFile()) data = Files.readAllBytes(file.toPath());
            if (data == null) {
                data = Health.fetch(url, MAX_BYTES);
                if (data == null || data.length == 0) return null;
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
}
