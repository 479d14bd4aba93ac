package com.dorrelio.match3.util;

import org.json.JSONException;
import org.json.JSONObject;

/** Store listing of one SKU, parsed from an entry of the billing service's DETAILS_LIST. */
public class SkuDetails {
    private final String m_sku;
    private final String m_price;
    private final String m_priceCurrencyCode;
    private final long m_priceAmountMicros;

    public SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        // productId is required (getString throws); the price fields fall back to empty strings or
        // 0 when absent.
        m_sku = o.getString("productId");
        m_price = o.optString("price");
        m_priceCurrencyCode = o.optString("price_currency_code");
        m_priceAmountMicros = o.optLong("price_amount_micros");
    }

    public String getSku() {
        return m_sku;
    }

    /** Formatted price including the currency sign, e.g. "€1,99". */
    public String getPrice() {
        return m_price;
    }

    /** ISO 4217 code, e.g. "EUR". */
    public String getPriceCurrencyCode() {
        return m_priceCurrencyCode;
    }

    /** Price in millionths of the currency unit, clamped to the int range. */
    public int getPriceAmountMicros() {
        // Clamped, not just cast: 3,000,000,000 micros cast directly would wrap to -1,294,967,296,
        // while this returns 2,147,483,647.
        return (int)Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, m_priceAmountMicros));
    }
}
