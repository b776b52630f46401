/*
 * Holds one promotional sale record entirely as strings: product and sale identifiers, the sale
 * name and two name pieces, discount value and type, header text and icon colors, a download link,
 * a status and an end date. Values arrive through the constructor or setters and are never parsed
 * or validated. Only the download-link getter changes what it returns, turning an empty string
 * into null. The getters and setters follow no single naming pattern, for example getSale_name
 * pairs with setSaleName and getProductid with setProductid, so callers must use the names exactly
 * as written.
 */
package com.minelix.authservice.models;

public  class ActiveProduct {
    private String productId;

    /**
     * Not set by the constructor; it stays null until setSale_id is called.
     */
    private String sale_id;

    private String sale_name;
    /**
     * status and active_till are likewise filled only through setters.
     */
    private String status;
    private String discount_value;

    private String discount_type;

    private String sale_name_substring_1;

    private String sale_name_substring_2;
    private String app_download_link;
    private String header_icon_color;
    private String header_text_color;
    private String active_till;

    public String getApp_download_link() {

        // Both null and an empty string come back as null, so callers need only a null check: ""
        // gives null, while "x" gives "x".
        if(app_download_link==null){
            return null;
        }
        else if(app_download_link.length()==0){
            return null;
        }
        else{
            return app_download_link;
        }
    }

    public void setApp_download_link(String app_download_link) {
        this.app_download_link = app_download_link;
    }

    /**
     * Parameters list header_text_color before header_icon_color, so passing the two colors in the
     * other order swaps them.
     */
    public ActiveProduct(String productId, String sale_name, String sale_name_substring_1, String sale_name_substring_2, String discount_value, String discount_type,
                         String header_text_color, String header_icon_color,
                        String app_download_link){
        this.productId=productId;
        this.sale_name=sale_name;
        this.sale_name_substring_1=sale_name_substring_1;
        this.sale_name_substring_2=sale_name_substring_2;
        this.discount_value=discount_value;
        this.discount_type=discount_type;
        this.header_icon_color=header_icon_color;
        this.header_text_color=header_text_color;
        this.app_download_link=app_download_link;
    }

    public String getHeader_text_color() {
        // Returns the stored value, null included; no default color is substituted.
        if(header_text_color==null){
            return null;
        }
        else{
            return header_text_color;
        }

    }

    public void setHeader_text_color(String header_text_color) {
        this.header_text_color = header_text_color;
    }

    public String getHeader_icon_color() {
        if(header_icon_color==null){
            return null;
        }
        else{
            return header_icon_color;
        }
    }

    public void setHeader_icon_color(String header_icon_color) {
        this.header_icon_color = header_icon_color;
    }

    public String getSale_name_substring_2() {
        return sale_name_substring_2;
    }

    public void setSale_name_substring_2(String sale_name_substring_2) {
        this.sale_name_substring_2 = sale_name_substring_2;
    }


    public String getProductid ()
    {
        return productId;
    }

    public void setProductid (String productid)
    {
        this.productId = productid;
    }


    public String getActiveTill ()
    {
        return active_till;
    }

    public void setActiveTill (String active_till)
    {
        this.active_till = active_till;
    }

    public String getDiscountValue ()
    {
        return discount_value;
    }

    public void setDiscountValue(String discount_value)
    {
        this.discount_value= discount_value;
    }

    public String getSale_name ()
    {
        return sale_name;
    }

    public void setSaleName (String sale_name)
    {
        this.sale_name = sale_name;
    }

    public String getSale_name_substring_1 ()
    {
        return sale_name_substring_1;
    }

    public void setSale_name_substring_1 (String sale_name_substring_1)
    {
        this.sale_name_substring_1 = sale_name_substring_1;
    }

    public String getDiscount_type ()
    {
        return discount_type;
    }

    public void setDiscount_type(String discount_type)
    {
        this.discount_type= discount_type;
    }
    public String getStatus ()
    {
        return status;
    }

    public void setStatus (String status)
    {
        this.status = status;
    }

    @Override
    public String toString()
    {
        // Lists eight fields and leaves out sale_id, the download link and both header colors.
        return "ClassPojo [sale_name_substring_2 = "+sale_name_substring_2+", productId = "+productId+", active_till = "+active_till+", discount_value = "+discount_value+", sale_name = "+sale_name+", sale_name_substring_1 = "+sale_name_substring_1+", discount_type = "+discount_type+", status = "+status+"]";
    }

    public String getSale_id() {
        return sale_id;
    }

    public void setSale_id(String sale_id) {
        this.sale_id = sale_id;
    }
}
