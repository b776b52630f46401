package com.minelix.authservice.controllers.Extension;

/**
 * One account as sent to the browser extension. The field names are the JSON keys Gson writes.
 */
public class ExtensionDataModel {

    private String id;
    private String name;
    private String issuer;
    private String time;
    private String code;
    private String extra;
    private boolean status;
    private Integer type;
    private String label;

    /**
     * time is epoch milliseconds; code is the code without spaces or "--- ---"; status is true
     * when the code is valid or approved; type is 0 for a plain push or the full list, 1 for an
     * answer to a push request; label is the lower-case account label.
     */
    public ExtensionDataModel(String id, String name, String issuer, String time, String code,
                              String extra, boolean status, Integer type, String label) {
        this.id = id;
        this.name = name;
        this.issuer = issuer;
        this.time = time;
        this.code = code;
        this.extra = extra;
        this.status = status;
        this.type = type;
        this.label = label;
    }
}
