// Stand-in for the store module (economy), which is not part of this source.
package com.dralatec.store.domain;

/**
 * A product in the app market: its id, default price, and market price in micros
 * (0.99 is 990000) with the market's currency code.
 */
public class MarketItem {
    private final String mProductId;
    private final double mPrice;
    private final long mMarketPriceMicros;
    private final String mMarketCurrencyCode;

    public MarketItem(String productId, double price, long marketPriceMicros, String marketCurrencyCode) {
        mProductId = productId;
        mPrice = price;
        mMarketPriceMicros = marketPriceMicros;
        mMarketCurrencyCode = marketCurrencyCode;
    }

    public String getProductId() {
        return mProductId;
    }

    public double getPrice() {
        return mPrice;
    }

    public long getMarketPriceMicros() {
        return mMarketPriceMicros;
    }

    public String getMarketCurrencyCode() {
        return mMarketCurrencyCode;
    }
}
