/*
 * Exercises the LaunchGooglePayment actions through Cordova's PluginManager, with the Play billing
 * service bound to a PlayStoreBillingService whose products and purchases each test sets. Every
 * plug-in result the mocked web view receives lands in one list, and next() polls that list while
 * idling the main looper. Tests therefore take results strictly in the order they were sent.
 * tearDown destroys the plug-ins so the billing connection ends before the next test.
 */
package com.calderio.rc.plugin.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.android.billingclient.api.ProxyBillingActivity;
import com.android.vending.billing.PlayStoreBillingService;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs each action through Cordova's own PluginManager, as an app's bridge does, against the Play
 * Store stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchGooglePaymentTest {
    /**
     * The billing library can call back on its own threads while the test thread reads and removes
     * entries, so the list has to tolerate concurrent access.
     */
    private final List<PluginResult> results = new CopyOnWriteArrayList<>();
    private Activity activity;
    private PlayStoreBillingService store;
    private PluginManager plugins;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        store = new PlayStoreBillingService(activity);
        // The service component and its BIND filter let the billing client's bind intent resolve,
        // and the bind then returns the store object set up in setUp.
        ComponentName service = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        shadowOf(activity.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(activity.getPackageManager()).addIntentFilterForService(service,
                new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(service, store);

        CordovaInterface cordova = mock(CordovaInterface.class);
        // Returning the Activity makes the Activity cast in the billing flow succeed.
        when(cordova.getContext()).thenReturn(activity);
        CordovaWebView webView = mock(CordovaWebView.class);
        // Captures every result the plug-in sends, whatever the callback id.
        doAnswer(call -> results.add(call.getArgument(0))).when(webView).sendPluginResult(any(), anyString());
        ConfigXmlParser config = new ConfigXmlParser();
        // Reads the plug-in entries from the app's config.xml resource.
        config.parse(activity);
        // Cordova's built-in splash screen plug-in needs AndroidX, which this host lacks: only the
        // project's own entries are loaded.
        List<PluginEntry> entries = new ArrayList<>();
        for (PluginEntry entry : config.getPluginEntries()) {
            if (entry.pluginClass.startsWith("com.calderio.")) {
                entries.add(entry);
            }
        }
        plugins = new PluginManager(webView, cordova, entries);
        // init loads the kept entries, so any plug-in marked to load at start-up is running before
        // the first exec.
        plugins.init();
    }

    @After
    public void tearDown() {
        plugins.onDestroy();
    }

    /** Waits, boundedly, for the next result that the billing library posts to the main looper. */
    private PluginResult next() throws InterruptedException {
        // Up to 250 rounds of 20 ms, about five seconds, idling the main looper each round because
        // the library posts its callbacks there.
        for (int i = 0; i < 250 && results.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("no result came", !results.isEmpty());
        // Removing from the front keeps results in arrival order.
        return results.remove(0);
    }

    private JSONObject exec(String action, String args) throws Exception {
        plugins.exec("LaunchGooglePayment", action, "callback", args);
        return new JSONObject(next().getMessage());
    }

    private void assertResult(String type, String data, JSONObject result) throws Exception {
        assertEquals(type, result.getString("type"));
        assertEquals(data, result.getString("data"));
    }

    private void connect() throws Exception {
        assertEquals("CONNECTED", exec("initGPlayClient", "[]").getString("type"));
    }

    @Test
    public void initGPlayClientReportsConnectedWhileConnectingAndOnceReady() throws Exception {
        // The first call may find the client still connecting from start-up and the second finds
        // it connected; both must report CONNECTED.
        connect();
        connect();
    }

    @Test
    public void querySkuDetailsReportsTheStoresProducts() throws Exception {
        store.addProduct("subs", "premium_monthly");
        connect();
        // The single argument true selects subscriptions rather than one-time products.
        JSONObject details = exec("querySkuDetails", "[true]");
        assertEquals("SKU_DETAILS", details.getString("type"));
        JSONArray products = new JSONArray(details.getString("data"));
        assertEquals(1, products.length());
        assertEquals("premium_monthly", products.getJSONObject(0).getString("productId"));
    }

    @Test
    public void subscribeGPlayPlanLaunchesTheFlowThatEndsUnpaid() throws Exception {
        store.addProduct("subs", "premium_monthly");
        connect();
        plugins.exec("LaunchGooglePayment", "subscribeGPlayPlan", "callback",
                "[\"premium_monthly\", \"account\", \"profile\", \"\", [\"premium_monthly\"]]");
        Intent flow = null;
        // The flow starts its proxy activity asynchronously, so the loop polls for it just as
        // next() polls for results.
        for (int i = 0; i < 250 && flow == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            flow = shadowOf(activity).getNextStartedActivity();
            Thread.sleep(20);
        }
        assertEquals(ProxyBillingActivity.class.getName(), flow.getComponent().getClassName());

        // The store's purchase screen closes without payment.
        ProxyBillingActivity proxy = Robolectric.buildActivity(ProxyBillingActivity.class, flow).setup().get();
        assertTrue(shadowOf(proxy).getLastIntentSenderRequest() != null);
        Intent closed = new Intent().putExtra("RESPONSE_CODE", 1);
        // A RESULT_CANCELED result carrying response code 1 and no debug message must come back as
        // an ERROR status with data "1: ".
        shadowOf(proxy).callOnActivityResult(100, Activity.RESULT_CANCELED, closed);
        PluginResult outcome = next();
        assertEquals(PluginResult.Status.ERROR.ordinal(), outcome.getStatus());
        assertResult("ERROR", "1: ", new JSONObject(outcome.getMessage()));
    }

    @Test
    public void subscribeGPlayPlanRefusesUnknownSkusAndShortArguments() throws Exception {
        connect();
        assertResult("ERROR", "Unknown sku: premium_weekly",
                exec("subscribeGPlayPlan", "[\"premium_weekly\", \"a\", \"p\", \"\", [\"premium_weekly\"]]"));

        // With only two arguments no result may be sent at all, so the list stays empty after
        // idling.
        plugins.exec("LaunchGooglePayment", "subscribeGPlayPlan", "callback", "[\"premium_weekly\", \"a\"]");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(results.isEmpty());
    }

    @Test
    public void queryPurchasesReportsWhatIsOwned() throws Exception {
        connect();
        assertResult("PURCHASES", "[]", exec("queryPurchases", "[\"subs\"]"));

        store.addPurchase("subs", "premium_monthly", "token-1");
        JSONArray owned = new JSONArray(exec("queryPurchases", "[\"subs\"]").getString("data"));
        assertEquals("token-1", owned.getJSONObject(0).getString("purchaseToken"));

        // With no arguments the error text from reading the missing first argument comes back as
        // an ERROR result.
        assertResult("ERROR", "Index 0 out of range [0..0)", exec("queryPurchases", "[]"));
    }

    @Test
    public void acknowledgeGPlaySubsAcceptsOnlyOwnedTokens() throws Exception {
        store.addPurchase("subs", "premium_monthly", "token-1");
        connect();
        assertResult("ACKNOWLEDGED", "token-1", exec("acknowledgeGPlaySubs", "[\"token-1\"]"));
        // The store answers an unknown token with response code 8 and its own debug message.
        assertResult("ERROR", "8: Unknown purchase token", exec("acknowledgeGPlaySubs", "[\"token-2\"]"));
    }

    @Test
    public void manageAndCancelOpenTheStoresSubscriptionPage() throws Exception {
        // Both actions open the same page synchronously, so the started intent is read at once
        // without polling.
        for (String action : new String[]{"manageGPlaySubs", "cancelGPlaySubs"}) {
            plugins.exec("LaunchGooglePayment", action, "callback", "[\"premium_monthly\"]");
            Intent page = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            assertEquals("https://play.google.com/store/account/subscriptions?sku=premium_monthly&package="
                    + activity.getPackageName(), page.getDataString());
        }
    }

    @Test
    public void unknownOrEmptyActionsAreInvalid() throws Exception {
        for (String action : new String[]{"buyEverything", ""}) {
            plugins.exec("LaunchGooglePayment", action, "callback", "[]");
            // An unknown name and an empty name both come back as INVALID_ACTION.
            assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), next().getStatus());
        }
    }

    @Test
    public void onDestroyEndsTheConnection() throws Exception {
        connect();
        plugins.onDestroy();
        // Exactly one billing service connection has been unbound after the plug-ins are
        // destroyed.
        assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
    }
}
