/*
 * Holds the fixed addresses the app uses: the download page, three update manifests (stable, beta
 * and fallback), three data feeds, the Open-Meteo forecast query, the RainViewer radar index, the
 * DWD warnings feed, a stats endpoint and the pages shown in the radar and webcam dialogs. All of
 * them are compile-time constants, so changing one needs a rebuild.
 */
package de.privora.wetterarchiv;

/** Zentrale Adressen der App und der genutzten Webdienste. */
public final class AppConfig {
    /**
     * The private constructor keeps the class from being instantiated, so it only groups
     * constants.
     */
    private AppConfig() {}
    public static final String DOWNLOAD_PAGE_URL = "https://homepage.example/app/";
    public static final String UPDATE_URL = "https://homepage.example/app/version.json";
    public static final String UPDATE_URL_BETA = "https://homepage.example/app/beta/version.json";
    public static final String UPDATE_URL_FALLBACK = "http://data.homepage.example/app/version.json";
    public static final String HISTORY24_URL = "http://data.homepage.example/history24.json";
    public static final String LIVE_URL = "http://data.homepage.example/live.json";
    public static final String TODAY_URL = "http://data.homepage.example/today.json";
    /**
     * The query fixes the location, time zone, seven forecast days and the hourly and daily
     * variable lists. MainActivity passes the response unchanged to window.receiveForecast, so
     * editing these lists changes what the page receives.
     */
    public static final String FORECAST_URL = "https://api.open-meteo.com/v1/dwd-icon?latitude=50.550844&longitude=12.54265&timezone=Europe%2FBerlin&forecast_days=7&hourly=temperature_2m,precipitation_probability,precipitation,weather_code,cloud_cover,wind_speed_10m,wind_gusts_10m&daily=weather_code,temperature_2m_max,temperature_2m_min,precipitation_sum,precipitation_probability_max,wind_gusts_10m_max,sunshine_duration";
    public static final String RAINVIEWER_API_URL = "https://api.rainviewer.com/public/weather-maps.json";
    public static final String DWD_WARNINGS_URL = "https://www.dwd.de/DWD/warnungen/warnapp/json/warnings.json";
    public static final String STATS_URL = "https://homepage.example/analytics/log.php";
    /**
     * RADAR_URL and WEBCAM_PAGE_URL hold the same value. openWebcam reaches the webcam section by
     * clicking inside that page after it loads, not through its own address.
     */
    public static final String RADAR_URL = "http://data.homepage.example/dashboard/index.html";
    public static final String WEBCAM_PAGE_URL = "http://data.homepage.example/dashboard/index.html";
}
