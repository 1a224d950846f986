/*
 * Single-method callback that receives whether a subscription is active.
 */
package com.syrorex.webapp.javascript;

public interface SubscriptionCallback {
    void onResult(boolean active);
}
