/*
 * Endpoint URL constants for the network layer. All but the config URL append a path to BASE_URL,
 * so changing BASE_URL moves them together.
 */
package app.net;

public class ApiUrls {
    public static final String BASE_URL = "https://api.service.example";
    // 接口地址：init
    public static final String INIT_URL = BASE_URL + "/api/android/v1/init";

    // 接口地址
    public static final String SSP_CONFIG_URL = "https://static.service.example/sspconfig/%s.txt";
    // 接口地址：events
    public static final String EVENTS_URL = BASE_URL + "/api/android/v1/events";
    // 接口地址：statistics
    public static final String STATISTICS_URL = BASE_URL + "/api/app/statistics";
    // 接口地址：log
    public static final String LOG_URL = BASE_URL + "/api/app/v2/log";
    // 接口地址：statistics
    public static final String STATISTICS_ALT_URL = BASE_URL + "/api/app/statistics";

}
