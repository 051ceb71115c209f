package de.privora.wetterarchiv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.provider.Settings;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The page's jobs, each from the launcher start through the bridge as the page calls it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class JobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        RecordingWebView.SCRIPTS.clear();
        Host.startServer();
    }

    private static JSONObject arg(String script) throws Exception {
        return new JSONObject(new JSONArray("[" + script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')) + "]").getString(0));
    }

    @Test
    public void opensThePageWithBridgeAndTopInset() throws Exception {
        MainActivity a = Host.launch("warnings");
        WebView web = Host.web(a);
        assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(Host.bridge(a) != null);
        Host.waitFor("--android-top");
        assertTrue(Host.waitFor("go(p,b)").contains("\"warnings\""));
        String page = new String(a.getAssets().open("index.html").readAllBytes(), "UTF-8");
        assertTrue(page.contains("id=\"menu\"") && page.contains("function go(page, button)"));
        // Every function that the Java code calls on the page is defined there.
        String java = new String(Files.readAllBytes(Paths.get("src/main/java/de/privora/wetterarchiv/MainActivity.java")), "UTF-8");
        Matcher m = Pattern.compile("window\\.(\\w+)").matcher(java);
        while (m.find()) assertTrue(m.group(1), page.contains("window." + m.group(1) + " = function"));
    }

    @Test
    public void overviewForecastAndRadarReachThePage() throws Exception {
        MainActivity.Bridge b = Host.bridge(Host.launch(null));
        b.refresh();
        JSONObject w = arg(Host.waitFor("window.receiveWeather("));
        assertEquals(12.34, w.getJSONObject("live").getJSONObject("data").getDouble("temperature"), 0);
        assertEquals(2, w.getJSONArray("warnings").length());
        assertEquals(0, w.getJSONArray("errors").length());
        b.loadForecast();
        assertEquals(7, arg(Host.waitFor("window.receiveForecast(")).getJSONObject("daily").getJSONArray("time").length());
        b.loadRadarMeta();
        assertEquals(4, arg(Host.waitFor("window.receiveRadarMeta(")).getJSONObject("radar").getJSONArray("past").length());
        // The start ping went out once with the app's version.
        Host.waitFor("");
        assertTrue(Host.REQUESTS.toString(), Host.REQUESTS.contains("stub: GET /analytics/log.php?version=1.0"));
    }

    @Test
    public void aFailingServerGivesTheErrorCallbacks() throws Exception {
        MainActivity.Bridge b = Host.bridge(Host.launch(null));
        System.setProperty("wetterarchiv.server", "http://127.0.0.1:1");
        b.loadForecast();
        b.loadRadarMeta();
        b.refresh();
        Host.waitFor("window.receiveForecastError(");
        Host.waitFor("window.receiveRadarError(");
        JSONObject w = arg(Host.waitFor("window.receiveWeather("));
        assertFalse(w.has("live"));
        assertEquals(4, w.getJSONArray("errors").length());
    }

    /** A forged certificate for the own domain: the page is cancelled, never let through. */
    private static void refusesForgedCertificate(WebView wv) {
        StringBuilder seen = new StringBuilder();
        SslErrorHandler handler = new SslErrorHandler() {
            @Override public void proceed() { seen.append("proceed"); }
            @Override public void cancel() { seen.append("cancel"); }
        };
        shadowOf(wv).getWebViewClient().onReceivedSslError(wv, handler, new SslError(SslError.SSL_UNTRUSTED,
                new SslCertificate("data.homepage.example", "forger", new Date(), new Date()), "https://data.homepage.example/"));
        assertEquals("cancel", seen.toString());
    }

    @Test
    public void radarAndWebcamOpenFullScreenPages() throws Exception {
        MainActivity a = Host.launch(null);
        refusesForgedCertificate(Host.web(a));
        MainActivity.Bridge b = Host.bridge(a);
        b.openWebcam();
        Host.idle(100);
        WebView wv = Host.dialogWeb();
        refusesForgedCertificate(wv);
        assertEquals(AppConfig.WEBCAM_PAGE_URL, shadowOf(wv).getLastLoadedUrl());
        shadowOf(wv).getWebViewClient().onPageFinished(wv, AppConfig.WEBCAM_PAGE_URL);
        Host.waitFor("indexOf('webcam')");
        b.openRadar();
        Host.idle(100);
        assertEquals(AppConfig.RADAR_URL, shadowOf(Host.dialogWeb()).getLastLoadedUrl());
        refusesForgedCertificate(Host.dialogWeb());
    }

    @Test
    public void updateCheckOnBothChannelsAndFallback() throws Exception {
        MainActivity.Bridge b = Host.bridge(Host.launch(null));
        assertEquals("1.0", b.appVersion());
        b.checkUpdate();
        JSONObject u = arg(Host.waitFor("window.receiveUpdate("));
        assertEquals("1.1", u.getString("versionName"));
        assertTrue(u.getBoolean("available"));
        RecordingWebView.SCRIPTS.clear();
        b.setBetaEnabled(true);
        assertTrue(b.betaEnabled());
        b.checkUpdate();
        assertEquals("1.2-beta", arg(Host.waitFor("window.receiveUpdate(")).getString("versionName"));
        // The beta file missing: the fallback URL answers with the stable version.
        RecordingWebView.SCRIPTS.clear();
        File beta = new File("stubs/data/app/beta/version.json"), moved = new File("target/beta-version.json");
        Files.move(beta.toPath(), moved.toPath());
        try {
            b.checkUpdate();
            assertEquals("1.1", arg(Host.waitFor("window.receiveUpdate(")).getString("versionName"));
        } finally {
            Files.move(moved.toPath(), beta.toPath());
        }
    }

    @Test
    public void installAsksForPermissionThenInstallsAndChecksTheHash() throws Exception {
        MainActivity a = Host.launch(null);
        MainActivity.Bridge b = Host.bridge(a);
        JSONObject v = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/app/version.json")), "UTF-8"));
        b.installUpdate(v.getString("url"), "wetterarchiv-1.1.apk", v.getString("sha256"));
        Host.waitFor("Installation aus dieser Quelle erlauben");
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).getNextStartedActivity().getAction());

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        b.installUpdate(v.getString("url"), "wetterarchiv-1.1.apk", v.getString("sha256"));
        Host.waitFor("window.updateProgress(100)");
        Host.waitFor("window.updateDone()");
        assertEquals(1, app.getPackageManager().getPackageInstaller().getAllSessions().size());

        b.installUpdate(v.getString("url"), "bad.apk", "00");
        Host.waitFor("Update fehlgeschlagen");
        assertFalse(new File(app.getCacheDir(), "bad.apk").exists());
    }

    @Test
    public void warningNotificationsPostTheRegionsWarnings() throws Exception {
        MainActivity a = Host.launch(null);
        MainActivity.Bridge b = Host.bridge(a);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        JobScheduler js = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        b.setWarningNotificationsEnabled(true);
        Host.idle(10);
        a.onRequestPermissionsResult(4401, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_DENIED});
        Host.waitFor("warningNotificationState(false,'Android-Benachrichtigungen nicht erlaubt')");
        assertFalse(b.warningNotificationsEnabled());

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        b.setWarningNotificationsEnabled(true);
        Host.waitFor("warningNotificationState(true");
        assertEquals(1, js.getAllPendingJobs().size());
        for (int i = 0; i < 100 && nm.getActiveNotifications().length < 2; i++) Thread.sleep(50);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(2, posted.size());
        assertEquals("warnings", shadowOf(posted.get(0).contentIntent).getSavedIntent().getStringExtra("open_page"));

        // Check now and the periodic job post only what is new.
        nm.cancelAll();
        b.checkWarningsNow();
        Host.waitFor("DWD-Warnungen wurden geprüft");
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        WarningMonitor job = Robolectric.buildService(WarningMonitor.class).create().get();
        app.getSharedPreferences("warning_monitor", Context.MODE_PRIVATE).edit().remove("posted").apply();
        job.onStartJob(null);
        for (int i = 0; i < 100 && nm.getActiveNotifications().length < 2; i++) Thread.sleep(50);
        assertEquals(2, shadowOf(nm).getAllNotifications().size());

        b.setWarningNotificationsEnabled(false);
        assertEquals(0, js.getAllPendingJobs().size());
    }
}
