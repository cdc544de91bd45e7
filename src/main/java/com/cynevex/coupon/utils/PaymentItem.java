/*
 * Read-only row built once by ResponseParser.readPayments and exposed through getters; it has no
 * setters.
 */
package com.cynevex.coupon.utils;

/**
 * One row of the earnings or recharge history. Earnings use date, mode and amount; recharges use
 * date, value, mode, appName and id.
 */
public class PaymentItem {

    private String date;
    private String mode;
    private String amount;
    private String value;
    private String appName;
    private String id;

    /**
     * Arguments come in the order date, mode, amount, value, appName, id, as readPayments passes
     * them. Fields a row type does not use arrive as "", because every key is read with optString.
     */
    public PaymentItem(String date, String mode, String amount, String value, String appName,
                       String id) {
        this.date = date;
        this.mode = mode;
        this.amount = amount;
        this.value = value;
        this.appName = appName;
        this.id = id;
    }

    public String getDate() {
        return date;
    }

    public String getMode() {
        return mode;
    }

    public String getAmount() {
        return amount;
    }

    public String getValue() {
        return value;
    }

    public String getAppName() {
        return appName;
    }

    public String getId() {
        return id;
    }
}
