/*
 * Stand-in for the Play Store's billing service, which only a device with Google Play has. Play
 * Billing binds it and calls it directly through its AIDL interface. It answers unpaid: billing is
 * supported, nothing is sold or owned, a purchase screen takes no payment and acknowledging an
 * unknown token is refused. Only a test's own call adds a product or an owned purchase.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.google.android.gms.internal.play_billing.zzd;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class PlayStoreBillingService extends Binder implements zzd {
    private static final int OK = 0;
    private static final int ITEM_UNAVAILABLE = 4;
    private static final int ITEM_NOT_OWNED = 8;

    private final Context context;
    private final List<JSONObject> products = new ArrayList<>();
    private final List<JSONObject> purchases = new ArrayList<>();

    public PlayStoreBillingService(Context context) {
        this.context = context;
        attachInterface(this, "com.android.vending.billing.IInAppBillingService");
    }

    /** Puts a product of the given type ("subs" or "inapp") on sale. */
    public synchronized void addProduct(String type, String sku) throws JSONException {
        products.add(new JSONObject().put("productId", sku).put("type", type).put("title", sku));
    }

    /** Records a purchase as made and paid, not yet acknowledged. */
    public synchronized void addPurchase(String type, String sku, String purchaseToken) throws JSONException {
        // Purchase data here holds only productId, purchaseToken, purchaseState, acknowledged and
        // type, with no orderId, packageName or purchaseTime as the Play Store gives.
        purchases.add(new JSONObject().put("productId", sku).put("purchaseToken", purchaseToken)
                .put("purchaseState", 0).put("acknowledged", false).put("type", type));
    }

    private JSONObject product(String sku, String type) {
        for (JSONObject product : products) {
            if (product.optString("productId").equals(sku) && product.optString("type").equals(type)) {
                return product;
            }
        }
        return null;
    }

    private static Bundle response(int code, String message) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        bundle.putString("DEBUG_MESSAGE", message);
        return bundle;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    /** isBillingSupported */
    @Override
    public int zzb(int apiVersion, String packageName, String type) {
        // Answers OK whatever the API version and type, unlike the Play Store, which reports
        // billing unavailable for a version or type it does not support.
        return OK;
    }

    /** getPurchases */
    @Override
    public synchronized Bundle zzj(int apiVersion, String packageName, String type, String continuationToken, Bundle extras) {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (JSONObject purchase : purchases) {
            if (purchase.optString("type").equals(type)) {
                skus.add(purchase.optString("productId"));
                data.add(purchase.toString());
                // Every signature is empty here, whereas the Play Store signs each purchase's
                // data.
                signatures.add("");
            }
        }
        Bundle bundle = response(OK, "");
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    /** getSkuDetails */
    @Override
    public synchronized Bundle zzl(int apiVersion, String packageName, String type, Bundle skus, Bundle extras) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skus.getStringArrayList("ITEM_ID_LIST")) {
            JSONObject product = product(sku, type);
            if (product != null) {
                // Details hold only productId, type and title, with no price, unlike the Play
                // Store's.
                details.add(product.toString());
            }
        }
        Bundle bundle = response(OK, "");
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    /** acknowledgePurchase */
    @Override
    public synchronized Bundle zzd(int apiVersion, String packageName, String purchaseToken, Bundle extras) {
        for (JSONObject purchase : purchases) {
            if (purchase.optString("purchaseToken").equals(purchaseToken)) {
                try {
                    purchase.put("acknowledged", true);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                return response(OK, "");
            }
        }
        return response(ITEM_NOT_OWNED, "Unknown purchase token");
    }

    /** getBuyIntent: a purchase screen that no payment can reach. */
    @Override
    public synchronized Bundle zzg(int apiVersion, String packageName, String sku, String type, String payload, Bundle extras) {
        if (product(sku, type) == null) {
            return response(ITEM_UNAVAILABLE, "Unknown product " + sku);
        }
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
        Bundle bundle = response(OK, "");
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    private static RemoteException unsupported() {
        return new RemoteException("Not offered by the Play Store stand-in");
    }

    /**
     * These calls throw RemoteException here, where the Play Store would answer them.
     */
    @Override
    public int zza(int apiVersion, String packageName, String type) throws RemoteException {
        throw unsupported();
    }

    @Override
    public int zzc(int apiVersion, String packageName, String type, Bundle extras) throws RemoteException {
        throw unsupported();
    }

    @Override
    public Bundle zze(int apiVersion, String packageName, String type, Bundle extras) throws RemoteException {
        throw unsupported();
    }

    @Override
    public Bundle zzf(int apiVersion, String packageName, String sku, String type, String payload) throws RemoteException {
        throw unsupported();
    }

    @Override
    public Bundle zzh(int apiVersion, String packageName, String sku, String type, Bundle extras) throws RemoteException {
        throw unsupported();
    }

    @Override
    public Bundle zzi(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException {
        throw unsupported();
    }

    @Override
    public Bundle zzk(int apiVersion, String packageName, String type, Bundle extras) throws RemoteException {
        throw unsupported();
    }

    @Override
    public Bundle zzm(int apiVersion, String packageName, String type, String continuationToken, Bundle extras) throws RemoteException {
        throw unsupported();
    }
}
