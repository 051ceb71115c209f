package de.privora.wetterarchiv;

import org.json.JSONArray;
import org.json.JSONObject;

/** Lädt die Daten der Übersicht: Live-Werte, Tageswerte, Verlauf und DWD-Warnungen. */
public final class WeatherDataLoader {
    private WeatherDataLoader() {}

    public static JSONObject load() {
        JSONObject out = new JSONObject();
        JSONArray errors = new JSONArray();
        long updated = 0;
        String[][] sources = {{"live", AppConfig.LIVE_URL}, {"today", AppConfig.TODAY_URL}, {"history24", AppConfig.HISTORY24_URL}};
        for (String[] s : sources) {
            try {
                String json = Net.get(s[1]);
                out.put(s[0], new JSONObject(json));
                updated = Math.max(updated, JsonTime.newestTimestamp(json));
            } catch (Exception e) {
                errors.put(s[0] + ": " + e.getMessage());
            }
        }
        try {
            out.put("warnings", WarningUtils.fetchRegionWarnings());
        } catch (Exception e) {
            errors.put("warnings: " + e.getMessage());
        }
        try {
            out.put("updated", updated);
            out.put("errors", errors);
        } catch (Exception ignored) {}
        return out;
    }
}
