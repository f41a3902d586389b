/*
 * Connects an IabHelper billing client to JavaScript in the activity's web view. Setup starts
 * asynchronously in the constructor and sets inAppPurchaseInit only on success. pay launches a
 * purchase, and its result goes to window.verifyPurchase. Purchase tokens marked for consumption
 * are kept as a comma-joined string under "ShouldConsumePaymentsKey" in "MyPref". checkPayments
 * queries the inventory once: it consumes owned purchases whose token is in that list and sends
 * all other purchases for verification. onDestroy nulls mHelper, which makes the listeners stop.
 */
package ir.welrenex.code.payment;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import ir.welrenex.code.MainActivity;
import ir.myket.billingclient.IabHelper;
import ir.myket.billingclient.util.IabResult;
import ir.myket.billingclient.util.Inventory;
import ir.myket.billingclient.util.Purchase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class InAppPurchase {
    MainActivity activity;
    private boolean inAppPurchaseInit = false;

    public InAppPurchase(MainActivity activity) {
        this.activity = activity;
        initInAppPurchase();
    }


    IabHelper mHelper;

    private void initInAppPurchase() {
        String base64EncodedPublicKey = "YOUR_MARKET_PUBLIC_KEY";

        mHelper = new IabHelper(activity, base64EncodedPublicKey);
        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(true);
        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    activity.mCrashlytics.log("failed to init payment: " + result.getMessage());
                    return;
                }
                // hasInAppPurchase reports true only after this point.
                inAppPurchaseInit = true;
            }
        });
    }


    public void pay(String productId, String payLoad) {
        mHelper.launchPurchaseFlow(activity, productId, mPurchaseFinishedListener, payLoad);
    }

    /**
     * Arrays.asList returns a fixed-size list, so callers copy it into an ArrayList before adding
     * or removing entries.
     */
    private List<String> getShouldConsumePurchaseTokens() {
        SharedPreferences sp = activity.getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        String purchaseItems = sp.getString("ShouldConsumePaymentsKey", null);
        if (purchaseItems != null && !purchaseItems.isEmpty()) {
            return Arrays.asList(purchaseItems.split(","));
        } else return new ArrayList<>();
    }
    public void addShouldConsumePurchaseIds(String id) {
        List<String> purchases = new ArrayList<String>(getShouldConsumePurchaseTokens());
        // Duplicates are not checked, so the same token can be stored twice.
        purchases.add(id);
        SharedPreferences sp = activity.getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("ShouldConsumePaymentsKey", String.join(",", purchases));
        editor.apply();
        try {
            // Resetting the guard forces a fresh inventory query, so the newly listed token gets
            // consumed if it is owned. Failures here are ignored.
            paymentsChecked = false;
            checkPayments();
        } catch (Exception ex) { }
    }

    public void removeShouldConsumePurchaseIds(String id) {
        List<String> purchases = new ArrayList<String>(getShouldConsumePurchaseTokens());
        // Only the first occurrence is removed. An id that is not stored leaves the preferences
        // untouched.
        int index = purchases.indexOf(id);
        if (index<0)
            return;
        purchases.remove(index);
        SharedPreferences sp = activity.getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("ShouldConsumePaymentsKey", String.join(",", purchases));
        editor.apply();
    }

    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {
            // mHelper is null after onDestroy, so callbacks that arrive late do nothing.
            if (mHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                return;
            }
            final List<String> list = getShouldConsumePurchaseTokens();
            List<Purchase> purchases = inventory.getAllPurchases();
            if (purchases != null) {
                for (int x = 0; x < purchases.size(); x++) {
                    Purchase purchase = purchases.get(x);
                    if (purchase != null) {
                        // The lookup matches purchase tokens, so the ids passed to
                        // addShouldConsumePurchaseIds must be tokens.
                        if (list.contains(purchase.getToken())) {
                            consumePurchase(purchase);
                        } else {
                            verifyPurchase(purchase);
                        }
                    }
                }
            }
        }
    };

    private boolean paymentsChecked = false;

    /**
     * Runs at most one query per guard reset. The flag is set only after queryInventoryAsync
     * returns, so a call that throws leaves it false and the next call retries.
     */
    public void checkPayments() {
        if (paymentsChecked)
            return;
        try {
            mHelper.queryInventoryAsync(mGotInventoryListener);
            paymentsChecked = true;
        } catch (Exception ex) {
            activity.mCrashlytics.recordException(ex);
        }
    }

    /**
     * These codes are passed as the third argument of window.verifyPurchase by showPaymentError.
     */
    public static final int CantConnectToMarket = 1;
    public static final int RefusedToPay = 2;
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (mHelper == null) {
                showPaymentError(CantConnectToMarket);
                return;
            }
            // A failed purchase returns without notifying the page.
            if (result.isFailure()) {
                return;
            }
            verifyPurchase(purchase);
        }
    };

    private void verifyPurchase(Purchase purchase) {

        final Gson gson = new Gson();
        // The payload becomes a JavaScript string literal, and a null payload becomes "".
        final String developerId = gson.toJson(purchase.getDeveloperPayload() == null ? "" : purchase.getDeveloperPayload());
        // Serializing is done twice: the model's JSON text is wrapped again as a string literal.
        // For example, {"orderId":"a"} arrives in JavaScript as the string "{\"orderId\":\"a\"}",
        // not as an object.
        final String jsonData = gson.toJson(new InAppPurchaseModel(purchase).getJson());

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The JavaScript catch returns false when verifyPurchase is missing or throws. The
                // returned value is ignored by the empty callback.
                final String webScript = "(function() { try{window.verifyPurchase(" + jsonData + "," + developerId + ");}catch{return false;}})();";
                try {
                    activity.webViewFragment.webView.evaluateJavascript(webScript, value -> {
                    });
                } catch (Exception e2) {
                    activity.mCrashlytics.recordException(e2);
                }
            }
        });
    }

    private void consumePurchase(Purchase purchase) {
        // The token leaves the stored list only after a successful consume, so a failed consume is
        // tried again on the next inventory check.
        mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
            @Override
            public void onConsumeFinished(Purchase purchase, IabResult result) {
                if (result.isFailure()) {
                    return;
                }
                try {
                    removeShouldConsumePurchaseIds(purchase.getToken());
                } catch (Exception ex) {
                    activity.mCrashlytics.recordException(ex);
                }
            }
        });
    }

    private void showPaymentError(final int errorCode) {
        // The empty strings stand in for the purchase data and payload, so the page can tell an
        // error call apart by its third argument.
        final String webScript = "(function() { try{window.verifyPurchase('','',"+errorCode + ");}catch{return false;}})();";
        try {
            activity.webViewFragment.webView.evaluateJavascript(webScript, value -> {
            });
        } catch (Exception e2) {
            activity.mCrashlytics.recordException(e2);
        }
    }

    /**
     * Returns true only between a successful setup and onDestroy.
     */
    public boolean hasInAppPurchase() {
        if (mHelper == null)
            return false;
        if (!inAppPurchaseInit)
            return false;
        return true;
    }

    /**
     * Nulling mHelper is what the listeners above check for.
     */
    public void onDestroy() {
        if (mHelper != null) mHelper.dispose();
        mHelper = null;
    }

    public void onResume() {
    }

    public void onPause() {
    }
}
