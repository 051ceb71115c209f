package de.privora.wetterarchiv;

import org.json.JSONArray;
import org.json.JSONObject;

/** DWD-Warnungen für den Erzgebirgskreis aus dem JSONP-Feed des DWD. */
public final class WarningUtils {
    private static final String WARN_CELL = "114521000";

    private WarningUtils() {}

    public static JSONArray fetchRegionWarnings() throws Exception {
        return regionWarnings(Net.get(AppConfig.DWD_WARNINGS_URL));
    }

    static JSONArray regionWarnings(String jsonp) throws Exception {
        JSONObject feed = new JSONObject(jsonp.substring(jsonp.indexOf('(') + 1, jsonp.lastIndexOf(')')));
        JSONArray out = new JSONArray();
        for (String key : new String[]{"warnings", "vorabInformation"}) {
            JSONObject cells = feed.optJSONObject(key);
            JSONArray list = cells == null ? null : cells.optJSONArray(WARN_CELL);
            for (int i = 0; list != null && i < list.length(); i++) out.put(list.getJSONObject(i));
        }
        return out;
    }

    public static String levelText(int level) {
        switch (level) {
            case 1: return "Vorabinformation";
            case 2: return "Wetterwarnung";
            case 3: return "Markante Wetterwarnung";
            case 4: return "Unwetterwarnung";
            case 5: return "Extremes Unwetter";
            default: return "Warnung";
        }
    }

    public static String title(JSONObject w) {
        String t = w.optString("headline", "");
        if (t.isEmpty()) t = w.optString("event", "");
        return t.isEmpty() ? "Wetterwarnung" : t;
    }
}
