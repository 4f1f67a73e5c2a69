/*
 * Bridge whose annotated methods a web page can call from JavaScript. The page can skip a premium
 * game, or look up subscription details and prices through the in-app billing service. Each method
 * catches and prints its own exceptions, returning null or an empty string instead of raising an
 * error to the page.
 */
package com.alvovan.lib.dialogs;

import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.android.vending.billing.IInAppBillingService;
import com.alvovan.lib.activities.PlayGameActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PremiumGameInvitationWebPageInterface {
    private PlayGameActivity mPlayGameActivity;
    private IInAppBillingService mService;
    private String mPackage;

    public PremiumGameInvitationWebPageInterface(PlayGameActivity playGameActivity, IInAppBillingService service, String aPackage) {
        mPlayGameActivity = playGameActivity;
        mService = service;
        mPackage = aPackage;
    }

    @JavascriptInterface
    public void skipPremiumGameDownloading() {
        // Asks the activity to remove the current game and start the next one; with no activity it
        // does nothing.
        try {
            if (mPlayGameActivity != null) {
                mPlayGameActivity.removeGameAndStartNext();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @JavascriptInterface
    public Bundle getSkuDetails(String sku) throws RemoteException {
        Log.d("DEBUG", ">>>>>>>>>>>>>>>>>>>>>> PremiumGameInvitationWebPageInterface getSkuDetails is used");
        try {
            // Queries the subscription type for the single given SKU, using billing API version 3
            // and the package passed to the constructor. The raw response bundle is returned, or
            // null if the call throws.
            ArrayList<String> skuList = new ArrayList<>();
            skuList.add(sku);
            Bundle querySkus = new Bundle();
            querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

            Bundle skuDetails = mService.getSkuDetails(3, mPackage, "subs", querySkus);
            return skuDetails;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @JavascriptInterface
    public String getSkuPrice(String sku) throws RemoteException {
        try {
            ArrayList<String> skuList = new ArrayList<>();
            skuList.add(sku);
            Bundle querySkus = new Bundle();
            querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
            Bundle skuDetails = mService.getSkuDetails(3, mPackage, "subs", querySkus);
            // Returns the price of the first details entry that parses as JSON and has a price
            // field; an entry that fails either check is skipped. For example, a malformed entry
            // followed by one with price 1.99 yields 1.99.
            ArrayList<String> response = skuDetails.getStringArrayList("DETAILS_LIST");
            if (response != null) {
                for (String str : response) {
                    JSONObject object = null;
                    try {
                        object = new JSONObject(str);
                        return object.getString("price");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The empty string covers a missing details list, no usable entry, and any failure of the
        // service call.
        return "";
    }
}
