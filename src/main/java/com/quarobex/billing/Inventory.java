/*
 * Collects what IabHelper's inventory query adds, keyed by sku. The LinkedHashMaps keep the order
 * the store gave, a repeated sku replaces the earlier entry, and getAllSkuDetails returns a fresh
 * list.
 */
package com.quarobex.billing;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** What an inventory query found: product details and owned purchases, by sku. */
public class Inventory {
	Map<String, SkuDetails> mSkuMap = new LinkedHashMap<String, SkuDetails>();
	Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

	public List<SkuDetails> getAllSkuDetails() { return new ArrayList<SkuDetails>(mSkuMap.values()); }
	public boolean hasPurchase(String sku) { return mPurchaseMap.containsKey(sku); }
	public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }

	void addSkuDetails(SkuDetails details) { mSkuMap.put(details.getSku(), details); }
	void addPurchase(Purchase purchase) { mPurchaseMap.put(purchase.getSku(), purchase); }
}
