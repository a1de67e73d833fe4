// Stand-in for Play billing's Purchase: the item bought and the developer payload sent with it.
package com.android.vending.billing;

public class Purchase {

    private final String mSku;
    private final String mDeveloperPayload;

    Purchase(String sku, String developerPayload) {
        mSku = sku;
        mDeveloperPayload = developerPayload;
    }

    public String getSku() {
        return mSku;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    @Override
    public String toString() {
        return "Purchase(" + mSku + ", payload \"" + mDeveloperPayload + "\")";
    }
}
