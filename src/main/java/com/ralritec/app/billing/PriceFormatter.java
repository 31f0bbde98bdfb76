/*
 * Turns Play Billing product details into price labels: getPriceAmount takes the introductory
 * price when one is set, spreads a yearly price over twelve months if asked, and converts micros
 * to units, and formatPrice rounds to cents, shifts the cents and prefixes a symbol or the raw
 * code.
 */
package com.ralritec.app.billing;

import com.android.billingclient.api.SkuDetails;

import java.util.HashMap;

public final class PriceFormatter {
    private static HashMap<String, String> currencySymbols = new HashMap<>();

    static {
        currencySymbols.put("USD", "$");
        currencySymbols.put("EUR", "€");
        currencySymbols.put("RUB", "₽");
        currencySymbols.put("INR", "₹");
    }

    public static String formatPrice(float price, String priceCurrencyCode) {
        // Codes without an entry are printed as they are, e.g. "GBP 4.49".
        if (currencySymbols.containsKey(priceCurrencyCode))
            priceCurrencyCode = currencySymbols.get(priceCurrencyCode);
        price = Math.round(price * 100f) / 100f;
        // Nudges round prices down by a cent, e.g. 5.00 becomes 4.99
        if (price * 10f % 1f == 0f) price = (float) (price - 0.01);
        else {
            double f = price % 1f;
            // Under ten cents the cents are dropped and one more cent is taken off, e.g. 5.05
            // becomes about 4.99.
            if (f < 0.1) price = (float) (price - (f + 0.01));
        }
        return priceCurrencyCode + " " + price;
    }

    public static String formatPriceLabel(SkuDetails details, boolean monthly) {
        String currencyCode = details.getPriceCurrencyCode();
        float price = getPriceAmount(details, monthly);
        return formatPrice(price, currencyCode);
    }

    public static float getPriceAmount(SkuDetails details, boolean monthly) {
        // E.g. 11990000 micros with a P1Y period and monthly set gives 11990000 / 12 / 1000000,
        // about 0.999.
        float result = details.getPriceAmountMicros();
        long micros = details.getIntroductoryPriceAmountMicros();
        if (micros > 0) result = (float) micros;
        if (monthly) {
            String period = details.getSubscriptionPeriod();
            if (period.equals("P1Y"))
                result = result / 12f;
        }
        result /= 1000000f;
        return result;
    }
}
