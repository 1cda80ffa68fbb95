/*
 * Stand-in for the Batch promo-code service: the callback of Batch.Unlock.redeemCode.
 */
package com.batch.android;

public interface BatchCodeListener {

    void onRedeemCodeSuccess(String code, Offer offer);

    void onRedeemCodeFailed(String code, FailReason reason, CodeErrorInfo errorInfo);
}
