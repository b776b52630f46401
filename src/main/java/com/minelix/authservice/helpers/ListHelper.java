/*
 * Finds, removes and checks TOTP entries in lists that callers pass in and that each method reads
 * or changes directly. The constructor also parses the JSON list stored under
 * STATIC_TOTP_CODES_LIST with Gson, and catches parse errors.
 */
package com.minelix.authservice.helpers;

import android.content.Context;

import com.minelix.authservice.constant.SharedPrefsKeys;
import com.minelix.authservice.models.TotpData;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class ListHelper {

    private Context context;

    private SharedPrefsHelper sharedPrefsHelper;
    private Gson gson;

    public ListHelper(Context context) {
        this.context = context;
        sharedPrefsHelper = new SharedPrefsHelper();
        gson = new Gson();
        getTotpData();
    }

    private void getTotpData() {

        String prefData;

        try {
            prefData = sharedPrefsHelper.getSharedPrefs(context, SharedPrefsKeys.STATIC_TOTP_CODES_LIST, "");
            ArrayList<TotpData> prefList = gson.fromJson(prefData, new TypeToken<ArrayList<TotpData>>() {
            }.getType());

            // Gson gives null for the empty default string, so a missing preference skips the
            // copy.
            if (prefList != null) {
                ArrayList<TotpData> dataList = new ArrayList<>(prefList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An entry matches only when name, key and issuer are all equal, case-sensitively. The first
     * matching index is returned, or -1. If the probe item has a null name, key or issuer, the
     * call throws NullPointerException.
     */
    public int getIndexFromList(TotpData totpData, ArrayList<TotpData> dataList) {

        for (int i = 0; i < dataList.size(); i++) {
            TotpData tempData = dataList.get(i);

            if (totpData.getName().equals(tempData.getName()) &&
                    totpData.getKey().equals(tempData.getKey()) &&
                    totpData.getIssuer().equals(tempData.getIssuer())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Only the first match is removed, and the same list object that was passed in is changed and
     * returned.
     */
    public ArrayList<TotpData> removeFromList(TotpData currentItemObj, ArrayList<TotpData> totpDataList) {

        int foundPosition = getIndexFromList(currentItemObj, totpDataList);

        if (foundPosition > -1) {
            totpDataList.remove(foundPosition);
        }

        return totpDataList;
    }

    /**
     * Keys are compared ignoring case, unlike getIndexFromList, so "abc" and "ABC" count as the
     * same key here.
     */
    public boolean keyExistsInList(String key, ArrayList<TotpData> totpDataList) {
        boolean exists = false;

        for (TotpData value : totpDataList) {
            if (value.getKey().equalsIgnoreCase(key)) {
                exists = true;
                break;
            }
        }

        return exists;
    }
}
