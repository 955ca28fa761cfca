/*
 * Keeps a product's raw JSON and reads only productId, which Inventory uses as the key.
 */
package com.quarobex.billing;

import org.json.JSONException;
import org.json.JSONObject;

/** A product's details as the store describes them in JSON. */
public class SkuDetails {
	String mJson;
	String mSku;

	public SkuDetails(String json) throws JSONException {
		mJson = json;
		mSku = new JSONObject(json).optString("productId");
	}

	public String getSku() { return mSku; }
	public String getJson() { return mJson; }
}
