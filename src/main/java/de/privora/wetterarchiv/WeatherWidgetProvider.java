/*
 * Keeps a home-screen weather widget filled with current station readings, a derived sky condition
 * and a warning flag. A refresh, either the system update or a tap on the timestamp, first redraws
 * every instance from the SharedPreferences cache with an "in progress" stamp. It then schedules a
 * job, whose service calls loadAndRender on a worker thread. loadAndRender fetches live data,
 * station history, a forecast and warnings, caches a successful result and redraws. On failure the
 * last cached values stay visible, with the error appended to the timestamp.
 */
package de.privora.wetterarchiv;

import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class WeatherWidgetProvider extends AppWidgetProvider {

    /**
     * Broadcast action sent by tapping the timestamp and handled in onReceive.
     */
    public static final String ACTION_REFRESH = "de.privora.wetterarchiv.WIDGET_REFRESH";
	private static final String PREFS = "widget_cache";

    /**
     * Display strings for one widget state; the defaults are the placeholders shown when a value
     * is missing. ok becomes true only when live data held a temperature, and only then is the
     * state written to the cache.
     */
    private static class WidgetData {
        String temp = "–";
        String icon = "🌦️";
        String condition = "Wetter";
        String humidity = "–";
        String pressure = "–";
        String wind = "–";
        String rain = "–";
        String updated = "–";
        boolean warning = false;
		boolean ok = false;
		String error = "";
    }

    /**
     * Forecast values for the current hour; -1 means the fetch failed or had no entry for that
     * hour.
     */
    private static class ForecastInfo {
        int code = -1;
        int cloud = -1;
    }

	/**
	 * A fixed id means each new scheduleJob call replaces a still pending job instead of queueing
	 * another.
	 */
	private static final int JOB_ID = 17018;

	@Override
	public void onUpdate(Context context, AppWidgetManager mgr, int[] ids) {
		updateIds(context, mgr, ids);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Calling super first lets the base class route the standard widget update broadcasts to
		// onUpdate.
		super.onReceive(context, intent);
		if (ACTION_REFRESH.equals(intent.getAction())) {
			updateAll(context);
		}
	}

	public static void updateAll(Context context) {
		AppWidgetManager mgr = AppWidgetManager.getInstance(context);
		ComponentName cn = new ComponentName(context, WeatherWidgetProvider.class);
		int[] ids = mgr.getAppWidgetIds(cn);
		updateIds(context.getApplicationContext(), mgr, ids);
	}

	private static void updateIds(Context context, AppWidgetManager mgr, int[] ids) {
		// When no widget instance exists, nothing is drawn and no job is scheduled.
		if (ids == null || ids.length == 0) return;
		WidgetData cached = fromCache(context);
		for (int id : ids) {
			RemoteViews v = (cached != null) ? render(context, cached) : baseViews(context);
			// Drops the trailing refresh marker so the old time stays visible: "Stand 14:05 · ↻"
			// becomes "Stand 14:05 · Aktualisierung …". Without a cache, only the progress text is
			// shown.
			String cachedStamp = (cached != null)
				? cached.updated.replace(" · ↻", "") + " · " : "";
			v.setTextViewText(R.id.widget_updated, cachedStamp + "Aktualisierung …");
			mgr.updateAppWidget(id, v);
		}
		scheduleJob(context);
	}

	private static void scheduleJob(Context c) {
		JobScheduler js = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		if (js == null) return;
		JobInfo info = new JobInfo.Builder(JOB_ID,
				new ComponentName(c, WidgetUpdateJobService.class))
				.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
				.setOverrideDeadline(60_000)
				.build();
		js.schedule(info);
	}

	static void loadAndRender(Context context) {
		AppWidgetManager mgr = AppWidgetManager.getInstance(context);
		int[] ids = mgr.getAppWidgetIds(new ComponentName(context, WeatherWidgetProvider.class));
		if (ids == null || ids.length == 0) return;
		WidgetData d = loadData();
		if (d.ok) {
			toCache(context, d);
		} else {
			// Fehler: letzte erfolgreiche Werte behalten, Fehlerhinweis anhängen
			WidgetData cached = fromCache(context);
			if (cached != null) {
				// Failed results are never cached, so the cached stamp carries no earlier error
				// and the note does not pile up. For example, "Stand 14:05 · ↻" with error
				// "IOException timeout" becomes "Stand 14:05 · IOException timeout · ↻". The
				// warning flag from the new fetch still applies.
				cached.updated = cached.updated.replace(" · ↻", "")
				+ " · " + d.error + " · ↻";
				cached.warning = d.warning;
				d = cached;
			}
		}
		// Without a cache, the failed data itself is drawn, and its stamp already reads "Fehler: …
		// · ↻".
		for (int id : ids) mgr.updateAppWidget(id, render(context, d));
	}

	private static void toCache(Context c, WidgetData d) {
		// The ok and error fields are not stored, so fromCache yields only the display values of
		// the last successful load.
		c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
			.putString("temp", d.temp).putString("icon", d.icon)
			.putString("condition", d.condition).putString("humidity", d.humidity)
			.putString("pressure", d.pressure).putString("wind", d.wind)
			.putString("rain", d.rain).putString("updated", d.updated)
			.putBoolean("warning", d.warning).apply();
	}

	private static WidgetData fromCache(Context c) {
		SharedPreferences p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// "temp" marks that a successful load was cached at least once. null tells callers to fall
		// back to bare views or to the fresh data.
		if (!p.contains("temp")) return null;
		WidgetData d = new WidgetData();
		d.temp = p.getString("temp", d.temp);
		d.icon = p.getString("icon", d.icon);
		d.condition = p.getString("condition", d.condition);
		d.humidity = p.getString("humidity", d.humidity);
		d.pressure = p.getString("pressure", d.pressure);
		d.wind = p.getString("wind", d.wind);
		d.rain = p.getString("rain", d.rain);
		d.updated = p.getString("updated", d.updated);
		d.warning = p.getBoolean("warning", false);
		return d;
	}

	private static RemoteViews baseViews(Context c) {
		// Every render starts here, so all three tap targets are attached again on each update.
		RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.weather_widget);
		Intent open = new Intent(c, MainActivity.class).putExtra("open_page", "overview");
		// Distinct request codes keep the pending intents apart. The two activity intents differ
		// only in extras, so with one code they would share a PendingIntent, and
		// FLAG_UPDATE_CURRENT would let the last extras win.
		PendingIntent po = PendingIntent.getActivity(c, 8100, open,
			PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		v.setOnClickPendingIntent(R.id.widget_root, po);
		Intent warn = new Intent(c, MainActivity.class).putExtra("open_page", "warnings");
		PendingIntent pw = PendingIntent.getActivity(c, 8101, warn,
			PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		v.setOnClickPendingIntent(R.id.widget_warning, pw);
		Intent refresh = new Intent(c, WeatherWidgetProvider.class).setAction(ACTION_REFRESH);
		PendingIntent pr = PendingIntent.getBroadcast(c, 8102, refresh,
			PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		v.setOnClickPendingIntent(R.id.widget_updated, pr);
		return v;
	}

	private static RemoteViews render(Context c, WidgetData d) {
		RemoteViews v = baseViews(c);
		v.setTextViewText(R.id.widget_temp, d.temp);
		v.setTextViewText(R.id.widget_icon, d.icon);
		v.setTextViewText(R.id.widget_condition, d.condition);
		v.setTextViewText(R.id.widget_humidity, "\uD83D\uDCA7 " + d.humidity);
		v.setTextViewText(R.id.widget_pressure, "\u25C9 " + d.pressure);
		v.setTextViewText(R.id.widget_wind, "\uD83D\uDCA8 " + d.wind);
		v.setTextViewText(R.id.widget_rain, "\uD83C\uDF27 " + d.rain);
		v.setTextViewText(R.id.widget_updated, d.updated);
		// GONE rather than INVISIBLE, so the hidden warning takes no space.
		v.setViewVisibility(R.id.widget_warning, d.warning ? View.VISIBLE : View.GONE);
		return v;
	}

    private static WidgetData loadData() {
        WidgetData d = new WidgetData();
        try {
			JSONObject liveRoot = new JSONObject(Net.get(AppConfig.LIVE_URL));
			JSONObject live = liveRoot.optJSONObject("data");
			// Readings may sit under "data" or at the top level; both shapes are accepted.
			if (live == null) live = liveRoot;
            d.temp = one(live.optDouble("temperature", Double.NaN), "°C");
            d.humidity = zero(live.optDouble("humidity", Double.NaN), "%");
            d.pressure = zero(live.optDouble("pressure", Double.NaN), " hPa");
            d.wind = one(live.optDouble("wind", Double.NaN), " km/h");
            d.rain = one(live.optDouble("rain_day", Double.NaN), " mm");

            double solar = live.optDouble("solar", Double.NaN);
            double temp = live.optDouble("temperature", Double.NaN);
            double humidity = live.optDouble("humidity", Double.NaN);
            double dew = live.optDouble("dew_point", Double.NaN);
            JSONArray hist = history24();
            double pulse = recentRainPulse(hist);
            ForecastInfo fc = forecastInfo();
            boolean night = isNight();
            double trend = recentTempTrend(hist);

            // The condition is picked in priority order: new rain since the previous history
            // point, then fog, then the measured sunshine by day or a cloudiness score by night.
            // For example, rain_day rising from 2.4 to 2.6 gives a pulse of 0.2, so at 1.0 °C this
            // shows snowfall.
            if (pulse > 0.01) {
                if (!Double.isNaN(temp) && temp <= 1.5) {
                    d.icon = "🌨️"; d.condition = "Schneefall";
                } else {
                    d.icon = "🌧️"; d.condition = "Regen";
                }
            } else if (!Double.isNaN(temp) && !Double.isNaN(humidity) && !Double.isNaN(dew)
                && humidity >= 96 && (temp - dew) <= 0.9) {
                d.icon = "🌫️"; d.condition = "Nebel / Hochnebel";
            } else if (!night) {
                int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                // Models expected radiation as a sine arch from 06:00 to 20:00 peaking at 850. At
                // 13:00, frac is 0.5 and expected is 850. At 06:00 the 0.20 floor gives 170, so
                // the edge hours still have a usable divisor.
                double frac = Math.max(0, Math.min(1, (hour - 6) / 14.0));
                double expected = 850 * Math.max(0.20, Math.sin(frac * Math.PI));
                // A solar reading of 700 at 13:00 gives a ratio of about 0.82, hence Sonnig.
                // Without a solar reading, the forecast cloud cover decides.
                double ratio = (!Double.isNaN(solar) && expected > 80) ? (solar / expected) : Double.NaN;
                if (!Double.isNaN(ratio) && ratio >= 0.78) {
                    d.icon = "☀️"; d.condition = "Sonnig";
                } else if (!Double.isNaN(ratio) && ratio >= 0.18) {
                    d.icon = "🌤️"; d.condition = "Sonne und Wolken";
                } else if (!Double.isNaN(ratio)) {
                    d.icon = "☁️"; d.condition = "Bewölkt";
                } else if (fc.cloud >= 0 && fc.cloud <= 25) {
                    d.icon = "☀️"; d.condition = "Sonnig";
                } else if (fc.cloud >= 0 && fc.cloud <= 70) {
                    d.icon = "🌤️"; d.condition = "Leicht bewölkt";
                } else {
                    d.icon = "☁️"; d.condition = "Bewölkt";
                }
            } else {
                // Few forecast clouds, fast cooling and dry air push the score toward clear; many
                // clouds, a flat or rising trend and a small dew-point spread push it toward
                // cloudy. Cloud 10 (-2) with trend -0.5 (-1) gives -3, a clear night. Cloud 80
                // (+2) with trend 0.0 (+1) gives 3, cloudy. A failed forecast (-1) adds nothing.
                double score = 0;
                if (fc.cloud >= 75) score += 2;
                else if (fc.cloud >= 45) score += 1;
                else if (fc.cloud >= 0 && fc.cloud <= 20) score -= 2;
                if (!Double.isNaN(trend)) {
                    if (trend <= -0.35) score -= 1;
                    else if (trend >= -0.05) score += 1;
                }
                if (!Double.isNaN(temp) && !Double.isNaN(humidity) && !Double.isNaN(dew)) {
                    double spread = temp - dew;
                    if (humidity < 88 && spread >= 2.5) score -= 0.5;
                    if (humidity >= 94 && spread <= 1.5) score += 0.5;
                }
                if (score <= -1) { d.icon = "🌙"; d.condition = "Klare Nacht"; }
                else if (score >= 2) { d.icon = "☁️🌙"; d.condition = "Bewölkte Nacht"; }
                else { d.icon = "☁️🌙"; d.condition = "Teilweise bewölkt"; }
            }
			// Success hinges on temperature alone; other missing readings just show dashes.
			d.ok = !Double.isNaN(temp);
			if (!d.ok) d.error = "keine Temperatur in live.json";
        } catch (Exception e) {
            d.condition = "Daten nicht verfügbar";
			d.error = shortError(e);
        }
        try {
            // Independent of the weather result; a failed warning fetch leaves the flag false.
            d.warning = WarningUtils.fetchRegionWarnings().length() > 0;
        } catch (Exception ignored) {}
        d.updated = "Stand " + new SimpleDateFormat("HH:mm", Locale.GERMANY).format(new Date()) + " · ↻";
		// On failure the error text replaces the time, and the trailing arrow marks the
		// tap-to-refresh target.
		if (!d.ok) d.updated = "Fehler: " + d.error + " · ↻";
        return d;
    }

	private static String shortError(Exception e) {
		String m = e.getClass().getSimpleName();
		if (e.getMessage() != null) m += " " + e.getMessage();
		// Caps the text at 60 characters plus an ellipsis so it fits the timestamp line.
		return m.length() > 60 ? m.substring(0, 60) + "…" : m;
	}

    private static ForecastInfo forecastInfo() {
        ForecastInfo out = new ForecastInfo();
        try {
            JSONObject j = new JSONObject(Net.get(AppConfig.FORECAST_URL));
            JSONObject h = j.optJSONObject("hourly");
            JSONArray clouds = h == null ? null : h.optJSONArray("cloud_cover");
            JSONArray codes = h == null ? null : h.optJSONArray("weather_code");
            int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            // Uses the current hour as the index, so entry 0 is taken as midnight of the first
            // forecast day. The fields stay -1 when the arrays are too short or the fetch fails.
            if (clouds != null && clouds.length() > hour) out.cloud = clouds.optInt(hour, -1);
            if (codes != null && codes.length() > hour) out.code = codes.optInt(hour, -1);
        } catch (Exception ignored) {}
        return out;
    }

    private static boolean isRain(int c) { return Arrays.asList(51,53,55,56,57,61,63,65,66,67,80,81,82).contains(c); }
    private static boolean isSnow(int c) { return Arrays.asList(71,73,75,77,85,86).contains(c); }
    private static boolean isStorm(int c) { return c == 95 || c == 96 || c == 99; }

    private static JSONArray history24() {
        // Returns null on any failure, and both consumers treat null as no history.
        try { return new JSONObject(Net.get(AppConfig.HISTORY24_URL)).optJSONArray("points"); } catch (Exception e) { return null; }
    }

    private static double recentRainPulse(JSONArray a) {
        try {
            if (a == null || a.length() < 2) return 0;
            JSONObject p = a.optJSONObject(a.length() - 2);
            JSONObject q = a.optJSONObject(a.length() - 1);
            if (p == null || q == null) return 0;
            double x = p.optDouble("rain_day", 0), y = q.optDouble("rain_day", 0);
            String d1 = p.optString("date", ""), d2 = q.optString("date", "");
            // rain_day is a daily total, so within one date the difference between the last two
            // points is the new rain. On a date change, the new day's total counts in full. For
            // example, 2.4 then 2.6 on the same date gives 0.2; negative differences are clamped
            // to 0.
            return Math.max(0, d1.equals(d2) ? y - x : y);
        } catch (Exception e) { return 0; }
    }

    private static double recentTempTrend(JSONArray a) {
        try {
            if (a == null || a.length() < 3) return Double.NaN;
            int end = a.length() - 1;
            // Compares the last point with the one up to nine steps earlier.
            int start = Math.max(0, end - 9);
            JSONObject p = a.optJSONObject(start), q = a.optJSONObject(end);
            if (p == null || q == null) return Double.NaN;
            double x = p.optDouble("temperature", Double.NaN), y = q.optDouble("temperature", Double.NaN);
            if (Double.isNaN(x) || Double.isNaN(y)) return Double.NaN;
            // Counts six points as one hour, with half an hour as the smallest divisor. With 20
            // points, start is 10 and end is 19, giving 1.5 h, so 12.0 to 11.1 °C yields -0.6 per
            // hour. With 3 points, 2/6 is raised to 0.5.
            double hours = Math.max(0.5, (end - start) / 6.0);
            return (y - x) / hours;
        } catch (Exception e) { return Double.NaN; }
    }

    private static boolean isNight() {
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Night runs from 20:00 to 05:59 by the device clock; only then is the score branch used.
        return h < 6 || h >= 20;
    }

    /**
     * The German locale formats with a decimal comma, so 12.34 becomes "12,3°C", and zero turns
     * 1013.6 into "1014 hPa". NaN becomes a dash.
     */
    private static String one(double v, String u) { return Double.isNaN(v) ? "–" : String.format(Locale.GERMANY, "%.1f%s", v, u); }
    private static String zero(double v, String u) { return Double.isNaN(v) ? "–" : String.format(Locale.GERMANY, "%.0f%s", v, u); }
}
