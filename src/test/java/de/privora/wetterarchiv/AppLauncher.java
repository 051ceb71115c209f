package de.privora.wetterarchiv;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start (stubs/start): launches MainActivity as the launcher would and performs the page
 * actions named in the system property "actions" (one per line), printing what the app does.
 * Not a test: the normal test run skips it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class AppLauncher {
    private final Application app = RuntimeEnvironment.getApplication();
    private int scripts, notifications;
    private Dialog dialog;
    private final Set<String> jobs = new HashSet<>();
    private MainActivity activity;

    @Test
    public void run() throws Exception {
        List<String> actions = new ArrayList<>(Arrays.asList(System.getProperty("actions", "").split("\n")));
        actions.removeIf(String::isEmpty);
        String page = !actions.isEmpty() && actions.get(0).startsWith("open:") ? actions.remove(0).substring(5) : null;
        System.out.println("== launch" + (page == null ? "" : " open_page=" + page));
        activity = Host.launch(page);
        settle();
        for (String action : actions) {
            System.out.println("== " + action);
            perform(action);
            settle();
        }
    }

    private void perform(String action) throws Exception {
        String name = action.split(":", 2)[0];
        String[] args = action.contains(":") ? action.substring(name.length() + 1).split(",", -1) : new String[0];
        if (name.equals("grant") || name.equals("deny")) {
            if (name.equals("grant")) shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
            activity.onRequestPermissionsResult(4401, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    new int[]{name.equals("grant") ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        } else if (name.equals("allowInstalls")) {
            shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        } else if (name.equals("widget")) {
            widget();
        } else {
            MainActivity.Bridge bridge = Host.bridge(activity);
            for (Method m : MainActivity.Bridge.class.getMethods()) {
                if (!m.getName().equals(name) || m.getParameterCount() != args.length) continue;
                Object[] values = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    values[i] = m.getParameterTypes()[i] == boolean.class ? (Object) Boolean.parseBoolean(args[i]) : args[i];
                }
                Object result = m.invoke(bridge, values);
                if (m.getReturnType() != void.class) System.out.println("returned: " + result);
                return;
            }
            throw new IllegalArgumentException("no bridge method " + action);
        }
    }

    private void widget() throws Exception {
        AppWidgetManager mgr = AppWidgetManager.getInstance(app);
        int id = shadowOf(mgr).createWidget(WeatherWidgetProvider.class, R.layout.weather_widget);
        app.sendBroadcast(new Intent(WeatherWidgetProvider.ACTION_REFRESH).setClass(app, WeatherWidgetProvider.class));
        Host.idle(10);
        printJobs();
        Robolectric.buildService(WidgetUpdateJobService.class).create().get().onStartJob(null);
        View v = shadowOf(mgr).getViewFor(id);
        for (int i = 0; i < 300 && text(v, R.id.widget_updated).endsWith("…"); i++) {
            Thread.sleep(50);
            v = shadowOf(mgr).getViewFor(id);
        }
        for (int vid : new int[]{R.id.widget_icon, R.id.widget_temp, R.id.widget_condition, R.id.widget_humidity,
                R.id.widget_pressure, R.id.widget_wind, R.id.widget_rain, R.id.widget_updated}) {
            System.out.println("widget: " + app.getResources().getResourceEntryName(vid) + " = " + text(v, vid));
        }
        System.out.println("widget: warning " + (v.findViewById(R.id.widget_warning).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Waits for the app's executor and the main looper, then prints what happened. */
    private void settle() throws Exception {
        Field f = MainActivity.class.getDeclaredField("ex");
        f.setAccessible(true);
        ThreadPoolExecutor ex = (ThreadPoolExecutor) f.get(activity);
        do {
            Thread.sleep(100);
            Host.idle(1600);
        } while (ex.getActiveCount() > 0 || !ex.getQueue().isEmpty());
        Thread.sleep(200);
        Host.idle(100);
        if (ShadowDialog.getLatestDialog() != dialog) {
            dialog = ShadowDialog.getLatestDialog();
            String url = shadowOf(Host.dialogWeb()).getLastLoadedUrl();
            System.out.println("dialog: full screen, loads " + url);
            shadowOf(Host.dialogWeb()).getWebViewClient().onPageFinished(Host.dialogWeb(), url);
            Host.idle(1600);
        }
        for (; scripts < RecordingWebView.SCRIPTS.size(); scripts++) {
            String s = RecordingWebView.SCRIPTS.get(scripts);
            System.out.println("js: " + (s.length() > 400 ? s.substring(0, 400) + " …" : s));
        }
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        for (; notifications < posted.size(); notifications++) {
            Notification n = posted.get(notifications);
            System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) System.out.println("activity started: " + i);
        printJobs();
    }

    private void printJobs() {
        for (JobInfo j : ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs()) {
            String job = j.getId() + " " + j.getService().getShortClassName() + (j.isPeriodic() ? " every " + j.getIntervalMillis() / 60000 + " min" : "");
            if (jobs.add(job)) System.out.println("job scheduled: " + job);
        }
    }
}
