/*
 * Copies the fields of a billing Purchase so Gson can serialize them as a flat JSON object. The
 * JSON keys are the Java field names, and productId holds the purchase SKU.
 */
package ir.welrenex.code.payment;

import com.google.gson.Gson;

import ir.myket.billingclient.util.Purchase;

public class InAppPurchaseModel {
    String orderId;
    String packageName;
    String productId;
    long purchaseTime;
    int purchaseState;
    String signature;
    String token;
    String itemType;

    public InAppPurchaseModel(Purchase purchase) {
        orderId = purchase.getOrderId();
        packageName = purchase.getPackageName();
        productId = purchase.getSku();
        purchaseTime = purchase.getPurchaseTime();
        purchaseState = purchase.getPurchaseState();
        signature = purchase.getSignature();
        token = purchase.getToken();
        itemType = purchase.getItemType();
    }

    /**
     * Gson reads the fields reflectively, so renaming a field changes the JSON key the page
     * receives.
     */
    public String getJson() {
        return new Gson().toJson(this);
    }
}
