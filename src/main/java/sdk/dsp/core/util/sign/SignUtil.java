/*
 * Builds a request signature: the parameter map becomes key=value strings, these are joined with
 * '&', AppConfig.appKey is appended, and the result is hashed with MD5.
 */
package sdk.dsp.core.util.sign;

import android.text.TextUtils;

import app.config.AppConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.xutils.common.util.MD5;

/**
 * Request signing in three steps: buildPairs, join, then sign with the app key as the secret.
 */
public class SignUtil {

    /**
     * key=value strings, keys ascending when sorted; pairs with a null or empty value are left out
     * when skipEmpty.
     */
    public static List<String> buildPairs(Map<String, String> params, boolean sorted, boolean skipEmpty) {
        List<String> keys = new ArrayList<>(params.keySet());
        if (sorted) {
            // Collections.sort orders keys by String.compareTo, so uppercase comes before
            // lowercase and "a10" before "a2".
            Collections.sort(keys);
        }
        List<String> pairs = new ArrayList<>();
        for (String key : keys) {
            String value = params.get(key);
            // TextUtils.isEmpty treats null and "" alike, so skipEmpty drops both. Without
            // skipEmpty, a null value is written as the text null, e.g. d=null.
            if (skipEmpty && TextUtils.isEmpty(value)) {
                continue;
            }
            // Keys and values go in unencoded, exactly as the map holds them.
            pairs.add(key + "=" + value);
        }
        return pairs;
    }

    public static String join(List<String> pairs) {
        return TextUtils.join("&", pairs);
    }

    /**
     * Lower-case hex MD5 of raw followed by the app key.
     */
    public static String sign(String raw) {
        // The key is appended with no separator. For example, raw "a=1" with key "k1" hashes
        // "a=1k1".
        return MD5.md5(raw + AppConfig.appKey);
    }
}
