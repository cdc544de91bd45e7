/*
 * Plain record filled by ResponseParser.readCards, one per element of a card's "value" array.
 */
package com.cynevex.coupon.utils;

import java.util.ArrayList;

/**
 * One payout choice of a gift card or product, kept in the card map under "value".
 */
public class PayoutOption {

    /** Balance needed for this option. */
    public int price;
    /** "giftcard", "paypal", "coupon" or "mrupee". */
    public String payMode = "";
    /**
     * goalType, goalId, link, description and currencyPrefix are copied as text and stay "" when
     * the option omits them.
     */
    public String goalType = "";
    public String goalId = "";
    public String link = "";
    public String description = "";
    public String currencyPrefix = "";
    /** Country names the option is not offered in. */
    public ArrayList<String> excludedCountries = new ArrayList<String>();
}
