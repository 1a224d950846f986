/*
 * Declares purchase, subscription, restore and consume operations; isSubscribed reports its answer
 * through a SubscriptionCallback instead of returning it.
 */
package com.syrorex.webapp.javascript;

public interface InAppModuleInterface {

    // for js
    void buy(String productId, String type);
    void subscribe(String productId);
    void isSubscribed(String productId, SubscriptionCallback callback);
    void restorePurchases(String type);
    void restorePurchasesHistory(String type);
    void consumePurchase(String purchaseToken);
}
