package com.dorrelio.match3.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** SKU details and owned purchases gathered by IabHelper.queryInventoryAsync, keyed by SKU. */
public class Inventory {
    private final Map<String, SkuDetails> m_skuMap = new HashMap<String, SkuDetails>();
    private final Map<String, Purchase> m_purchaseMap = new HashMap<String, Purchase>();

    /** Read-only view of the SKU details, keyed by SKU. */
    public Map<String, SkuDetails> getSkuMap() {
        return Collections.unmodifiableMap(m_skuMap);
    }

    public boolean hasPurchase(String sku) {
        return m_purchaseMap.containsKey(sku);
    }

    /** The owned purchase of the SKU, or null. */
    public Purchase getPurchase(String sku) {
        return m_purchaseMap.get(sku);
    }

    /**
     * Keyed by SKU, so details added later for the same SKU replace the earlier entry.
     */
    void addSkuDetails(SkuDetails details) {
        m_skuMap.put(details.getSku(), details);
    }

    /**
     * One purchase per SKU: a second purchase of the same SKU overwrites the first.
     */
    void addPurchase(Purchase purchase) {
        m_purchaseMap.put(purchase.getSku(), purchase);
    }
}
