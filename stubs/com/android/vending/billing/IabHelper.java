// Stand-in for Play billing's IabHelper: only what MainActivity calls. Setup succeeds and the
// listeners are called at once. The items owned are kept in the app's preferences until consumed.
// The purchase screen answers unpaid: only a test's own payNextPurchase() lets a purchase go through.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Map;

public class IabHelper {

    public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    private static boolean sPayNext = false;

    private final SharedPreferences mOwned;
    private int mRequestCode;
    private String mSku;
    private String mPayload;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * The public key is ignored here; Play's IabHelper keeps it to verify purchase signatures.
     */
    public IabHelper(Context context, String base64PublicKey) {
        mOwned = context.getSharedPreferences("IabHelper", Context.MODE_PRIVATE);
    }

    // A test's own call: the next purchase screen answered with RESULT_OK is paid.
    public static void payNextPurchase() {
        sPayNext = true;
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        Inventory inventory = new Inventory();
        for (Map.Entry<String, ?> owned : mOwned.getAll().entrySet()) {
            inventory.addPurchase(new Purchase(owned.getKey(), (String) owned.getValue()));
        }
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        mRequestCode = requestCode;
        mSku = sku;
        mPayload = extraData;
        mPurchaseListener = listener;
        activity.startActivityForResult(new Intent(ACTION_PURCHASE).putExtra("sku", sku), requestCode);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        // The data intent is ignored here; Play's IabHelper reads the response code and purchase
        // data from it and verifies the signature.
        boolean paid = sPayNext && resultCode == Activity.RESULT_OK;
        sPayNext = false;
        if (!paid) {
            mPurchaseListener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase not paid."), null);
            return true;
        }
        mOwned.edit().putString(mSku, mPayload).commit();
        mPurchaseListener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(mSku, mPayload));
        return true;
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        mOwned.edit().remove(purchase.getSku()).commit();
        listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Consumed " + purchase.getSku()));
    }

    public void dispose() {
        mPurchaseListener = null;
    }
}
