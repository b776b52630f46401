/*
 * Keeps the list of TotpData accounts as one Gson JSON string in shared preferences under
 * STATIC_TOTP_CODES_LIST, and a map of header collapse states under COLLAPSED_HEADER. Instance
 * methods read and parse the stored list or a given JSON string; static methods save it, delete an
 * entry by key, turn incoming data into a list, build a short preview, gather lists from
 * AllAccounts rows and assign header labels from the issuer category map. Every write replaces the
 * whole stored string, so callers read, change and save the full list.
 */
package com.minelix.authservice.helpers;

import android.content.Context;

import com.minelix.authservice.constant.SharedPrefsKeys;
import com.minelix.authservice.controllers.base.BaseActivity;
import com.minelix.authservice.models.AllAccounts;
import com.minelix.authservice.models.CollapsedHeader;
import com.minelix.authservice.models.TotpData;
import com.minelix.authservice.viewHelpers.helper.ToastMaker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class StaticListHelper {

    private Gson gson;
    private Context context;
    private SharedPrefsHelper sharedPrefsHelper;


    public StaticListHelper(Context context) {



        this.context = context;
        gson = new Gson();

        sharedPrefsHelper = new SharedPrefsHelper();

    }

    /**
     * A missing preference yields the empty default, which Gson parses to null, so callers must
     * handle a null list.
     */
    public ArrayList<TotpData> getStaticList(){

        String list = sharedPrefsHelper.getSharedPrefs(context, SharedPrefsKeys.STATIC_TOTP_CODES_LIST, "");

        Type type = new TypeToken<ArrayList<TotpData>>() {
        }.getType();

        return new Gson().fromJson(list, type);
    }



    /**
     * Parses a JSON array of TotpData; null or empty input gives null.
     */
    public ArrayList<TotpData> dataToArrayList(String data){

        Type type = new TypeToken<ArrayList<TotpData>>() {
        }.getType();

        return gson.fromJson(data, type);

    }

    /**
     * Never returns null: a missing value parses to null and falls to an empty list, and a parse
     * error is caught and also gives an empty list.
     */
    public ArrayList<TotpData> getSavedList(){
        String json=null;
        try {
            json = new SharedPrefsHelper().getSharedPrefs(context, SharedPrefsKeys.STATIC_TOTP_CODES_LIST, "");
            Type type = new TypeToken<ArrayList<TotpData>>() {}.getType();
            Gson gson = new Gson();
            List<TotpData> list = gson.fromJson(json, type);
            if( list !=null) {
                return new ArrayList<>(list);
            }
            return new ArrayList<>();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return new ArrayList<>();
    }


    /**
     * Expects a JSON object whose first key is itself a JSON array of TotpData, and ignores the
     * value; for example {"[...]":"x"} yields the list parsed from the key. Null or empty input
     * returns an empty list.
     */
    public static ArrayList<TotpData> decryptData(Context context, String encryptedMessage){

        if(encryptedMessage!=null && encryptedMessage.length() > 0) {
            Gson gson = new Gson();
            Type type = new TypeToken<Map<String, String>>() {
            }.getType();
            Map<String, String> map = gson.fromJson(encryptedMessage, type);

            Iterator<Map.Entry<String, String>> iterator = map.entrySet().iterator();

            Map.Entry<String, String> entry = iterator.next();
            String data = entry.getKey();
            return new StaticListHelper(context).dataToArrayList(data);
        }else {
            return new ArrayList<>();
        }
    }

    /**
     * Names at most two issuers; for five accounts with issuers A and B first, the result is "A,
     * B, +3 more...". A null list gives an empty string.
     */
    public static String getAccountPreviewString(ArrayList<TotpData> totpDataList){

        String s;

        if(totpDataList!=null){
            switch (totpDataList.size()){
                case 0:
                    s = "No Account Available";
                    break;
                case 1:
                    s = totpDataList.get(0).getIssuer() + " Account";
                    break;
                case 2:
                    s = totpDataList.get(0).getIssuer() + ", " + totpDataList.get(1).getIssuer() + " Accounts";
                    break;
                default:
                    s = totpDataList.get(0).getIssuer() + ", " + totpDataList.get(1).getIssuer() + ", +" + (totpDataList.size()-2) + " more...";
                    break;
            }

        }else {
            s = "";
        }

        return s;
    }



    /**
     * Unlike the public getSavedList, returns null when nothing is stored; the cast holds because
     * the type token asks Gson for an ArrayList.
     */
    private static ArrayList<TotpData> getSavedList(Context context){
        String json=null;
        json = new SharedPrefsHelper().getSharedPrefs(context, SharedPrefsKeys.STATIC_TOTP_CODES_LIST, "");
        Type type = new TypeToken<ArrayList<TotpData>>() {}.getType();
        Gson gson = new Gson();
        List<TotpData> list = gson.fromJson(json, type);
        return (ArrayList<TotpData>) list;

    }

    /**
     * Overwrites the whole stored list; a null list leaves the preference untouched and returns
     * false.
     */
    public static boolean saveStaticList(ArrayList<TotpData> list,Context context) {
        if(list!=null) {

            new SharedPrefsHelper().setSharePrefs(context, SharedPrefsKeys.STATIC_TOTP_CODES_LIST, new Gson().toJson(list));
            return true;
        }
        return false;

    }


    /**
     * Two separately parsed copies keep indexes aligned, so the match found in one is removed from
     * the other. Only the first entry with the key is removed, shown with a toast and saved; with
     * no match nothing is written and false is returned.
     */
    public static boolean deleteAccountByKey(Context context,String key) {
        ArrayList<TotpData> savedAccountList = getSavedList(context);
        ArrayList<TotpData> updatedAccountList = getSavedList(context);

        boolean operationFlag = false;

        for (int i = 0; i < savedAccountList.size(); i++) {
            if (savedAccountList.get(i).getKey().equals(key)) {
                updatedAccountList.remove(i);
                operationFlag = true;
                ToastMaker.showToast(context, "Account Deleted");
                return saveStaticList(updatedAccountList,context);
            }
        }
        return operationFlag;
    }

    /**
     * Rows whose TotpData is null are skipped; a null input gives an empty list.
     */
    public static ArrayList<TotpData> getListFromAllAccounts(ArrayList<AllAccounts> allAccounts){
        ArrayList<TotpData> totpDataArrayList = new ArrayList<>();

        if(allAccounts!=null){
            for(AllAccounts accountRow:allAccounts){
                if(accountRow.getTotpData()!=null){
                    totpDataArrayList.add(accountRow.getTotpData());

                }
            }
        }

        return totpDataArrayList;
    }

    /**
     * A null map is ignored, leaving the stored state unchanged.
     */
    public static void setCollapsedStatus(HashMap<String, CollapsedHeader> map, Context context){
        if(map!=null){
            new SharedPrefsHelper().setSharePrefs(context, SharedPrefsKeys.COLLAPSED_HEADER, new Gson().toJson(map));

        }
    }

    /**
     * Replaces any stored state with one entry per key in BaseActivity.labelHash, each created
     * with the flag true.
     */
    public static void resetCollapseStatus(Context context){
        HashMap<String, CollapsedHeader> defaultMap = new HashMap<>();

        Iterator<String> iterator = BaseActivity.labelHash.keySet().iterator();
        String key;
        while(iterator.hasNext()){
            key = iterator.next();
            defaultMap.put(key, new CollapsedHeader(key, true));

        }
        setCollapsedStatus(defaultMap, context);
    }


    /**
     * A missing or empty preference gives a new empty map instead of null.
     */
    public static HashMap<String, CollapsedHeader> getCollapsedStatus(Context context){

        String collapsText = new SharedPrefsHelper().getSharedPrefs(context, SharedPrefsKeys.COLLAPSED_HEADER, "");
        Type type = new TypeToken<HashMap<String, CollapsedHeader>>(){}.getType();
        HashMap<String, CollapsedHeader> map =  new Gson().fromJson(collapsText, type);

        if(map!=null){
            return map;
        }else {
            return new HashMap<>();
        }
    }

    /**
     * Updates the list items in place: each issuer is lowercased with Locale.ROOT, so the lookup
     * does not change with device language. A match sets the header label, and items with no match
     * keep their current label.
     */
    public static void addLabelsToGroup(ArrayList<TotpData> totpDataList, Context context){

        AppDefaultHelper appDefaultHelper = new AppDefaultHelper(context);
        HashMap<String, String> map = appDefaultHelper.getAppIssuerCategory();
        
        for(TotpData data:totpDataList){

            if(map!=null){
                String labelName = map.get(data.getIssuer().toLowerCase(Locale.ROOT));
                if(labelName!=null){
                    data.setAccountHeaderLabel(labelName);

                }
            }
        }
    }

}
