/*
 * Plain record filled by ResponseParser.parseOffers for each group of the offers reply and kept in
 * AppPrefs.offers.
 */
package com.cynevex.coupon.utils;

/**
 * One group row of the offer list. The type id says how the group opens (1, 16 and 18 expand
 * their children inline) and keys its children in AppPrefs.offerDetails.
 */
public class OfferItem {

    /**
     * Read with optInt, so a missing typeId is 0.
     */
    public int typeId;
    public String imageUrl = "";
    public String description = "";
    /** Sent as the event type when a child row is tapped. */
    public String typeName = "";
    /** Sent as the click type when the group is opened. */
    public String type = "";

    public int getTypeId() {
        return typeId;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
