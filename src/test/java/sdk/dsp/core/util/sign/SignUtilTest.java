/*
 * Checks SignUtil under Robolectric, which supplies TextUtils. It covers pair building with
 * sorting and empty-value skipping, and that sign equals an MD5 computed here of raw plus the key.
 */
package sdk.dsp.core.util.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import app.config.AppConfig;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignUtilTest {

    @Test
    public void pairsAreSortedAndEmptyValuesLeftOutWhenAsked() {
        Map<String, String> params = new HashMap<>();
        params.put("b", "2");
        params.put("a", "1");
        params.put("c", "");
        // c holds "" and d holds null, so skipEmpty decides whether they appear; without it, null
        // prints as the text null.
        params.put("d", null);

        assertEquals("a=1&b=2", SignUtil.join(SignUtil.buildPairs(params, true, true)));
        assertEquals("a=1&b=2&c=&d=null", SignUtil.join(SignUtil.buildPairs(params, true, false)));
    }

    @Test
    public void signIsTheMd5OfRawAndTheAppKey() throws Exception {
        AppConfig.appKey = "k1";
        String sign = SignUtil.sign("a=1");
        byte[] md5 = MessageDigest.getInstance("MD5").digest("a=1k1".getBytes(StandardCharsets.UTF_8));
        // %032x pads to 32 lower-case hex digits with leading zeros, which the library's output
        // must match exactly.
        assertEquals(String.format("%032x", new BigInteger(1, md5)), sign);

        AppConfig.appKey = "k2";
        // Changing only the key changes the signature, proving the key is part of the hash.
        assertNotEquals(sign, SignUtil.sign("a=1"));
    }
}
