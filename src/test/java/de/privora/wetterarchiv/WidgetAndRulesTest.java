/*
 * Robolectric tests for the home-screen widget and for the timestamp and warning-feed parsers. The
 * widget test drives a full refresh twice: once against the started server, then with the server
 * property pointing at a closed port. The helper sends the refresh broadcast, checks that a job
 * with id 17018 is pending, then runs the job service itself and polls the widget until its status
 * line settles. The other tests feed literal JSON to JsonTime and WarningUtils.
 */
package de.privora.wetterarchiv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The home-screen widget, and the rules that the overview and the warnings rest on. */
@RunWith(RobolectricTestRunner.class)
public class WidgetAndRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Checks that the widget already shows "Aktualisierung …" before the job runs, so the
     * placeholder is set at broadcast time. onStartJob is called directly with null and not
     * through the scheduler.
     */
    private View refreshAndRunJob(int widget) throws Exception {
        app.sendBroadcast(new Intent(WeatherWidgetProvider.ACTION_REFRESH).setClass(app, WeatherWidgetProvider.class));
        Host.idle(10);
        JobScheduler js = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(17018, js.getAllPendingJobs().get(0).getId());
        View v = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget);
        assertTrue(text(v, R.id.widget_updated).endsWith("Aktualisierung …"));
        Robolectric.buildService(WidgetUpdateJobService.class).create().get().onStartJob(null);
        // Polls at most 200 × 50 ms = 10 s for the trailing "…" to disappear. If it never does,
        // the view is returned anyway and the caller's assertions fail.
        for (int i = 0; i < 200 && text(shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget), R.id.widget_updated).endsWith("…"); i++) {
            Thread.sleep(50);
        }
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget);
    }

    @Test
    public void widgetShowsStationDataAndKeepsItWhenTheServerIsDown() throws Exception {
        Host.startServer();
        int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WeatherWidgetProvider.class, R.layout.weather_widget);
        View v = refreshAndRunJob(widget);
        assertEquals("12,3°C", text(v, R.id.widget_temp));
        assertEquals("\uD83D\uDCA7 71%", text(v, R.id.widget_humidity));
        assertEquals("Regen", text(v, R.id.widget_condition));
        assertTrue(text(v, R.id.widget_updated).matches("Stand \\d\\d:\\d\\d · ↻"));
        assertEquals(View.VISIBLE, v.findViewById(R.id.widget_warning).getVisibility());

        // Port 1 on loopback refuses the connection, which yields the ConnectException text
        // checked below.
        System.setProperty("wetterarchiv.server", "http://127.0.0.1:1");
        v = refreshAndRunJob(widget);
        // The temperature from the first run is still shown, so a failed fetch keeps the last good
        // values.
        assertEquals("12,3°C", text(v, R.id.widget_temp));
        assertTrue(text(v, R.id.widget_updated), text(v, R.id.widget_updated).matches("Stand \\d\\d:\\d\\d · ConnectException .* · ↻"));
        assertEquals(View.GONE, v.findViewById(R.id.widget_warning).getVisibility());
    }

    @Test
    public void newestTimestampRules() {
        // A 10-digit number is read as seconds and scaled by 1000. The 13-digit string below is
        // taken as milliseconds unchanged.
        assertEquals(1766494800000L, JsonTime.newestTimestamp("{\"timestamp\":1766494800}"));
        assertEquals(1766494800123L, JsonTime.newestTimestamp("{\"time\":\"1766494800123\"}"));
        // 14:05+01:00 is 13:05Z, which is newer than the nested 12:00Z. So the largest value
        // anywhere in the tree wins, whatever its key or depth.
        assertEquals(Instant.parse("2026-12-23T13:05:00Z").toEpochMilli(), JsonTime.newestTimestamp("{\"updated_at\":\"2026-12-23T14:05:00+01:00\",\"a\":[{\"time\":\"2026-12-23T12:00:00Z\"}]}"));
        // A datetime without an offset is read in the system default zone, even inside nested
        // arrays.
        assertEquals(LocalDateTime.of(2026, 12, 23, 14, 5).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(),
                JsonTime.newestTimestamp("[[{\"datetime\":\"2026-12-23T14:05:00\"}]]"));
        // Unparseable input gives 0 instead of throwing.
        assertEquals(0, JsonTime.newestTimestamp("{broken"));
    }

    @Test
    public void warningFeedParsing() throws Exception {
        JSONArray w = WarningUtils.regionWarnings("warnWetter.loadWarnings({\"warnings\":{\"114521000\":[{\"level\":3,\"event\":\"STURM\"}],"
                + "\"105315000\":[{\"level\":4}]},\"vorabInformation\":{\"114521000\":[{\"level\":1,\"headline\":\"Vorab\"}]}});");
        // Only the two entries under 114521000 come back, the warning before the "vorab" item. The
        // 105315000 entry is left out.
        assertEquals(2, w.length());
        assertEquals("STURM", WarningUtils.title(w.getJSONObject(0)));
        assertEquals("Vorab", WarningUtils.title(w.getJSONObject(1)));
        // With no event or headline, the title falls back to the generic text.
        assertEquals("Wetterwarnung", WarningUtils.title(new JSONObject()));
        assertEquals("Markante Wetterwarnung", WarningUtils.levelText(3));
        assertEquals("Extremes Unwetter", WarningUtils.levelText(5));
        // A level outside the known range maps to plain "Warnung".
        assertEquals("Warnung", WarningUtils.levelText(9));
        assertEquals(0, WarningUtils.regionWarnings("warnWetter.loadWarnings({\"warnings\":{}});").length());
    }
}
