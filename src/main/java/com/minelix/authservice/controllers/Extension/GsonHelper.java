package com.minelix.authservice.controllers.Extension;

import com.google.gson.Gson;

import java.util.ArrayList;

public class GsonHelper {

    private ArrayList<ExtensionDataModel> list;

    public GsonHelper(ArrayList<ExtensionDataModel> list) {
        this.list = list;
    }

    /**
     * The list as a JSON array; an empty list gives "[]".
     */
    public String convertToGson() {
        return new Gson().toJson(list);
    }
}
