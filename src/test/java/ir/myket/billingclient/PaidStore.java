package ir.myket.billingclient;

import ir.myket.billingclient.util.Purchase;

/** Test only: plays the store holding a paid, unconsumed purchase (the stand-in answers unpaid). */
public final class PaidStore {
    public static void own(IabHelper helper, Purchase purchase) {
        synchronized (helper.ownedPurchases) {
            helper.ownedPurchases.add(purchase);
        }
    }

    public static int ownedCount(IabHelper helper) {
        synchronized (helper.ownedPurchases) {
            return helper.ownedPurchases.size();
        }
    }
}
