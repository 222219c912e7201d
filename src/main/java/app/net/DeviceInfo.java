/*
 * Collects device, screen, network and app attributes into one shared string map that request code
 * merges into its parameters. The enum singleton builds the map on the first getDeviceInfo call
 * and keeps it. Brand, screen size, orientation and network type are read once and stay as they
 * were then. IP address and location are read again and overwritten on every call. Every lookup
 * goes through AppConfig.context, so it must be set before the first call. The screen helpers
 * return neutral values on a null context instead of throwing.
 */
package app.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import app.config.AppConfig;
import app.util.AppInfoUtil;
import app.util.DeviceIdUtil;
import app.util.LocationUtil;
import app.util.NetworkUtil;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public enum DeviceInfo {
    INSTANCE;
    /**
     * Null until the first getDeviceInfo call; after that the same map is reused and changed in
     * place by later calls.
     */
    public Map<String, String> deviceInfo;
    public String gps;
    public String ipAddress;
    public String imei;
    public String oaid;
    public String model;
    public String systemVer;
    public String packageName;

    /**
     * Returns 0 for a null context; otherwise the default display's width in pixels. The height
     * helper below works the same way.
     */
    public static int getScreenWidth(final Context ctx) {
        if (ctx == null) {
            return 0;
        }
        return ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
    }

    public static int getScreenHeight(final Context ctx) {
        if (ctx == null) {
            return 0;
        }
        return ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
    }

    /**
     * 判断是大屏还是小屏
     */
    public static boolean isLargeScreen(Context context) {
        if (context == null) {
            return false;
        }
        // Keeps only the size bits of screenLayout. The size constants are ordered, so >= LARGE
        // matches both large and xlarge layouts, which getDeviceInfo reports as devicetype 2.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public Map<String, String> getDeviceInfo() {
        // Everything inside this block runs only on the first call; later calls skip to the IP and
        // location refresh below it.
        if (deviceInfo == null) {
            deviceInfo = new HashMap<>();

            // On API 29 and above the map gets an oaid key; below that it gets imei instead, so
            // only one of the two keys is ever present.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
//            oaid
                String oaid = null;
                try {
                    // A missing key, or any exception such as a null AppConfig.context, leaves
                    // oaid null, which is then stored as the literal string null.
                    SharedPreferences sharedPreferences = AppConfig.context.getSharedPreferences("HZ_sjm_Config", Context.MODE_PRIVATE);
                    oaid = sharedPreferences.getString("oaId", null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                deviceInfo.put("oaid", oaid == null ? "null" : oaid);
            } else {
//            imei
                deviceInfo.put("imei", DeviceIdUtil.getImei(AppConfig.context));
            }

//            uuid
            deviceInfo.put("uuid", DeviceIdUtil.getUuid(AppConfig.context));

//            brand
            deviceInfo.put("brand", android.os.Build.BRAND);

//            model
            deviceInfo.put("model", android.os.Build.MODEL);

//            systemVer
            deviceInfo.put("systemVer", android.os.Build.VERSION.RELEASE);

//            packageName
            deviceInfo.put("packageName", AppConfig.context.getApplicationContext().getPackageName());

//            osv 操作系统版本号
            deviceInfo.put("osv", android.os.Build.VERSION.RELEASE);

//            osl
            deviceInfo.put("osl", Build.VERSION.SDK_INT + "");

//            androidid
            try {
                // A failure here is swallowed and the androidid key is simply left out, so one
                // failing lookup does not abort the whole build.
                deviceInfo.put("androidid", Settings.System.getString(AppConfig.context.getContentResolver(), Settings.Secure.ANDROID_ID));
            } catch (Exception e) {}

//            devicetype 设备类型：1-手机 2-平板电脑
            deviceInfo.put("devicetype", isLargeScreen(AppConfig.context) ? "2" : "1");

//            orientation 设备方向，1-竖向 2-横向
            deviceInfo.put("orientation", isLandscape(AppConfig.context) ? "2" : "1");

//            width 屏幕宽
            deviceInfo.put("width", getScreenWidth(AppConfig.context) + "");

//            height 屏幕高
            deviceInfo.put("height", getScreenHeight(AppConfig.context) + "");

//            networktype 网络类型
            try {
                // As with androidid, an exception just leaves the key out; the value is turned
                // into a string by appending an empty string.
                deviceInfo.put("networktype", NetworkUtil.getNetworkType(AppConfig.context) + "");
            } catch (Exception e) {}

//            operator 运营商：0-未知,1-移动,2-电信,3-联通,4-其他
            deviceInfo.put("operator", getOperatorCode(AppConfig.context) + "");

//          图片宽高
            deviceInfo.put("image_width", "1");
            // Both image size keys are always sent as the fixed value 1.
            deviceInfo.put("image_height", "1");

//            appname 编码
            try {
                // The app name is URL-encoded as UTF-8 before it is stored. A null name makes
                // encode throw, which drops the key.
                deviceInfo.put("appname", URLEncoder.encode(AppInfoUtil.getAppName(AppConfig.context), "utf-8"));
            } catch (Exception e) {}
        }

//        ipAddress
        deviceInfo.put("ipAddress", getIpAddress(AppConfig.context));

//        location
        deviceInfo.put("location", LocationUtil.getLocation(AppConfig.context));

        // Returns the cached shared map itself, now holding this call's ipAddress and location; a
        // caller that changes it changes what every later caller sees.
        return deviceInfo;
    }

    public boolean isLandscape(Context context) {
        if (context == null) {
            return false;
        }
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Maps the SIM operator string in two passes: the first switch gives an intermediate code and
     * the second folds it into the reported code. Traces: "46000", "46002" and "46007" end as 1,
     * "46001" stays 3, "46003" goes 4 then 2, and any other non-null value goes -1 then 4. A null
     * operator string, or any exception such as a null context, leaves 0.
     */
    private int getOperatorCode(Context context) {
        int operatorCode = 0;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String numeric = tm.getSimOperator();
            if (numeric != null) {
                switch (numeric) {
                    case "46000":
                        //中国移动
                        operatorCode = 0;
                        break;
                    case "46001":
                        //中国联通
                        operatorCode = 3;
                        break;
                    case "46003":
                        //中国电信
                        operatorCode = 4;
                        break;
                    case "46002":
                        //中国移动
                        operatorCode = 1;
                        break;
                    case "46007":
                        //中国移动
                        operatorCode = 2;
                        break;
                    default:
                        //其他
                        operatorCode = -1;
                        break;
                }
                switch (operatorCode) {
                    case 0:
                    case 1:
                    case 2:
                        //中国移动
                        operatorCode = 1;
                        break;
                    case 3:
                        //中国联通
                        operatorCode = 3;
                        break;
                    case 4:
                        //中国电信
                        operatorCode = 2;
                        break;
                    default:
                        //其他
                        operatorCode = 4;
                        break;
                }
            }
        } catch (Exception e) {
        }
        return operatorCode;
    }

    /**
     * Returns the first IPv4 address that is not loopback when the active network is mobile, or
     * the Wi-Fi address when it is Wi-Fi. Any other type, no connection or a socket failure
     * returns the string null. The context must be non-null, because nothing here catches the
     * resulting exception.
     */
    private String getIpAddress(Context context) {
        // 获取网络连接服务
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // 判断网络是否连接
        if (networkInfo != null && networkInfo.isConnected()) {
            //判断网络类型--移动网络
            if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                try {
                    // Interfaces and their addresses are scanned in enumeration order and the
                    // first match wins, so with several IPv4 interfaces the result depends on that
                    // order.
                    for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                        NetworkInterface intf = en.nextElement();
                        for (Enumeration<InetAddress> enumIpAddr = intf
                                .getInetAddresses(); enumIpAddr.hasMoreElements();) {
                            InetAddress inetAddress = enumIpAddr.nextElement();
                            if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                                return inetAddress.getHostAddress();
                            }
                        }
                    }
                } catch (SocketException ex) {
                    ex.printStackTrace();
                }
            }else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {//判断网络类型--wifi网络
                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                return intToIp(wifiInfo.getIpAddress());

            }
        }
        return "null";
    }
    /**
     * The low byte becomes the first octet, and the bytes are read from low to high. For example,
     * 0x0101A8C0 gives 192.168.1.1.
     */
    public String intToIp(int ip) {
        return (ip & 0xFF) + "." + (0xFF & ip >> 8) + "."
                + (0xFF & ip >> 16) + "." + (0xFF & ip >> 24);
    }

}
