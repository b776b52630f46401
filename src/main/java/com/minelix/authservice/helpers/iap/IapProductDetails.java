/*
 * Turns either billing library details type into one flat record of id, type, name, description
 * and prices. The SkuDetails constructor serves the older query path and the ProductDetails
 * constructor the newer one, and InAppPurchaseHelper passes the result to
 * IapProductDetailsInterface. priceInMicros holds the raw micro amount, and priceActual is that
 * amount divided by 1,000,000.
 */
package com.minelix.authservice.helpers.iap;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.SkuDetails;

public class IapProductDetails {

    public String id;
    public String type;
    public double priceInMicros;
    public double priceActual;
    public String currencyCode;
    public String formattedPrice;
    public String name;
    public String description;
    public String price;


    public IapProductDetails(SkuDetails details) {
        this.id = details.getSku();
        this.description = details.getDescription();
        this.name = details.getTitle();
        this.type = details.getType();
        this.price = details.getPrice();
        this.priceInMicros = details.getPriceAmountMicros();
        // For example, 1990000 micros becomes 1.99.
        this.priceActual = (double) details.getPriceAmountMicros() / 1000000d;
        this.currencyCode = details.getPriceCurrencyCode();
        // Prefixes the currency code to the store's price text, so "USD" and "$1.99" give
        // "USD$1.99".
        this.formattedPrice = String.format("%s%s", currencyCode, price);

    }

    public IapProductDetails(ProductDetails details) {
        this.id = details.getProductId();
        this.description = details.getDescription();
        this.name = details.getName();
        this.type = details.getProductType();
        // Only one-time purchase offers are read; without one, all price fields stay null or 0.
        if (details.getOneTimePurchaseOfferDetails() != null) {
            // price here is the plain number text, so 1990000 micros gives "1.99", unlike the
            // store text used by the other constructor.
            this.price = String.valueOf(details.getOneTimePurchaseOfferDetails().getPriceAmountMicros() / 1000000d);
            this.priceInMicros = details.getOneTimePurchaseOfferDetails().getPriceAmountMicros();
            this.priceActual = (double) details.getOneTimePurchaseOfferDetails().getPriceAmountMicros() / 1000000d;
            this.currencyCode = details.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
            this.formattedPrice = details.getOneTimePurchaseOfferDetails().getFormattedPrice();
        }
    }
}
