/*
 * Holds the app's remote configuration: a signed policy and a signed notice, both checked by
 * SignedFetcher.parseWithFallback against a key from the bundled routing asset or a stored alternate key.
 * init loads the asset and replays the saved policy and notice. probeAll fetches notices from the
 * notice URLs, while probeServers asks the API hosts directly; both feed applyNotice and
 * applyPolicy. Accepted values go into volatile static fields that are read without locks, and the
 * methods that change them are synchronized. collectHosts and allNoticeUrls turn that state into
 * ordered host and notice URL lists.
 */
package local.test.fiftyone.webview;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class RemotePolicy {
    /**
     * Fallback API hosts; always part of collectHosts, and used by apiHosts when neither the
     * policy nor a notice gives hosts.
     */
    static final String[] defaultApiHosts = {"api-primary.example", "api-backup.example"};
    /**
     * Last accepted policy; it starts empty, so its revision reads as 0 until a policy is applied.
     */
    private static volatile JSONObject policy = new JSONObject();
    private static volatile String[] notices = new String[0];
    private static volatile String[] appApiHosts = new String[0];
    private static volatile String[] noticeUrls = new String[0];
    private static volatile String[] promoDomains = new String[0];
    private static volatile String promoApkVersion = "";
    /**
     * Serial of the last notice applied in this process; a new notice must not go below it.
     */
    private static volatile long maxNoticeSerial;
    /**
     * Public key from the routing asset; stays null if the asset cannot be read.
     */
    private static String trust;
    static SharedPreferences prefs;
    /**
     * System.nanoTime deadline until which probeAll returns the cached probeWorked.
     */
    private static volatile long probeAt;
    private static volatile boolean probeWorked;
    private static final Object probeLock = new Object();
    /**
     * Two worker threads shared by background callers such as UpdateJob.
     */
    static final ExecutorService executor = Executors.newFixedThreadPool(2);

    /**
     * Runs once per process because prefs is set first. Any error while reading the asset or
     * replaying saved data is ignored, and later calls still return at once.
     */
    static synchronized void init(Context context) {
        if (prefs != null) return;
        prefs = context.getSharedPreferences("android-policy", Context.MODE_PRIVATE);
        try (InputStream input = context.getAssets().open("cos-routing.json")) {
            // The asset is read with a 64 KiB cap.
            JSONObject routing = new JSONObject(readLimited(input, 65536));
            trust = routing.getString("publicKey");
            notices = toStringArray(routing.optJSONArray("notices"));
            String saved = prefs.getString("signed", "");
            // save=false replays the stored policy without writing it again; startup=true lets an
            // expired saved notice apply and skips the policy sync.
            if (!saved.isEmpty()) applyPolicy(saved, false);
            String savedNotice = prefs.getString("notice", "");
            if (!savedNotice.isEmpty()) applyNotice(savedNotice, true);
        } catch (Exception ignored) { }
    }

    /**
     * Rejects a policy with the wrong scope or a revision below max(1, current). An equal revision
     * is accepted, so the same document can be applied again. When saving, a nextKey becomes the
     * alternate key. Without one, the alternate is dropped only if the document also verifies with
     * the bundled key alone.
     */
    static synchronized void applyPolicy(String signed, boolean save) throws Exception {
        JSONObject parsed = SignedFetcher.parseWithFallback(signed, trust, alternateKey());
        if (!"51-android-policy-v1".equals(parsed.getString("scope")) ||
                parsed.getLong("revision") < Math.max(1, policy.optLong("revision")))
            throw new SecurityException();
        if (save) {
            SharedPreferences.Editor editor = prefs.edit().putString("signed", signed);
            String nextKey = parsed.optString("nextKey");
            if (!nextKey.isEmpty()) {
                editor.putString("alternate", nextKey);
            } else {
                try {
                    SignedFetcher.parseWithFallback(signed, trust, "");
                    editor.remove("alternate");
                } catch (Exception ignored) { }
            }
            // The in-memory policy is replaced only after the disk write succeeds, so memory and
            // storage stay in step.
            if (!editor.commit()) throw new IOException();
        }
        policy = parsed;
        // Relays come from the policy just accepted.
        RelayEndpoint.configure(getStringArray("relays"));
    }

    /**
     * Builds a JSON summary of the current host state. 'dynamic' is true when the policy or a
     * notice supplied API hosts; any JSON error returns '{}'.
     */
    static String exportState() {
        try {
            return new JSONObject()
                    .put("apis", new JSONArray(collectHosts()))
                    .put("promoDomains", new JSONArray(Arrays.asList(promoDomains)))
                    .put("promoApkVersion", promoApkVersion)
                    .put("noticeSerial", maxNoticeSerial)
                    .put("appApiHosts", new JSONArray(Arrays.asList(appApiHosts)))
                    .put("dynamic", getStringArray("apis").length > 0 ||
                            appApiHosts.length > 0)
                    .put("revision", policy.optLong("revision"))
                    .toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    /**
     * Returns false for a notice that fails a check, and throws on a bad signature or a missing
     * required field. Times are in seconds: issued may be at most 300 s ahead of the clock, and
     * the lifetime at most 172800 s (48 h). The serial must be positive and not below the
     * in-memory or the stored serial, so the same notice can be applied again.
     */
    static synchronized boolean applyNotice(String signed, boolean startup) throws Exception {
        JSONObject parsed = SignedFetcher.parseWithFallback(signed, trust, alternateKey());
        long issuedAt = parsed.getLong("issued");
        long expiresAt = parsed.getLong("expires");
        long nowSeconds = System.currentTimeMillis() / 1000;
        long serial = parsed.getLong("serial");
        if (!"51-android-notice-v1".equals(parsed.getString("scope")) || issuedAt <= 0 ||
                issuedAt > nowSeconds + 300 || expiresAt <= issuedAt ||
                expiresAt - issuedAt > 172800 || (!startup && expiresAt <= nowSeconds) ||
                serial <= 0 || serial < Math.max(maxNoticeSerial,
                        prefs.getLong("noticeSerial", 0)))
            return false;
        // A missing appEntryPrefix defaults to the accepted value.
        if (!"film-app".equals(parsed.optString("appEntryPrefix", "film-app")))
            return false;
        // Uses apiHosts when appApiHosts is absent or empty; toStringArray rejects more than 10
        // entries in either.
        JSONArray apps = parsed.optJSONArray("appApiHosts");
        String[] appHosts = toStringArray(apps == null || apps.length() <= 0 ?
                parsed.getJSONArray("apiHosts") : apps);
        for (String host : appHosts) {
            // Only lower-case dotted names with at least two labels pass; for example 'a.b' passes
            // and 'localhost' fails.
            if (host.length() > 253 || !host.matches("[a-z0-9-]+(?:\\.[a-z0-9-]+)+"))
                return false;
        }
        // Without noticeUrls, the current list is kept.
        String[] urls = noticeUrls;
        if (parsed.has("noticeUrls")) {
            urls = toStringArray(parsed.getJSONArray("noticeUrls"));
            if (urls.length < 1 || urls.length > 2) return false;
            for (String url : urls) {
                if (url.length() > 255 || !url.matches("https://[a-z0-9][a-z0-9-]{1,62}" +
                        "-[0-9]{5,20}\\.cos\\.[a-z]{2}-[a-z0-9-]{2,40}\\.myqcloud\\.com" +
                        "/film-h5/notice\\.json")) return false;
            }
            if (urls.length == 2 && urls[0].equals(urls[1])) return false;
        }
        JSONObject serverPolicy = parsed.getJSONObject("policy");
        // A live notice also carries the policy. A signed one is applied when its text differs
        // from the saved one. An unsigned one rejects the notice unless it says configured=false
        // and no signed policy has been accepted yet.
        if (!startup) {
            if (serverPolicy.has("signature")) {
                if (!serverPolicy.toString().equals(prefs.getString("signed", "")))
                    applyPolicy(serverPolicy.toString(), true);
            } else if (serverPolicy.optBoolean("configured", true) ||
                    policy.has("revision")) return false;
            // Serial and notice text are saved only when the serial changes; a failed commit
            // rejects the notice before the notice fields below change.
            if (serial != maxNoticeSerial && !prefs.edit()
                    .putLong("noticeSerial", serial)
                    .putString("notice", signed).commit()) return false;
        }
        noticeUrls = urls;
        maxNoticeSerial = serial;
        JSONArray domainArray = parsed.optJSONArray("promoDomains");
        List<String> domains = new ArrayList<>();
        if (domainArray != null) {
            // Reads at most 32 entries and skips any that do not match, whereas a bad app host
            // rejects the whole notice.
            for (int i = 0; i < domainArray.length() && i < 32; i++) {
                String domain = domainArray.optString(i, "");
                if (domain.matches("https://[A-Za-z0-9.-]+(:[0-9]{1,5})?/?")) domains.add(domain);
            }
        }
        promoDomains = domains.toArray(new String[0]);
        promoApkVersion = parsed.optString("promoApkVersion", "");
        appApiHosts = appHosts;
        return true;
    }

    // Result is cached for 30 s after success and 4 s after failure unless forced.
    static boolean probeAll(boolean force) {
        // probeLock makes concurrent callers wait and then reuse the fresh result. Notice URLs are
        // tried in allNoticeUrls order and the first accepted notice ends the loop. Notices are
        // applied as live here, so expired ones are refused.
        synchronized (probeLock) {
            // Comparing by difference keeps the deadline test correct if nanoTime wraps.
            if (!force && probeAt - System.nanoTime() > 0) return probeWorked;
            boolean updated = false;
            for (String url : allNoticeUrls()) {
                try {
                    byte[] signed = SignedFetcher.download(url, SignedFetcher.MAX_NOTICE_BYTES);
                    // The 'android' object of the fetched document is the signed notice.
                    if (signed != null && applyNotice(
                            new JSONObject(new String(signed, StandardCharsets.UTF_8))
                                    .getJSONObject("android").toString(), false)) {
                        updated = true;
                        break;
                    }
                } catch (Exception ignored) { }
            }
            probeAt = System.nanoTime() + (updated ? 30_000_000_000L : 4_000_000_000L);
            return probeWorked = updated;
        }
    }

    /**
     * A null payload forces a notice probe and succeeds if a notice was applied; otherwise it
     * falls through to the API hosts. With a payload, probeAll still runs without force, but its
     * result is ignored and probeServers decides.
     */
    static boolean checkReachable(JSONObject payload) {
        boolean probed = probeAll(payload == null);
        if (payload == null && probed) return true;
        return probeServers(payload);
    }

    /**
     * Tries hosts in collectHosts order and returns true at the first that answers 200 with usable
     * data. With no payload it GETs the policy endpoint, applies any notice inside, then applies
     * the signed policy; an unsigned answer is skipped unless it is configured=false before any
     * policy was accepted. With a payload it POSTs to the health endpoint and needs data.ok. Any
     * exception moves on to the next host.
     */
    private static boolean probeServers(JSONObject payload) {
        for (String host : collectHosts()) {
            HttpURLConnection connection = null;
            try {
                connection = openConnection("https://" + host + "/api/v1/app/" +
                        (payload == null ? "policy" : "health"));
                if (payload != null) {
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream output = connection.getOutputStream()) {
                        output.write(payload.toString().getBytes(StandardCharsets.UTF_8));
                    }
                }
                if (connection.getResponseCode() != 200) continue;
                try (InputStream response = connection.getInputStream()) {
                    JSONObject data = new JSONObject(
                            readLimited(response, 65536)).getJSONObject("data");
                    if (payload != null && !data.optBoolean("ok")) continue;
                    if (payload == null) {
                        if (data.optJSONObject("notice") != null) {
                            try {
                                applyNotice(data.getJSONObject("notice").toString(), false);
                            } catch (Exception ignored) { }
                        }
                        if (data.has("signature"))
                            applyPolicy(data.toString(), true);
                        else if (data.optBoolean("configured", true) ||
                                policy.has("revision")) continue;
                    }
                }
                return true;
            } catch (Exception ignored) {
            } finally {
                // Runs for every host tried, including ones skipped by continue.
                if (connection != null) connection.disconnect();
            }
        }
        return false;
    }

    /**
     * Verifies a saved policy string to read its apkResources, without the revision check or any
     * change to state; an empty string returns null.
     */
    static JSONObject loadApkResources(String signed) throws Exception {
        if (signed.isEmpty()) return null;
        JSONObject parsed = SignedFetcher.parseWithFallback(signed, trust, alternateKey());
        if (!"51-android-policy-v1".equals(parsed.getString("scope")))
            throw new SecurityException();
        return parsed.has("apkResources") ? parsed.getJSONObject("apkResources") : null;
    }

    static JSONObject getPolicy() { return policy; }
    /**
     * Policy 'apis' take priority, then the app hosts from a notice, then the defaults.
     */
    static String[] apiHosts() { return getStringArray("apis", appApiHosts.length == 0 ? defaultApiHosts : appApiHosts); }
    static String alternateKey() { return prefs.getString("alternate", ""); }

    /**
     * Returns the fallback when the array is missing or empty. Items are read with optString, so
     * an item that is not a string comes back in text form.
     */
    static String[] getStringArray(String key, String... fallback) {
        JSONArray values = policy.optJSONArray(key);
        if (values == null || values.length() == 0) return fallback;
        String[] result = new String[values.length()];
        for (int i = 0; i < result.length; i++) result[i] = values.optString(i);
        return result;
    }

    private static String[] toStringArray(JSONArray values) throws Exception {
        if (values == null) return new String[0];
        // Throws above 10 items, which makes a notice carrying a longer list fail.
        if (values.length() > 10) throw new SecurityException();
        String[] result = new String[values.length()];
        for (int i = 0; i < result.length; i++) result[i] = values.getString(i);
        return result;
    }

    /**
     * Notice URLs from the latest notice come before the bundled ones; the set drops duplicates
     * and keeps insertion order.
     */
    static Set<String> allNoticeUrls() {
        Set<String> urls = new LinkedHashSet<>(Arrays.asList(noticeUrls));
        urls.addAll(Arrays.asList(notices));
        return urls;
    }

    /**
     * Order sets try priority: the first four dynamic hosts, then the defaults, then notice app
     * hosts, then the rest of the dynamic list. Dynamic entries are lower-cased. For example, six
     * dynamic hosts d1 to d6 give d1 to d4, the defaults, the app hosts, then d5 and d6, minus
     * repeats.
     */
    static Set<String> collectHosts() {
        Set<String> result = new LinkedHashSet<>();
        String[] dynamicApis = apiHosts();
        int dynamicCount = Math.min(4, dynamicApis.length);
        for (int i = 0; i < dynamicCount; i++)
            result.add(dynamicApis[i].toLowerCase(Locale.ROOT));
        result.addAll(Arrays.asList(defaultApiHosts));
        result.addAll(Arrays.asList(appApiHosts));
        for (int i = dynamicCount; i < dynamicApis.length; i++)
            result.add(dynamicApis[i].toLowerCase(Locale.ROOT));
        return result;
    }

    /**
     * Accepts the host itself or any subdomain of the built-in cover host or of a policy 'covers'
     * entry. Matching is on a dot boundary, so 'xcover-host.example' does not match.
     */
    static boolean isTrustedHost(String host) {
        if (host == null) return false;
        if (host.equals("cover-host.example") || host.endsWith(".cover-host.example")) return true;
        for (String cover : getStringArray("covers", "cover-host.example")) {
            if (host.equals(cover) || host.endsWith("." + cover)) return true;
        }
        return false;
    }

    /**
     * Allows only HTTPS on the default port with no user info. Redirects are off, so a response
     * cannot send the request to another host. Timeouts are 2.5 s to connect and 3.5 s to read.
     */
    static HttpURLConnection openConnection(String url) throws Exception {
        URL target = new URL(url);
        if (!"https".equals(target.getProtocol()) || target.getUserInfo() != null ||
                target.getHost().isEmpty() || target.getPort() != -1 && target.getPort() != 443)
            throw new SecurityException();
        HttpURLConnection connection = (HttpURLConnection) target.openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(2500);
        connection.setReadTimeout(3500);
        return connection;
    }

    /**
     * Throws once the total would pass maxBytes, so an oversized body is refused whole rather than
     * cut short; bytes are decoded as UTF-8.
     */
    static String readLimited(InputStream input, int maxBytes) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int read;
        while ((read = input.read(chunk)) != -1) {
            if (buffer.size() + read > maxBytes) throw new IOException();
            buffer.write(chunk, 0, read);
        }
        return buffer.toString("UTF-8");
    }

    static void refresh() {
        // Asks the API hosts first; a forced notice probe follows when that fails or when
        // UpdateFlow judges the policy expired.
        if (!probeServers(null) || UpdateFlow.expired(getPolicy())) probeAll(true);
    }
}
