package de.privora.wetterarchiv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** HTTP-Zugriffe der App; die Systemeigenschaft wetterarchiv.server leitet alle Anfragen auf einen anderen Server um. */
public final class Net {
    private Net() {}

    static HttpURLConnection open(String url) throws IOException {
        String server = System.getProperty("wetterarchiv.server");
        URL u = new URL(url);
        if (server != null && !server.isEmpty()) {
            u = new URL(server.replaceAll("/+$", "") + u.getFile());
        }
        HttpURLConnection c = (HttpURLConnection) u.openConnection();
        c.setConnectTimeout(10_000);
        c.setReadTimeout(20_000);
        int code = c.getResponseCode();
        if (code < 200 || code > 299) {
            c.disconnect();
            throw new IOException("HTTP " + code + " für " + url);
        }
        return c;
    }

    public static String get(String url) throws IOException {
        HttpURLConnection c = open(url);
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8.name());
        } finally {
            c.disconnect();
        }
    }

    public static void pingAppStart(String version) {
        try {
            get(AppConfig.STATS_URL + "?version=" + URLEncoder.encode(String.valueOf(version), "UTF-8"));
        } catch (Exception ignored) {}
    }
}
