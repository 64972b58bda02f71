/*
 * Checks the number formatting and hashing helpers of Util, then Util.doPost against the backend:
 * the reply arrives on the main thread, an unknown token gets status "95", and a logged-in token
 * gets that member's profile.
 */
package com.norletia.tnsgadai.others;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.Looper;
import android.text.SpannableStringBuilder;

import com.norletia.tnsgadai.AppTestBase;
import com.norletia.tnsgadai.app.AppController;

import org.json.JSONObject;
import org.junit.Test;

public class UtilTest extends AppTestBase {

    @Test
    public void numberFormatsGroupWithDotsAndKeepTheRpPrefix() {
        // Thousands are grouped with dots, and the double overload puts the currency prefix in
        // front.
        assertEquals("Rp1.234.567", Util.formatRupiah(1234567d));
        // The first two characters of the string overload are dropped, so only its grouping is
        // compared.
        assertEquals("1.234.567", Util.formatRupiah("1234567").substring(2));
        assertEquals("50.000", Util.formatNumber(50000));
        // Grams keep four decimals.
        assertEquals("1.5000", Util.formatGram(1.5f));
        // Pins the lowercase hex digest of "123456".
        assertEquals("7c4a8d09ca3762af61e59520943dc26494f8941b", Util.SHA1("123456"));
    }

    @Test
    public void doPostSendsTheBodyAndTokenAndAnswersOnTheMainThread() throws Exception {
        String[] reply = new String[1];
        Thread[] on = new Thread[1];
        // The value is a SpannableStringBuilder, the type an EditText gives, rather than a String.
        JSONObject prm = new JSONObject().put("nohp", new SpannableStringBuilder("081299990000"));
        Util.doPost("auth/checknohp", prm, r -> { reply[0] = r; on[0] = Thread.currentThread(); }, null, "t");
        waitFor(() -> reply[0] != null);
        assertEquals("00", new JSONObject(reply[0]).getString("status"));
        // The reply callback runs on the main looper's thread.
        assertSame(Looper.getMainLooper().getThread(), on[0]);

        // A token the backend does not know is answered with status "95".
        AppController.setToken("unknown");
        reply[0] = null;
        Util.doPost("member/profile", null, r -> reply[0] = r, null, "t");
        waitFor(() -> reply[0] != null);
        assertEquals("95", new JSONObject(reply[0]).getString("status"));

        // Logs in without a PIN; the profile reply then carries this member's number.
        loggedIn("081299990001", null);
        reply[0] = null;
        Util.doPost("member/profile", null, r -> reply[0] = r, null, "t");
        waitFor(() -> reply[0] != null);
        assertEquals("081299990001", new JSONObject(reply[0]).getJSONObject("data").getString("hp"));
    }
}
