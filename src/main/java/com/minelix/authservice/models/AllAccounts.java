/*
 * Represents one row of the account list, carrying either TOTP data or header text, told apart by
 * viewType, plus a visibility flag.
 */
package com.minelix.authservice.models;

public class AllAccounts {

    private Boolean visibleFlag;

    private TotpData totpData;
    private int viewType;
    private String headerText;

    public TotpData getTotpData() {
        return totpData;
    }

    public void setTotpData(TotpData totpData) {
        this.totpData = totpData;
    }

    public int getViewType() {
        return viewType;
    }

    public String getHeaderText() {
        return headerText;
    }

    public AllAccounts(TotpData totpData, int viewType, String headerText){
        this.totpData=totpData;
        this.viewType=viewType;
        this.headerText=headerText;
    }

    /**
     * A flag that was never set, or was set to null, counts as visible.
     */
    public Boolean isVisible() {
        if(this.visibleFlag==null){
            return true;
        }
        return visibleFlag;
    }

    public void setVisible(Boolean visibleFlag) {
        this.visibleFlag = visibleFlag;
    }
}
