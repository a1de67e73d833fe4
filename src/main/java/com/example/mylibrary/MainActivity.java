/*
 * Runs as a short-lived activity that Unity-side calls start with a "Func" extra; it performs one
 * task and then finishes. onCreate dispatches to plugin initialisation, an image-gallery pick, or
 * an in-app billing flow. The billing flow creates an IabHelper, sets it up asynchronously,
 * queries inventory, and then either consumes an owned item or launches a purchase for the SKU
 * named by the "InAppNum" extra. Results from the picker and from the purchase screen both come
 * back through onActivityResult. It reports the image path to Unity or hands the result to the
 * helper, whose listeners credit hints through UnityBinder.PlusHint.
 */
package com.example.mylibrary;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Inventory;
import com.android.vending.billing.Purchase;
import com.unity3d.player.UnityPlayer;

public class MainActivity extends Activity {
    public int mCheckPermissionCnt = 0;
    private static final int REQUEST_GAME_PERMISSIONS = 0x07E0; //2016

    /**
     * Request code that onActivityResult matches to tell a gallery pick apart from a billing
     * result, which arrives under RC_REQUEST instead.
     */
    private static final int REQUEST_IMAGE_GALLERY = 1;
    /**
     * Static, so the value is shared by every instance of this activity. It is cleared before each
     * gallery launch and again right after the path is sent to Unity.
     */
    private static String mCurrentPhotoPath = null;
    private static Uri contentUri = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every launcher in UnityBinder sets this extra. A value that matches no branch below
        // starts nothing and does not finish the activity.
        String func = getIntent().getStringExtra("Func");
        if (func.equals("InitPlugin")) {
            Log.d(UnityBinder.TAG, "checkPermission");
            InitPlugin();
        } else if (func.equals("OpenGallery")) {
            mCurrentPhotoPath = null;
            // ACTION_PICK on the external images collection lets the user choose one image, and
            // its URI returns to onActivityResult under REQUEST_IMAGE_GALLERY.
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("vnd.android.cursor.dir/image");
            intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, REQUEST_IMAGE_GALLERY);
        } else if (func.equals("InApp") || func.equals("InAppTest")) {
            Log.d(TAG, "InApp");
            InitInApp();
        }

    }

    public String XOR(String code) {

        byte[] keyChar = {0, 0, 0, 0, 0, 0, 0, 0};

        byte[] bs = new byte[code.getBytes().length];

        int j = 0;

        byte[] codeChar = code.getBytes();
        for (int i = 0; i < code.getBytes().length; i++) {
            codeChar[i] = (byte) (codeChar[i] ^ keyChar[j]);
            j++;

            if (j >= keyChar.length) {

                j = 0; // 키를 처음부터 다시 사용

            }

        }

        return new String(codeChar);

    }

    // IAP -----------------------------------------------------------------------------------------------------------------
    IabHelper mHelper;
    static final String TAG = "AndroidBilling";
    /**
     * Product IDs sent to Play Billing. The inventory listener maps them in order to the codes
     * In01 to In04, and the purchase listener maps them back.
     */
    static final String SKU_ID1 = "block_removeads";
    static final String SKU_ID2 = "block_5hints";
    static final String SKU_ID3 = "block_30hints";
    static final String SKU_ID4 = "block_60hints";
    /**
     * Passed to launchPurchaseFlow so that the purchase screen's result returns to
     * onActivityResult with this code, where the helper recognises it.
     */
    static final int RC_REQUEST = 10001;  // 구매요청의 식별자 번호

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener(){
        // Runs after queryInventoryAsync, which the setup callback starts. For the requested code
        // it checks whether the matching SKU is already held: if so it starts consuming it and
        // returns, otherwise it launches the purchase flow. Example: InAppNum "In03" with no
        // block_30hints purchase in the inventory calls BuyInApp03. On a failed query nothing
        // further is started and the activity stays open.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory){
            Log.d(TAG, "Query inventory finished.");
            if(result.isFailure()){
                // Handle failure
                Log.d(TAG, "Failed to query inventory: " + result);
            } else {
                Log.d(TAG, "Query inventory was successful.");

                Log.d(TAG, "Initial inventory query finished; enabling main UI.");

                // 요청된 인앱 번호를 가져온다.
                String InAppNum = getIntent().getStringExtra("InAppNum");
                if (InAppNum.equals("In01")) {
                    Log.d(TAG, "(InAppNum.equals In01");
                    Purchase gasPurchase = inventory.getPurchase(SKU_ID1);
                    if (gasPurchase != null && verifyDeveloperPayload(gasPurchase)) {
                        Log.d(TAG, "We have gas. Consuming it.");
                        mHelper.consumeAsync(inventory.getPurchase(SKU_ID1), mConsumeFinishedListener);
                        return;
                    } else {
                        BuyInApp01();
                    }
                } else if (InAppNum.equals("In02")) {
                    Log.d(TAG, "(InAppNum.equals In02");
                    Purchase gasPurchase = inventory.getPurchase(SKU_ID2);
                    if(gasPurchase != null && verifyDeveloperPayload(gasPurchase)) {
                        Log.d(TAG, "We have gas. Consuming it.");
                        mHelper.consumeAsync(inventory.getPurchase(SKU_ID2), mConsumeFinishedListener);
                        return;
                    } else {
                        BuyInApp02();
                    }
                } else if (InAppNum.equals("In03")) {
                    Log.d(TAG, "(InAppNum.equals In03");
                    Purchase gasPurchase = inventory.getPurchase(SKU_ID3);
                    if(gasPurchase != null && verifyDeveloperPayload(gasPurchase)) {
                        Log.d(TAG, "We have gas. Consuming it.");
                        mHelper.consumeAsync(inventory.getPurchase(SKU_ID3), mConsumeFinishedListener);
                        return;
                    } else {
                        BuyInApp03();
                    }
                } else if (InAppNum.equals("In04")) {
                    Log.d(TAG, "(InAppNum.equals In04");
                    Purchase gasPurchase = inventory.getPurchase(SKU_ID4);
                    if(gasPurchase != null && verifyDeveloperPayload(gasPurchase)) {
                        Log.d(TAG, "We have gas. Consuming it.");
                        mHelper.consumeAsync(inventory.getPurchase(SKU_ID4), mConsumeFinishedListener);
                        return;
                    } else {
                        BuyInApp04();
                    }
                }

            }
        }
    };

    // Callback for when a purchase is finished

    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener(){
        // Called by the helper once it has processed the purchase screen's result. On success each
        // SKU reports its code to Unity through PlusHint. block_5hints, block_30hints and
        // block_60hints are then consumed so they can be bought again, while block_removeads is
        // reported without being consumed.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase){
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            if (result.isFailure()) {
                // Response 7 is Play Billing's item-already-owned code. Finishing closes the
                // activity, which has no content of its own; other failure codes are only logged
                // here.
                if(result.getResponse() == 7){
                    Log.d(TAG, "이미 구매 ~~~~~~~~~~~~~");
                    finish(); // 팝업이 없어지도록.
                }
            } else if (verifyDeveloperPayload(purchase)) {
                Log.d(TAG, "Purchase successful.");

                if (purchase.getSku().equals(SKU_ID1)) {
                    Log.d(TAG, "Purchase is gas. Starting gas consumption.");

                    UnityBinder.PlusHint("In01");
                }
                if (purchase.getSku().equals(SKU_ID2)) {

                    Log.d(TAG, "SKU_ID2------------Purchase is gas. Starting gas consumption.");

                    UnityBinder.PlusHint("In02");

                    // 소모성 아이템이라면, 구매와 더불어 인벤토리로부터 소모하지 않으면, 한번밖에 구매할 수 없다.
                    mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                    finish();
                }
                if (purchase.getSku().equals(SKU_ID3)) {

                    Log.d(TAG, "SKU_ID3------------Purchase is gas. Starting gas consumption.");
                    UnityBinder.PlusHint("In03");

                    // 소모성 아이템이라면, 구매와 더불어 인벤토리로부터 소모하지 않으면, 한번밖에 구매할 수 없다.
                    mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                    finish();
                }
                if (purchase.getSku().equals(SKU_ID4)) {

                    Log.d(TAG, "SKU_ID4------------Purchase is gas. Starting gas consumption.");
                    UnityBinder.PlusHint("In04");

                    // 소모성 아이템이라면, 구매와 더불어 인벤토리로부터 소모하지 않으면, 한번밖에 구매할 수 없다.
                    mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                    finish();
                }
            }

        }
    };

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // Only logs the outcome. Hints were already credited in the purchase listener before
        // consumption began, so a failed consume does not change what Unity was told.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            if (result.isSuccess()) {
                Log.d(TAG, "Consumption successful. Provisioning.");

            }
            Log.d(TAG, "End consumption flow.");
        };
    };
    @Override
    protected void onDestroy() {
        // Disposing releases the helper's billing service connection. Nulling the field makes
        // onActivityResult bypass the helper if a result still arrives afterwards.
        super.onDestroy();
        Log.d(TAG, "Destroying helper.");
            if(mHelper != null){
            mHelper.dispose();
        }
        mHelper = null;
    }

    /**
     * Opens Play's purchase dialog for block_removeads, and the outcome reaches
     * mPurchaseFinishedListener through onActivityResult. This needs mHelper to have finished
     * setup, which holds when the inventory listener calls it; BuyInApp02 to BuyInApp04 do the
     * same for the other three SKUs.
     */
    public void BuyInApp01(){
        Log.d(TAG, "Buy purchase button clicked.");
        // 인앱결제 팝업창 뜨는 곳

        final String Key ="";

        mHelper.launchPurchaseFlow(this, SKU_ID1, RC_REQUEST,
                mPurchaseFinishedListener, Key);
    }

    public void BuyInApp02(){
        Log.d(TAG, "Buy purchase button clicked.");
        // 인앱결제 팝업창 뜨는 곳
        final String Key ="";
        mHelper.launchPurchaseFlow(this, SKU_ID2, RC_REQUEST,
                mPurchaseFinishedListener, Key);
    }
    public void BuyInApp03(){
        Log.d(TAG, "Buy purchase button clicked.");
        // 인앱결제 팝업창 뜨는 곳
        final String Key ="";
        mHelper.launchPurchaseFlow(this, SKU_ID3, RC_REQUEST,
                mPurchaseFinishedListener, Key);
    }
    public void BuyInApp04(){
        Log.d(TAG, "Buy purchase button clicked.");
        // 인앱결제 팝업창 뜨는 곳
        final String Key ="";
        mHelper.launchPurchaseFlow(this, SKU_ID4, RC_REQUEST,
                mPurchaseFinishedListener, Key);
    }

    boolean verifyDeveloperPayload(Purchase p){
        String payload = p.getDeveloperPayload();

        return true;
    }

    /**
     * Creates the helper and starts its asynchronous setup. The setup callback is the only
     * continuation, so inventory is queried only after setup succeeds, and a failed setup ends the
     * chain with the activity left open.
     */
    public void InitInApp(){
        // 인앱결제설정하는 부분
        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

        if (base64EncodedPublicKey.contains("CONSTRUCT_YOUR")) {
            throw new RuntimeException("Please put your app's public key in MainActivity.java. See README.");
        }

        // Create the helper, passing it our context and the public key to verify signatures with
        Log.d(TAG, "Creating IAB helper.");
        mHelper = new IabHelper(this, base64EncodedPublicKey);
        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(true);
        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        Log.d(TAG, "Starting setup.");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                if (!result.isSuccess()) {
                    Log.d(TAG, "!result.isSuccess().");
                    return;
                }

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                Log.d(TAG, "Setup successful. Querying inventory.");
                // mGotInventoryListener reads the InAppNum extra from this activity's intent to
                // pick the SKU and to decide between consuming it and buying it.
                mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });
    }

    /**
     * Sends OnInitPlugins to Unity through UnityBinder.InitAddon, then closes this activity, which
     * exists only to run this step.
     */
    public void InitPlugin() {

        Log.d(UnityBinder.TAG, "checkPermission End, Send Return Message");
        UnityBinder.InitAddon();

        finish();
    }


    // Utility function to get real path of specified URI, or the URI itself when its provider gives none
    public String getPathFromUri(Uri contentUri) {
        // The path comes from the "_data" column of the first row when the provider exposes it.
        // Otherwise the URI's string form is returned, and a null cursor yields only the URI's
        // path component.
        Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);
        if (cursor == null)
            return contentUri.getPath();
        String path = contentUri.toString();
        try {
            // getColumnIndex returns -1 when the provider has no such column. An empty cursor also
            // fails moveToNext, so both cases keep the URI string as the result.
            int index = cursor.getColumnIndex("_data");
            if (cursor.moveToNext() && index != -1)
                path = cursor.getString(index);
        } finally {
            // Closed in finally so the cursor is released even if reading the row throws.
            cursor.close();
        }
        return path;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e(UnityBinder.TAG, "Activity Result : resultCode " + resultCode + " requestCode " + requestCode);

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_IMAGE_GALLERY:
                    contentUri = data.getData();
                    mCurrentPhotoPath = getPathFromUri(contentUri);
                    Log.e(UnityBinder.TAG, "Gallery : " + mCurrentPhotoPath);
                    Toast.makeText(getApplicationContext(), mCurrentPhotoPath, Toast.LENGTH_LONG).show();
                    UnityPlayer.UnitySendMessage("EdithPlugins", "OnImageResult", mCurrentPhotoPath);
                    mCurrentPhotoPath = null;
                    finish();
                    return;
            }
        }

        Log.d(TAG, "My_onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // Pass on the activity result to the helper for handling
        String strPay = data != null ? data.getStringExtra("orderId") : null;
        Log.d(TAG, "strPay" + strPay);
        String strProductId = data != null ? data.getStringExtra("productId") : null;
        Log.d(TAG, "strProductId" + strProductId);
        // The helper reports false for results it does not own, such as those under other request
        // codes, so those results go to the superclass instead.
        if( mHelper == null || !mHelper.handleActivityResult(requestCode, resultCode, data) ){
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        }
        else{
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
        finish(); // 팝업이 없어지도록.
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

}
