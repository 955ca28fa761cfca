package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Play Store's in-app billing service (API 3), which is not run here: a binder
 * that sells the catalogue its creator gives and signs purchase data (SHA1withRSA) with the
 * private key its creator gives. It answers unpaid: no purchase is owned and its buy flow ends
 * cancelled, unless a test's own call to recordPurchase records one. Each call is logged.
 */
public class InAppBillingService extends IInAppBillingService.Stub {
	static final String TAG = "InAppBillingService";
	final Context context;
	final PrivateKey privateKey;
	/** sku to {title, price}. */
	final Map<String, String[]> catalogue = new LinkedHashMap<String, String[]>();
	/** sku to the recorded purchase's JSON. */
	final Map<String, String> purchases = new LinkedHashMap<String, String>();

	/** Each product is {sku, title, price}. */
	public InAppBillingService(Context context, PrivateKey privateKey, String[]... products) {
		this.context = context;
		this.privateKey = privateKey;
		for (String[] product : products) catalogue.put(product[0], new String[] {product[1], product[2]});
	}

	/** Records that the user bought sku; state 0 purchased, 1 cancelled, 2 refunded. */
	public void recordPurchase(String sku, int purchaseState) throws JSONException {
		JSONObject purchase = new JSONObject();
		purchase.put("orderId", "order." + (purchases.size() + 1));
		purchase.put("packageName", context.getPackageName());
		purchase.put("productId", sku);
		purchase.put("purchaseTime", System.currentTimeMillis());
		purchase.put("purchaseState", purchaseState);
		purchase.put("purchaseToken", "token." + sku);
		purchases.put(sku, purchase.toString());
	}

	/** What the buy flow for sku hands back: OK with the signed purchase if one was recorded, else cancelled. */
	public Instrumentation.ActivityResult purchaseResult(String sku) {
		Intent data = new Intent();
		String purchase = purchases.get(sku);
		if (purchase == null) {
			Log.i(TAG, "buy flow for " + sku + ": cancelled");
			return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, data.putExtra("RESPONSE_CODE", 1));
		}
		Log.i(TAG, "buy flow for " + sku + ": " + purchase);
		data.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase).putExtra("INAPP_DATA_SIGNATURE", sign(purchase));
		return new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		Log.i(TAG, "isBillingSupported(" + apiVersion + ", " + packageName + ", " + type + ")");
		return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
		Log.i(TAG, "getSkuDetails(" + skus + ")");
		ArrayList<String> details = new ArrayList<String>();
		try {
			for (String sku : skus) {
				String[] product = catalogue.get(sku);
				if (product == null) continue;
				details.add(new JSONObject().put("productId", sku).put("type", type)
						.put("title", product[0]).put("price", product[1]).toString());
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", 0);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Log.i(TAG, "getBuyIntent(" + sku + ")");
		Bundle answer = new Bundle();
		if (!catalogue.containsKey(sku)) {
			answer.putInt("RESPONSE_CODE", 4); // item unavailable
			return answer;
		}
		Intent flow = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending").putExtra("sku", sku);
		answer.putInt("RESPONSE_CODE", 0);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, flow, PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Log.i(TAG, "getPurchases(" + packageName + ") owned: " + purchases.keySet());
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", 0);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(purchases.values()));
		ArrayList<String> signatures = new ArrayList<String>();
		for (String purchase : purchases.values()) signatures.add(sign(purchase));
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	String sign(String data) {
		try {
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initSign(privateKey);
			signature.update(data.getBytes());
			return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
