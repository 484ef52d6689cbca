/*
 * Serves app asset bytes for managed paths from a small set of HTTPS origins and keeps track of
 * which origin is active, failing over when one stops serving. A bundled manifest supplies the
 * first origins. Signed notice envelopes with a higher revision can replace it. When route APIs
 * are configured, route responses choose between a primary and a standby origin and carry the
 * SHA-256 integrity that the standby's index.js must match. fetch is the entry point: it tries the
 * active origin, refreshes routes when due, and then walks the backup, previous and remaining
 * origins, activating the first one that also serves the entry files. State changes are saved
 * through StateStore and read back by the constructor, while configure switches app paths to a
 * separate local origin list checked against a fixed index.js integrity.
 */
package local.test.fiftyone.webview;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

final class SignedFetcher {
	private static final String APP_PREFIX = "/film-app/";
	private static final String OBJECTS_PREFIX = "/film-h5/objects/";
	private static final String INDEX_PATH = APP_PREFIX + "index.js";
	private static final String CURRENT_PATH = APP_PREFIX + "current.json";
	private static final String SCOPE = "51-webview-v1";
	/**
	 * Per-asset byte cap of 16 << 20, that is 16 MiB, also used by download to pick its timeouts.
	 */
	private static final int MAX_BYTES = 16 << 20;
	static final int MAX_NOTICE_BYTES = 32768;
	private static final int MAX_ROUTE_BYTES = 8192;
	private static final int MAX_ROUTE_HOSTS = 2;
	private static final long ROUTE_TTL_MS = 30_000;
	private static final long ROUTE_ACTIVATION_HOLD_MS = 120_000;
	private static final long ROUTE_BUDGET_MS = 2_700;
	private static final long ROUTE_RETRY_MS = 1_000;
	private static final long NOTICE_RETRY_MS = 15_000;
	/**
	 * Standby origin and optional index.js integrity from the bundled manifest; fetchFrom accepts
	 * this pair even after routeIntegrity has moved on.
	 */
	private String initialStandby = "";
	private String initialIntegrity = "";
	private final String publicKey;
	private final String alternateKey;
	private String pathPrefix = APP_PREFIX;
	private String manifestIntegrity = "";
	private volatile Manifest manifest;
	private Manifest localManifest;
	private final Manifest bundledManifest;
	private String noticeJson = "";
	private volatile String activeOrigin;
	private String previousOrigin = "";
	/**
	 * A path that failed every origin is answered with null until this nanoTime deadline passes,
	 * without retrying.
	 */
	private long missBackoffUntil;
	private String missedPath = "";
	private final Set<String> routeUrls = new LinkedHashSet<>();
	private volatile String routeIntegrity = "";
	/**
	 * Equals routeIntegrity once the standby's index.js has been hashed and matched, so later
	 * standby fetches skip re-verifying it.
	 */
	private volatile String verifiedIntegrity = "";
	private volatile String primaryOrigin, standbyOrigin;
	private volatile long nextRouteRefresh;
	/**
	 * Until this nanoTime, applyRouteState will not move the active origin for an unchanged route.
	 */
	private long holdUntil;
	private long noticeRetryAt;
	/**
	 * Starts at -1 so that a route or notice with generation 0 is accepted; later values may never
	 * decrease.
	 */
	private long generation = -1;
	private String selectedSlot = "";
	private boolean revoked;
	/**
	 * Lowest notice revision still accepted, so an older signed notice cannot be replayed after
	 * restart.
	 */
	private long floor;
	private final ContentFetcher contentFetcher;
	private final StateStore stateStore;
	private JSONObject lastRouteData;
	/**
	 * Set while a route refresh runs, so at most one fetchRoutes call, synchronous or scheduled,
	 * is in flight.
	 */
	private final AtomicBoolean refreshing = new AtomicBoolean();
	private volatile boolean bootstrapped;
	private volatile String preferredOrigin;
	private Supplier<Set<String>> routeHostSupplier, noticeUrlSupplier;

	/**
	 * An empty offline key disables the second-key fallback in parseWithFallback.
	 */
	SignedFetcher(String manifest, String state, ContentFetcher contentFetcher, StateStore stateStore)
			throws Exception {
		this(manifest, state, contentFetcher, stateStore, "");
	}

	/**
	 * Checks content shape by extension only; paths with other extensions always pass. JSON must
	 * open with '{'. current.json, gzip-v1 paths and app-objects JSON must also be envelopes with
	 * a 64-hex sha256, a ct of at least 24 characters and a non-empty iv. For JS and CSS, the
	 * trimmed first 256 bytes must be non-empty and not begin with '<'. index.js must mention both
	 * current.json and the app prefix.
	 */
	private static boolean isValidAsset(String path, byte[] value) throws Exception {
		if (path.endsWith(".json")) {
			String text = new String(value, StandardCharsets.UTF_8);
			if (!text.trim().startsWith("{")) {
				return false;
			}
			if (path.equals(CURRENT_PATH) || path.contains("/gzip-v1/")
					|| path.startsWith(APP_PREFIX + "app-objects/")) {
				JSONObject envelope = new JSONObject(text);
				if (!envelope.optString("sha256").matches("[a-fA-F0-9]{64}")
						|| envelope.optString("ct").length() < 24
						|| envelope.optString("iv").isEmpty()) {
					return false;
				}
			}
		} else if (path.endsWith(".js") || path.endsWith(".css")) {
			String head =
					new String(value, 0, Math.min(256, value.length), StandardCharsets.UTF_8).trim();
			if (head.startsWith("<") || head.isEmpty()) {
				return false;
			}
			if (path.equals(INDEX_PATH)) {
				String text = new String(value, StandardCharsets.UTF_8);
				if (!text.contains("current.json") || !text.contains(APP_PREFIX)) {
					return false;
				}
			}
		}
		return true;
	}

	private JSONObject parseEnvelope(String raw) throws Exception {
		return parseWithFallback(raw, publicKey, alternateKey);
	}

	private Manifest toManifest(String raw) throws Exception {
		return new Manifest(parseEnvelope(raw));
	}

	/**
	 * The key is a hex X.509 DER RSA key, and the signature is hex over the UTF-8 payload string.
	 * Only the parsed payload is returned, so envelope fields outside payload and signature are
	 * never trusted.
	 */
	private static JSONObject verifyEnvelope(String raw, String keyHex) throws Exception {
		JSONObject envelope = new JSONObject(raw);
		String payload = envelope.getString("payload");
		java.security.Signature sig = java.security.Signature.getInstance("SHA256withRSA");
		sig.initVerify(KeyFactory.getInstance("RSA")
				.generatePublic(new X509EncodedKeySpec(hexToBytes(keyHex))));
		sig.update(payload.getBytes(StandardCharsets.UTF_8));
		if (!sig.verify(hexToBytes(envelope.getString("signature")))) {
			throw new SecurityException();
		}
		return new JSONObject(payload);
	}

	/**
	 * Validates a signed notice against the current state and, on success, replaces origins, route
	 * state and floor together.
	 */
	private boolean applyManifest(String raw, JSONObject route, boolean restoring)
			throws Exception {
		JSONObject envelope = parseEnvelope(raw);
		Manifest next = new Manifest(envelope);
		long now = System.currentTimeMillis() / 1000;
		long issued = envelope.getLong("issued"), expires = envelope.getLong("expires");
		long nextGeneration = envelope.getLong("generation");
		// Example of the time window: issued 1000 and expires 173800 passes, since the lifetime is
		// exactly 172800 s; expires 173801 fails. Issued may be at most 300 s in the future.
		// Comparing the origin set size with the array length rejects duplicate origins.
		if (next.revision < manifest.revision || next.revision < floor ||
				next.origins.size() != 2 || envelope.getJSONArray("origins").length() != 2 ||
				!next.notices.isEmpty() || nextGeneration < 0 ||
				nextGeneration < generation ||
				issued <= 0 || issued > now + 300 || expires <= now ||
				expires <= issued || expires - issued > 172_800) {
			return false;
		}
		String primary = envelope.getJSONArray("origins").getString(0);
		String standby = envelope.getJSONArray("origins").getString(1);
		String integrity = envelope.getString("integrity");
		String slot = envelope.getString("selected");
		if (!integrity.matches("sha256-[a-zA-Z0-9+/]{43}=") ||
				!("primary".equals(slot) || "standby".equals(slot))) {
			return false;
		}
		// A route given alongside the notice must be ready and agree on both origins, the
		// generation and the integrity; its selected slot then overrides the notice's.
		if (route != null) {
			if (!Boolean.TRUE.equals(route.get("ready"))
					|| !primary.equals(route.getString("primary"))
					|| !standby.equals(route.getString("standby"))
					|| nextGeneration != route.getLong("generation")
					|| !integrity.equals(route.getString("integrity"))) {
				return false;
			}
			slot = route.getString("selected");
			if (!"primary".equals(slot) && !"standby".equals(slot)) {
				return false;
			}
		} else if (revoked && !restoring) {
			return false;
		}
		// An equal revision counts only as a re-delivery of the stored notice, compared by payload
		// text, and changes no state.
		if (next.revision == manifest.revision) {
			return !noticeJson.isEmpty() && new JSONObject(noticeJson).getString("payload")
					.equals(new JSONObject(raw).getString("payload"));
		}
		if (!restoring) {
			revoked = false;
		}
		primaryOrigin = primary;
		standbyOrigin = standby;
		verifiedIntegrity = "";
		generation = nextGeneration;
		// When restoring a revoked state, the standby stays unusable because isUsableOrigin
		// requires a non-empty routeIntegrity.
		routeIntegrity = revoked ? "" : integrity;
		selectedSlot = revoked ? "" : slot;
		previousOrigin = "";
		noticeJson = raw;
		floor = next.revision;
		manifest = next;
		activeOrigin = "standby".equals(selectedSlot) ? standby : primary;
		return true;
	}

	/**
	 * The standby origin is usable only while a route integrity is known, so clearing
	 * routeIntegrity disables it everywhere at once.
	 */
	private boolean isUsableOrigin(String origin) {
		return manifest.origins.contains(origin)
				&& (!origin.equals(standbyOrigin) || !routeIntegrity.isEmpty());
	}

	/**
	 * Local-manifest mode: tries preferredOrigin first, then the local origins in order, and the
	 * set removes the duplicate. Any exception or failed check moves on to the next origin, and
	 * null is returned if none qualifies.
	 */
	private byte[] fetchFromAny(String path) {
		Set<String> origins = new LinkedHashSet<>();
		origins.add(preferredOrigin);
		origins.addAll(localManifest.origins);
		for (String origin : origins) {
			try {
				String suffix = path.substring(APP_PREFIX.length());
				byte[] value = contentFetcher.fetch(origin + pathPrefix + suffix, MAX_BYTES);
				if (value != null && value.length != 0 && value.length <= MAX_BYTES) {
					String statePath = path.split("[?]", 2)[0];
					// index.js must hash exactly to the configured integrity; success on either
					// entry file makes that origin preferred for later requests.
					if ((statePath.equals(INDEX_PATH)
							&& !manifestIntegrity.equals(sha256Integrity(value)))
							|| !isValidAsset(statePath, value)) {
						continue;
					}
					if (statePath.equals(INDEX_PATH) || statePath.equals(CURRENT_PATH)) {
						preferredOrigin = origin;
					}
					return value;
				}
			} catch (Exception ignored) {
			}
		}
		return null;
	}

	/**
	 * Applies a route response or a restored route. A non-Boolean ready value is rejected, not
	 * coerced.
	 */
	private boolean applyRouteState(JSONObject route, boolean restoring) throws Exception {
		String slot = route.getString("selected");
		if (!(route.get("ready") instanceof Boolean)) {
			return false;
		}
		// A not-ready route is valid only with slot primary; it drops route integrity, which makes
		// the standby unusable, and moves straight to the primary.
		if (!route.getBoolean("ready")) {
			if (!slot.equals("primary")) {
				return false;
			}
			routeIntegrity = "";
			activeOrigin = primaryOrigin;
			previousOrigin = "";
			selectedSlot = "";
			return true;
		}
		String integrity = route.getString("integrity");
		long nextGeneration = route.getLong("generation");
		if (!primaryOrigin.equals(route.getString("primary"))
				|| !standbyOrigin.equals(route.getString("standby"))
				|| nextGeneration < 0 || nextGeneration < generation
				|| !integrity.matches("sha256-[a-zA-Z0-9+/]{43}=")
				|| !(slot.equals("primary") || slot.equals("standby"))) {
			return false;
		}
		// Computed before the fields are overwritten, so it compares the new route against the
		// previous one.
		boolean changed =
				nextGeneration != generation
						|| !slot.equals(selectedSlot) || !integrity.equals(routeIntegrity);
		generation = nextGeneration;
		selectedSlot = slot;
		routeIntegrity = integrity;
		if (!restoring) {
			String selectedOrigin = slot.equals("standby") ? standbyOrigin : primaryOrigin;
			// A changed route, or the first route after startup, switches immediately. Otherwise
			// the switch is probed at most once per 120 s hold, and fetchAndActivate also sets the
			// hold, which keeps an unchanged route from undoing a fresh failover.
			if (changed || !bootstrapped) {
				activeOrigin = selectedOrigin;
			} else if (!selectedOrigin.equals(activeOrigin)
					&& holdUntil - System.nanoTime() <= 0) {
				// An unchanged route only switches once both entry files load from the new origin.
				holdUntil = System.nanoTime() + ROUTE_ACTIVATION_HOLD_MS * 1_000_000;
				if (fetchFrom(selectedOrigin, INDEX_PATH) != null
						&& fetchFrom(selectedOrigin, CURRENT_PATH) != null) {
					previousOrigin = activeOrigin;
					activeOrigin = selectedOrigin;
				}
			}
		}
		return true;
	}

	// Base64 SHA-256 digest in subresource-integrity form.
	private static String sha256Integrity(byte[] value) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(value);
		final String table =
				"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
		StringBuilder result = new StringBuilder("sha256-");
		int buffer = 0, bits = 0;
		for (byte item : digest) {
			buffer = (buffer << 8) | (item & 0xFF);
			for (bits += 8; bits >= 6; ) {
				result.append(table.charAt(buffer >>> (bits -= 6) & 0x3F));
			}
		}
		result.append(table.charAt(buffer << (6 - bits) & 0x3F)).append('=');
		return result.toString();
	}

	/**
	 * Timeouts are keyed on limit. The route limit gets 1.2 s connect and 1.5 s read; entry files
	 * at MAX_BYTES get 3 s read and other assets 5.5 s; any other limit, such as the notice cap,
	 * gets 2.2 s read with 2.5 s connect.
	 */
	static byte[] download(String value, int limit) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(value).openConnection();
		try {
			// Redirects are not followed, so a 3xx reply fails the non-200 check and yields null.
			connection.setInstanceFollowRedirects(false);
			connection.setConnectTimeout(limit == MAX_ROUTE_BYTES ? 1_200 : 2_500);
			String downloadPath = connection.getURL().getPath();
			if ("/film-h5/notice.json".equals(downloadPath)
					&& connection instanceof HttpsURLConnection) {
				HttpsURLConnection secure = (HttpsURLConnection) connection;
				secure.setSSLSocketFactory(SSLContext.getDefault().getSocketFactory());
			}
			connection.setReadTimeout(limit == MAX_BYTES
					&& (INDEX_PATH.equals(downloadPath) || CURRENT_PATH.equals(downloadPath))
					? 3_000
					: limit == MAX_BYTES ? 5_500 : limit == MAX_ROUTE_BYTES ? 1_500
							: 2_200);
			connection.setUseCaches(false);
			connection.setRequestProperty("Cache-Control", "no-cache");
			// Content-Length is only a first check because it may be -1; the loop below enforces
			// the limit on the bytes actually read, so with limit 8192, a stream of 8193 bytes
			// returns null.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK
					|| connection.getContentLength() > limit) {
				return null;
			}
			try (InputStream input = connection.getInputStream();
					ByteArrayOutputStream output = new ByteArrayOutputStream()) {
				byte[] buffer = new byte[8192];
				for (int read; (read = input.read(buffer)) != -1; ) {
					if (output.size() + read > limit) {
						return null;
					}
					output.write(buffer, 0, read);
				}
				return output.toByteArray();
			}
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Returns true only when a different manifest object was installed; an equal-revision
	 * re-delivery makes applyManifest return true but leaves manifest unchanged, so the result is
	 * false.
	 */
	private boolean refreshNotices(JSONObject route) {
		if (candidateNoticeUrls().isEmpty() || noticeRetryAt - System.nanoTime() > 0
				|| (route == null && revoked)
				|| (route != null && !route.optBoolean("ready"))) {
			return false;
		}
		// Set before any attempt, so a round where every URL fails still waits 15 s before the
		// next one.
		noticeRetryAt = System.nanoTime() + NOTICE_RETRY_MS * 1_000_000;
		for (String url : candidateNoticeUrls()) {
			try {
				byte[] value = contentFetcher.fetch(url, MAX_NOTICE_BYTES);
				if (value == null) {
					continue;
				}
				Manifest current = manifest;
				if (applyManifest(new String(value, StandardCharsets.UTF_8), route, false)) {
					return manifest != current;
				}
			} catch (Exception ignored) {
			}
		}
		return false;
	}

	/**
	 * Supplier entries come first and are fetched as full URLs, followed by the bundled notice
	 * URLs, with duplicates dropped.
	 */
	private Set<String> candidateNoticeUrls() {
		Set<String> result = new LinkedHashSet<>();
		if (noticeUrlSupplier != null) {
			result.addAll(noticeUrlSupplier.get());
		}
		result.addAll(bundledManifest.notices);
		return result;
	}

	/**
	 * revoked, floor and generation are written only in route mode. A route is written only while
	 * routeIntegrity is set, always as ready, so restoring it re-enables the standby. Save
	 * failures are ignored.
	 */
	private void persistState() {
		try {
			JSONObject state = new JSONObject().put("active", activeOrigin)
					.put("notice", noticeJson).put("previous", previousOrigin);
			if (!routeUrls.isEmpty()) {
				state.put("revoked", revoked).put("floor", floor).put("generation", generation);
			}
			if (!routeIntegrity.isEmpty()) {
				state.put("route",
						new JSONObject().put("primary", primaryOrigin).put("standby", standbyOrigin)
								.put("integrity", routeIntegrity).put("generation", generation)
								.put("ready", true).put("selected", selectedSlot));
			}
			stateStore.save(state.toString());
		} catch (Exception ignored) {
		}
	}

	private byte[] fetchFrom(String origin, String path) {
		try {
			if (!isUsableOrigin(origin)) {
				return null;
			}
			// Standby assets are only served once its index.js matched the route integrity.
			if (origin.equals(standbyOrigin) && !path.split("[?]", 2)[0].equals(INDEX_PATH)
					&& !routeIntegrity.equals(verifiedIntegrity)
					&& fetchFrom(standbyOrigin, INDEX_PATH) == null) {
				return null;
			}
			byte[] value = contentFetcher.fetch(origin + path, MAX_BYTES);
			if (value == null || value.length == 0) {
				return null;
			}
			String statePath = path.split("\\?", 2)[0];
			// The standby index.js must hash to the current route integrity, or be the bundled
			// standby serving the bundled pinned integrity. verifiedIntegrity is recorded in
			// either case.
			if (origin.equals(standbyOrigin) && statePath.equals(INDEX_PATH)) {
				String integrity = sha256Integrity(value);
				if (!integrity.equals(routeIntegrity)
						&& (!origin.equals(initialStandby)
								|| !integrity.equals(initialIntegrity))) {
					return null;
				}
				verifiedIntegrity = routeIntegrity;
			}
			return isValidAsset(statePath, value) ? value : null;
		} catch (Exception ignored) {
			return null;
		}
	}

	/**
	 * Used only when there are no route URLs. The current notices come first, then the extra and
	 * bundled ones. The loop stops at the first verified notice whose revision is not below the
	 * best so far and adopts it only if strictly newer. Issue and expiry times are not checked on
	 * this path.
	 */
	private void refreshManifest() {
		Set<String> candidates = new LinkedHashSet<>(manifest.notices);
		candidates.addAll(candidateNoticeUrls());
		Manifest best = manifest;
		String bestJson = noticeJson;
		for (String url : candidates) {
			try {
				byte[] value = contentFetcher.fetch(url, MAX_NOTICE_BYTES);
				if (value == null) {
					continue;
				}
				String raw = new String(value, StandardCharsets.UTF_8);
				Manifest parsed = toManifest(raw);
				if (parsed.revision > best.revision) {
					best = parsed;
					bestJson = raw;
				}
				if (parsed.revision == best.revision) {
					break;
				}
			} catch (Exception ignored) {
			}
		}
		if (best != manifest) {
			manifest = best;
			noticeJson = bestJson;
			// State is saved only if the active origin survives in the new origin list; otherwise
			// the stored notice is left as it was.
			if (manifest.origins.contains(activeOrigin)) {
				persistState();
			}
		}
	}

	static boolean isManagedPath(String path) {
		return path.startsWith(APP_PREFIX) || path.startsWith(OBJECTS_PREFIX);
	}

	/**
	 * Skipped while the 30 s TTL is running, except before the first run. Supplier hosts are tried
	 * before configured route URLs.
	 */
	private void fetchRoutes() {
		if (bootstrapped && nextRouteRefresh - System.nanoTime() > 0) {
			return;
		}
		Set<String> urls = new LinkedHashSet<>();
		if (routeHostSupplier != null) {
			for (String host : routeHostSupplier.get()) {
				urls.add("https://" + host + "/api/v1/cos/route");
			}
		}
		urls.addAll(routeUrls);
		long deadline = System.nanoTime() + ROUTE_BUDGET_MS * 1_000_000;
		for (String url : urls) {
			// The 2.7 s budget is checked only between attempts, so one slow request can still run
			// past it.
			if (System.nanoTime() - deadline >= 0) {
				break;
			}
			try {
				byte[] value = contentFetcher.fetch(url, MAX_ROUTE_BYTES);
				if (value == null) {
					continue;
				}
				JSONObject route =
						new JSONObject(new String(value, StandardCharsets.UTF_8)).getJSONObject("data");
				synchronized (this) {
					// An accepted route sets revoked from its ready flag. A rejected route is
					// retried through refreshNotices, which may accept a newer signed notice
					// consistent with it; if that also fails, the next URL is tried.
					if (applyRouteState(route, false)) {
						revoked = !route.getBoolean("ready");
					} else if (!refreshNotices(route)) {
						continue;
					}
					lastRouteData = route;
					persistState();
				}
				break;
			} catch (Exception ignored) {
			}
		}
		// The TTL resets even when every URL failed, so failures are retried after 30 s, not on
		// every request.
		nextRouteRefresh = System.nanoTime() + ROUTE_TTL_MS * 1_000_000;
		bootstrapped = true;
	}

	private void scheduleRouteRefresh() {
		if (!routeUrls.isEmpty() && nextRouteRefresh - System.nanoTime() <= 0
				&& refreshing.compareAndSet(false, true)) {
			// Runs fetchRoutes off the calling thread; the finally clause guarantees the flag is
			// released even if the task throws.
			RemotePolicy.executor.execute(() -> {
					try {
						fetchRoutes();
					} finally {
						refreshing.set(false);
					}
				});
		}
	}

	/**
	 * Any failure with the first key, including bad JSON, is retried with the offline key when one
	 * is set; a second failure propagates to the caller.
	 */
	static JSONObject parseWithFallback(String raw, String key, String offlineKey)
			throws Exception {
		try {
			return verifyEnvelope(raw, key);
		} catch (Exception first) {
			if (offlineKey == null || offlineKey.isEmpty()) {
				throw first;
			}
			return verifyEnvelope(raw, offlineKey);
		}
	}

	private static final class Manifest {
		final long revision;
		final Set<String> origins, notices;

		/**
		 * Scope must match and revision must be non-negative. Since this always parses, callers
		 * can turn a notice into a Manifest only after its signature has been verified.
		 */
		Manifest(JSONObject envelope) throws Exception {
			revision = envelope.getLong("revision");
			if (!SCOPE.equals(envelope.getString("scope")) || revision < 0) {
				throw new IllegalArgumentException();
			}
			origins = parseUrls(envelope.getJSONArray("origins"), false);
			notices = parseUrls(envelope.getJSONArray("notices"), true);
		}

		/**
		 * Allows up to 3 notice URLs and 1 to 5 origins. Each must be https with a bare host (no
		 * port or user info), no query or fragment, and already normalized. Origins must have an
		 * empty path and notices a .json path of restricted characters. Duplicates collapse in the
		 * set, which callers detect by comparing sizes.
		 */
		private static Set<String> parseUrls(JSONArray value, boolean notices)
				throws Exception {
			Set<String> result = new LinkedHashSet<>();
			if (value.length() > (notices ? 3 : 5) || (!notices && value.length() == 0)) {
				throw new IllegalArgumentException();
			}
			for (int index = 0; index < value.length(); ++index) {
				String url = value.getString(index);
				URI uri = new URI(url);
				if (url.length() > 512
						|| !"https".equals(uri.getScheme())
						|| uri.getHost() == null || !uri.getHost().equals(uri.getRawAuthority())
						|| uri.getRawQuery() != null || uri.getRawFragment() != null
						|| !uri.normalize().equals(uri)
						|| (notices ? !uri.getRawPath().matches("/[a-zA-Z0-9_./-]+\\.json")
								: !uri.getRawPath().isEmpty())) {
					throw new IllegalArgumentException();
				}
				result.add(url);
			}
			return result;
		}
	}

	/**
	 * Switches to an origin only if it serves the requested path, current.json and index.js.
	 * index.js is not re-fetched on the standby, because fetchFrom already required a verified
	 * standby index for any other path.
	 */
	private byte[] fetchAndActivate(String origin, String path, String statePath) {
		byte[] value = fetchFrom(origin, path);
		if (value == null) {
			return null;
		}
		if ((!statePath.equals(CURRENT_PATH) && fetchFrom(origin, CURRENT_PATH) == null)
				|| (!statePath.equals(INDEX_PATH) && !origin.equals(standbyOrigin)
						&& fetchFrom(origin, INDEX_PATH) == null)) {
			return null;
		}
		// Clearing missedPath ends the miss backoff once any origin is activated.
		previousOrigin = activeOrigin;
		if (!routeUrls.isEmpty()) {
			holdUntil = System.nanoTime() + ROUTE_ACTIVATION_HOLD_MS * 1_000_000;
		}
		activeOrigin = origin;
		missedPath = "";
		persistState();
		return value;
	}

	/**
	 * Input is capped at 2048 hex characters, that is 1024 bytes, and must have an even length; a
	 * bad digit throws NumberFormatException.
	 */
	private static byte[] hexToBytes(String value) {
		if (value.length() > 2048 || value.length() % 2 != 0) {
			throw new IllegalArgumentException();
		}
		byte[] result = new byte[value.length() / 2];
		for (int index = 0; index < result.length; ++index) {
			result[index] = (byte) Integer.parseInt(value.substring(index * 2, index * 2 + 2), 16);
		}
		return result;
	}

	/**
	 * Returns asset bytes for a managed path or null; it never throws.
	 */
	byte[] fetch(String path) {
		if (!isManagedPath(path) || path.indexOf('#') >= 0) {
			return null;
		}
		// Checked on the lowercased path without its query, so encoded dots, slashes and
		// backslashes are caught whatever their case.
		String normalized = path.split("[?]", 2)[0].toLowerCase(Locale.ROOT);
		if (normalized.contains("..") || normalized.contains("%2e")
				|| normalized.contains("%2f") || normalized.contains("%5c")
				|| normalized.indexOf('\\') >= 0) {
			return null;
		}
		// Only app paths use the local origin list; object paths still follow the manifest origins
		// below.
		if (localManifest != null && path.startsWith(APP_PREFIX)) {
			return fetchFromAny(path);
		}
		String activeAtStart = activeOrigin;
		long started = System.nanoTime();
		byte[] value = manifest.origins.contains(activeAtStart) ? fetchFrom(activeAtStart, path)
				: null;
		// Fast path: the value is returned only if no other thread moved the active origin
		// meanwhile and the origin is still usable; a due route refresh is then queued
		// asynchronously.
		if (value != null && activeAtStart.equals(activeOrigin)
				&& isUsableOrigin(activeAtStart)) {
			scheduleRouteRefresh();
			return value;
		}
		if (!routeUrls.isEmpty() && nextRouteRefresh - System.nanoTime() <= 0
				&& refreshing.compareAndSet(false, true)) {
			try {
				fetchRoutes();
			} finally {
				refreshing.set(false);
			}
		}
		// The fallback order below is: the other route origin for slow entry files, the active
		// origin again, the previous origin, a notice refresh without routes, every other manifest
		// origin, and then a route-guided notice refresh.
		synchronized (this) {
			// Another thread already failed over, so its choice is used instead of repeating the
			// search.
			if (!activeAtStart.equals(activeOrigin)) {
				return fetchFrom(activeOrigin, path);
			}
			String statePath = path.split("\\?", 2)[0];
			if (statePath.equals(missedPath) && missBackoffUntil - System.nanoTime() > 0) {
				return null;
			}
			String failedFast = "";
			// A slow entry file request tries the other route origin first.
			if (!routeUrls.isEmpty() && (INDEX_PATH.equals(statePath)
					|| CURRENT_PATH.equals(statePath))
					&& System.nanoTime() - started >= ROUTE_RETRY_MS * 1_000_000) {
				String backup = primaryOrigin.equals(activeAtStart) ? standbyOrigin
						: primaryOrigin;
				if (isUsableOrigin(backup)) {
					value = fetchAndActivate(backup, path, statePath);
					if (value != null) {
						return value;
					}
					failedFast = backup;
				}
			}
			if (manifest.origins.contains(activeAtStart)) {
				value = fetchFrom(activeAtStart, path);
				if (value != null) {
					return value;
				}
			}
			if (!previousOrigin.equals(activeAtStart) && !previousOrigin.equals(failedFast)
					&& manifest.origins.contains(previousOrigin)) {
				failedFast = previousOrigin;
				value = fetchAndActivate(failedFast, path, statePath);
				if (value != null) {
					return value;
				}
			}
			if (routeUrls.isEmpty()) {
				refreshManifest();
			}
			for (String origin : manifest.origins) {
				if (activeAtStart.equals(origin) || failedFast.equals(origin)) {
					continue;
				}
				value = fetchAndActivate(origin, path, statePath);
				if (value != null) {
					return value;
				}
			}
			if (!routeUrls.isEmpty() && refreshNotices(lastRouteData)) {
				String current = activeOrigin;
				value = fetchAndActivate(current, path, statePath);
				if (value == null) {
					value = fetchAndActivate(current.equals(primaryOrigin)
							? standbyOrigin : primaryOrigin, path, statePath);
				}
				if (value != null) {
					return value;
				}
			}
			// Example: if every origin fails for current.json, the same path returns null at once
			// for the next 3 s.
			missedPath = statePath;
			missBackoffUntil = System.nanoTime() + 3_000_000_000L;
			return null;
		}
	}

	/**
	 * The union of the bundled, current and local origin lists.
	 */
	boolean isKnownOrigin(String origin) {
		return bundledManifest.origins.contains(origin) || manifest.origins.contains(origin)
				|| (localManifest != null && localManifest.origins.contains(origin));
	}

	/**
	 * Outside local mode, this is null whenever the active origin is no longer usable or, in route
	 * mode, is the standby.
	 */
	String currentOrigin() {
		String origin = localManifest != null ? preferredOrigin : activeOrigin;
		if (origin == null) {
			return null;
		}
		if (localManifest != null
				? !localManifest.origins.contains(origin)
				: (!isUsableOrigin(origin)
						|| (primaryOrigin != null && !origin.equals(primaryOrigin)))) {
			return null;
		}
		return origin;
	}

	/**
	 * In local mode, current.json is fetched directly and checked only by isValidAsset; no
	 * integrity is compared for it.
	 */
	byte[] fetchCurrent(String origin) {
		if (!origin.equals(currentOrigin())) {
			return null;
		}
		if (localManifest == null) {
			return fetchFrom(origin, CURRENT_PATH);
		}
		try {
			byte[] value = contentFetcher.fetch(origin + CURRENT_PATH, MAX_BYTES);
			if (value != null && value.length > 0 && value.length <= MAX_BYTES
					&& isValidAsset(CURRENT_PATH, value)) {
				return value;
			}
		} catch (Exception ignored) {
		}
		return null;
	}

	/**
	 * Maps a local-prefixed path back to its APP_PREFIX form; other paths are returned unchanged.
	 */
	String mapPath(String path) {
		return localManifest != null && path.startsWith(pathPrefix)
				? APP_PREFIX + path.substring(pathPrefix.length()) : path;
	}

	void setRouteHostSupplier(Supplier<Set<String>> supplier) {
		routeHostSupplier = supplier;
	}

	/**
	 * A null envelope is a no-op. A synthetic revision-1 manifest with no notices reuses the
	 * origin URL checks. Between 1 and 2 distinct origins are allowed, and the first becomes the
	 * preferred one.
	 */
	void configure(JSONObject envelope) throws Exception {
		if (envelope == null) {
			return;
		}
		String prefix = envelope.getString("prefix");
		String integrity = envelope.getString("integrity");
		if (!APP_PREFIX.equals(prefix)
				|| !integrity.matches("sha256-[a-zA-Z0-9+/]{43}=")) {
			throw new IllegalArgumentException();
		}
		Manifest manifest = new Manifest(new JSONObject()
				.put("scope", SCOPE).put("revision", 1)
				.put("origins", envelope.getJSONArray("origins"))
				.put("notices", new JSONArray()));
		if (manifest.origins.isEmpty() || manifest.origins.size() > MAX_ROUTE_HOSTS
				|| manifest.origins.size() != envelope.getJSONArray("origins").length()) {
			throw new IllegalArgumentException();
		}
		pathPrefix = prefix;
		manifestIntegrity = integrity;
		localManifest = manifest;
		preferredOrigin = manifest.origins.iterator().next();
	}

	void setNoticeUrlSupplier(Supplier<Set<String>> supplier) {
		noticeUrlSupplier = supplier;
	}

	/**
	 * The bundled JSON must carry publicKey plus the Manifest fields; its first origin starts
	 * active.
	 */
	SignedFetcher(String manifest, String state, ContentFetcher contentFetcher,
			StateStore stateStore, String offlinePublicKey) throws Exception {
		alternateKey = offlinePublicKey;
		this.contentFetcher = contentFetcher;
		this.stateStore = stateStore;
		JSONObject bundled = new JSONObject(manifest);
		publicKey = bundled.getString("publicKey");
		bundledManifest = this.manifest = new Manifest(bundled);
		activeOrigin = bundledManifest.origins.iterator().next();
		JSONArray routes = bundled.optJSONArray("routeApis");
		// Route mode requires exactly two origins, one or two route URLs of the fixed https form,
		// and a non-empty key if notice URLs are bundled. The bundled standby integrity is kept
		// only if it has the expected shape.
		if (routes != null) {
			if (bundledManifest.origins.size() != MAX_ROUTE_HOSTS ||
					(!bundledManifest.notices.isEmpty() && publicKey.isEmpty()) ||
					routes.length() < 1 || routes.length() > MAX_ROUTE_HOSTS) {
				throw new IllegalArgumentException();
			}
			primaryOrigin = activeOrigin;
			standbyOrigin = bundled.getJSONArray("origins").getString(1);
			initialStandby = standbyOrigin;
			initialIntegrity = bundled.optString("appStandbyIntegrity", "");
			if (initialIntegrity.matches("sha256-[a-zA-Z0-9+/]{43}=")) {
				routeIntegrity = initialIntegrity;
			} else {
				initialIntegrity = "";
			}
			for (int index = 0; index < routes.length(); ++index) {
				String url = routes.getString(index);
				if (!url.matches("https://[a-z0-9.-]+/api/v1/cos/route")) {
					throw new IllegalArgumentException();
				}
				routeUrls.add(url);
			}
		}
		// Any parse failure in the persisted state is ignored; fields restored before the failure
		// stay applied and the rest keep their bundled defaults.
		try {
			JSONObject persisted = new JSONObject(state);
			String notice = persisted.optString("notice");
			if (routes != null) {
				revoked = persisted.optBoolean("revoked", false);
				if (revoked) {
					routeIntegrity = "";
				}
				floor = persisted.optLong("floor", 0);
				generation = persisted.optLong("generation", -1);
				// The stored notice is re-applied without a route and re-checked against time and
				// floor, so an expired notice is dropped on restart.
				if (!notice.isEmpty() && !bundledManifest.notices.isEmpty()) {
					try {
						applyManifest(notice, null, true);
					} catch (Exception ignored) {
					}
				}
				if (!revoked && persisted.has("route")) {
					applyRouteState(persisted.getJSONObject("route"), true);
				}
			}
			// Without routes, a stored notice replaces the bundled manifest only if its revision
			// is higher, with no time checks.
			if (routes == null && !notice.isEmpty()) {
				Manifest parsed = toManifest(notice);
				if (parsed.revision > bundledManifest.revision) {
					this.manifest = parsed;
					noticeJson = notice;
					activeOrigin = this.manifest.origins.iterator().next();
				}
			}
			// Stored active and previous origins are restored only if they are usable under the
			// manifest that was just restored.
			String active = persisted.optString("active");
			if (isUsableOrigin(active)) {
				activeOrigin = active;
			}
			String previous = persisted.optString("previous");
			if (isUsableOrigin(previous)) {
				previousOrigin = previous;
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Callers treat a null result, or a thrown exception, as a miss for that URL.
	 */
	interface ContentFetcher {
		byte[] fetch(String url, int limit) throws Exception;
	}

	/**
	 * Receives the JSON text built by persistState.
	 */
	interface StateStore {
		void save(String value);
	}
}
