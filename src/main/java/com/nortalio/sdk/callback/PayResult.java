/*
 * getInStance always returns the one shared PayResult, so each payment overwrites the fields an
 * earlier payment set.
 */
package com.nortalio.sdk.callback;

/**
 * 支付结果, 整个进程共用一个
 */
public class PayResult extends Result {
    private static final PayResult instance = new PayResult();
    private String nortalioOrderId;

    public static PayResult getInStance() {
        return instance;
    }

    public String getNortalioOrderId() {
        return nortalioOrderId;
    }

    public void setNortalioOrderId(String nortalioOrderId) {
        this.nortalioOrderId = nortalioOrderId;
    }
}
