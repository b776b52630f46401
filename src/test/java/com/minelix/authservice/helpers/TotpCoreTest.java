/*
 * Robolectric tests of the helpers the app's codes and backups rest on. codeAt fixes SystemClock
 * and builds a TotpData from the RFC seed with chosen digits and a 30 s period; TOTPHelper then
 * computes the code, grouped by spaces. parse runs QRResultHelper on otpauth URIs and returns its
 * list, read here as name, secret, issuer, digits and period, or null for HOTP. The last test
 * round-trips a backup string through EncryptStringHelper and DecryptStringHelper.
 */
package com.minelix.authservice.helpers;

import android.os.SystemClock;

import com.minelix.authservice.constant.ApplicationSettings;
import com.minelix.authservice.models.TotpData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

/** The core rules the app rests on: TOTP codes, otpauth parsing and the backup encryption. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.minelix.authservice.helpers")
public class TotpCoreTest {

    /** RFC 6238's SHA-1 seed "12345678901234567890", stored as Base16 like every account. */
    private static final String RFC_SEED = "3132333435363738393031323334353637383930";

    private String codeAt(long seconds, String digits) {
        // TOTPHelper reads its time from this clock, so the argument picks the time step, e.g. 59
        // s gives step floor(59/30) = 1.
        SystemClock.setCurrentTimeMillis(seconds * 1000);
        TotpData account = new TotpData("alice", RFC_SEED, "Example", true, "", "", "");
        account.setDigits(digits);
        account.setPeriod("30");
        // The code is returned formatted in groups of three with spaces.
        return new TOTPHelper(account).computeTotpCode();
    }

    @Test
    public void storedAccountGivesRfc6238Codes() {
        // The time steps are floor(59/30) = 1, floor(1111111109/30) = 37037036 and
        // floor(2000000000/30) = 66666666, each giving a different six-digit code.
        assertEquals("287 082", codeAt(59, "6"));
        assertEquals("081 804", codeAt(1111111109, "6"));
        assertEquals("279 037", codeAt(2000000000, "6"));
    }

    @Test
    public void eightDigitsWithThirtySecondsGiveRfc6238Code() {
        // Eight digits are grouped 3, 3, then 2.
        assertEquals("942 870 82", codeAt(59, "8"));
    }

    private ArrayList<String> parse(String uri) throws Exception {
        // The list's positions are 0 name, 1 secret, 2 issuer, 3 digits, 4 period, as the next
        // test reads them.
        return new QRResultHelper(uri, new TOTPHelper()).getList();
    }

    @Test
    public void otpauthUriGivesNameKeyIssuerDigitsPeriod() throws Exception {
        ArrayList<String> plain = parse("otpauth://totp/Example:alice?secret=JBFHX9CSUMMI2IFV&issuer=Example&digits=8&period=60");
        assertEquals("alice", plain.get(0));
        assertEquals("JBFHX9CSUMMI2IFV", plain.get(1));
        assertEquals("Example", plain.get(2));
        assertEquals("8", plain.get(3));
        // The digits and period are taken from the URI, not left at 6 and 30.
        assertEquals("60", plain.get(4));
    }

    @Test
    public void encodedIssuerIsDecoded() throws Exception {
        // The percent-encoded issuer is decoded in both parameter orders, with or without
        // algorithm, digits and period.
        assertEquals("ACME Co", parse("otpauth://totp/ACME%20Co:john.doe@email.com?secret=HXDMVJECJJWSRB3HWIZR4IFUGFTMXBOZ&issuer=ACME%20Co&algorithm=SHA1&digits=6&period=30").get(2));
        assertEquals("ACME Co", parse("otpauth://totp/ACME%20Co:john.doe@email.com?issuer=ACME%20Co&secret=HXDMVJECJJWSRB3HWIZR4IFUGFTMXBOZ").get(2));
    }

    @Test
    public void otpauthUriWithSecretLast() throws Exception {
        ArrayList<String> last = parse("otpauth://totp/Example:alice?issuer=Example&secret=JBFHX9CSUMMI2IFV");
        assertEquals("alice", last.get(0));
        assertEquals("JBFHX9CSUMMI2IFV", last.get(1));
        assertEquals("Example", last.get(2));
    }

    @Test
    public void otpauthUriWithIssuerBeforeSecret() throws Exception {
        assertEquals("alice", parse("otpauth://totp/Example:alice?issuer=Example&secret=JBFHX9CSUMMI2IFV&digits=6").get(0));
    }

    @Test
    public void googleUriWithoutIssuerInTheLabel() throws Exception {
        // The label has no "issuer:" prefix, so the whole decoded label becomes the name and the
        // issuer comes from the query.
        ArrayList<String> google = parse("otpauth://totp/bob%40gmail.com?secret=JBFHX9CSUMMI2IFV&issuer=Google");
        assertEquals("bob@gmail.com", google.get(0));
        assertEquals("Google", google.get(2));
    }

    @Test
    public void hotpUriGivesNothing() throws Exception {
        // Only the totp type is accepted; an hotp URI yields no list at all.
        assertNull(parse("otpauth://hotp/Example:alice?secret=JBFHX9CSUMMI2IFV&counter=0&issuer=Example"));
    }

    @Test
    public void backupStringDecryptsWithItsPassword() {
        String json = "{\"[{\\\"name\\\":\\\"alice\\\"}]\":\"1700000000\"}";
        String encrypted = EncryptStringHelper.encryptString(json, "my own key");
        assertNotEquals(json, encrypted);
        assertEquals(json, DecryptStringHelper.decryptString(encrypted, "my own key"));
        // A wrong password yields an empty string rather than an exception or garbage text.
        assertEquals("", DecryptStringHelper.decryptString(encrypted, "another key"));
        String builtIn = EncryptStringHelper.encryptString(json, ApplicationSettings.PASSWORD[0]);
        // Decrypting with an empty password recovers text encrypted under the first built-in
        // password.
        assertEquals(json, DecryptStringHelper.decryptString(builtIn, ""));
    }
}
