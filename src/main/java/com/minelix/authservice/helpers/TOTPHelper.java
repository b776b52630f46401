/*
 * Generates time-based one-time codes and prepares, checks, compares and groups account entries.
 * An instance holds a seed, a digit count and a period. computeTotpCode takes a Base32 path
 * through TOTPCalculator when those settings differ from 6 digits and 30 seconds; otherwise it
 * builds a 6-digit HMAC-SHA1 code from the seed read as hex and a counter of elapsed periods. The
 * static generateTOTP variants hex-decode the key and the counter, compute an HMAC and apply
 * dynamic truncation. The other static helpers validate input, detect duplicate keys, insert
 * header rows between label groups and report the seconds left in a 30-second window.
 */
package com.minelix.authservice.helpers;

import com.minelix.authservice.models.AllAccounts;
import com.minelix.authservice.models.TotpData;

import java.lang.reflect.UndeclaredThrowableException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base32;

public class TOTPHelper {
    /**
     * Entry n is 10^n and serves as the modulus that keeps the last n decimal digits, so digit
     * counts from 0 to 8 index into it.
     */
    private static final int[] DIGITS_POWER =
            { 1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000 };
    private String seed;
    private String digits;
    private Long period;

    public TOTPHelper() {
    }

    public TOTPHelper(String seed) {
        this.seed = seed;
        // Default settings for a bare seed: 6 digits and a 30-second period.
        this.digits = "6";
        this.period = 30L;
    }

    public TOTPHelper(TotpData totpData) {
        this.seed = totpData.getKey();
        this.digits = totpData.getDigits();
        this.period = totpData.getPeriod();
    }

    /**
     * Checked security exceptions, such as an unknown algorithm name or an unusable key, are
     * rethrown unchecked, so callers need no throws clause.
     */
    private static byte[] hmac_sha(String crypto, byte[] keyBytes,
                                   byte[] text) {
        try {
            Mac hmac;
            hmac = Mac.getInstance(crypto);
            SecretKeySpec macKey = new SecretKeySpec(keyBytes, "RAW");
            hmac.init(macKey);
            return hmac.doFinal(text);
        } catch (GeneralSecurityException gse) {
            throw new UndeclaredThrowableException(gse);
        }
    }

    private static byte[] hexStr2Bytes(String hex) {
        // Adding one byte to get the right conversion
        // Values starting with "0" can be converted
        byte[] bArray = new BigInteger("10" + hex,16).toByteArray();

        // Copy all the REAL bytes, not the "first"
        byte[] ret = new byte[bArray.length - 1];
        // For hex "0A", BigInteger of "100A" is 0x100A, giving the bytes {0x10, 0x0A}; dropping
        // the first byte leaves {0x0A}. Parsing "0A" alone would lose that leading zero byte.
        System.arraycopy(bArray, 1, ret, 0, ret.length);
        return ret;
    }

    public static String generateTOTP(String key, String time, int returnDigits) {
        // Each public variant fixes the HMAC algorithm and passes the integer code to
        // TOTPCalculator to be formatted to returnDigits.
        return TOTPCalculator.formatCodeToString(generateTOTP(key, time, returnDigits, "HmacSHA1"), returnDigits);
    }

    public static String generateTOTP256(String key, String time, int returnDigits) {
        return TOTPCalculator.formatCodeToString(generateTOTP(key, time, returnDigits, "HmacSHA256"), returnDigits);
    }

    public static String generateTOTP512(String key, String time, int returnDigits) {
        return TOTPCalculator.formatCodeToString(generateTOTP(key, time, returnDigits, "HmacSHA512"), returnDigits);
    }

    private static int generateTOTP(String key, String time, int returnDigits, String crypto) {
        // Using the counter and Test key value
        int codeDigits = Integer.decode(String.valueOf(returnDigits));
        StringBuilder timeBuilder = new StringBuilder(time);

        // Get the HEX in a Byte[]
        while (timeBuilder.length() < 16)
            timeBuilder.insert(0, "0");
        time = timeBuilder.toString();

        byte[] msg = TOTPHelper.hexStr2Bytes(time);
        byte[] keyBytes = TOTPHelper.hexStr2Bytes(key);
        byte[] hash = hmac_sha(crypto, keyBytes, msg);

        // put selected bytes into result int
        int offset = hash[hash.length - 1] & 0xf;

        // Masking the first byte with 0x7f clears the sign bit, so the 31-bit value is never
        // negative.
        int binary =
                ((hash[offset] & 0x7f) << 24) |
                        ((hash[offset + 1] & 0xff) << 16) |
                        ((hash[offset + 2] & 0xff) << 8) |
                        ((hash[offset + 3] & 0xff));

        // For example, binary 1357872921 with 6 digits gives 1357872921 % 1000000 = 872921.
        return binary % DIGITS_POWER[codeDigits];
    }

    /**
     * Takes the Base32 path when period isn't 30 or digits isn't "6". Otherwise, or if that path
     * throws (including on a null period or digits), it falls back to a 6-digit SHA-1 code from
     * the seed read as hex.
     */
    public String computeTotpCode() {
        String totp_code = "";
        String seed_base32;

        try {
            // The period is compared as text, so a Long of 30 matches "30".
            if (!period.toString().equals("30") || !digits.equals("6")) {
                // The seed is turned into Base32 by EncodeDecodeHelper, uppercased, and decoded to
                // raw key bytes for TOTPCalculator.
                seed_base32 = new EncodeDecodeHelper(seed).convertToBase32();
                String base32Key = seed_base32.toUpperCase();
                byte[] keyBytes = new Base32().decode(base32Key);

                String TOTP_Code = TOTPCalculator.TOTPRFC6238(keyBytes,
                        Integer.parseInt(period.toString()), Integer.parseInt(digits), TOTPCalculator.HashAlgorithm.SHA1);
                totp_code = StringHelper.insert(TOTP_Code, " ", 3);
                return totp_code;
            }
        } catch (Exception e) {
            // Fall back to the hex seed calculation below
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        long date = System.currentTimeMillis() / 1000;
        // Both entries are the same time, and each pass overwrites hexTime_temp, so the last
        // counter is the one used.
        long[] dates = new long[]{date, date};

        String hexTime_temp = "0";
        for (int i = 0; i < dates.length; i++) {
            try {
                // Counter = seconds / period. At 1,000,000,000 s with a 30-second period, that is
                // 33333333, or hex 1FCA055, padded to "0000000001FCA055". A null period throws on
                // unboxing, which breaks the loop and leaves hexTime_temp as "0".
                long T = dates[i] / period;
                hexTime_temp = Long.toHexString(T).toUpperCase();
                // Pads to 16 characters, whatever the period.
                while (hexTime_temp.length() < 16) {
                    hexTime_temp = "0" + hexTime_temp;
                }
            } catch (Exception e) {
                System.out.println("Error : " + e);
                break;
            }
        }

        String value = "";
        int return_digits = 6;
        // On this path the seed is always read as hex and the code always has 6 digits with SHA-1.
        value = TOTPCalculator.formatCodeToString(generateTOTP(seed, hexTime_temp, return_digits, "HmacSHA1"),
                return_digits);

        totp_code = StringHelper.insert(value, " ", 3);
        return totp_code;
    }

    /**
     * Returns name, key, issuer, digits, period in that order, so issuer comes before digits,
     * unlike the parameter order. The name is lowercased, the key uppercased with the ROOT locale,
     * and whitespace is removed from all but the issuer, which is only trimmed. A null digits or
     * period becomes "6" or "30". Any exception, such as a null name, key or issuer, returns null.
     */
    public ArrayList<String> cleanseData(String name, String key, String issuer, String digits, String period) {
        try {
            String name_tmp;
            String key_tmp;
            String period_tmp;
            String issuer_tmp;
            String digits_tmp;

            ArrayList<String> cleansedData = new ArrayList<String>();

            // 1- Trim and replace white spaces
            name_tmp = name.trim().toLowerCase().replaceAll("\\s+", "");
            key_tmp = key.trim().toUpperCase(Locale.ROOT).replaceAll("\\s+", "");
            period_tmp = period == null ? Integer.toString(30) : period;
            digits_tmp = (digits == null) ? Integer.toString(6) : digits;
            digits_tmp = digits_tmp.trim().toUpperCase().replaceAll("\\s+", "");
            period_tmp = period_tmp.trim().toUpperCase().replaceAll("\\s+", "");
            issuer_tmp = issuer.trim();

            // 2- add to array list
            cleansedData.add(name_tmp);
            cleansedData.add(key_tmp);
            cleansedData.add(issuer_tmp);
            cleansedData.add(digits_tmp);
            cleansedData.add(period_tmp);

            return cleansedData;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The key is converted to base16 and compared case-insensitively with each stored key; name
     * and issuer play no part. Exceptions are printed and the method returns false.
     */
    public boolean totpDataAlreadyExists(String name, String issuer, String key, ArrayList<TotpData> allTotpData) {
        try {
            // If allTotpData list is empty return false
            if (allTotpData.isEmpty())
                return false;

            // Data set
            EncodeDecodeHelper edHelper = new EncodeDecodeHelper(key);
            String base16Key = edHelper.convertToBase16();

            // Check if data already exists
            for (TotpData item : allTotpData) {
                if (base16Key.equalsIgnoreCase(item.getKey())) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * True only for a non-empty name, a key of 16 to 100 characters made solely of letters (either
     * case) and digits 2 to 7, and an issuer that is not blank after trimming. A null argument
     * throws a NullPointerException.
     */
    public static Boolean validateTotpData(String name, String key, String issuer) {
        boolean keyLongEnough = key.length() >= 16;
        boolean keyShortEnough = key.length() <= 100;
        boolean hasName = name.length() != 0;
        boolean keyValid = true;
        boolean nameValid = true;
        char[] keyChars = key.toCharArray();
        if (hasName == true) {
            nameValid = true;
            if (keyLongEnough == true && keyShortEnough == true) {
                for (int i = 0; i < key.length(); i++) {
                    if ((keyChars[i] >= 'A' && keyChars[i] <= 'Z') || (keyChars[i] >= 'a' && keyChars[i] <= 'z') ||
                            (keyChars[i] >= '2' && keyChars[i] <= '7')) {
                        keyValid = true;
                    } else {
                        keyValid = false;
                        break;
                    }
                }
            } else {
                keyValid = false;
            }
        } else nameValid = false;

        return (keyValid && nameValid) && (!issuer.trim().equalsIgnoreCase(""));
    }


    public static Boolean isAccountUnchanged(TotpData oldTotp, TotpData newTotp) {
        // Two nulls count as unchanged, and exactly one null counts as changed.
        if (oldTotp == null && newTotp == null) {
            return true;
        } else if (oldTotp == null || newTotp == null) {
            return false;
        } else {
            // This mutates oldTotp, replacing a null header label with "" before comparing. Any
            // other null getter on oldTotp throws a NullPointerException.
            if(oldTotp.getAccountHeaderLabel() == null) {
                oldTotp.setAccountHeaderLabel("");
            }
            return oldTotp.getName().equals(newTotp.getName())
                    && oldTotp.getIssuer().equals(newTotp.getIssuer())
                    && oldTotp.getIconLabel().equals(newTotp.getIconLabel())
                    && oldTotp.getIconPath().equals(newTotp.getIconPath())
                    && oldTotp.getFileName().equals(newTotp.getFileName())
                    && oldTotp.getAccountHeaderLabel().equals(newTotp.getAccountHeaderLabel());
        }
    }
    /**
     * With updateHeaders, a header row (type 1) is added before the first item and wherever an
     * item's label differs, ignoring case, from the previous one. Labels "Work", "work", "Home"
     * give: header Work, item, item, header Home, item. Every item is added as a type-0 row.
     */
    public static ArrayList<AllAccounts> addLabelHeader(ArrayList<TotpData> dataPoints, boolean updateHeaders) {
        ArrayList<AllAccounts> accountsListWithHeads = new ArrayList<>();
        for (int index = 0; index < dataPoints.size(); index++) {
            if (updateHeaders) {
                if (index == 0) {
                    accountsListWithHeads.add(new AllAccounts(null, 1, dataPoints.get(index).getAccountHeaderLabel()));
                } else {
                    if (!dataPoints.get(index).getAccountHeaderLabel().toLowerCase().equals(dataPoints.get(index - 1).getAccountHeaderLabel().toLowerCase())) {
                        accountsListWithHeads.add(new AllAccounts(null, 1, dataPoints.get(index).getAccountHeaderLabel()));
                    }
                }
            }
            accountsListWithHeads.add(new AllAccounts(dataPoints.get(index), 0, null));
        }
        return accountsListWithHeads;
    }

    public static int getSecondsLeft() {
        // At 65 s, 65 % 30 = 5, so the method returns 25; results range from 1 to 30.
        return 30 - (int) (System.currentTimeMillis() / 1000 % 30);
    }
}
