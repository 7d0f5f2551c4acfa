/*
 * Holds the purchases that the helper's inventory query adds, keyed by product id and read back by
 * id or by item type.
 */
package com.google.android.iab;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Purchases owned by the user, by product id, as queried from the billing service.
 */
public class Inventory {
    /**
     * Keeps insertion order; a second purchase with the same product id replaces the first in its
     * old position.
     */
    private final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<>();

    public List<String> getAllOwnedSkus(String itemType) {
        List<String> result = new ArrayList<>();
        for (Purchase p : this.mPurchaseMap.values()) {
            if (p.getItemType().equals(itemType)) {
                result.add(p.getSku());
            }
        }
        return result;
    }

    public Purchase getPurchase(String sku) {
        return this.mPurchaseMap.get(sku);
    }

    void addPurchase(Purchase p) {
        this.mPurchaseMap.put(p.getSku(), p);
    }
}
