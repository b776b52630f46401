/*
 * Turns a scanned TOTP URI string into name, key, issuer, digits and period, then passes them to
 * TOTPHelper.cleanseData, which builds the returned list. getList runs regex passes first, then
 * substring fallbacks, then query parsing, then issuer tidying. The results are kept in fields
 * between these steps, so a second getList call on the same instance starts from the values of the
 * first.
 */
package com.minelix.authservice.helpers;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QRResultHelper {

    /**
     * These fields are literal prefixes. Only their lengths are used, as substring offsets.
     */
    private final String secretPrefix = "secret=";
    private final String totpPrefix = "totp/";
    private final String issuerPrefix = "issuer=";
    /**
     * The captured group keeps the trailing '?', which parseName removes.
     */
    private final String accountNamePattern = "totp/(.*?\\?)";
    /**
     * The secret must be followed by '&' to match, so a secret at the very end of the string is
     * left to the substring fallback.
     */
    private final String keyPattern = "secret=(.*?)&";
    /**
     * Everything after the first "issuer=" is taken up to the end, including any later parameters,
     * which is why the issuer is split on '&' further down.
     */
    private final String issuerPattern = "(?<=issuer=).*$";
    private String result;
    private String key;
    private String name;
    private String issuer;
    private String digits;
    private String period;
    private TOTPHelper totpHelper;

    public QRResultHelper(String code, TOTPHelper totpHelper) {
        this.result = code;
        this.totpHelper = totpHelper;
    }

    public ArrayList<String> getList() throws UnsupportedEncodingException {

        // The name is taken from the percent-encoded part between "%3A" and "%40", then "@" and
        // the domain (up to the '?') are appended. In each loop the last match wins. A label
        // without "%3A" takes the branch below.
        if (this.result.contains("issuer=Google") && this.result.contains("%3A")) {

            Pattern namePattern = Pattern.compile("%3A(.*?)?%40");
            Matcher nameMatcher = namePattern.matcher(this.result);

            while (nameMatcher.find()) {
                name = nameMatcher.group(1);
            }

            Pattern domainPattern = Pattern.compile("%40(.*?)\\?");
            Matcher domainMatcher = domainPattern.matcher(this.result);
            while (domainMatcher.find()) {
                String domainTemp = domainMatcher.group(1);
                name = name.concat("@").concat(domainTemp);
            }
        } else {

            // Example: "totp/Issuer:bob?issuer=...&secret=..." decodes to "Issuer:bob?", and
            // parseName turns that into "bob".
            Pattern namePattern = Pattern.compile(accountNamePattern);
            Matcher nameMatcher = namePattern.matcher(this.result);

            while (nameMatcher.find()) {
                // Decoding turns percent escapes into characters, for example "%20" into a space.
                name = URLDecoder.decode(nameMatcher.group(1), "UTF-8");
            }

            parseName();
        }

        Pattern keyPat = Pattern.compile(keyPattern);
        Matcher keyMatcher = keyPat.matcher(this.result);

        while (keyMatcher.find())
            key = keyMatcher.group(1);

        Pattern issuerPat = Pattern.compile(issuerPattern);
        Matcher issuerMatcher = issuerPat.matcher(this.result);
        if (issuerMatcher.find())
            issuer = URLDecoder.decode(issuerMatcher.group(0), "UTF-8");

        // Fallback: key becomes everything after the last "secret=". The raw label is the name
        // only when none was parsed above.
        if (key == null && this.result != null) {

            try {
                if (this.result.contains("secret")) {
                    // For "...&secret=ABC" the key is lastIndexOf("secret") plus 7, which gives
                    // "ABC".
                    key = this.result.substring(this.result.lastIndexOf("secret") + secretPrefix.length());

                    if (this.result.contains("issuer")) {
                        // The issuer ends at the last '&'. If that '&' comes before "issuer",
                        // substring throws, the exception is caught and the issuer stays as the
                        // regex left it.
                        issuer = URLDecoder.decode(this.result.substring(this.result.lastIndexOf("issuer") + issuerPrefix.length(), this.result.lastIndexOf("&")), "UTF-8");
                    }

                    if (name == null && this.result.contains("totp")) {
                        name = this.result.substring(this.result.lastIndexOf("totp") + totpPrefix.length(), this.result.lastIndexOf("?"));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (this.result != null) {
            // The query after the first '?' is split on '&', so "digits=6" gives "6". Both values
            // stay strings and remain null when absent.
            String[] parts = this.result.substring(this.result.indexOf('?') + 1).split("&");

            for (String part : parts) {
                if (part.startsWith("digits")) {
                    digits = part.substring(part.indexOf('=') + 1);
                }

                if (part.startsWith("period")) {
                    period = part.substring(part.indexOf('=') + 1);
                }
            }
        }

        if (issuer != null && issuer.contains("&")) {
            String[] issuerData = issuer.split("&");
            // Only the text before the first '&' is kept, and each run of other characters becomes
            // one space, so "My-Co&secret=X" gives "My Co".
            issuer = issuerData[0].replaceAll("[^a-zA-Z0-9]+", " ");
        }

        // The issuer becomes "Unknown" only when both a key and a name were found.
        if (issuer == null && key != null && name != null) {
            issuer = "Unknown";
        }

        return totpHelper.cleanseData(name, key, issuer, digits, period);
    }

    /**
     * Drops the last character, the '?' captured by accountNamePattern, and then keeps the segment
     * after the first colon, so "Issuer:bob?" gives "bob". With more colons only the second
     * segment survives.
     */
    private void parseName() {

        if (name != null) {
            name = name.substring(0, name.length() - 1);

            if (name.contains(":")) {
                String[] data = name.split(":");
                name = data[1];
            }
        }
    }
}
