/*
 * Runs a persisted periodic background job that checks the signed remote policy for a newer
 * release and posts one tap-to-open notification for it. schedule turns the job on or off and
 * stores the choice in the shared 'notify' preference, which the worker reads before doing any
 * work. onStartJob hands the check to RemotePolicy's executor and keeps the parameters in a
 * volatile field. onStopJob clears that field, so a worker still running after a stop halts at its
 * first check and does not call jobFinished. The 'notified' preference holds the highest version
 * code already announced, so a release whose code is not above it is not shown again.
 */
package local.test.fiftyone.webview;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.json.JSONObject;

public final class UpdateJob extends JobService {
    /**
     * Used both as the job id and as the notification id, so disabling can cancel the job and
     * clear its notification with the same number.
     */
    static final int ID = 512712;
    /**
     * Serves as the notification channel id and as the intent action MainActivity receives when
     * the notification is tapped.
     */
    static final String CHANNEL = "apk-updates";
    /**
     * Parameters of the run in progress; the worker compares against it to tell whether the system
     * has stopped this run.
     */
    private volatile JobParameters active;

    /**
     * Returns false only when the scheduler rejects the job, and in that case the 'notify'
     * preference is left unchanged. Disabling also removes any shown update notification. Relies
     * on RemotePolicy.init having run, because prefs is written here without a null check.
     */
    static boolean schedule(Context context, boolean enabled) {
        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        if (enabled) {
            JobInfo info = new JobInfo.Builder(ID, new ComponentName(context, UpdateJob.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPersisted(true)
                    .setPeriodic(21600000L)
                    .build();
            if (jobScheduler.schedule(info) != JobScheduler.RESULT_SUCCESS) {
                return false;
            }
        } else {
            jobScheduler.cancel(ID);
            context.getSystemService(NotificationManager.class).cancel(ID);
        }
        RemotePolicy.prefs.edit().putBoolean("notify", enabled).apply();
        return true;
    }

    @Override
    public boolean onStartJob(JobParameters parameters) {
        // Does nothing after the first call in a process; it sets up prefs and the stored policy
        // that the worker reads.
        RemotePolicy.init(this);
        active = parameters;
        // Returning true below tells the system the work goes on in this pool until jobFinished is
        // called.
        RemotePolicy.executor.execute(() -> {
            try {
                // checkReachable(null) forces a notice probe and falls back to fetching the policy
                // from the API hosts. The run also ends if it was stopped meanwhile or the user
                // has turned notifications off.
                if (!RemotePolicy.checkReachable(null) || active != parameters
                        || !RemotePolicy.prefs.getBoolean("notify", false)) return;
                JSONObject latest = RemotePolicy.getPolicy();
                NotificationManager notificationManager =
                        getSystemService(NotificationManager.class);
                // When the policy no longer offers a newer build, an older update notification is
                // withdrawn.
                if (!UpdateFlow.newer(this, latest)) {
                    notificationManager.cancel(ID);
                    return;
                }
                // Recorded even if the notification is then suppressed; mark ignores a stage
                // already queued or sent for this code.
                UpgradeEvents.mark(this, latest, "received");
                if (!notificationManager.areNotificationsEnabled()
                        || RemotePolicy.prefs.getInt("notified", 0) >= latest.optInt("code")) return;
                Notification.Builder builder;
                // Notification channels exist from API 26; older releases build the notification
                // without one.
                if (Build.VERSION.SDK_INT >= 26) {
                    ChannelPrep.prepareChannels();
                    NotificationChannel channel =
                            NotificationChannels.createChannel(CHANNEL, "版本更新",
                                    NotificationManager.IMPORTANCE_DEFAULT);
                    notificationManager.createNotificationChannel(channel);
                    BuilderPrep.prepareBuilder();
                    builder = NotificationBuilders.createBuilder(this, CHANNEL);
                } else {
                    builder = new Notification.Builder(this);
                }
                PendingIntent action = PendingIntent.getActivity(this, ID,
                        new Intent(this, MainActivity.class).setAction(CHANNEL),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                notificationManager.notify(ID, builder
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setContentTitle("发现新版本 " + latest.optString("version"))
                        .setContentText("点此查看更新说明").setContentIntent(action)
                        .setAutoCancel(true).build());
                // Stored only after notify returns, so an exception before this point leaves the
                // code eligible on the next run.
                RemotePolicy.prefs.edit().putInt("notified", latest.optInt("code")).apply();
            } catch (Exception ignored) {
            } finally {
                // Skipped when onStopJob has already cleared active; false asks for no retry of
                // this run.
                if (active == parameters) jobFinished(parameters, false);
            }
        });
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        // Returning false means the stopped run is not rescheduled on its own; the periodic
        // schedule still applies.
        active = null;
        return false;
    }
}
