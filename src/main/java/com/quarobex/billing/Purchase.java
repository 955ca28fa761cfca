/*
 * Parses a purchase's JSON once and keeps the raw text beside the sku and state; a missing field
 * gives an empty sku or state 0.
 */
package com.quarobex.billing;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase as the store reports it: its JSON, whose signature IabHelper has checked. */
public class Purchase {
	String mOriginalJson;
	String mSku;
	int mPurchaseState;

	public Purchase(String json) throws JSONException {
		mOriginalJson = json;
		JSONObject o = new JSONObject(json);
		mSku = o.optString("productId");
		mPurchaseState = o.optInt("purchaseState");
	}

	String getSku() { return mSku; }
	/** 0 purchased, 1 cancelled, 2 refunded. */
	public int getPurchaseState() { return mPurchaseState; }
	public String getOriginalJson() { return mOriginalJson; }
}
