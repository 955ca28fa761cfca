package com.quarobex.puzzleretreat;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;

import com.flurry.android.FlurryAgent;
import com.quarobex.billing.IabHelper;
import com.quarobex.billing.IabResult;
import com.quarobex.billing.Inventory;
import com.quarobex.billing.Purchase;
import com.quarobex.billing.SkuDetails;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PuzzleRetreatAndroidActivity extends UnityPlayerActivity { 
	
	/**
	 * Set in onCreate. Every static entry point dereferences it, so none of them may be called
	 * before the activity is created.
	 */
	static PuzzleRetreatAndroidActivity instance = null;
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
	}

	
	//shows a share menu containing various apps that support sending plain text. 
	static void ShowShareList (String shareListTitle, String extraSubject, String extraText)
	{
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, extraSubject);
		shareIntent.putExtra(Intent.EXTRA_TEXT, extraText);
		instance.startActivity(Intent.createChooser(shareIntent, shareListTitle));
	}
	
	static boolean isDebuggable = false;

	@Override protected void onStart() {
		super.onStart();
		// Computed on each start. InitFlurryKey reads it to choose between the debug and release
		// keys.
		isDebuggable = ( 0 != ( getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) );
		// Only resumes a session once a key exists. The first session is opened by InitFlurryKey
		// itself.
		if(HasFlurryKeyBeenInitialised())
		{
			FlurryAgent.onStartSession(instance,flurryKeyToUse);
		}
	}
	
	/**
	 * Empty means no analytics key has been chosen yet. It is set once by InitFlurryKey and never
	 * reset, so later calls keep the first key.
	 */
	static String flurryKeyToUse="";
	static boolean HasFlurryKeyBeenInitialised()
	{
		return !flurryKeyToUse.isEmpty();
	}

	@Override protected void onResume() {
		super.onResume();
	}

	@Override protected void onPause() {
		// Dismissed here so the spinner does not outlive the paused window. Clearing the field
		// lets the next ShowActivityIndicator create a fresh one.
		if(progressDialog != null)
		{
			progressDialog.dismiss();	
			progressDialog=null;
		}
		super.onPause();
	}
	
	@Override protected void onStop() {
		super.onStop();
		if(HasFlurryKeyBeenInitialised())
		{
			FlurryAgent.onEndSession(instance);
		}
	}

	//================ IN APP PURCHASE ==================================================================================================================
		
	static boolean DEBUG = false;
	static String TAG = "Billing";
	static String DEBUG_FLURRY_API_KEY = "YOUR_FLURRY_DEBUG_API_KEY";
	static String RELEASE_FLURRY_API_KEY = "YOUR_FLURRY_RELEASE_API_KEY";
	static String RELEASE_FLURRY_API_V2_KEY = "YOUR_FLURRY_RELEASE_API_V2_KEY";
	static String FACEBOOK_API_KEY = "YOUR_FACEBOOK_APP_ID";

	// The helper object
	IabHelper mHelper;	
	public String objName;
	public String callbackFunctionName;
	public String setupFailCallbackFunctionName;
	
	static void SetDebug(boolean debug,String TAG)
	{	
		DEBUG=debug;
		// The parameter shadows the static field, so the class name is needed.
		PuzzleRetreatAndroidActivity.TAG=TAG;
	}
	
	static void InitFlurryKey(String flurryVersion)
	{
		if(!HasFlurryKeyBeenInitialised())
		{
			// Only "2", in any letter case, selects the v2 release key. Any other value, including
			// empty, uses the first release key. Debug builds use the debug key either way.
			if(!flurryVersion.isEmpty() && flurryVersion.equalsIgnoreCase("2"))
			{
				flurryKeyToUse=isDebuggable ? DEBUG_FLURRY_API_KEY : RELEASE_FLURRY_API_V2_KEY;
			}
			else
			{
				flurryKeyToUse=isDebuggable ? DEBUG_FLURRY_API_KEY : RELEASE_FLURRY_API_KEY;
			}
				
			FlurryAgent.onStartSession(instance,flurryKeyToUse);
		}
	}
	
	static void InitInAppPurchases(	String[]products,
									String base64EncodedPublicKey,
									String objName,
									String callbackFunctionName,
									String setupFailCallbackFunctionName
	)
	{
		PuzzleRetreatAndroidActivity.instance.InitInAppBilling(products,base64EncodedPublicKey,objName,callbackFunctionName,setupFailCallbackFunctionName);
	}
		
	static boolean IsBillingAvailable()
	{
		return false;
	}
		
	static void MakePurchase(final String sku,final String callbackSuccess,final String callbackFailure)
	{
		// Needs mHelper, which only exists after InitInAppPurchases. Request code 0 comes back
		// through onActivityResult to the helper.
		instance.mHelper.launchPurchaseFlow(instance, sku, 0,
			new IabHelper.OnIabPurchaseFinishedListener() {
				public void onIabPurchaseFinished(IabResult result,Purchase info)
				{
					boolean success = (result!=null && result.isSuccess());		
					if (success) {
						// On success the raw purchase JSON is passed on unchanged.
						if(DEBUG) { Log.d(TAG, String.format("Calling SendMessage:(%s,%s,%s)",instance.objName,callbackSuccess,info.getOriginalJson()));	}
						UnityPlayer.UnitySendMessage(instance.objName,callbackSuccess,info.getOriginalJson());
					} else {
						try {
							// The failure payload looks like {"responseCode":1,"productId":"sku"}.
							// If building it fails, an empty string is sent instead.
							JSONObject obj = new JSONObject();
							obj.put("responseCode", result.getResponse());
							obj.put("productId", sku);
							if(DEBUG) { Log.d(TAG, String.format("Calling SendMessage:(%s,%s,%s)",instance.objName,callbackFailure,obj.toString()));	}
							UnityPlayer.UnitySendMessage(instance.objName,callbackFailure,obj.toString());
						} catch (JSONException e) {
							e.printStackTrace();
							UnityPlayer.UnitySendMessage(instance.objName,callbackFailure,"");
						}
					}
				}
			}
		);		
	}
	
	/**
	 * Built along with the activity, so queued messages are delivered on the thread that
	 * constructed it, whatever thread queued them.
	 */
	Handler sendMessageHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) 
		{
			String objName = msg.getData().getString("obj");
			String methodName = msg.getData().getString("func");
			String param = msg.getData().getString("param");
			if(DEBUG) { Log.d(TAG, String.format("Calling SendMessage:(%s,%s,%s)",objName,methodName,param));	}
			UnityPlayer.UnitySendMessage(objName,methodName,param);
			return true;
		}
	});
	
	/**
	 * Unlike QuickSendMessage, this defers the call to the handler's thread instead of sending
	 * from the caller's thread.
	 */
	void QueueSendMessage(String objName,String methodName,String param)
	{
		Bundle bundle = new Bundle();
		bundle.putString("obj", objName);
		bundle.putString("func", methodName);
		bundle.putString("param", param);
		
		Message msg = Message.obtain();
		msg.setData(bundle);
		sendMessageHandler.sendMessage(msg);
	}

	QueryInventoryFinishedListener mGotInventoryListener = new QueryInventoryFinishedListener();
	class QueryInventoryFinishedListener implements  IabHelper.QueryInventoryFinishedListener {

		public void onQueryInventoryFinished(IabResult result,Inventory inventory)
		{

			if(DEBUG) { Log.d(TAG, "Query inventory finished."); }
			
			if(result.isFailure())
			{	
				Log.w(TAG, "Failed to query inventory: " + result);
				// Query failures go to the same callback as setup failures, with the numeric
				// response code as a string.
				QuickSendMessage(objName,setupFailCallbackFunctionName, Integer.toString(result.getResponse()));
				return;
			}

			if (DEBUG) { Log.d(TAG, "Query inventory was successful."); }
			
			List<String> jsonProductDescriptions = new ArrayList<String>();
			List<String> purchasedList = new  ArrayList<String>();
			List<String> cancelledRefundedList = new  ArrayList<String>();
			for(SkuDetails sku : inventory.getAllSkuDetails() )
			{
				jsonProductDescriptions.add(sku.getJson());
				
				if(inventory.hasPurchase(sku.getSku()))
				{
					// State 0 counts as owned. Any other state of an existing purchase is reported
					// as cancelled or refunded. Products with no purchase appear only in the
					// details list.
					if(inventory.getPurchase(sku.getSku()).getPurchaseState() == 0)
					{			
						purchasedList.add(sku.getSku());
					}
					else
					{
						if (DEBUG) { Log.d(TAG, "Has Refunded Or Cancelled [" + sku.getSku() + "]");}
						cancelledRefundedList.add(sku.getSku());
					}
				}
			}
		
			InventoryComplete(jsonProductDescriptions,purchasedList,cancelledRefundedList);
		}
	}
		
	
	
	private void InitInAppBilling(String[]products,
			String base64EncodedPublicKey,
			final String objName,
			final String callbackFunctionName,
			final String setupFailCallbackFunctionName
			)
	{			
	    // Create the helper, passing it our context and the public key to verify signatures with
	    if (DEBUG) { Log.d(TAG, "Creating IAB helper."); }
	    mHelper = new IabHelper(instance, base64EncodedPublicKey);

	    // enable debug logging
	    if(DEBUG) {
	    	mHelper.enableDebugLogging(true, TAG); 

			Log.d(TAG, "Starting setup.");
		}
		
	    // Stored before setup starts because the asynchronous listeners read these fields.
	    this.objName =objName;
	    this.callbackFunctionName = callbackFunctionName;
	    this.setupFailCallbackFunctionName = setupFailCallbackFunctionName;
	    
	    DownloadProductList(products);
	}
	
	public static void RedownloadProductList(final String[] skus, final boolean downloadDetails) {
		// Does nothing before billing is initialised or after the helper has been disposed.
		if(instance.mHelper != null) {
			if (Looper.myLooper() == null) {
				// no looper on this thread, so run the query on the UI thread
				instance.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						instance.mHelper.queryInventoryAsync(downloadDetails, Arrays.asList(skus), instance.mGotInventoryListener);
					}
				});
			} else {
				instance.mHelper.queryInventoryAsync(downloadDetails, Arrays.asList(skus), instance.mGotInventoryListener);
			}
		}
	}
	
	
	public void DownloadProductList(final String[] skus)
	{
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if(DEBUG) { Log.d(TAG, "Setup finished."); }
				if (!result.isSuccess()) {
					// Oh no, there was a problem.
					Log.w(TAG, "Problem setting up in-app billing: " + result);
					QuickSendMessage(objName,setupFailCallbackFunctionName, Integer.toString(result.getResponse()));
					return;
				}
				
				if(DEBUG) { Log.d(TAG, "Setup successful. Querying inventory."); }
				
				// The first query always fetches product details as well as purchases.
				mHelper.queryInventoryAsync(true,Arrays.asList(skus), mGotInventoryListener);
				
			}
		});
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(DEBUG) { Log.d(TAG, "onActivityResult("+requestCode+","+resultCode+","+data); }
		// The helper gets the first chance at the result. Anything it does not claim goes to the
		// Unity activity.
		if ((mHelper == null) || !mHelper.handleActivityResult(requestCode, resultCode, data)) 
		{ 
			super.onActivityResult(requestCode, resultCode, data); 
		}
	}
	
	void QuickSendMessage(String objName,String methodName,String param)
	{
		if(DEBUG) { Log.d(TAG, String.format("Calling SendMessage:(%s,%s,%s)",objName,methodName,param));	}
		UnityPlayer.UnitySendMessage(objName,methodName,param);
	}
	
	
	
	void InventoryComplete(List<String> jsonSkuDetails,List<String> purchased,List<String> cancelledList)
	{
		JSONObject obj = new JSONObject();

		try
		{
		    JSONArray skuArray = new JSONArray();
		    JSONArray purchasedArray = new JSONArray();
		    JSONArray cancelledArray = new JSONArray();
		    
		    for(String s : jsonSkuDetails)
		    {
		    	// Each detail is reparsed so it nests as an object, not an escaped string. The
		    	// arrays are attached only after every parse succeeds, so one bad entry makes the
		    	// message "{}".
		    	skuArray.put(new JSONObject(s));
		    }

		    for(String s : purchased)
		    {
		    	purchasedArray.put(s);
		    }

		    for(String s : cancelledList)
		    {
		    	cancelledArray.put(s);
		    }
		    																																				
		    obj.put("skuDetails", skuArray);
		    obj.put("purchased", purchasedArray);
		    obj.put("cancelled", cancelledArray);
		}
		catch (JSONException e)
		{
			Log.e(TAG, "JSONException processing SkuDetails:" + e.getMessage());
			e.printStackTrace();
		}
		
		// Always sent, even after a JSON error.
		QuickSendMessage(objName,callbackFunctionName,obj.toString());
	}
	
	// We're being destroyed. It's important to dispose of the helper here!
    @Override public void onDestroy() {
       if (DEBUG) { Log.d(TAG, "Destroying helper."); }
       if (mHelper != null) {
          // Cleared so onActivityResult and RedownloadProductList skip the helper after disposal.
          mHelper.dispose();
          mHelper = null;
       }

       super.onDestroy();
    }  	
    
    static void FlurryLogEventWithDictionary(String eventName, String[] keys, String[] values)
    {
    	if(HasFlurryKeyBeenInitialised())
    	{
    		Map<String, String> map = new HashMap<String,String>();
    	
			// Surplus keys or values are dropped: 3 keys with 2 values log 2 pairs. A repeated key
			// keeps its last value.
			int smallestSize = Math.min(keys.length, values.length);
	    	
			for(int i=0;i<smallestSize;++i)
	    	{
	    		map.put(keys[i], values[i]);
	    	}
			
			FlurryAgent.logEvent(eventName, map);
    	}
    	
    }
    
    
    static MinimalProgressDialog progressDialog = null;

    public static void ShowActivityIndicator(final int yPos) {
        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Keeps at most one spinner. Repeated calls while one is shown do nothing.
                if (progressDialog == null) {
                    progressDialog = MinimalProgressDialog.showAtY(instance,yPos);
                }
            }
        });
    }

    public static void HideActivityIndicator() {
        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        });
    }

    public static void ShowDialogOK(String title, String message, String ok) {
        ShowDialogOK(title, message, ok, null, null);
    }
    public static void ShowDialogOK(String title, String message, String ok, String callbackObj, String callbackFunc) {
        ShowDialog(title, message, ok, null, callbackObj, callbackFunc, null);
    }
    public static void ShowDialogOKCancel(String title, String message, String ok, String cancel, String callbackObj, String callbackFunc) {
        ShowDialog(title, message, ok, cancel, callbackObj, callbackFunc, null);
    }
	public static void ShowDialog(final String title, final String message, final String ok, final String cancel, final String callbackObj, final String successFunc, final String cancelFunc) {

		instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
	    		AlertDialog.Builder builder = new AlertDialog.Builder(instance);
	    	    builder.setTitle(title);
	    	    builder.setMessage(message);
	    	    // Without a cancel label the dialog has no negative button and cannot be
	    	    // cancelled.
	    	    if(cancel != null) {
	        	    builder.setCancelable(true);
		    	    builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
		    	        public void onClick(DialogInterface dialog, int id) {
		    	            dialog.cancel();
		    	        }
		    	    });
	    	    } else {
	        	    builder.setCancelable(false);
	    	    }
	    	    builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
	    	        public void onClick(DialogInterface dialog, int id) {
	    	        	if(callbackObj != null && successFunc != null) {
	    	        		instance.QuickSendMessage(callbackObj, successFunc, "");
	    	        	}
	    	            dialog.dismiss();
	    	        }
	    	    });
	    	    // Both the negative button and the back key reach this listener through
	    	    // dialog.cancel().
	    	    if(callbackObj != null && cancelFunc != null) {
		    	    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							instance.QuickSendMessage(callbackObj, cancelFunc, "");
						}
		    	    });
	    	    }
	    	    builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							if(cancel != null)
								dialog.cancel();
						}
						// Returning false leaves the normal key handling in place.
						return false;
					}
	    	    });
	    	    AlertDialog alert = builder.create();
    	    	alert.show();
            }
        });
    }
	
	public static void OpenFacebookLink() {
		try {
			// Throws if the app is not installed, which falls through to the web page.
			instance.getPackageManager().getPackageInfo("com.facebook.katana", 0);
    		Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/100000000000000"));
    		instance.startActivity(myIntent);
		} catch (Exception e) {
			try {
	    		instance.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/ExampleGamePage")));
			} catch (ActivityNotFoundException e2) {
				Log.e(TAG, "Unable to open www.facebook.com");
			}
		}
	}
}
