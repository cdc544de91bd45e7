/*
 * Plain record built by ResponseParser.readPromo.
 */
package com.cynevex.coupon.utils;

/**
 * Child row of offer group type 18, opening a social sharing task. socialType 1 is Facebook, 2
 * Twitter, 3 Google+ and 4 plain sharing.
 */
public class PromoOffer {

    public String description = "";
    public String iconUrl = "";
    /**
     * optInt gives 0 when missing, matching no social type.
     */
    public int socialType;
}
