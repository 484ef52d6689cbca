/*
 * Serves a WebView's GET requests for managed HTTPS paths on known origins from bundled assets,
 * per-release files on disk, a content-addressed object cache or the network through a
 * SignedFetcher, and patches selected JavaScript chunks before handing them over. In legacy mode a
 * JavaScript installer stages releases through HotCacheBridge, and index.js comes from the active
 * installed release or the bundled copy. Otherwise index.js and current.json are fetched, the
 * pointer is prefetched on a background thread while index.js loads, and both are snapshotted for
 * rollback. The host is expected to call confirm() after a good launch, or
 * rollback()/rejectResources() after a bad one; these record good and bad markers in
 * SharedPreferences under keys that include scope.
 */
package local.test.fiftyone.webview;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Intercepts WebView GET requests on COS routes and serves bundled, cached or
 * patched resources:
 * - per-release HOT ES2017 files from cos_hot_es2017_v1&lt;scope&gt;/&lt;release&gt;/
 * - content-addressed JSON objects cached in cos_immutable_v1
 */
@SuppressWarnings("FieldCanBeLocal")
public final class CosCacheInterceptor {
    private static final String TAG = "51CosTurbo";

    /**
     * True selects the installed-release path (hotDir releases plus cos_h5_es2017 assets); false
     * selects network-fetched index.js and current.json with a rollback snapshot in goodShell.
     */
    private final boolean legacyEs2017Mode;
    private final HotCacheBridge jsBridge = new HotCacheBridge();
    /**
     * Decides which origins and paths are handled, maps raw paths and performs every network
     * fetch; its state is persisted under "state" in the cos_routes_app preferences.
     */
    private final SignedFetcher routes;
    /**
     * Health records: "good"/"bad" plus scope hold one release id each, and
     * "goodResources"/"badResources" hold the last confirmed envelope and the last rejected
     * resource fingerprint.
     */
    private final SharedPreferences history;

    /**
     * Set only when configureResources applies a remote resource source; it disables the bundled
     * cos_h5/index.js fallback and lets rejectResources act.
     */
    private boolean independent;
    private String appEnvelope = "";
    private String resourceId = "";
    /**
     * Suffix for hotDir, goodShell and the good/bad preference keys. configureResources runs
     * before those files are built in the constructor, so a changed scope gives the applied
     * resources their own directories and health keys.
     */
    private String scope = "-film-app";
    private final Set<String> bundledH5Set = new HashSet<>();        // legacy mode asset list
    private final Set<String> bundledEs2017Set = new HashSet<>();    // HOT mode asset list (cos_h5_es2017)
    /**
     * File names under assets/cos_obj, served directly for shard requests before the disk cache or
     * the network.
     */
    private final Set<String> bundledObjSet = new HashSet<>();
    /**
     * Trimmed contents of cos_h5_es2017/release.txt, or empty when that asset is missing or
     * unreadable.
     */
    private final String bundledReleaseId;

    // HOT on-demand cache
    private volatile String served = "";
    /**
     * Origin and elapsed-realtime start of the pointer prefetch; a nonzero pointerStart means the
     * prefetch has already been started, so startPointer runs at most once per instance.
     */
    private String pointerOrigin;
    private long pointerStart;
    /**
     * restored is set by a non-legacy rollback and confirmed by confirm(); either one freezes the
     * boot buffers and stops any launch-pointer or prefetch reuse.
     */
    private volatile boolean restored, confirmed;
    /**
     * Raw current.json captured from a legacy _hotraw fetch, with its capture time and the release
     * later selected for it; consumeLaunch hands it out once.
     */
    private byte[] launchPointer;
    private long launchAt;
    private String launchRelease;

    /**
     * The index.js and current.json bytes served at boot in non-legacy mode; confirm persists them
     * to goodShell, and rollback replaces them with the saved snapshot.
     */
    private volatile byte[] bootPointer, bootIndex;
    private final AssetManager assets;
    private final File diskObjDir;
    private final File hotDir;
    /**
     * Snapshot file holding a 4-byte big-endian index length, the index.js bytes and then the
     * current.json bytes.
     */
    private final File goodShell;
    private final File activeRelFile;
    /**
     * Empty means no installed release is active, so the bundled release applies.
     */
    private volatile String activeHotRelease = "";
    /**
     * Counts writeFile calls so the size sweep runs on every twelfth write, or on any write of 1
     * MiB or more.
     */
    private final AtomicInteger writes = new AtomicInteger();
    /**
     * One-shot pointer prefetch created by startPointer and taken, at most once, by takePointer.
     */
    private FutureTask<byte[]> firstPointer;

    /**
     * Order matters here: routes must exist before configureResources calls routes.configure, and
     * configureResources must run before scope is used to build hotDir and goodShell.
     */
    public CosCacheInterceptor(Context context, boolean legacy) {
        history = context.getSharedPreferences("hot-health12-film-app", Context.MODE_PRIVATE);
        assets = context.getApplicationContext().getAssets();
        legacyEs2017Mode = legacy;
        SharedPreferences routeState = context.getSharedPreferences("cos_routes_app", Context.MODE_PRIVATE);
        // Without a readable, valid cos-routing.json no routes exist, so construction fails with
        // IllegalStateException instead of leaving a half-built interceptor.
        try (InputStream source = assets.open("cos-routing.json")) {
            routes = new SignedFetcher(
                    new String(readAll(source), StandardCharsets.UTF_8),
                    routeState.getString("state", ""),
                    Health::fetch,
                    value -> routeState.edit().putString("state", value).commit(),
                    RemotePolicy.alternateKey());
            routes.setRouteHostSupplier(RemotePolicy::collectHosts);
            routes.setNoticeUrlSupplier(RemotePolicy::allNoticeUrls);
        } catch (Exception e) {
            throw new IllegalStateException("Invalid bundled COS bootstrap", e);
        }
        // A null resource source counts as success. A source whose fingerprint was marked bad, or
        // one that throws, returns false, and the last confirmed envelope is tried instead.
        if (!configureResources(RemotePolicy.prefs.getString("signed", ""))) {
            configureResources(history.getString("goodResources", ""));
        }

        // legacy mode assets
        try { String[] l = assets.list("cos_h5"); if (l != null) bundledH5Set.addAll(Arrays.asList(l)); } catch (Exception e) {}
        // HOT-mode assets (cos_h5_es2017)
        try { String[] l = assets.list("cos_h5_es2017"); if (l != null) bundledEs2017Set.addAll(Arrays.asList(l)); } catch (Exception e) {}
        // legacy shard assets
        try { String[] l = assets.list("cos_obj"); if (l != null) bundledObjSet.addAll(Arrays.asList(l)); } catch (Exception e) {}
        // Bundled release id (read from cos_h5_es2017/release.txt)
        String rel = "";
        // A missing release.txt leaves rel empty, so bundledReleaseId is "" and only installed
        // releases have ids.
        try {
            try (InputStream is = assets.open("cos_h5_es2017/release.txt")) {
                byte[] b = readAll(is);
                if (b != null) rel = new String(b, StandardCharsets.UTF_8).trim();
            }
        } catch (Exception e) {}
        bundledReleaseId = rel;

        File cache = context.getApplicationContext().getCacheDir();
        // Shard objects live in the app cache directory, so the system may clear them; every
        // reader checks existence and size first.
        diskObjDir = new File(cache, "cos_immutable_v1");
        if (!diskObjDir.exists()) diskObjDir.mkdirs();

        // HOT on-demand install: per-release directories plus an active release pointer file
        hotDir = new File(cache, "cos_hot_es2017_v1" + scope);
        goodShell = new File(cache, "wv51-boot" + scope);
        if (!hotDir.exists()) hotDir.mkdirs();
        activeRelFile = new File(hotDir, "active_release.txt");
        // The persisted active release is honored only when its directory still has a .ready
        // marker; otherwise activeHotRelease stays empty and the bundled release is used.
        if (activeRelFile.exists()) {
            byte[] b = readFile(activeRelFile);
            if (b != null) {
                String r = sanitizeId(new String(b, StandardCharsets.UTF_8).trim());
                if (!r.isEmpty() && new File(new File(hotDir, r), ".ready").exists()) {
                    activeHotRelease = r;
                }
            }
        }
        Log.i(TAG, "Ready: legacyEs2017=" + legacy + " bundledRel=" + bundledReleaseId
                + " activeHotRel=" + activeHotRelease + " bundledH5=" + bundledH5Set.size()
                + " bundledShards=" + bundledObjSet.size());
    }

    /**
     * Clears the stored pointer on every call and returns it only if nothing was confirmed or
     * restored, the release selected for it equals the one index.js served, and under 2000 ms have
     * passed. Example: captured at 10_000, release R selected and served, asked at 11_500, returns
     * the bytes; asked at 12_000, returns null. With no selection launchRelease is null, so the
     * result is always null.
     */
    private synchronized byte[] consumeLaunch() {
        byte[] out = launchPointer;
        launchPointer = null;
        return out == null || confirmed || restored || !served.equals(launchRelease)
                || SystemClock.elapsedRealtime() - launchAt >= 2000 ? null : out;
    }

    /** Returns the JS bridge object. */
    public Object bridge() {
        return jsBridge;
    }

    /**
     * JavaScript-visible API for HOT ES2017 client.
     */
    public final class HotCacheBridge {
        @JavascriptInterface public String clientRoutes() {
            // Returns RemotePolicy's exported route state for the page's own routing.
            return RemotePolicy.exportState();
        }

        @JavascriptInterface public String roomRelay() {
            return RelayEndpoint.primary();
        }

        @JavascriptInterface public void warmRelay() {
            LiveStreamInterceptor.warm();
        }
        @JavascriptInterface public String getActiveRelease() {
            // Falls back to bundledReleaseId, which may itself be empty.
            return activeHotRelease.isEmpty() ? bundledReleaseId : activeHotRelease;
        }

        @JavascriptInterface public boolean blocked(String rel) {
            // Only one blocked release per scope is remembered: the one the last legacy rollback
            // marked bad.
            return history.getString("bad" + scope, "").equals(rel);
        }

        @JavascriptInterface public boolean hasRelease(String rel) {
            // The bundled id counts only when the cos_h5_es2017 listing is not empty; any other id
            // needs a .ready marker in its directory.
            String r = sanitizeId(rel);
            if (r.isEmpty()) return false;
            if (r.equals(bundledReleaseId) && !bundledEs2017Set.isEmpty()) return true;
            return new File(new File(hotDir, r), ".ready").exists();
        }

        /** Sets the active release and persists it to the active release file. */
        @JavascriptInterface public void setActiveRelease(String rel) {
            // Accepts the bundled id or a committed directory. selectedLaunch ties a captured
            // launch pointer to this release so consumeLaunch can check it against what index.js
            // served.
            String r = sanitizeId(rel);
            if (r.isEmpty() || blocked(r)) return;
            if (r.equals(bundledReleaseId) || new File(new File(hotDir, r), ".ready").exists()) {
                activeHotRelease = r;
                selectedLaunch(r);
                writeFileDirect(activeRelFile, r.getBytes(StandardCharsets.UTF_8));
            }
        }

        /** Non-throwing file write helper for the JS installer; returns {@code true} iff file written. */
        @JavascriptInterface public boolean putFile(String rel, String name, String content) {
            // sanitizeId rejects '/' and a leading '.', so both the release and the file name are
            // single path segments and the file lands directly in hotDir/release.
            String r = sanitizeId(rel);
            String n = sanitizeId(name);
            if (r.isEmpty() || blocked(r) || n.isEmpty() || content == null) return false;
            // Only .js and .css files are accepted
            if (!n.endsWith(".js") && !n.endsWith(".css")) return false;
            try {
                File dir = new File(hotDir, r);
                if (!dir.exists()) dir.mkdirs();
                byte[] data = content.getBytes(StandardCharsets.UTF_8);
                return writeFileDirect(new File(dir, n), data);
            } catch (Exception e) {
                Log.w(TAG, "putFile err: " + e.getClass().getSimpleName());
                return false;
            }
        }

        /**
         * AES-GCM decrypt + optional gzip unwrap.
         * The AAD is the JSON array [1, aad, sha256 of the envelope].
         */
        @JavascriptInterface
        public String decryptCosEnvelope(String envelopeJson, String keyB64, String aad) {
            // Any failure, including a bad key, an authentication tag mismatch or invalid JSON, is
            // logged by exception class only and returns an empty string.
            try {
                JSONObject e = new JSONObject(envelopeJson);
                // An object without "ct" is returned unchanged, so plaintext JSON passes through
                // this call.
                if (!e.has("ct")) return envelopeJson; // plaintext passthrough

                byte[] key = Base64.decode(keyB64, Base64.DEFAULT);
                byte[] iv = Base64.decode(e.getString("iv"), Base64.DEFAULT);
                byte[] ct = Base64.decode(e.getString("ct"), Base64.DEFAULT);
                String sha = e.getString("sha256");
                // Backslashes and double quotes in aad and sha are escaped before being placed in
                // the JSON text; for aad "a" and sha "b" the bytes are [1,"a","b"]. GCM verifies
                // the tag only if these bytes match those used at encryption.
                String aadJson = "[1,\"" + aad.replace("\\", "\\\\").replace("\"", "\\\"")
                        + "\",\"" + sha.replace("\\", "\\\\").replace("\"", "\\\"") + "\"]";

                javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
                // GCMParameterSpec(128, iv) fixes a 128-bit authentication tag; the iv length
                // comes from the envelope.
                cipher.init(javax.crypto.Cipher.DECRYPT_MODE, new javax.crypto.spec.SecretKeySpec(key, "AES"),
                        new javax.crypto.spec.GCMParameterSpec(128, iv));
                cipher.updateAAD(aadJson.getBytes(StandardCharsets.UTF_8));
                byte[] plain = cipher.doFinal(ct);

                // If gzip magic present, unwrap
                if (plain.length >= 2 && (plain[0] & 0xFF) == 0x1F && (plain[1] & 0xFF) == 0x8B) {
                    try (java.util.zip.GZIPInputStream gin = new java.util.zip.GZIPInputStream(new ByteArrayInputStream(plain));
                         ByteArrayOutputStream bos = new ByteArrayOutputStream(plain.length * 2)) {
                        byte[] buf = new byte[4096];
                        int n;
                        while ((n = gin.read(buf)) != -1) bos.write(buf, 0, n);
                        plain = bos.toByteArray();
                    }
                }
                return new String(plain, StandardCharsets.UTF_8);
            } catch (Exception ex) {
                Log.w(TAG, "decryptCosEnvelope err: " + ex.getClass().getSimpleName());
                return "";
            }
        }

        /** Promote a fully staged hot release atomically. */
        @JavascriptInterface public boolean commitRelease(String rel) {
            // Steps run in order: the .ready marker first, then the active release file, then
            // memory and pruning. If the active file write fails, the release is still marked
            // ready and can be chosen later with setActiveRelease.
            String r = sanitizeId(rel);
            if (r.isEmpty()) return false;
            try {
                File dir = new File(hotDir, r);
                // Ready only after the entry JS exists.
                if (blocked(r) || new File(dir, "index.js").length() == 0L) return false;
                if (!writeFileDirect(new File(dir, ".ready"), new byte[]{'1'})) return false;
                if (!writeFileDirect(activeRelFile, r.getBytes(StandardCharsets.UTF_8))) return false;
                activeHotRelease = r;
                selectedLaunch(r);
                pruneOldHotReleases(r);
                Log.i(TAG, "Committed hot release: " + r);
                return true;
            } catch (Exception e) {
                Log.w(TAG, "commitRelease err: " + e.getClass().getSimpleName());
                return false;
            }
        }
    }

    /**
     * Keeps the two most recently modified release directories, plus the committed one, the served
     * one and the recorded good one wherever they fall. Example: with five directories, only the
     * three oldest are candidates for deletion.
     */
    private void pruneOldHotReleases(String keep) {
        try {
            File[] dirs = hotDir.listFiles(File::isDirectory);
            // active_release.txt is a plain file and is excluded by the isDirectory filter.
            if (dirs == null || dirs.length <= 2) return;
            Arrays.sort(dirs, Comparator.comparingLong(File::lastModified));
            for (int i = 0; i < dirs.length - 2; i++) {
                String name = dirs[i].getName();
                if (name.equals(keep) || name.equals(served)
                        || name.equals(history.getString("good" + scope, ""))) {
                    continue;
                }
                deleteRecursive(dirs[i]);
            }
        } catch (Exception e) {
            // Installation already committed; cleanup failure must not affect use.
        }
    }

    /**
     * Example: "1.2.3-rc" and "R_9" pass, ".ready", "a/b" and a 161-character id become "". Null
     * also gives "", and callers treat "" as rejection.
     */
    private static String sanitizeId(String r) {
        if (r == null) return "";
        // Letters, digits, '_', '-' and non-leading '.', at most 160 chars
        return r.matches("[A-Za-z0-9_-][A-Za-z0-9_.-]{0,159}") ? r : "";
    }

    /**
     * Depth-first so each directory is empty when deleted; failed deletes are ignored.
     */
    private static void deleteRecursive(File f) {
        if (f.isDirectory()) {
            File[] kids = f.listFiles();
            if (kids != null) for (File k : kids) deleteRecursive(k);
        }
        //noinspection ResultOfMethodCallIgnored
        f.delete();
    }

    /**
     * Returns null when the file cannot be opened or read.
     */
    private static byte[] readFile(File f) {
        try (FileInputStream fis = new FileInputStream(f)) { return readAll(fis); }
        catch (Exception e) { return null; }
    }

    /**
     * Returns null on any read error; callers check for null before use.
     */
    private static byte[] readAll(InputStream is) {
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream(16384)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) != -1) bos.write(buf, 0, n);
            return bos.toByteArray();
        } catch (Exception e) { return null; }
    }

    /**
     * Returning null lets the WebView load the request itself, which happens for non-GET,
     * non-HTTPS, unknown origins and unmanaged paths. Handled requests that fail get a 503 from
     * unavailable() instead of falling through.
     */
    public WebResourceResponse maybeIntercept(Uri url, String method) {
        if (url == null || !"GET".equalsIgnoreCase(method)) return null;
        String scheme = url.getScheme();
        if (!"https".equalsIgnoreCase(scheme)) return null;
        // The encoded authority keeps any explicit port, so origin matching sees host and port
        // together.
        String origin = "https://" + url.getEncodedAuthority();
        if (!routes.isKnownOrigin(origin)) return null;
        String raw = url.getEncodedPath();
        if (raw == null) return null;
        // Later checks use the mapped path, while network fetches use canonical, which keeps the
        // original query.
        String path = routes.mapPath(raw);
        if (!SignedFetcher.isManagedPath(path)) return null;
        // Keep query (for ?t=…&_hotraw=1 bypass)
        String query = url.getEncodedQuery();
        String canonical = query == null ? path : (path + "?" + query);

        // Raw fetch bypass: served straight from the network without caching or patching
        if ("1".equals(url.getQueryParameter("_hotraw"))) {
            byte[] b = routes.fetch(canonical);
            if (b == null) return unavailable();
            // Only the exact legacy form t=<digits>&_hotraw=1 on /film-app/current.json is
            // remembered; query cannot be null here because _hotraw was found in it.
            if (legacyEs2017Mode && "/film-app/current.json".equals(path) && query.matches("t=[0-9]+&_hotraw=1")) {
                rememberLaunch(b);
            }
            String ct = path.endsWith(".json") ? "application/json" :
                        path.endsWith(".css") ? "text/css" : "application/javascript";
            return buildNoStoreResponse(ct, b);
        }

        // /current.json — reuses a fresh launch pointer, else fetched from the network
        if (path.endsWith("/current.json")) {
            // In legacy mode the remembered launch pointer is tried first; in other mode b starts
            // as null.
            byte[] b = legacyEs2017Mode && "/film-app/current.json".equals(path)
                    ? consumeLaunch() : null;
            // A prefetch that failed with ExecutionException leaves b unchanged, so it falls
            // through to a normal fetch below.
            FutureTask<byte[]> ready = takePointer(canonical);
            if (ready != null) {
                try {
                    b = ready.get();
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                    return unavailable();
                } catch (ExecutionException exception) {
                }
            }
            // After rollback, serve the restored pointer.
            if (restored) b = bootPointer;
            else if (b == null || (ready != null
                    && !pointerOrigin.equals(routes.currentOrigin()))) {
                // Fetches when nothing is reusable, or when the prefetch came from an origin that
                // is no longer current.
                b = routes.fetch(canonical);
            } else {
                Log.i(TAG, "Reused launch pointer");
            }
            // Only the first pointer served before confirm or rollback becomes the boot snapshot;
            // later requests do not replace it.
            if (!legacyEs2017Mode && !restored && !confirmed && bootPointer == null) {
                bootPointer = b;
            }
            return b == null ? unavailable() : buildNoStoreResponse("application/json", b);
        }

        // /index.js
        if ("/film-app/index.js".equals(path)) {
            byte[] b;
            if (legacyEs2017Mode) {
                // The volatile field is read once so a concurrent setActiveRelease cannot change
                // the release between the check and the file read.
                String active = activeHotRelease;
                // served defaults to the bundled id and is replaced only when an installed
                // index.js was actually read.
                served = bundledReleaseId;
                if (!active.isEmpty() && !active.equals(bundledReleaseId)) {
                    File f = new File(new File(hotDir, active), "index.js");
                    b = f.exists() ? readFile(f) : null;
                    if (b != null) {
                        served = active;
                        return buildNoStoreResponse("application/javascript", b);
                    }
                }
                // Uses no-store so the WebView does not cache one release's entry script for the
                // next launch.
                if (bundledEs2017Set.contains("index.js"))
                    return openBundledAssetNoStore("cos_h5_es2017/index.js", "application/javascript");
            } else {
                // Start fetching the launch pointer while index.js loads.
                if (path.equals(canonical)) startPointer();
                // After rollback the snapshot is served without touching the network. A body of
                // 100 bytes or less is treated as unusable and falls back to the bundled shell.
                b = restored ? bootIndex : routes.fetch(canonical);
                // Records each fetched index.js until confirm or rollback, so the latest one
                // before confirm is what gets snapshotted.
                if (!restored && !confirmed) bootIndex = b;
                if (b != null && b.length > 100) {
                    return buildNoStoreResponse("application/javascript", b);
                }
                // Once remote resources are applied (independent), the bundled cos_h5 shell is
                // never used as a fallback.
                if (!independent && bundledH5Set.contains("index.js"))
                    return openBundledAssetNoStore("cos_h5/index.js", "application/javascript");
            }
            return unavailable();
        }

        // /h5/{rel}/(assets/)?*.(js|css) — on-demand release file cache
        int mHot = path.indexOf("/h5/");
        // Track active release from any h5 asset URL (covers assets/ chunks too)
        if (mHot > 0 && !legacyEs2017Mode) {
            // In non-legacy mode served follows the release id in any /film-app/apps/<id>/ URL
            // that has an h5 segment, so rollback and pruning see the release actually in use.
            String remoteRel = extractReleaseId(path);
            if (!remoteRel.isEmpty()) {
                served = remoteRel;
            }
        }
        // Only single-segment names after "/h5/", optionally under "assets/", are served locally.
        // Example: "/film-app/apps/R1/h5/assets/x.js" gives "x.js", while ".../h5/a/b.js" goes to
        // the network.
        if (mHot > 0 && (path.endsWith(".js") || path.endsWith(".css"))) {
            String after = path.substring(mHot + 4);
            if (after.startsWith("assets/")) after = after.substring(7);
            if (!after.contains("/")) {
                String ct = after.endsWith(".css") ? "text/css" : "application/javascript";
                if (legacyEs2017Mode) {
                    // 1) Disk release cache
                    String rel = extractReleaseId(path);
                    if (!rel.isEmpty()) {
                        // An installed file is served with immutable caching and passed through
                        // directoryAdapter, so installed chunks get the same patches as network
                        // ones.
                        File f = new File(new File(hotDir, rel), after);
                        if (f.exists()) {
                            byte[] b = readFile(f);
                            if (b != null) return buildBytesResponse(ct, directoryAdapter(path, b));
                        }
                    }
                    // 2) Bundled ES2017 asset
                    if (bundledEs2017Set.contains(after)) {
                        // openBundledAsset returns null on error, which hands the request back to
                        // the WebView instead of trying the network.
                        return openBundledAsset("cos_h5_es2017/" + after, ct);
                    }
                    // 3) Fall through to the network fetch below
                } else if (bundledH5Set.contains(after)) {
                    // Non-legacy mode serves matching cos_h5 files directly and never looks in
                    // hotDir.
                    return openBundledAsset("cos_h5/" + after, ct);
                }
            }
        }
        // /covers-movie/bg-aurora.jpg bundled
        if (path.endsWith("/covers-movie/bg-aurora.jpg") && bundledH5Set.contains("bg-aurora.jpg")) {
            // The background image is served from bundled assets only when present; otherwise the
            // generic network path below handles it.
            return openBundledAsset("cos_h5/bg-aurora.jpg", "image/jpeg");
        }

        // /gzip-v1/{sha}.json — shard
        if ((path.indexOf("/gzip-v1/") > 0 || path.startsWith("/film-app/app-objects/")) && path.endsWith(".json")) {
            // The last path segment is the object name and also the disk cache file name.
            String sub = path.substring(path.lastIndexOf('/') + 1);
            // Accepts 35 to 128 URL-safe characters before ".json", which rules out separators and
            // leading dots in the cache file name.
            if (sub.matches("[A-Za-z0-9_-]{35,128}[.]json")) {
                if (bundledObjSet.contains(sub))
                    return openBundledAsset("cos_obj/" + sub, "application/json");
                File f = new File(diskObjDir, sub);
                // Files of 16 bytes or less are treated as damaged and refetched.
                if (f.exists() && f.length() > 16) {
                    byte[] b = readFile(f);
                    if (b != null) return buildBytesResponse("application/json", b);
                }
                byte[] b = routes.fetch(canonical);
                if (b == null || b.length <= 16) return unavailable();
                // writeFile stores the object and may trim the cache; the response is built from
                // the in-memory bytes, so it does not depend on the write succeeding.
                writeFile(f, b);
                return buildBytesResponse("application/json", b);
            }
        }

        // The generic path guesses the MIME type from the name, overrides it for script, style and
        // JSON, and falls back to application/octet-stream.
        String mt = URLConnection.guessContentTypeFromName(path);
        if (path.endsWith(".js")) mt = "application/javascript";
        if (path.endsWith(".css")) mt = "text/css";
        if (path.endsWith(".json")) mt = "application/json";
        byte[] b = routes.fetch(canonical);
        if (b == null) return unavailable();
        // Network chunks are patched too, so the same names get the same changes whatever their
        // source.
        b = directoryAdapter(path, b);
        return buildNoStoreResponse(mt == null ? "application/octet-stream" : mt, b);
    }

    private static String extractReleaseId(String path) {
        // 15 is the length of "/film-app/apps/". Example: "/film-app/apps/R1/h5/x.js" gives "R1";
        // with no following '/', or an empty segment, the result is "".
        int start = path.indexOf("/film-app/apps/");
        if (start < 0) return "";
        start += 15;
        int end = path.indexOf('/', start);
        if (end <= start) return "";
        return sanitizeId(path.substring(start, end));
    }

    /**
     * Starts fetching the launch pointer as soon as the client shell has been
     * requested; /current.json may reuse it within two seconds.
     */
    private synchronized void startPointer() {
        // Runs only in non-legacy mode, before any confirm or rollback, and only once; a null
        // current origin skips the prefetch entirely.
        if (legacyEs2017Mode || restored || confirmed || pointerStart != 0) return;
        String current = routes.currentOrigin();
        if (current == null) return;
        pointerOrigin = current;
        pointerStart = SystemClock.elapsedRealtime();
        // The lambda captures current, so the fetch stays bound to the origin recorded in
        // pointerOrigin.
        firstPointer = new FutureTask<>(() -> routes.fetchCurrent(current));
        new Thread(firstPointer, "AppLaunchPointer").start();
    }

    private synchronized void rememberLaunch(byte[] bytes) {
        // Captures only before index.js has set served and for bodies up to 1 MiB. launchRelease
        // is reset, so a release must be selected again before consumeLaunch will return these
        // bytes.
        if (!confirmed && !restored && served.isEmpty() && bytes.length <= 1_048_576) {
            launchPointer = bytes;
            launchAt = SystemClock.elapsedRealtime();
            launchRelease = null;
        }
    }

    private synchronized void selectedLaunch(String release) {
        // Does nothing when no launch pointer is held, so a later selection cannot attach to a
        // pointer that was already consumed.
        if (launchPointer != null) launchRelease = release;
    }

    private synchronized FutureTask<byte[]> takePointer(String canonical) {
        FutureTask<byte[]> task = firstPointer;
        firstPointer = null;
        // Always clears the task, so at most one caller gets it. It is returned only for exactly
        // "/film-app/current.json" with no query, from an unchanged origin and within 2000 ms of
        // the prefetch start.
        return task == null || restored || confirmed || !pointerOrigin.equals(routes.currentOrigin())
                || !"/film-app/current.json".equals(canonical)
                || SystemClock.elapsedRealtime() - pointerStart >= 2_000 ? null : task;
    }

    private static WebResourceResponse unavailable() {
        Map<String, String> h = new HashMap<>();
        h.put("Cache-Control", "no-store");
        h.put("Access-Control-Allow-Origin", "*");
        // An empty 503 with no-store, so the failure is not cached and cross-origin scripts can
        // read the status.
        return new WebResourceResponse("text/plain", "UTF-8", 503, "Unavailable", h,
                new ByteArrayInputStream(new byte[0]));
    }

    /**
     * Returns false once confirm has run. Non-legacy mode swaps in the goodShell snapshot once per
     * instance; legacy mode marks the served release bad and switches the active release back to
     * the good or bundled one.
     */
    boolean rollback() {
        if (confirmed) return false;
        if (!legacyEs2017Mode) {
            try {
                // Only one rollback generation is kept.
                if (restored || !goodShell.isFile() || goodShell.length() > 2_097_156L) return false;
                byte[] bytes = readFile(goodShell);
                int indexLength = ByteBuffer.wrap(bytes).getInt();
                // Example: 1000 bytes with header 600 gives index bytes 4..604 and pointer bytes
                // 604..1000. The check also requires at least one pointer byte and an index of at
                // least 100 bytes.
                if (indexLength < 100 || indexLength + 4 >= bytes.length) return false;
                byte[] oldIndex = Arrays.copyOfRange(bytes, 4, indexLength + 4);
                byte[] oldPointer = Arrays.copyOfRange(bytes, indexLength + 4, bytes.length);
                // A snapshot equal to the current boot files gives nothing to roll back to.
                if (Arrays.equals(oldIndex, bootIndex) && Arrays.equals(oldPointer, bootPointer)) return false;
                bootIndex = oldIndex;
                bootPointer = oldPointer;
                restored = true;
                return true;
            } catch (Exception exception) {
                return false;
            }
        }
        // With nothing installed being served there is nothing to roll back from.
        if (served.isEmpty() || served.equals(bundledReleaseId)) return false;
        String good = history.getString("good" + scope, "");
        // The recorded good release is used only if it differs from the failing one and is still
        // committed; otherwise the bundled id is chosen.
        if (good.equals(served) || good.isEmpty()
                || !new File(new File(hotDir, good), ".ready").isFile()) {
            good = bundledReleaseId;
        }
        // Marking the release bad makes blocked() reject it in setActiveRelease, putFile and
        // commitRelease.
        history.edit().putString("bad" + scope, served).apply();
        activeHotRelease = good;
        writeFileDirect(activeRelFile, good.getBytes(StandardCharsets.UTF_8));
        return true;
    }

    boolean rejectResources() {
        // Only applied remote resources that were never confirmed as good can be rejected.
        if (confirmed || !independent || appEnvelope.equals(history.getString("goodResources", ""))) {
            return false;
        }
        // commit() is synchronous, so the bad marker is on disk before the caller goes on; on the
        // next start configureResources skips this fingerprint.
        history.edit().putString("badResources", resourceId).commit();
        return true;
    }

    String release() {
        return served.isEmpty() ? bundledReleaseId : served;
    }

    private boolean configureResources(String envelope) {
        try {
            // Any exception, from loading, fingerprinting or routes.configure, returns false so
            // the constructor tries the good envelope.
            JSONObject source = RemotePolicy.loadApkResources(envelope);
            if (source == null) return true;

            // The id is the fingerprint of the parsed JSON's text form, so the same source gives
            // the same id and the same scope.
            String id = fingerprint(source.toString().getBytes(StandardCharsets.UTF_8));
            // Resources already marked bad are not applied again.
            if (id.equals(history.getString("badResources", ""))) return false;
            routes.configure(source);
            appEnvelope = envelope;
            resourceId = id;
            // A new scope gives these resources their own hot directory, shell snapshot and
            // good/bad keys, keeping them apart from the bundled "-film-app" state.
            scope = "-film-app-" + id;
            independent = true;
            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    static String fingerprint(byte[] bytes) throws Exception {
        // SHA-256 gives 32 bytes, which URL-safe Base64 without padding writes as 43 characters.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        return Base64.encodeToString(digest.digest(bytes), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    void confirm() {
        // Setting confirmed first stops further launch-pointer, prefetch and boot-buffer capture,
        // and consumeLaunch then drops any held pointer.
        confirmed = true;
        consumeLaunch();
        if (independent && !appEnvelope.isEmpty()) {
            history.edit().putString("goodResources", appEnvelope).apply();
        }
        // Records the release index.js served in legacy mode as the good one; rollback falls back
        // to it.
        if (legacyEs2017Mode && !served.isEmpty()) {
            history.edit().putString("good" + scope, served).apply();
        }
        if (!legacyEs2017Mode && !restored) {
            byte[] index = bootIndex;
            byte[] pointer = bootPointer;
            // The snapshot is written off the calling thread only when both buffers exist and
            // total under 2_097_152 bytes; a snapshot restored by rollback is never written back.
            if (index != null && pointer != null && index.length + pointer.length < 2_097_152) {
                RemotePolicy.executor.execute(() -> {
                    try {
                        ByteArrayOutputStream output = new ByteArrayOutputStream();
                        DataOutputStream data = new DataOutputStream(output);
                        data.writeInt(index.length);
                        data.write(index);
                        data.write(pointer);
                        writeFileDirect(goodShell, output.toByteArray());
                    } catch (Exception ignored) {
                    }
                });
            }
            // The executor task keeps its own references, so the fields can be cleared right away
            // to free the buffers.
            bootIndex = null;
            bootPointer = null;
        }
    }

    private static WebResourceResponse buildBytesResponse(String ct, byte[] bytes) {
        Map<String, String> h = new HashMap<>();
        h.put("Access-Control-Allow-Origin", "*");
        h.put("Timing-Allow-Origin", "*");
        // Long-lived immutable caching lets the WebView keep patched or content-addressed bodies
        // without asking again.
        h.put("Cache-Control", "public, max-age=31536000, immutable");
        h.put("Content-Length", String.valueOf(bytes.length));
        return new WebResourceResponse(ct, "UTF-8", 200, "OK", h, new ByteArrayInputStream(bytes));
    }

    private static WebResourceResponse buildNoStoreResponse(String ct, byte[] bytes) {
        Map<String, String> h = new HashMap<>();
        h.put("Access-Control-Allow-Origin", "*");
        h.put("Cache-Control", "no-store");
        h.put("Content-Length", String.valueOf(bytes.length));
        return new WebResourceResponse(ct, "UTF-8", 200, "OK", h, new ByteArrayInputStream(bytes));
    }

    /**
     * Returns null on any failure, so the WebView loads the URL itself. Unpatched assets are
     * streamed from the asset manager; those adaptAsset selects are read fully and run through
     * directoryAdapter first.
     */
    private WebResourceResponse openBundledAsset(String name, String mt) {
        try {
            InputStream in = assets.open(name);
            if  (adaptAsset(name)) {
                byte[] raw = readAll(in);
                if (in != null) in.close();
                in = new ByteArrayInputStream(directoryAdapter(name, raw));
            }
            Map<String, String> h = new HashMap<>();
            h.put("Access-Control-Allow-Origin", "*");
            h.put("Timing-Allow-Origin", "*");
            h.put("Cache-Control", "public, max-age=31536000, immutable");
            return new WebResourceResponse(mt, "UTF-8", 200, "OK", h, in);
        } catch (Exception e) { return null; }
    }

    /**
     * Streams the asset unpatched with no-store, as used for the index.js shells.
     */
    private WebResourceResponse openBundledAssetNoStore(String name, String mt) {
        try {
            InputStream in = assets.open(name);
            Map<String, String> h = new HashMap<>();
            h.put("Access-Control-Allow-Origin", "*");
            h.put("Cache-Control", "no-store");
            return new WebResourceResponse(mt, "UTF-8", 200, "OK", h, in);
        } catch (Exception e) { return null; }
    }

    /**
     * Stores the object, then on some writes sums the cache. Example: writes counts 0, 1, …; the
     * sweep runs when the old value is a multiple of 12, or always for a body of 1 MiB or more.
     */
    private void writeFile(File f, byte[] b) {
        writeFileDirect(f, b);
        try {
            if (b.length < 1_048_576 && writes.getAndIncrement() % 12 != 0) return;
            File[] all = diskObjDir.listFiles();
            if (all == null) return;
            long total = 0;
            for (File x : all) total += x.length();
            // Trimming starts only above 64 MiB or 260 files. It deletes oldest-first down to 48
            // MiB and 210 files, skipping the file just written and anything not ending in
            // ".json", such as .tmp leftovers.
            if (total <= 64L * 1024 * 1024 && all.length <= 260) return;
            Arrays.sort(all, Comparator.comparingLong(File::lastModified));
            int count = all.length;
            for (File old : all) {
                if (total <= 48L * 1024 * 1024 && count <= 210) break;
                if (old.equals(f) || !old.getName().endsWith(".json")) continue;
                long size = old.length();
                if (old.delete()) {
                    total -= size;
                    count--;
                }
            }
        } catch (Exception e) {}
    }

    static byte[] directoryAdapter(String name, byte[] data) {
        // Patches known app chunks; each patch applies only when all of its
        // anchors are found, otherwise the data is returned unchanged.
        if (data == null ||
                !adaptAsset(name)) return data;
        // This chunk name is fixed, so only that exact build is patched here, and other names go
        // on to the later checks.
        if (name.endsWith("/useAuthorizedVideo-Cp79FBpP.js")) {
            String s = new String(data, StandardCharsets.UTF_8);
            String mount = "function q(e,n,a,t){";
            String expiry = "Number(r.expiresAt)-Number(r.serverTime)>6000";
            String session = "s=e,h.value=!0";
            String access = "u.has(e.kind,e.id)";
            String renew = "q(r,n,a,(o==null?void 0:o.currentTime)||0)";
            // Every anchor must be present, the two call sites must occur exactly once so each
            // replace touches one place, and the absence of __wv51Renew keeps an already patched
            // body from being patched twice.
            if (s.contains(mount) && s.contains("Y=e.url") && s.contains(session)
                    && s.contains(access)
                    && s.indexOf(renew) >= 0 && s.indexOf(renew) == s.lastIndexOf(renew)
                    && s.indexOf("l.start(e.url,t,R)") >= 0
                    && s.indexOf("l.start(e.url,t,R)") == s.lastIndexOf("l.start(e.url,t,R)")
                    && !s.contains("__wv51Renew")) {
                // Inserts a renewal branch ahead of the existing q(...) call and adds a
                // drama-watch argument after l.start(...); both new branches run only when the
                // page defines the window hook they call.
                s = s.replace(renew, "if((n.kind==='home'||n.kind==='drama')&&r.mode==='paid'&&Y&&Y!==r.url&&l.getVod&&"
                                + "window.__wv51Renew&&" + expiry + "){const prior=Y,at=Date.now(),active=()=>a===f&&s===n&&"
                                + "m.value===n&&i.value===o&&Y===prior&&!document.hidden&&!v.value&&h.value&&"
                                + "!u.open&&u.has(n.kind,n.id);const updated=await window.__wv51Renew(l.getVod,o,"
                                + "prior,r.url,active);if(a!==f||s!==n||Y!==prior||document.hidden||v.value)return;"
                                + "if(!u.has(n.kind,n.id)){b();return}if(updated)Y=r.url;q({...r,"
                                + "serverTime:Number(r.serverTime)+Math.max(0,Date.now()-at)},n,a,"
                                + "(o==null?void 0:o.currentTime)||0);return}" + renew)
                        .replace("l.start(e.url,t,R)", "l.start(e.url,t,R)"
                                + ",n.kind==='drama'&&window.__wv51DramaWatch&&"
                                + "window.__wv51DramaWatch(o,()=>a===f&&s===n&&m.value===n&&"
                                + "i.value===o&&Y===e.url&&"
                                + "h.value&&!v.value&&!u.open&&u.has(n.kind,n.id)&&"
                                + "$-Date.now()>6000,pos=>l.start(e.url,pos,R))");
                return s.getBytes(StandardCharsets.UTF_8);
            }
            return data;
        }
        // Chunks other than the one above go through RoomAdapter first, and the later checks work
        // on its result.
        data = RoomAdapter.apply(name, data);
        // Mount chunks of 700_000 bytes or more are returned without these patches.
        if (name.matches(".*/mount-[A-Za-z0-9_-]+[.]js") && data.length < 700_000) {
            String s = new String(data, StandardCharsets.UTF_8);
            if (s.contains(".relayOptions") && s.contains("maxBufferLength:12")
                    && !s.contains("__wv51Live")) {
                Matcher m = PLAYER.matcher(s);
                // Patches only when PLAYER matches exactly once; zero or several matches leave the
                // chunk unchanged.
                if (m.find() && !m.find()) {
                    // $0 is the whole loadSource/attachMedia match, so the hook call is put in
                    // front of it with the player, media and source arguments.
                    String r = m.replaceFirst("(window.__wv51Live&&window.__wv51Live($1,$3,$2)),$0");
                    // This extra change applies to one fixed build and only when both of its
                    // anchors are present; it exposes the current player object through getVod.
                    if (name.endsWith("/mount-9HYPUx3E.js")
                            && r.contains("const j=new X({...se(o,s),maxBufferLength:12")
                            && r.contains("r=j;let le=0,ye=0")) {
                        String end = "return{start:z,onMeta:k,onError:E,stop:m,pauseLoad:q,"
                                + "resumeLoad:I,warm:C}";
                        if (r.indexOf(end) >= 0 && r.indexOf(end) == r.lastIndexOf(end))
                            r = r.replace(end, end.replace("start:z",
                                    "start:z,getVod:()=>r"));
                    }
                    String eventRequest = "zw=(e,t)=>Ug(\"live\",e.id,{trialSessionId:t,viewer:Ag})";
                    // Replaced only when the request expression occurs exactly once; the new third
                    // argument adds entry51 only when it is exactly true.
                    if (r.indexOf(eventRequest) >= 0
                            && r.indexOf(eventRequest) == r.lastIndexOf(eventRequest))
                        r = r.replace(eventRequest, "zw=(e,t,join)=>Ug(\"live\",e.id,"
                                + "{trialSessionId:t,viewer:Ag,entry51:join===true?'join-v1':void 0})");
                    // Route history thumbnails through window.__wvRooms.historyThumb when present.
                    String coverImg = "\"apc-thumb\",\"k-\"+Y.kind])},[Y.cover?(R(),H(\"img\",{";
                    String coverProps = "key:0,\"data-cover\":Y.cover,src:Y.cover,alt:\"\",loading:\"lazy\"";
                    String coverMarker = coverImg + coverProps;
                    // Split with limit -1 yields three parts exactly when the marker occurs twice;
                    // only then are both occurrences replaced.
                    String[] parts = r.split(Pattern.quote(coverMarker), -1);
                    if (parts.length == 3) {
                        r = r.replace(coverMarker, coverImg +
                                "key:0,...(window.__wvRooms&&window.__wvRooms.historyThumb?window.__wvRooms.historyThumb(Y.cover):{\"data-cover\":Y.cover,src:Y.cover}),alt:\"\",loading:\"lazy\"");
                    }
                    // warmPlayer runs only on mount chunks that took the player patch.
                    r = warmPlayer(r);
                    return r.getBytes(StandardCharsets.UTF_8);
                }
            }
            return data;
        }
        // LiveRoom chunks of 180_000 bytes or more are returned without these patches.
        if (name.matches(".*/LiveRoom-[A-Za-z0-9_-]+[.]js") && data.length < 180_000) {
            String s = new String(data, StandardCharsets.UTF_8);
            if (s.contains("ac as Je") && s.contains("if(S||g&&(!M||M.consumed))")
                    && s.contains("ee(P,B,H,\"trial\")")
                    && s.contains("function re(B,D,H)") && s.contains("M.paused=!0")) {
                // Take over a trial session already granted on entry instead of starting a new one.
                String old = "const x=await Je(B);if(!E(H))return;if(x.mode!==\"paid\"";
                // Only a single occurrence is replaced. The patched code adopts the entry trial
                // when the id it returns matches, and otherwise continues into the original code.
                if (s.indexOf(old) >= 0 && s.indexOf(old) == s.lastIndexOf(old)) {
                    s = s.replace(old, "const x=await Je(B,void 0,!M&&!g&&!S&&"
                            + "/^hk_live_[0-9]+$/.test(K));"
                            + "if(x.mode==='trial'&&x.url&&x.entryTrial51&&"
                            + "x.trialSessionId===x.entryTrial51.trialSessionId){"
                            + "const q=x.entryTrial51;M={id:q.trialSessionId,paused:false,"
                            + "consumed:false,remaining:q.remainingSeconds};g=true;"
                            + "k.value=M.remaining;$=performance.now()+Math.max(0,"
                            + "Math.min(q.expiresAt-q.serverTime,x.remainingSeconds*1000));"
                            + "if(!E(H)||U()){await W();return}l.value='trial';j(H);"
                            + "if(l.value==='trial')ee(x,B,H,'trial');return}"
                            + "if(!E(H))return;if(x.mode!==\"paid\"");
                    data = s.getBytes(StandardCharsets.UTF_8);
                }
            }
            // On Chrome 64-85 use the reduced effects scale and throttle the effects frame loop.
            String site = "ge=e<=2||t<=4?.6:1";
            String render = "function Q(p){v=-1;try{he(p)}";
            String loop = "v=A.length||k.length?requestAnimationFrame(Q):0";
            // The effects patch runs on s, which already holds the trial patch if that applied, so
            // both changes end up in data.
            if (s.contains(site) && s.contains(render)
                    && s.contains(loop) && s.contains("gfx-cv")
                    && s.contains("const j=(p-G)/1e3")) {
                s = s.replace(site, "ge=wvLiteFx||e<=2||t<=4?.6:1")
                    .replace(render, "function Q(p){if(wvLiteFx&&p-G<28){"
                        + "v=requestAnimationFrame(Q);return}v=-1;try{he(p)}")
                    .concat("\n;var wvLiteFx=/Chrome\\/(?:6[4-9]|7[0-9]|8[0-5])\\./.test"
                        + "(navigator.userAgent);\n");
                data = s.getBytes(StandardCharsets.UTF_8);
            }
            return data;
        }
        // Cover-image chunks of 50_000 bytes or more are left unchanged.
        if (name.matches(".*/cover-images-[A-Za-z0-9_-]+[.]js") && data.length < 50_000) {
            String s = new String(data, StandardCharsets.UTF_8);
            String sizeGate = "P<4&&E.length;){const e=Array.from(p)";
            String immediate = "K=e=>e.warm?3:de(e.el)";
            String observer = "R&&!e.closest(\"[data-feed-card]\")?R.observe(e):F(a)";
            if (s.contains(sizeGate) && s.contains(immediate) && s.contains(observer)) {
                // This extra condition is replaced only when its own anchors are present; the
                // load-limit and observer changes below need only the first three anchors.
                if (s.contains("||!W(l)||!e);if(t<0)break;") && s.contains("startedSpeculative")
                        && s.contains("desc:")) {
                    s = s.replace("||!W(l)||!e);if(t<0)break;",
                            "||!W(l)||!e||(P<3&&l.desc&&/^https:\\/\\/[^/]+\\/v1\\/image\\/"
                                + "room-[0-9]+-snapshot$/.test(l.desc.url)));if(t<0)break;");
                }
                // Allow up to six loads, past four only while a visible card still needs one.
                s = s.replace(sizeGate,
                        "P<6&&E.length;){if(P>=4&&!Array.from(E[0].consumers).some(v=>!v.warm&&"
                            + "K(v)<2&&v.el.closest('.lvcard,.apc-wrap')))break;const e=Array.from(p)")
                    .replace(observer, "R&&(!e.closest('[data-feed-card]')||!de(e))?R.observe(e):F(a)");
                data = s.getBytes(StandardCharsets.UTF_8);
            }
        }
        return data;
    }

    // Player source/media attachment and the lazy HLS chunk import in the mount bundle.
    private static final Pattern PLAYER = Pattern.compile(
            "([\\w$]+)\\.loadSource\\(([\\w$]+)\\),\\1\\.attachMedia\\(([\\w$]+)\\)");
    /**
     * Captures the relative path of the lazily imported hls.light chunk used by warmPlayer.
     */
    private static final Pattern HLS_IMPORT = Pattern.compile(
            "import\\(\"(\\./hls\\.light-[A-Za-z0-9_-]+\\.js)\"\\)");

    /**
     * Decides both which names directoryAdapter may patch and which bundled assets
     * openBundledAsset must buffer before serving.
     */
    private static boolean adaptAsset(String name) {
        return name.endsWith("/useAuthorizedVideo-Cp79FBpP.js")
                || name.contains("/LiveView-")
                || name.contains("/LiveRoom-")
                || name.contains("/liveRelay-")
                || name.contains("/relay-live-")
                || name.contains("/mount-")
                || name.contains("/cover-images-");
    }

    // Appends click handlers that preload the HLS chunk (and warm the relay) on live card activation.
    private static String warmPlayer(String s) {
        // Without an hls.light import in the chunk, the text is returned unchanged.
        Matcher h = HLS_IMPORT.matcher(s);
        if (!h.find()) return s;
        return s + "\n;(()=>{function warm(e){if(!e.target.closest||"
                + "!e.target.closest('.lvcard[data-feed-card]:not(.sk)'))return;"
                + "const bridge=window.__51HotCache;if(bridge&&bridge.warmRelay)bridge.warmRelay();"
                + "import('" + h.group(1) + "').catch(()=>{});}"
                + "document.addEventListener('click',warm,true);"
                + "document.addEventListener('click',e=>{if(e.target.closest&&"
                + "e.target.closest('.mv-n-live')&&!document.hidden&&"
                + "!(navigator.connection||{}).saveData){import('"
                + h.group(1) + "').catch(()=>{});}},true)})();\n";
    }

    /**
     * Writes to a ".tmp" sibling, then renames it over the target, so readers see the old or the
     * new file and not a partial one. The static lock serializes all writes across instances, and
     * any failure returns false.
     */
    private static synchronized boolean writeFileDirect(File f, byte[] b) {
        try {
            File tmp = new File(f.getParentFile(), f.getName() + ".tmp");
            try (FileOutputStream fos = new FileOutputStream(tmp)) { fos.write(b); }
            return tmp.renameTo(f);
        } catch (Exception e) { return false; }
    }
}
