package com.android.vending.billing;

import android.os.Bundle;

/**
 * The Play Store's in-app billing service, API 3: only the calls IabHelper makes, in the service's
 * own order, so that their transaction codes match it.
 */
interface IInAppBillingService {
    int isBillingSupported(int apiVersion, String packageName, String type);

    Bundle getSkuDetails(int apiVersion, String packageName, String type, in Bundle skusBundle);

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
        String developerPayload);

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken);
}
