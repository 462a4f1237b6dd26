// Stand-in for the Google Play store's billing service and its purchase screen: answers unpaid,
// paid and owning only for skus a test reported.
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class BillingServiceStandIn extends IInAppBillingService.Stub {

    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;

    private final List<String> ownedSkus = new ArrayList<>();
    private final Context context;

    public BillingServiceStandIn(Context context) {
        this.context = context;
    }

    /** Only for a test's own call: the sku's purchase screen answers paid, and the sku is owned. */
    public void reportPurchase(String sku) {
        synchronized (ownedSkus) {
            ownedSkus.add(sku);
        }
    }

    /**
     * Always OK, even for an owned sku, where Play answers item-already-owned.
     */
    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
                .putExtra("sku", sku);
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putParcelable("BUY_INTENT",
                PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT));
        return result;
    }

    /** What the purchase screen opened by a BUY_INTENT hands back: paid only for a reported sku. */
    public Instrumentation.ActivityResult purchaseScreenResult(Intent screen) {
        String sku = screen.getStringExtra("sku");
        Intent data = new Intent();
        synchronized (ownedSkus) {
            if (!ownedSkus.contains(sku)) {
                data.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
                return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, data);
            }
        }
        try {
            data.putExtra("INAPP_PURCHASE_DATA", new JSONObject().put("productId", sku).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        data.putExtra("RESPONSE_CODE", RESULT_OK);
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
    }

    /**
     * Only the sku list; Play also returns purchase data and signatures.
     */
    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        synchronized (ownedSkus) {
            result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(ownedSkus));
        }
        return result;
    }
}
