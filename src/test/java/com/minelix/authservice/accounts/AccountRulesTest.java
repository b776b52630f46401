/*
 * Plain JUnit tests of QRResultHelper's otpauth parsing and TOTPHelper.validateTotpData, with no
 * Android runner. A parsed result is five strings in order: account name, key, issuer, digits and
 * period.
 */
package com.minelix.authservice.accounts;

import com.minelix.authservice.helpers.QRResultHelper;
import com.minelix.authservice.helpers.TOTPHelper;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The otpauth parsing and account validation rules every way of adding rests on. */
public class AccountRulesTest {

    private static final String KEY = "JBSWY3DPEHPK3PXP";

    /**
     * Builds a helper over the text with a fresh TOTPHelper and returns its list, which is null
     * when the text is not an otpauth TOTP URI.
     */
    private static List<String> parse(String text) throws Exception {
        return new QRResultHelper(text, new TOTPHelper()).getList();
    }

    @Test
    public void googleLabelGivesTheMailAddressWithoutTheSeparator() throws Exception {
        // %3A and %40 decode to ':' and '@', the "Google:" prefix is removed, and digits and
        // period fall back to 6 and 30.
        assertEquals(Arrays.asList("bob@gmail.com", KEY, "Google", "6", "30"), parse("otpauth://totp/Google%3Abob%40gmail.com?secret=" + KEY + "&issuer=Google"));
    }

    @Test
    public void labelIsDecodedLowercasedAndLosesItsIssuerPrefix() throws Exception {
        assertEquals("john.doe@email.com", parse("otpauth://totp/ACME%20Co:John.Doe%40email.com?secret=" + KEY + "&issuer=ACME").get(0));
    }

    @Test
    public void issuerStopsAtTheNextParameter() throws Exception {
        // "Example" ends at the next '&', and digits=8 replaces the default 6.
        assertEquals(Arrays.asList("alice", KEY, "Example", "8", "30"), parse("otpauth://totp/alice?secret=" + KEY + "&issuer=Example&digits=8"));
    }

    @Test
    public void missingIssuerDigitsAndPeriodGetDefaults() throws Exception {
        assertEquals(Arrays.asList("alice", KEY, "Unknown", "6", "30"), parse("otpauth://totp/alice?secret=" + KEY));
    }

    @Test
    public void textThatIsNoTotpUriGivesNothing() throws Exception {
        assertNull(parse(KEY));
        assertNull(parse("https://example.com/?secret=" + KEY + "&issuer=Example"));
    }

    @Test
    public void keyNeedsSixteenToHundredBase32Letters() {
        // Twenty-five copies of "abcd" give exactly 100 lower-case letters, which pass. One more
        // letter makes 101 and fails, '=' padding fails, and '8' lies outside the base32 alphabet
        // of A-Z and 2-7.
        String hundred = String.join("", Collections.nCopies(25, "abcd"));
        assertTrue(TOTPHelper.validateTotpData("alice", hundred, "Example"));
        assertFalse(TOTPHelper.validateTotpData("alice", hundred + "A", "Example"));
        assertFalse(TOTPHelper.validateTotpData("alice", KEY + "====", "Example"));
        assertFalse(TOTPHelper.validateTotpData("alice", "JBSWY3DPEHPK3PX8", "Example"));
    }

    @Test
    public void nameAndIssuerMustNotBeEmpty() {
        assertFalse(TOTPHelper.validateTotpData("", KEY, "Example"));
        // An issuer of two spaces counts as empty.
        assertFalse(TOTPHelper.validateTotpData("alice", KEY, "  "));
    }
}
