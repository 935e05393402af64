package tv.vhx.inapp;

import com.google.gson.annotations.SerializedName;

/**
 * A subscription the store offers: read from Play's SKU details JSON, or built from Amazon's
 * product data. The trial period is the free trial in days.
 */
public class Subscription {

    @SerializedName("productId") private final String id;
    @SerializedName("price") private final String price;
    @SerializedName("title") private final String title;
    @SerializedName("description") private final String description;
    @SerializedName("price_currency_code") private final String currencyCode;
    @SerializedName("trial_period") private final int trialPeriod;
    @SerializedName("price_amount_micros") private Long priceAmountMicros;

    public Subscription(String id, String price, String title, String description, String currencyCode, int trialPeriod) {
        this.id = id;
        this.price = price;
        this.title = title;
        this.description = description;
        this.currencyCode = currencyCode;
        this.trialPeriod = trialPeriod;
    }

    public String getId() { return id; }

    public String getPrice() { return price; }

    public String getTitle() { return title; }

    public String getDescription() { return description; }

    public String getCurrencyCode() { return currencyCode; }

    public int getTrialPeriod() { return trialPeriod; }

    /** The price as a number: from the micros Play gives, else read from the price text. */
    public Double getPriceValue() {
        if (priceAmountMicros != null) return priceAmountMicros / 1_000_000.0;
        if (price == null) return null;
        try {
            return Double.valueOf(price.replaceAll("[^0-9.]", ""));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public double getPriceValueOrZero() {
        Double value = getPriceValue();
        return value == null ? 0.0 : value;
    }
}
