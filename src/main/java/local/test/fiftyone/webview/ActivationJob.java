/*
 * Reports this installation to a remote activation endpoint and keeps retrying through a persisted
 * JobScheduler job until a host confirms it. All network and preference work runs on one shared
 * single-thread executor, so foreground triggers, upgrade flushes and job runs run one at a time.
 * submit builds or reloads the pending activation JSON, stores it before posting, and sets the
 * static finished flag once acceptance is confirmed. The retry job is scheduled or cancelled
 * depending on that flag and on what UpgradeEvents.pending reports.
 */
package local.test.fiftyone.webview;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class ActivationJob extends JobService {
    private static final String TAG = "51Activation";
    /**
     * The same id is used to look up, schedule and cancel the retry job, so each of these calls
     * acts on that one job.
     */
    private static final int JOB_ID = 510019;
    /**
     * The single worker thread serialises every submit and flush, and tasks run in the order they
     * were queued.
     */
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor();
    /**
     * Set while an onForeground task is queued or running, so repeated foreground calls add at
     * most one task.
     */
    private static final AtomicBoolean queued = new AtomicBoolean();
    /**
     * Process-wide and not persisted, so a new process finds it false and recomputes it from
     * preferences on its first submit.
     */
    private static volatile boolean finished;
    /**
     * Parameters of the job this service instance is working on; onStopJob clears it so a late
     * worker does not call jobFinished for a stopped job.
     */
    private volatile JobParameters running;

    /**
     * A retry job is scheduled before the flush so a failed flush is retried later; it is
     * cancelled again only when the flush succeeded, activation is finished and nothing is
     * pending.
     */
    static void flushUpgrades(Context context) {
        WORK.execute(() -> {
            if (!UpgradeEvents.pending(context)) return;
            schedule(context);
            if (UpgradeEvents.flush(context) && finished && !UpgradeEvents.pending(context)) {
                try {
                    context.getSystemService(JobScheduler.class).cancel(JOB_ID);
                } catch (RuntimeException ignored) {
                }
            }
        });
    }

    static void onForeground(Context context) {
        // Skips all work when activation is done and no upgrade events are waiting.
        if (finished && !UpgradeEvents.pending(context)) return;
        // Only the caller that wins compareAndSet queues a task; the finally block reopens the
        // gate when the task ends.
        if (!queued.compareAndSet(false, true)) return;
        WORK.execute(() -> {
            try {
                submit(context, false);
                // Schedules here only when the flush fails, because submit schedules on its own
                // failure paths when fromJob is false.
                if (!UpgradeEvents.flush(context)) schedule(context);
            } finally {
                queued.set(false);
            }
        });
    }

    @Override
    public boolean onStartJob(JobParameters parameters) {
        // Recorded before queuing so the worker can check that this job is still the current one.
        running = parameters;
        WORK.execute(() -> {
            // The non-short-circuit | makes the flush run even when submit fails; wanted is true
            // if either one failed, which asks the scheduler to run the job again with backoff.
            boolean wanted = !submit(getApplicationContext(), true)
                    | !UpgradeEvents.flush(getApplicationContext());
            if (running == parameters) jobFinished(parameters, wanted);
        });
        // Returning true keeps the job open until the worker calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        running = null;
        // Asks for a reschedule while activation is unfinished or upgrade events remain.
        return !finished || UpgradeEvents.pending(getApplicationContext());
    }

    /**
     * Returns true when activation is done, now or earlier, and false when it must be retried;
     * when fromJob is true it never schedules, because the job reschedules itself through
     * jobFinished.
     */
    private static boolean submit(Context context, boolean fromJob) {
        if (finished) return true;
        try {
            SharedPreferences prefs = context.getSharedPreferences("activation_v1", Context.MODE_PRIVATE);
            boolean accepted = prefs.getBoolean("accepted", false);
            // Accepted and device-bound is the final state, so there is nothing left to send.
            if (accepted && prefs.getBoolean("deviceBoundV2", false)) {
                finished = true;
                return true;
            }
            String deviceKey = deviceKey(context);
            String pending = prefs.getString("pending", null);
            // Uses InstallSource.id when no local id has been stored yet.
            String installationId = prefs.getString("localId", InstallSource.id);
            // An accepted install with no device key or no installation id has nothing to bind, so
            // it is marked finished as well.
            if (accepted && pending == null && (deviceKey == null || installationId == null || installationId.isEmpty())) {
                finished = true;
                return true;
            }
            JSONObject activation;
            // A stored pending body is sent again unchanged, so every retry posts the same
            // installationId and kind.
            if (pending != null) {
                activation = new JSONObject(pending);
            } else {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                if (installationId == null || installationId.isEmpty()) {
                    installationId = UUID.randomUUID().toString();
                    // The new id is stored before it is used; if the write fails the method
                    // schedules a retry and returns false, so no request goes out with an id
                    // that was not saved.
                    if (!prefs.edit().putString("localId", installationId).commit()) {
                        if (!fromJob) schedule(context);
                        return false;
                    }
                }
                // An accepted install sends bind; otherwise lastUpdateTime later than
                // firstInstallTime gives upgrade, and equal times give new.
                String kind = accepted
                        ? "bind"
                        : info.lastUpdateTime > info.firstInstallTime ? "upgrade" : "new";
                activation = new JSONObject()
                        .put("installationId", installationId)
                        .put("build", info.versionName)
                        .put("kind", kind);
            }
            // Adds a device key to an older pending body that was stored before a key was
            // available.
            if (deviceKey != null && !activation.has("deviceKey")) activation.put("deviceKey", deviceKey);
            String pendingJson = activation.toString();
            // The body is stored before posting, so if the request is cut off the same body can be
            // sent again later.
            if (!prefs.edit().putString("pending", pendingJson).commit()) {
                if (!fromJob) schedule(context);
                return false;
            }
            if (!fromJob) schedule(context);
            RemotePolicy.init(context);
            RemotePolicy.probeAll(false);
            // Hosts are tried in collectHosts order, but the loop stops after the first host that
            // answers without throwing; only an exception moves on to the next host.
            for (String host : RemotePolicy.collectHosts()) {
                try {
                    if (post(host, pendingJson, "activation")) {
                        if (!prefs.edit()
                                .putBoolean("accepted", true)
                                .putBoolean("deviceBoundV2", activation.has("deviceKey"))
                                .remove("pending")
                                .commit()) return false;
                        finished = true;
                        Log.i(TAG, "accepted");
                        // Inside a job, jobFinished ends the job; from the foreground path the
                        // queued retry job is cancelled unless upgrade events still wait.
                        if (!fromJob && !UpgradeEvents.pending(context)) {
                            context.getSystemService(JobScheduler.class).cancel(JOB_ID);
                        }
                        return true;
                    }
                    break;
                } catch (Exception ignored) {
                    if (finished) return true;
                }
            }
        } catch (Exception ignored) {
            // Any failure while building or storing the body schedules a retry when not running
            // inside the job.
            if (!fromJob) schedule(context);
        }
        Log.i(TAG, "pending");
        return false;
    }

    // Hashed Android ID; null when the ID is missing, all zeros or the known shared emulator value.
    private static String deviceKey(Context context) {
        try {
            String androidId = Settings.Secure.getString(
                    context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            if (androidId == null || !androidId.matches("[a-fA-F0-9]{1,16}")
                    || androidId.matches("0+") || "9774d56d682e549c".equalsIgnoreCase(androidId)) {
                return null;
            }
            // The fixed prefix and the lowercasing make IDs that differ only in letter case hash
            // to the same 64 lowercase hex characters.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(("51:activation:v1:" + androidId.toLowerCase(Locale.ROOT))
                    .getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(64);
            // value & 255 turns a signed byte into 0..255, so -1 is written as ff and not as a
            // negative number.
            for (byte value : bytes) hex.append(String.format(Locale.ROOT, "%02x", value & 255));
            return hex.toString();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Returns true only for a 200 response whose body confirms the request; 429 and 422 return
     * false without throwing, and any other status throws, which makes submit try the next host.
     */
    static boolean post(String host, String body, String endpoint) throws Exception {
        byte[] payload = body.getBytes(StandardCharsets.UTF_8);
        URL url = new URL("https://" + host + "/api/v1/app/" + endpoint);
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(2500);
            connection.setReadTimeout(3500);
            // Redirects are not followed, so a 3xx status is not 200 and throws.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            // Fixed-length mode sends the body with a known Content-Length and does not buffer it.
            connection.setFixedLengthStreamingMode(payload.length);
            try (OutputStream stream = connection.getOutputStream()) {
                stream.write(payload);
            }
            int code = connection.getResponseCode();
            if (code == 429 || code == 422) return false;
            if (code != 200) throw new IOException("unexpected response");
            try (InputStream stream = connection.getInputStream()) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] bytes = new byte[512];
                int read;
                while ((read = stream.read(bytes)) != -1) {
                    // Responses larger than 4 KiB are rejected.
                    if (output.size() + read > 4096) return false;
                    output.write(bytes, 0, read);
                }
                // A body that is not valid JSON or has no data object throws.
                JSONObject data = new JSONObject(output.toString("UTF-8")).getJSONObject("data");
                return confirmed(endpoint, body, data);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * data.accepted must be Boolean true; for activation, a body that carries a deviceKey also
     * needs deviceBound true, so accepted true with deviceBound missing gives false.
     */
    private static boolean confirmed(String endpoint, String body, JSONObject data) throws Exception {
        if (!Boolean.TRUE.equals(data.opt("accepted"))) return false;
        if (!"activation".equals(endpoint)) return true;
        return !new JSONObject(body).has("deviceKey") || Boolean.TRUE.equals(data.opt("deviceBound"));
    }

    private static void schedule(Context context) {
        try {
            JobScheduler scheduler = context.getSystemService(JobScheduler.class);
            // A job that is already pending is left as it is, so its delay and backoff are not
            // restarted.
            if (scheduler.getPendingJob(JOB_ID) == null) {
                int status = scheduler.schedule(new JobInfo.Builder(
                        JOB_ID,
                        new ComponentName(context, ActivationJob.class))
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .setPersisted(true)
                        .setMinimumLatency(30_000)
                        .setBackoffCriteria(30_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                        .build());
                if (status != JobScheduler.RESULT_SUCCESS) Log.w(TAG, "retry deferred");
            }
        } catch (RuntimeException ignored) {
            // When the scheduler cannot be reached, the next onForeground call tries again.
            Log.w(TAG, "retry on next foreground");
        }
    }
}
