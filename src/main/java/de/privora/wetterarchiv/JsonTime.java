/*
 * Finds the newest timestamp anywhere in a JSON document and returns it in epoch milliseconds.
 * newestTimestamp parses the text as an array or an object. walk then recurses through every
 * nested value and, on objects, checks a fixed list of timestamp-like keys, and parse turns each
 * match into milliseconds. The largest value wins, and 0 means nothing usable was found or the
 * input did not parse.
 */
package de.privora.wetterarchiv;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public final class JsonTime {

    /**
     * These names are matched only on JSONObjects. Values under other keys are still walked into,
     * but they are never parsed as times themselves.
     */
    private static final String[] KEYS = new String[]{
            "updated_at", "updatedAt", "last_update", "lastUpdate",
            "timestamp", "time", "datetime", "dateTime",
            "last_measurement", "lastMeasurement", "exported_at", "exportedAt"
    };

    public static long newestTimestamp(String json) {
        try {
            // After trimming, a leading '[' selects JSONArray and anything else is tried as an
            // object. Any parse error, or null input failing on trim, ends in the catch and yields
            // 0.
            Object root = json.trim().startsWith("[") ? new JSONArray(json) : new JSONObject(json);
            return walk(root);
        } catch (Exception ignored) {
            return 0;
        }
    }

    private static long walk(Object node) {
        long best = 0;
        try {
            if (node instanceof JSONObject) {
                JSONObject obj = (JSONObject) node;
                // A matched key is visited again by the key loop below, which adds nothing for a
                // scalar because walk returns 0 for it.
                for (String key : KEYS) if (obj.has(key)) best = Math.max(best, parse(obj.opt(key)));
                Iterator<String> it = obj.keys();
                while (it.hasNext()) best = Math.max(best, walk(obj.opt(it.next())));
            } else if (node instanceof JSONArray) {
                JSONArray arr = (JSONArray) node;
                for (int i = 0; i < arr.length(); i++) best = Math.max(best, walk(arr.opt(i)));
            }
        } catch (Exception ignored) {}
        return best;
    }

    private static long parse(Object value) {
        if (value == null || value == JSONObject.NULL) return 0;
        if (value instanceof Number) {
            long x = ((Number) value).longValue();
            // Numbers below 1e11 are taken as seconds: 1700000000 becomes 1700000000000 ms. A
            // value of 1700000000000 is already in milliseconds and passes through unchanged.
            return x < 100000000000L ? x * 1000L : x;
        }
        String text = String.valueOf(value).trim();
        // For a string of 10 to 13 digits, exactly 10 digits means seconds and 11 to 13 digits are
        // used as milliseconds as they stand.
        if (text.matches("\\d{10,13}")) {
            long x = Long.parseLong(text);
            return text.length() == 10 ? x * 1000L : x;
        }
        for (DateTimeFormatter f : new DateTimeFormatter[]{
                DateTimeFormatter.ISO_OFFSET_DATE_TIME, DateTimeFormatter.ISO_INSTANT, DateTimeFormatter.ISO_LOCAL_DATE_TIME}) {
            try {
                // A date-time without an offset is read in the device's default zone, while the
                // other two formats carry their own offset or 'Z'. A failed format falls through
                // to the next one, and 0 is returned after all three fail.
                if (f == DateTimeFormatter.ISO_LOCAL_DATE_TIME) {
                    return LocalDateTime.parse(text, f).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
                }
                return OffsetDateTime.parse(text, f).toInstant().toEpochMilli();
            } catch (Exception ignored) {}
        }
        return 0;
    }
}
