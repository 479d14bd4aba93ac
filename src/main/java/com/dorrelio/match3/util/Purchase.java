/*
 * Holds one billing-service purchase: the constructor parses its JSON once and keeps the raw text,
 * signature, SKU and token, and the getters and toString return only those stored values.
 */
package com.dorrelio.match3.util;

import org.json.JSONException;
import org.json.JSONObject;

/** One purchase as reported by the billing service: item type, its JSON and the JSON's signature. */
public class Purchase {
    private final String m_itemType;
    private final String m_originalJson;
    private final String m_signature;
    private final String m_sku;
    private final String m_token;

    public Purchase(String itemType, String originalJson, String signature) throws JSONException {
        JSONObject o = new JSONObject(originalJson);
        m_itemType = itemType;
        m_originalJson = originalJson;
        m_signature = signature;
        // A missing productId makes getString throw JSONException, so every Purchase has a SKU.
        m_sku = o.getString("productId");
        // optString gives an empty token instead of an exception when purchaseToken is absent.
        m_token = o.optString("purchaseToken");
    }

    /** "inapp" or "subs". */
    String getItemType() {
        return m_itemType;
    }

    public String getSku() {
        return m_sku;
    }

    public String getToken() {
        return m_token;
    }

    @Override
    public String toString() {
        return "Purchase(" + m_itemType + "): " + m_originalJson;
    }
}
