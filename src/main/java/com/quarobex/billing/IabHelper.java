/*
 * Wraps the Play Store billing service behind listener callbacks. startSetup binds the service and
 * keeps it in mService only if it supports API 3 in-app items; queryInventoryAsync and
 * launchPurchaseFlow both use that one field. Inventory is read on a worker thread and handed back
 * on the main looper through mHandler. A purchase goes out as an intent sender and returns through
 * handleActivityResult, which matches mRequestCode and consumes mPurchaseListener once. Purchase
 * data reaches callers by either path only after verifyPurchase accepts its signature, and dispose
 * ends all of it.
 */
package com.quarobex.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to the Play Store's in-app billing service (API 3): setup, inventory queries and the
 * purchase flow. Every purchase the store reports is checked against the app's public key.
 */
public class IabHelper {
	/**
	 * These are the only store codes the helper tests for; any other code from the store reaches
	 * listeners unchanged.
	 */
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	// The helper's own codes, for failures the store does not report.
	static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	static final int IABHELPER_BAD_RESPONSE = -1002;
	static final int IABHELPER_VERIFICATION_FAILED = -1003;
	static final int IABHELPER_SEND_INTENT_FAILED = -1004;

	/**
	 * The billing API version sent with every call to the service.
	 */
	static final int API_VERSION = 3;
	static final String ITEM_TYPE_INAPP = "inapp";
	static final String RESPONSE_CODE = "RESPONSE_CODE";
	static final String BUY_INTENT = "BUY_INTENT";
	static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	/**
	 * Kept as the application context, which outlives any single activity that creates the helper.
	 */
	Context mContext;
	String mSignatureBase64;
	boolean mDebugLog = false;
	String mDebugTag = "IabHelper";
	/**
	 * Set only after isBillingSupported answers OK. It is null before setup, after a disconnect
	 * and after dispose, and every operation checks it first.
	 */
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	/**
	 * Tied to the main looper, so inventory listeners run on the UI thread whichever thread
	 * started the query.
	 */
	Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * mRequestCode and mPurchaseListener describe the one purchase in flight; a second launch
	 * overwrites both.
	 */
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable, String tag) {
		mDebugLog = enable;
		mDebugTag = tag;
	}

	void logDebug(String msg) {
		if (mDebugLog) Log.d(mDebugTag, msg);
	}

	/** Binds the store's billing service; the listener hears whether in-app billing v3 works. */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		// The outcome arrives asynchronously once the bind completes, except when bindService
		// itself refuses.
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				logDebug("Billing service disconnected.");
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);
				int response;
				try {
					// A binder that yields no interface counts as billing unavailable (3) rather
					// than as an exception.
					response = service == null ? BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE
							: service.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				// Only an OK answer publishes the service, so a bound store that lacks support
				// leaves every later call on its not-set-up path.
				if (response == BILLING_RESPONSE_RESULT_OK) mService = service;
				listener.onIabSetupFinished(new IabResult(response,
						response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "In-app billing v3 not supported."));
			}
		};
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		logDebug("Binding the billing service.");
		// A false return means no service matched the intent. The listener then hears code 3 at
		// once on the calling thread, and onServiceConnected never fires.
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	/** Unbinds the service; the helper is of no use after this. */
	public void dispose() {
		logDebug("Disposing.");
		// A second dispose skips the unbind because mServiceConn is already null.
		if (mServiceConn != null) mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	/**
	 * Reads the owned purchases, and the given skus' details when asked, on a thread of its own,
	 * then calls the listener on the UI thread. Does nothing until setup has succeeded.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		// Captured before the thread starts, so the worker keeps this instance whatever later
		// happens to mService.
		final IInAppBillingService service = mService;
		if (service == null) {
			logDebug("Not set up; inventory not queried.");
			// No listener is called on this path, so a caller waiting for the result hears
			// nothing.
			return;
		}
		new Thread(new Runnable() {
			public void run() {
				final Inventory inv = new Inventory();
				int response;
				try {
					// Sku details are fetched only when the purchase query succeeded and details
					// were asked for, so the first failing code is the one reported.
					response = queryPurchases(service, inv);
					if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
						response = querySkuDetails(service, inv, moreSkus);
					}
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				} catch (JSONException e) {
					response = IABHELPER_BAD_RESPONSE;
				}
				// The inventory is delivered even on failure and holds whatever was added before
				// the error.
				final IabResult result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
						? "Inventory refresh successful." : "Error refreshing inventory.");
				// Posting moves the listener call onto the main looper; under Robolectric it runs
				// on the next idle.
				mHandler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(result, inv);
					}
				});
			}
		}, "IabHelper inventory").start();
	}

	int queryPurchases(IInAppBillingService service, Inventory inv) throws RemoteException, JSONException {
		String continuationToken = null;
		// Each reply may carry a continuation token; the loop fetches page after page until the
		// token is null or empty.
		do {
			Bundle owned = service.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
			int response = getResponseCode(owned);
			if (response != BILLING_RESPONSE_RESULT_OK) return response;
			ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// The two lists are parallel: signature i signs data entry i.
			for (int i = 0; i < data.size(); ++i) {
				// A purchase that fails verification is dropped and logged rather than reported,
				// so the query still returns OK.
				if (verifyPurchase(mSignatureBase64, data.get(i), signatures.get(i))) {
					inv.addPurchase(new Purchase(data.get(i)));
				} else {
					Log.w(mDebugTag, "Purchase signature verification failed; left out: " + data.get(i));
				}
			}
			continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
		} while (!TextUtils.isEmpty(continuationToken));
		return BILLING_RESPONSE_RESULT_OK;
	}

	int querySkuDetails(IInAppBillingService service, Inventory inv, List<String> skus) throws RemoteException, JSONException {
		Bundle query = new Bundle();
		// putStringArrayList needs an ArrayList, hence the copy of whatever List the caller
		// passed.
		query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
		Bundle details = service.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
		int response = getResponseCode(details);
		if (response != BILLING_RESPONSE_RESULT_OK) return response;
		// Only skus the store knows appear in DETAILS_LIST. With three skus asked and two known,
		// BillingTest expects two details.
		for (String json : details.getStringArrayList("DETAILS_LIST")) {
			inv.addSkuDetails(new SkuDetails(json));
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	/**
	 * Asks the store for the sku's buy intent and starts it for result under requestCode; the
	 * result comes back through handleActivityResult. A refusal ends the flow at once.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		int response;
		try {
			if (mService == null) {
				response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
			} else {
				// The empty last argument is the developer payload sent with the purchase.
				Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
				response = getResponseCode(buyIntentBundle);
				if (response == BILLING_RESPONSE_RESULT_OK) {
					logDebug("Launching buy intent for " + sku + ". Request code: " + requestCode);
					PendingIntent pendingIntent = buyIntentBundle.getParcelable(BUY_INTENT);
					// Both are stored before the flow starts so that handleActivityResult can
					// recognise the result whenever it comes back.
					mRequestCode = requestCode;
					mPurchaseListener = listener;
					// The empty Intent is the fill-in intent, and the three zeroes add no flags.
					act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
					return;
				}
			}
		} catch (IntentSender.SendIntentException e) {
			response = IABHELPER_SEND_INTENT_FAILED;
		} catch (RemoteException e) {
			response = IABHELPER_REMOTE_EXCEPTION;
		}
		// Every failure path ends here: no listener is left pending, and the caller hears the code
		// at once with a null purchase.
		mPurchaseListener = null;
		listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item " + sku + "."), null);
	}

	/**
	 * Takes the result of the purchase flow started under its request code, and only that;
	 * returns whether it did.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning false leaves a foreign request code, or a result with no purchase pending, to
		// the activity's other handling.
		if (requestCode != mRequestCode || mPurchaseListener == null) return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before any callback, so a repeated delivery of the same result is ignored rather
		// than reported twice.
		mPurchaseListener = null;

		// A null intent yields OK here, because getResponseCode treats a missing code as success.
		int response = getResponseCode(data == null ? null : data.getExtras());
		String purchaseData = data == null ? null : data.getStringExtra(INAPP_PURCHASE_DATA);
		String signature = data == null ? null : data.getStringExtra(INAPP_DATA_SIGNATURE);
		logDebug("Purchase result: " + resultCode + ", response " + response + ", data " + purchaseData);
		// Success needs the activity result OK and the store code OK, and the data must then also
		// verify and parse.
		if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
			Purchase purchase = null;
			try {
				// Data that fails verification, is empty or is not valid JSON all end as -1003.
				if (verifyPurchase(mSignatureBase64, purchaseData, signature)) purchase = new Purchase(purchaseData);
			} catch (JSONException e) {
				Log.w(mDebugTag, "Bad purchase data: " + purchaseData);
			}
			if (purchase != null) {
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success."), purchase);
			} else {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed."), null);
			}
		} else {
			// A cancelled flow that carries no response code of its own counts as the user's cancel.
			if (response == BILLING_RESPONSE_RESULT_OK) response = BILLING_RESPONSE_RESULT_USER_CANCELED;
			// For example, RESULT_CANCELED with no code becomes 1, while any non-zero store code
			// passes through unchanged.
			listener.onIabPurchaseFinished(new IabResult(response, "Purchase failed."), null);
		}
		return true;
	}

	/** The store's response code in a bundle; a missing one means OK. */
	static int getResponseCode(Bundle bundle) {
		// Number accepts both Integer and Long codes; a value of any other type also counts as OK.
		Object code = bundle == null ? null : bundle.get(RESPONSE_CODE);
		return code instanceof Number ? ((Number) code).intValue() : BILLING_RESPONSE_RESULT_OK;
	}

	/** Whether signature is the SHA1withRSA signature of signedData under the base64 X.509 public key. */
	static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
		// A null or empty key, data or signature fails at once without throwing.
		if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) return false;
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// getBytes uses the platform default charset, so these bytes must match the bytes that
			// were signed.
			sig.update(signedData.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (GeneralSecurityException e) {
			return false;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
}
