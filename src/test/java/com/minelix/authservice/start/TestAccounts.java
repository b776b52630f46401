package com.minelix.authservice.start;

import com.google.gson.Gson;
import com.minelix.authservice.helpers.EncodeDecodeHelper;
import com.minelix.authservice.helpers.SharedPrefsHelper;
import com.minelix.authservice.models.TotpData;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** Stores accounts and settings as the app itself stores them, for a run that starts after the welcome slides. */
public final class TestAccounts {

    public static final String SECRET = "JBSWY3DPEHPK3PXP";

    private TestAccounts() {
    }

    /** Name/issuer pairs, each with its own Base32 secret, stored as Base16 under STATIC_TOTP_CODES_LIST. */
    public static ArrayList<TotpData> store(String... nameIssuer) {
        ArrayList<TotpData> list = new ArrayList<>();
        for (int i = 0; i < nameIssuer.length; i += 2) {
            String secret = SECRET.substring(0, 16 - i / 2) + "ABCDEFGH".substring(0, i / 2);
            TotpData data = new TotpData(nameIssuer[i], new EncodeDecodeHelper(secret).convertToBase16(), nameIssuer[i + 1], true, "", "", "");
            data.setDigits("6");
            data.setPeriod("30");
            list.add(data);
        }
        SharedPrefsHelper prefs = new SharedPrefsHelper();
        prefs.setSharePrefs(RuntimeEnvironment.getApplication(), "APP_FIRST_RUN", false);
        prefs.setSharePrefs(RuntimeEnvironment.getApplication(), "STATIC_TOTP_CODES_LIST", new Gson().toJson(list));
        return list;
    }
}
