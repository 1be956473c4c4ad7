/*
 * Cordova plugin that maps JavaScript action names onto calls of the GooglePlayBilling object
 * returned by getInstance. Each action first hands that object the current callback context, so
 * its results go to the latest caller. The billing client is initialized when the plugin loads and
 * destroyed along with it.
 */
package com.calderio.rc.plugin.play;

import android.text.TextUtils;
import android.util.Log;

import billing.GooglePlayBilling;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class LaunchGooglePayment extends CordovaPlugin {

    private boolean runAction(String action, JSONArray data, CallbackContext callbackContext) {
        Log.i("LaunchGooglePayment", "Starting Google Play Billing checkout");
        GooglePlayBilling googlePlay = GooglePlayBilling.getInstance(cordova);
        googlePlay.setCallbackContext(callbackContext);

        boolean retval = true;

        try {
            switch (action) {
                case "initGPlayClient":
                    googlePlay.initClient();
                    break;

                case "subscribeGPlayPlan":
                    // With fewer than five arguments nothing happens and the call still returns
                    // true.
                    if (data != null && data.length() >= 5) {
                        googlePlay.subscribe(data.getString(0), data.getString(1), data.getString(2), data.getString(3), data.getJSONArray(4));
                    }
                    break;
                case "queryPurchases":
                    // A missing argument throws JSONException, and null data throws
                    // NullPointerException; both land in the catch below.
                    googlePlay.queryPurchases(data.getString(0));
                    break;
                case "acknowledgeGPlaySubs":
                    googlePlay.acknowledgePurchase(data.getString(0));
                    break;
                // Both action names lead to the same subscription management call.
                case "manageGPlaySubs":
                case "cancelGPlaySubs":
                    googlePlay.manageSubscription(data.getString(0));
                    break;
                case "querySkuDetails":
                    googlePlay.querySkuDetails(data.getBoolean(0));
                    break;
                default:
                    retval = false;
                    break;
            }
        } catch (Exception e) {
            // Errors reach the callback as "ERROR" with the exception message, while the method
            // still returns true since the action was known.
            googlePlay.sendResult("ERROR", e.getMessage());
        }

        return retval;
    }

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        // A null or empty action returns false before the billing object is touched; Cordova
        // treats false as an unknown action.
        if (TextUtils.isEmpty(action)) {
            return false;
        }
        return runAction(action, data, callbackContext);
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        Log.i("LaunchGooglePayment", "initialize");
        GooglePlayBilling.getInstance(cordova).initClient();
    }

    @Override
    public void onDestroy() {
        GooglePlayBilling.getInstance(cordova).destroy();
        super.onDestroy();
    }
}
