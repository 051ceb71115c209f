package de.privora.wetterarchiv;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Prüft regelmäßig die DWD-Warnungen und meldet neue als Benachrichtigung. */
public class WarningMonitor extends JobService {
    private static final String PREFS = "warning_monitor";
    private static final int JOB_ID = 17019;
    private static final long PERIOD_MS = 15 * 60 * 1000L;

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isEnabled(Context c) {
        return prefs(c).getBoolean("enabled", false);
    }

    public static void setEnabled(Context c, boolean enabled) {
        prefs(c).edit().putBoolean("enabled", enabled).apply();
        if (enabled) {
            schedule(c);
        } else {
            JobScheduler js = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (js != null) js.cancel(JOB_ID);
        }
    }

    public static void schedule(Context c) {
        JobScheduler js = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (js == null) return;
        js.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(c, WarningMonitor.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(PERIOD_MS)
                .build());
    }

    /** all: jede aktive Warnung melden (gerade eingeschaltet), sonst nur noch nicht gemeldete. */
    public static synchronized void checkNow(Context c, boolean all) throws Exception {
        if (!isEnabled(c)) return;
        JSONArray warnings = WarningUtils.fetchRegionWarnings();
        Set<String> posted = new HashSet<>(prefs(c).getStringSet("posted", new HashSet<>()));
        for (int i = 0; i < warnings.length(); i++) {
            JSONObject w = warnings.getJSONObject(i);
            String key = w.optString("event") + "|" + w.optLong("start") + "|" + w.optLong("end") + "|" + w.optInt("level");
            if (all || !posted.contains(key)) NotificationHelper.showWarning(c, w, key.hashCode());
            posted.add(key);
        }
        prefs(c).edit().putStringSet("posted", posted).apply();
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        new Thread(() -> {
            try {
                checkNow(getApplicationContext(), false);
            } catch (Throwable ignored) {
                // beim nächsten Lauf erneut versuchen
            }
            jobFinished(params, false);
        }, "warning-check").start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }
}
