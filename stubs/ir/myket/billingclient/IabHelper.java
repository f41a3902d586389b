// Stand-in for the Myket billing client (not served; billing is not rebuilt here). It answers
// unpaid: setup succeeds, every purchase flow ends unpaid, and the store owns no purchase. Answers
// come on the main thread, as the real client's do.
package ir.myket.billingclient;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import ir.myket.billingclient.util.IabResult;
import ir.myket.billingclient.util.Inventory;
import ir.myket.billingclient.util.Purchase;

import java.util.ArrayList;
import java.util.List;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int IABHELPER_DISPOSED = -1001;

    /** What the store holds as owned; empty, as nothing here is ever paid. */
    protected final List<Purchase> ownedPurchases = new ArrayList<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean disposed = false;
    public boolean debugLogging = false;
    public final List<String> launchedFlows = new ArrayList<>();

    /**
     * The context and key are ignored here, while the real client keeps them to bind the store
     * service and verify purchase signatures.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    /**
     * Setup always reports success here, whereas the real client binds to the store's billing
     * service and can fail when it is absent.
     */
    public void startSetup(OnIabSetupFinishedListener listener) {
        mainHandler.post(() -> listener.onIabSetupFinished(result(BILLING_RESPONSE_RESULT_OK, "Setup successful.")));
    }

    /**
     * No store screen ever opens; each flow is recorded and ends as user-canceled with a null
     * purchase.
     */
    public void launchPurchaseFlow(Activity activity, String sku, OnIabPurchaseFinishedListener listener, String payload) {
        launchedFlows.add(sku);
        mainHandler.post(() -> listener.onIabPurchaseFinished(
                result(BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase not paid."), null));
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        mainHandler.post(() -> {
            synchronized (ownedPurchases) {
                listener.onQueryInventoryFinished(result(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."),
                        new Inventory(ownedPurchases));
            }
        });
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        mainHandler.post(() -> {
            boolean owned;
            synchronized (ownedPurchases) {
                owned = ownedPurchases.remove(purchase);
            }
            listener.onConsumeFinished(purchase, owned
                    ? result(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
                    : result(BILLING_RESPONSE_RESULT_USER_CANCELED, "Item not owned."));
        });
    }

    public void dispose() {
        disposed = true;
    }

    private IabResult result(int response, String message) {
        return disposed ? new IabResult(IABHELPER_DISPOSED, "IAB helper disposed.") : new IabResult(response, message);
    }
}
