package de.privora.wetterarchiv;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** Plays Android's part for the tests and the launcher: the stand-in server, the launcher start and the page's wait. */
final class Host {
    static final List<String> REQUESTS = new CopyOnWriteArrayList<>();
    private static Process server;
    private static String address;

    private Host() {}

    /** Starts stubs/StubServer.java once and routes Net to it. */
    static synchronized void startServer() throws Exception {
        if (server == null) {
            server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/StubServer.java", "0", "stubs/data")
                    .redirectErrorStream(true).start();
            BufferedReader in = new BufferedReader(new InputStreamReader(server.getInputStream()));
            address = "http://127.0.0.1:" + in.readLine().replace("listening ", "");
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            Thread reader = new Thread(() -> in.lines().forEach(REQUESTS::add));
            reader.setDaemon(true);
            reader.start();
        }
        System.setProperty("wetterarchiv.server", address);
    }

    /** Starts MainActivity as the launcher does, with the page reported as loaded. */
    static MainActivity launch(String openPage) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (openPage != null) intent.putExtra("open_page", openPage);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        c.windowFocusChanged(true);
        WebView web = web(c.get());
        ShadowWebView sw = shadowOf(web);
        sw.getWebViewClient().onPageFinished(web, sw.getLastLoadedUrl());
        idle(1000);
        return c.get();
    }

    static WebView web(MainActivity a) {
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The WebView of the full-screen dialog opened last. */
    static WebView dialogWeb() {
        return (WebView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
    }

    static MainActivity.Bridge bridge(MainActivity a) {
        return (MainActivity.Bridge) shadowOf(web(a)).getJavascriptInterface("Android");
    }

    /** Runs the main looper, with its delayed posts, for the given time. */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /** Waits until a script containing the fragment reaches a page, as the page's callback would. */
    static String waitFor(String fragment) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            idle(10);
            for (String s : RecordingWebView.SCRIPTS) if (s.contains(fragment)) return s;
            Thread.sleep(50);
        }
        throw new AssertionError("no script with " + fragment + " in " + RecordingWebView.SCRIPTS);
    }
}
