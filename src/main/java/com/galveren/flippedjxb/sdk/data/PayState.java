/*
 * Payment status of a book, paired with the integer stored for it.
 */
package com.galveren.flippedjxb.sdk.data;

/**
 * 书本支付状态：NOPAY 没有待确认的支付，WAITEAUTH 已支付、等待服务器确认权限。
 */
public enum PayState {
    NOPAY(0),
    WAITEAUTH(1);

    private final int value;

    PayState(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    /**
     * 未知数值按 NOPAY。
     */
    public static PayState valueOf(int value) {
        // Only 1 maps to WAITEAUTH; 0, negatives and any other number fall back to NOPAY instead
        // of throwing.
        return value == WAITEAUTH.value ? WAITEAUTH : NOPAY;
    }
}
