package com.ralritec.core.models;

/**
 * One subscription product on the paywall. Title and description may hold the {price} and
 * {price_monthly} placeholders; the prices are filled in from the store's product details.
 */
public class SubscriptionOffer {
    private String productId;
    private String title;
    private String description;
    private String discount;
    private String backgroundColor;
    private String price = "";
    private String priceMonthly = "";

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public String getDescription() {
        return description;
    }

    public String getDiscount() {
        return discount;
    }

    public String getPrice() {
        return price;
    }

    public String getPriceMonthly() {
        return priceMonthly;
    }

    public String getProductId() {
        return productId;
    }

    public String getTitle() {
        return title;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setPriceMonthly(String priceMonthly) {
        this.priceMonthly = priceMonthly;
    }
}
