/*
 * Wraps one Play Billing client in a process-wide singleton so plug-in actions can connect, query
 * products and purchases, start subscription flows, acknowledge purchases and open the store's
 * subscription page. Every action is asynchronous: a method starts a library call, and that call's
 * callback later reports through sendResult. Results reach only the CallbackContext last given to
 * setCallbackContext, so it has to be set before a callback fires. All library results pass
 * through failed(), which turns a non-OK BillingResult into an ERROR message and stops further
 * handling, and destroy ends the connection and clears the shared reference.
 */
package billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Google Play subscriptions for the LaunchGooglePayment plug-in. Every outcome reaches the latest
 * caller as {"type": type, "data": data}; a billing result that is not OK is an "ERROR" with its
 * response code and debug message.
 *
 * Actions and their arguments, in order:
 * initGPlayClient: none. Reports "CONNECTED", later "DISCONNECTED" if the service drops.
 * querySkuDetails: subscriptions (boolean). Reports "SKU_DETAILS" for the gplay_skus products.
 * subscribeGPlayPlan: sku, accountId, profileId, oldPurchaseToken ("" for none), skus (array).
 * The flow's outcome is reported as "PURCHASES".
 * queryPurchases: skuType ("subs" or "inapp"). Reports "PURCHASES".
 * acknowledgeGPlaySubs: purchaseToken. Reports "ACKNOWLEDGED" with the token.
 * manageGPlaySubs, cancelGPlaySubs: sku. Opens the store's subscription page.
 */
public class GooglePlayBilling implements BillingClientStateListener, PurchasesUpdatedListener {
    /**
     * Shared by every getInstance call until destroy clears it; later calls return this object and
     * ignore their cordova argument.
     */
    private static GooglePlayBilling instance;

    /**
     * Supplies the Context for resource lookup, the package name, activity starts and the Activity
     * that launchBillingFlow needs.
     */
    private final CordovaInterface cordova;
    /**
     * Built once per instance with this object as the purchase listener, so flows started by
     * subscribe report back through onPurchasesUpdated.
     */
    private final BillingClient client;
    /**
     * Replaced on every action, so a callback from an earlier action that arrives late goes to
     * whichever caller came last.
     */
    private CallbackContext callbackContext;

    private GooglePlayBilling(CordovaInterface cordova) {
        this.cordova = cordova;
        // The library's builder refuses to build unless enablePendingPurchases has been called, so
        // that step stays in the chain.
        client = BillingClient.newBuilder(cordova.getContext())
                .enablePendingPurchases()
                .setListener(this)
                .build();
    }

    /**
     * A static synchronized method locks on the class object, the same lock destroy takes, so
     * creating and clearing the instance never interleave.
     */
    public static synchronized GooglePlayBilling getInstance(CordovaInterface cordova) {
        if (instance == null) {
            instance = new GooglePlayBilling(cordova);
        }
        return instance;
    }

    public void setCallbackContext(CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
    }

    /**
     * Results that come before any caller, such as the connection started when the plug-in
     * loads, have nobody to go to and are dropped.
     */
    public void sendResult(String type, String data) {
        if (callbackContext == null) {
            return;
        }
        Map<String, String> message = new HashMap<>();
        message.put("type", type);
        message.put("data", data);
        // The data value stays a plain string, so array payloads such as purchase lists arrive as
        // JSON text inside "data" and the caller must parse them a second time.
        PluginResult result = new PluginResult("ERROR".equals(type) ? PluginResult.Status.ERROR : PluginResult.Status.OK,
                new JSONObject(message));
        // Keeping the callback open lets one caller receive several messages, e.g. CONNECTED and
        // later DISCONNECTED, or the PURCHASES that a billing flow reports after subscribe has
        // returned.
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
    }

    /**
     * Reports a result that is not OK as "ERROR" and returns true for it.
     */
    private boolean failed(BillingResult result) {
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            return false;
        }
        // With response code 1 and an empty debug message the data is "1: ".
        sendResult("ERROR", result.getResponseCode() + ": " + result.getDebugMessage());
        return true;
    }

    /**
     * A client that is ready already reports "CONNECTED" at once; one that is still connecting,
     * as after the plug-in loads, reports it to the latest caller when setup finishes.
     */
    public void initClient() {
        // DISCONNECTED and CLOSED states both fall through to startConnection. CONNECTING does
        // nothing here, because onBillingSetupFinished will report to whichever caller is current
        // by then.
        int state = client.getConnectionState();
        if (state == BillingClient.ConnectionState.CONNECTED) {
            sendResult("CONNECTED", "");
        } else if (state != BillingClient.ConnectionState.CONNECTING) {
            client.startConnection(this);
        }
    }

    @Override
    public void onBillingSetupFinished(BillingResult result) {
        if (!failed(result)) {
            sendResult("CONNECTED", "");
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        // Nothing reconnects here; a later initClient call sees the state is no longer CONNECTED
        // and starts a new connection.
        sendResult("DISCONNECTED", "");
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // Both purchases made through a launched flow and a flow that ends without payment arrive
        // here; the latter is reported as ERROR by failed().
        if (!failed(result)) {
            sendResult("PURCHASES", purchasesJson(purchases));
        }
    }

    /**
     * A null list becomes "[]"; two purchases become "[{...},{...}]", built from each purchase's
     * original JSON joined by commas.
     */
    private static String purchasesJson(List<Purchase> purchases) {
        List<String> json = new ArrayList<>();
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                json.add(purchase.getOriginalJson());
            }
        }
        return "[" + TextUtils.join(",", json) + "]";
    }

    public void querySkuDetails(boolean subscriptions) {
        Context context = cordova.getContext();
        // getIdentifier returns 0 when the app defines no such array, and getStringArray then
        // throws Resources.NotFoundException before any query starts.
        int skus = context.getResources().getIdentifier("gplay_skus", "array", context.getPackageName());
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(Arrays.asList(context.getResources().getStringArray(skus)))
                .setType(subscriptions ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP)
                .build();
        client.querySkuDetailsAsync(params, (result, details) -> {
            if (!failed(result)) {
                List<String> json = new ArrayList<>();
                for (SkuDetails detail : details) {
                    json.add(detail.getOriginalJson());
                }
                sendResult("SKU_DETAILS", "[" + TextUtils.join(",", json) + "]");
            }
        });
    }

    public void subscribe(String sku, String accountId, String profileId, String oldPurchaseToken, JSONArray skus) throws JSONException {
        // JSONArray.getString throws JSONException for a missing or null element, so the method
        // fails here before anything is sent to the store.
        List<String> skuList = new ArrayList<>();
        for (int i = 0; i < skus.length(); i++) {
            skuList.add(skus.getString(i));
        }
        // Only the supplied skus are queried, so the target sku must be among them or the lookup
        // below ends in "Unknown sku".
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(skuList)
                .setType(BillingClient.SkuType.SUBS)
                .build();
        client.querySkuDetailsAsync(params, (result, details) -> {
            if (failed(result)) {
                return;
            }
            for (SkuDetails detail : details) {
                // The first detail whose sku matches is used and the loop returns, so duplicates
                // in the list are harmless.
                if (detail.getSku().equals(sku)) {
                    BillingFlowParams.Builder flow = BillingFlowParams.newBuilder()
                            .setSkuDetails(detail)
                            .setObfuscatedAccountId(accountId)
                            .setObfuscatedProfileId(profileId);
                    // A non-empty old token turns the flow into a replacement of that existing
                    // subscription; "" or null starts a new subscription.
                    if (!TextUtils.isEmpty(oldPurchaseToken)) {
                        flow.setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                .setOldSkuPurchaseToken(oldPurchaseToken)
                                .build());
                    }
                    // Only an immediate launch failure is reported here; the purchase screen's
                    // outcome arrives later through onPurchasesUpdated. The cast requires
                    // getContext to return an Activity.
                    failed(client.launchBillingFlow((Activity) cordova.getContext(), flow.build()));
                    return;
                }
            }
            // Reached when no returned detail matches, including when the store returns no details
            // at all.
            sendResult("ERROR", "Unknown sku: " + sku);
        });
    }

    public void queryPurchases(String skuType) {
        // The type string goes to the library unchecked; results arrive as a "PURCHASES" array in
        // the same format as flow updates.
        client.queryPurchasesAsync(skuType, (result, purchases) -> {
            if (!failed(result)) {
                sendResult("PURCHASES", purchasesJson(purchases));
            }
        });
    }

    public void acknowledgePurchase(String purchaseToken) {
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build();
        client.acknowledgePurchase(params, result -> {
            if (!failed(result)) {
                // The token is echoed so a caller that acknowledges several purchases can tell
                // which one succeeded.
                sendResult("ACKNOWLEDGED", purchaseToken);
            }
        });
    }

    public void manageSubscription(String sku) {
        Context context = cordova.getContext();
        // For sku premium_monthly the page's query carries sku=premium_monthly followed by the
        // app's own package name; neither value is escaped.
        Uri page = Uri.parse("https://play.google.com/store/account/subscriptions?sku=" + sku
                + "&package=" + context.getPackageName());
        context.startActivity(new Intent(Intent.ACTION_VIEW, page));
    }

    /**
     * Ends the connection and drops the shared instance, so the next getInstance builds a new one.
     */
    public void destroy() {
        client.endConnection();
        // Takes the same class lock as getInstance, so a concurrent getInstance either sees the
        // old instance or builds a fresh one after the reset.
        synchronized (GooglePlayBilling.class) {
            instance = null;
        }
    }
}
