/*
 * Hosts the app's interface, a bundled HTML asset in a WebView, and serves it through a JavaScript
 * bridge named Android. Page calls land in Bridge, which runs network and update work on a
 * three-thread pool. Results go back to the page by evaluating window callbacks on the UI thread
 * through js and jsRaw. The activity also keeps the page's top spacing in line with the status bar
 * and sends http(s) links to an external app. It opens the page named by an open_page extra on
 * launch or redelivery, and asks for the notification permission before switching on
 * WarningMonitor.
 */
package de.privora.wetterarchiv;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class MainActivity extends Activity {
    private WebView web;
    /**
     * All bridge calls share these three worker threads. The pool is shut down in onDestroy, after
     * which no new tasks are accepted.
     */
    private final ExecutorService ex = Executors.newFixedThreadPool(3);
    private static final long PING_GAP_MS = 30 * 60 * 1000L; // max. 1x alle 30 Min.
    /**
     * Being static, the 30-minute limit in onResume holds across recreated activities in the same
     * process, but it starts again from 0 in a new process.
     */
    private static long lastPing = 0;                        // ueberlebt Activity-Neuerstellung

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Der obere Abstand zur Statusleiste wird im CSS ueber --android-top geregelt,
        // der untere System-Inset wird manuell als Padding gesetzt.
        web = new WebView(this);
        web.setBackgroundColor(Color.rgb(7,19,31));
        // Navigationsleiste sauber freistellen; die Kopfzeile nutzt den System-Inset.
        web.setOnApplyWindowInsetsListener((v, insets) -> {
            // The bottom system inset becomes real view padding. The top inset is turned into CSS
            // instead, so no top padding is set here.
            v.setPadding(0, 0, 0, insets.getSystemWindowInsetBottom());
            final int topInset = insets.getSystemWindowInsetTop();
            // Der Statusleisten-Inset kann 0 sein; deshalb wird zusaetzlich die Lage der WebView
            // auf dem Bildschirm ausgewertet.
            v.post(() -> applyTopInset(topInset));
            return insets;
        });
        setContentView(web);
        // Asks for an inset dispatch so the listener above fires once for the initial layout.
        web.requestApplyInsets();
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW); // assets + http-Quellen
        // LOAD_NO_CACHE makes every load bypass the WebView cache.
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                String u = req.getUrl().toString();
                // Only http and https links leave the app through ACTION_VIEW. If no app can open
                // them, the exception is swallowed, but the load is still kept out of this
                // WebView.
                if (u.startsWith("http://") || u.startsWith("https://")) {
                    try { startActivity(new Intent(Intent.ACTION_VIEW, req.getUrl())); }
                    catch (Exception ignored) {}
                    return true; // im Browser öffnen
                }
                return false;    // file:///… + WebView-JS-Bridge bleiben im App-Inhalt
            }
            @Override public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Den zuletzt bekannten Inset nach dem Laden erneut anwenden.
                applyTopInset(lastInsetTop);
                // NotificationHelper sets open_page to "warnings". The name is wrapped with
                // JSONObject.quote so it enters the script as a JS string literal, and go() is
                // called only if a #menu button has a matching data-page.
                String pg = getIntent() != null ? getIntent().getStringExtra("open_page") : null;
                if (pg != null && !pg.isEmpty()) {
                    String safePg = JSONObject.quote(pg);
                    // The lookup runs 450 ms after the page finishes loading. If no button matches
                    // at that moment, nothing happens.
                    view.postDelayed(() -> view.evaluateJavascript("(function(){var p="+safePg+";var b=[].slice.call(document.querySelectorAll('#menu button')).find(function(x){return x.dataset.page===p;});if(b){go(p,b);}})();",null),450);
                }
                // This runs 550 ms after load, after the page opener, and only if the page defines
                // syncWarningNotifications.
                view.postDelayed(() -> view.evaluateJavascript("if(window.syncWarningNotifications)window.syncWarningNotifications();",null),550);
            }
            // cancel aborts the load, so a page with a certificate error is not shown.
            @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, android.net.http.SslError error) {
                // Zertifikatsfehler nie uebergehen
                handler.cancel();
            }
        });
        // Exposes Bridge to page scripts as window.Android, and only methods marked
        // @JavascriptInterface are callable from there.
        web.addJavascriptInterface(new Bridge(), "Android");
        NotificationHelper.ensureChannel(this);
        // Reschedules the periodic warning check on every creation while the user has it enabled.
        if (WarningMonitor.isEnabled(this)) WarningMonitor.schedule(this);
        web.loadUrl("file:///android_asset/index.html");
    }


    /**
     * Holds the last top inset in pixels. It is reused after a page load and on focus changes,
     * which bring no inset of their own.
     */
    private int lastInsetTop = 0;
    private int lastCssTop = -1;

    /**
     * Converts the top inset to CSS pixels and writes it as the --android-top custom property on
     * the root element.
     */
    private void applyTopInset(int insetTop) {
        try {
            lastInsetTop = insetTop;
            int[] loc = new int[2];
            web.getLocationOnScreen(loc);
            // status_bar_height is looked up by name among the platform resources. An id of 0
            // means the height is unknown and leaves statusBar at 0.
            int statusBarId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            int statusBar = statusBarId > 0 ? getResources().getDimensionPixelSize(statusBarId) : 0;
            // Beginnt die WebView hinter der Statusleiste (oder ist deren Hoehe unbekannt),
            // wird der groessere Wert aus Inset und Statusleistenhoehe genutzt; sonst kein Abstand.
            int px = (statusBar > 0 && loc[1] >= statusBar / 2) ? 0 : Math.max(insetTop, statusBar);
            float density = getResources().getDisplayMetrics().density;
            // Device pixels become CSS px by dividing by density, so 96 px at density 3.0 gives
            // 32px.
            int cssTop = Math.round(px / density);
            lastCssTop = cssTop;
            web.evaluateJavascript("document.documentElement.style.setProperty('--android-top','" + cssTop + "px')", null);
        } catch (Throwable ignored) {}
    }

    @Override protected void onResume() {
        super.onResume();
        // Start-Ping (max. 1x alle 30 Min.)
        long now = System.currentTimeMillis();
        // Returns early within 30 minutes of the last ping. lastPing is set before the request
        // starts, so a failed ping still blocks the next one for the full gap.
        if (now - lastPing < PING_GAP_MS) return;
        lastPing = now;
        final String ver = UpdateManager.currentName(this);
        // The ping runs on its own plain thread, not on the pool ex.
        new Thread(() -> Net.pingAppStart(ver)).start();
    }

    @Override protected void onDestroy() {
        // shutdown lets queued tasks finish but accepts no new ones.
        ex.shutdown();
        super.onDestroy();
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Re-applies the stored inset, recomputing it against the view's current position on
        // screen.
        if (hasFocus && web != null) web.post(() -> applyTopInset(lastInsetTop));
    }

    private void js(String jsFn, String jsonArg) {
        // The argument goes through JSONObject.quote, so the page function receives a single JS
        // string, for example raw JSON text, which it must parse itself. runOnUiThread is needed
        // because callers are pool threads and WebView calls must run on the UI thread.
        runOnUiThread(() -> web.evaluateJavascript(jsFn + "(" + JSONObject.quote(jsonArg) + ")", null));
    }


    private void jsRaw(String script) {
        // Runs the script exactly as given with no quoting. Callers must therefore quote embedded
        // text themselves, as the error paths do with JSONObject.quote.
        runOnUiThread(() -> web.evaluateJavascript(script, null));
    }

    // App laeuft bereits: angeforderte Seite im Menue auswaehlen.
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes a later onPageFinished read this intent's open_page instead of the
        // launch intent's.
        setIntent(intent);

        String pg = intent != null ? intent.getStringExtra("open_page") : null;
        // Uses the same menu lookup as onPageFinished, here after 120 ms against the existing
        // WebView. Unlike that path, an empty string is not filtered out here.
        if (pg != null && web != null) {
            String safePg = JSONObject.quote(pg);
            web.postDelayed(() -> web.evaluateJavascript("(function(){var p="+safePg+";var b=[].slice.call(document.querySelectorAll('#menu button')).find(function(x){return x.dataset.page===p;});if(b){go(p,b);}})();",null),120);
        }
    }

    /**
     * This request code ties the permission answer back to setWarningNotificationsEnabled.
     */
    private static final int REQ_NOTIFICATIONS = 4401;
    /**
     * Set only while a notification-permission request started by the bridge is open, and cleared
     * when its result arrives.
     */
    private boolean pendingEnableWarnings = false;

    /**
     * Stores the enabled flag, runs a first check at once on the pool with the application
     * context, and tells the page the monitor is on.
     */
    private void enableWarningMonitor() {
        WarningMonitor.setEnabled(this, true);
        ex.submit(() -> {
            try { WarningMonitor.checkNow(getApplicationContext(), true); }
            catch (Exception ignored) {}
        });
        jsRaw("if(window.warningNotificationState)window.warningNotificationState(true,'Aktiv · Prüfung etwa alle 15 Minuten');");
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Results for other request codes, or for requests not started by the bridge, are ignored.
        if (requestCode == REQ_NOTIFICATIONS && pendingEnableWarnings) {
            pendingEnableWarnings = false;
            // An empty result array counts as a denial and switches the monitor off.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                enableWarningMonitor();
            } else {
                WarningMonitor.setEnabled(this, false);
                jsRaw("if(window.warningNotificationState)window.warningNotificationState(false,'Android-Benachrichtigungen nicht erlaubt');");
            }
        }
    }

    /**
     * Back first steps through the WebView's history, and the activity closes only when none is
     * left.
     */
    @Override public void onBackPressed() { if (web.canGoBack()) web.goBack(); else super.onBackPressed(); }

    /**
     * WebView calls these methods on a background thread of its own, not the UI thread. That is
     * why UI work here goes through runOnUiThread and slow work through ex.
     */
    public final class Bridge {
        @JavascriptInterface public void refresh() {
            // WeatherDataLoader.load runs on the pool and its result is sent as text. This task
            // has no error callback, unlike loadForecast.
            ex.submit(() -> js("window.receiveWeather", WeatherDataLoader.load().toString()));
        }

    /**
     * 7-Tage-Vorhersage (DWD-ICON) für Privora über Open-Meteo laden.
     */
        @JavascriptInterface public void loadForecast() {
            ex.submit(() -> {
                try {
                    // The raw response text is passed on unchanged. Any failure calls
                    // receiveForecastError with the quoted message, which is the text "null" when
                    // the exception has no message.
                    String json = Net.get(AppConfig.FORECAST_URL);
                    js("window.receiveForecast", json);
                } catch (Exception e) {
                    jsRaw("window.receiveForecastError("+JSONObject.quote(String.valueOf(e.getMessage()))+")");
                }
            });
        }


        @JavascriptInterface public void loadRadarMeta() {
            ex.submit(() -> {
                try {
                    // Like loadForecast: the raw radar index goes to receiveRadarMeta and any
                    // failure goes to receiveRadarError.
                    js("window.receiveRadarMeta", Net.get(AppConfig.RAINVIEWER_API_URL));
                } catch (Exception e) {
                    jsRaw("window.receiveRadarError("+JSONObject.quote(String.valueOf(e.getMessage()))+")");
                }
            });
        }


        @JavascriptInterface public String appVersion() {
            // Returns synchronously to the calling script, with no pool involved.
            return UpdateManager.currentName(MainActivity.this);
        }

        @JavascriptInterface public boolean betaEnabled() {
            return UpdateManager.betaEnabled(MainActivity.this);
        }

        @JavascriptInterface public void setBetaEnabled(boolean enabled) {
            UpdateManager.setBetaEnabled(MainActivity.this, enabled);
        }

        @JavascriptInterface public void checkUpdate() {
            ex.submit(() -> {
                try {
                    js("window.receiveUpdate", UpdateManager.check(MainActivity.this).toString());
                } catch (Exception e) {
                    jsRaw("if(window.updateError)window.updateError("
                            + JSONObject.quote("Update-Prüfung nicht möglich: " + e.getMessage()) + ");");
                }
            });
        }
        @JavascriptInterface public void installUpdate(String url, String name, String sha256) {
            ex.submit(() -> {
                try {
                    // The progress value p is inserted into the script unquoted. A result of
                    // "perm" means the install-from-source settings screen was opened and the user
                    // must tap again. Any other result counts as done.
                    String r = UpdateManager.downloadAndInstall(MainActivity.this, url, name, sha256,
                            p -> jsRaw("if(window.updateProgress)window.updateProgress(" + p + ");"));
                    if ("perm".equals(r)) {
                        // System-Dialog "Aus dieser Quelle erlauben" geöffnet -> nach Rückkehr erneut tippen
                        jsRaw("if(window.updateError)window.updateError('Bitte Installation aus dieser Quelle erlauben und danach noch einmal auf Installieren tippen.');");
                    } else {
                        jsRaw("if(window.updateDone)window.updateDone();");
                    }
                } catch (Exception e) {
                    jsRaw("if(window.updateError)window.updateError("
                            + JSONObject.quote("Update fehlgeschlagen: " + e.getMessage()) + ");");
                }
            });
        }


        @JavascriptInterface public boolean warningNotificationsEnabled() {
            return WarningMonitor.isEnabled(MainActivity.this);
        }

        @JavascriptInterface public void setWarningNotificationsEnabled(boolean enabled) {
            // Switching off needs no permission and returns at once.
            if (!enabled) {
                WarningMonitor.setEnabled(MainActivity.this, false);
                jsRaw("if(window.warningNotificationState)window.warningNotificationState(false,'Benachrichtigungen ausgeschaltet');");
                return;
            }

            // From Android 13 on, posting needs POST_NOTIFICATIONS. Without it the request is made
            // on the UI thread, and enabling waits for onRequestPermissionsResult.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                pendingEnableWarnings = true;
                runOnUiThread(() -> requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIFICATIONS));
                return;
            }

            enableWarningMonitor();
        }

        @JavascriptInterface public void checkWarningsNow() {
            ex.submit(() -> {
                try {
                    // Passes the activity and false, unlike the first check in
                    // enableWarningMonitor. The page gets a fixed text on success or failure, not
                    // the outcome of the check.
                    WarningMonitor.checkNow(MainActivity.this, false);
                    jsRaw("if(window.warningCheckResult)window.warningCheckResult('DWD-Warnungen wurden geprüft');");
                } catch (Exception e) {
                    jsRaw("if(window.warningCheckResult)window.warningCheckResult('Prüfung derzeit nicht möglich');");
                }
            });
        }
        // Wetterradar im Vollbild öffnen.
        @JavascriptInterface public void openRadar() {
            // Shows RADAR_URL in a new full-screen dialog WebView that has no bridge, and its
            // links load inside the dialog.
            runOnUiThread(() -> {
                Dialog d = new Dialog(MainActivity.this, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);
                WebView wv = new WebView(MainActivity.this);
                wv.getSettings().setJavaScriptEnabled(true);
                wv.getSettings().setDomStorageEnabled(true);
                wv.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
                wv.setWebViewClient(new WebViewClient() {
                    @Override public void onReceivedSslError(WebView view, SslErrorHandler h, android.net.http.SslError e) {
                        h.cancel();
                    }
                });
                wv.loadUrl(AppConfig.RADAR_URL);
                d.setContentView(wv);
                d.show();
            });
        }


        // Dieselbe Quelle wie das Radar öffnen, aber direkt den Webcam-Bereich anzeigen.
        @JavascriptInterface public void openWebcam() {
            runOnUiThread(() -> {
                Dialog d = new Dialog(MainActivity.this, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);
                WebView wv = new WebView(MainActivity.this);
                WebSettings ws = wv.getSettings();
                ws.setJavaScriptEnabled(true);
                ws.setDomStorageEnabled(true);
                ws.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
                // Unlike the radar dialog, this view also bypasses the cache.
                ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
                wv.setWebViewClient(new WebViewClient() {
                    // Clicks the first button, link, tab or nav element whose text contains
                    // "webcam" in any case. Failing that, it un-hides and scrolls to an element
                    // with id webcam. The returned status string is ignored.
                    private void selectWebcam(WebView view) {
                        String js = "(function(){function norm(x){return String(x||'').trim().toLowerCase();}" +
                                "var all=[].slice.call(document.querySelectorAll('button,a,[role=button],[data-tab],[data-page],nav *'));" +
                                "var e=all.find(function(x){return norm(x.textContent).indexOf('webcam')>=0;});" +
                                "if(e){e.click(); if(e.scrollIntoView)e.scrollIntoView({block:'start'}); return 'clicked';}" +
                                "var id=document.getElementById('webcam');if(id){id.classList.remove('hidden'); if(id.scrollIntoView)id.scrollIntoView({block:'start'}); return 'id';}" +
                                "return 'not-found';})();";
                        view.evaluateJavascript(js, null);
                    }
                    @Override public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        // Tried twice after load, at 500 and 1400 ms, so content that appears
                        // later can still be found. Both attempts run even when the first one
                        // succeeds.
                        view.postDelayed(() -> selectWebcam(view), 500);
                        view.postDelayed(() -> selectWebcam(view), 1400);
                    }
                    @Override public void onReceivedSslError(WebView view, SslErrorHandler h, android.net.http.SslError e) {
                        h.cancel();
                    }
                });
                wv.loadUrl(AppConfig.WEBCAM_PAGE_URL);
                d.setContentView(wv);
                d.show();
            });
        }

    }
}
