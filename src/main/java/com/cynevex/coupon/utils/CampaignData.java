/*
 * Plain holder of one offer's texts and flags. ResponseParser.readCampaign copies a server child
 * row into it key by key, and the offer screens read its public fields directly.
 */
package com.cynevex.coupon.utils;

/**
 * One offer (campaign): a child row of the offer list, a free-data or in-progress deal, or the
 * special campaign. Screens fill only some fields, and OfferDescFragment reads text fields before
 * any load, so text fields start empty rather than null.
 */
public class CampaignData {

    public String campaignKey = "";
    public String campaignName = "";
    public String campaignDesc = "";
    public String packageName = "";
    public String appName = "";
    public String appDesc = "";
    /** Short text of the list row. */
    public String details = "";
    public String imageUrl = "";
    /** Reward for this step, a number as text. */
    public String reward = "";
    public String totalReward = "";
    public String trackingUrl = "";
    public String trackingId = "";
    /** 1 opens trackingUrl outside the app. */
    public int webLink;
    /**
     * Read with optInt, so a missing or non-numeric category is 0.
     */
    public int category;
    public String dataAmount = "";
    /** "1" shows dataAmount in the list. */
    public String dataFlag = "";
    /**
     * False when the reply omits it, since readCampaign reads it with optBoolean.
     */
    public boolean hasRetention;
    public String retentionText = "";
    public String buttonText = "";
    public String finalButtonText = "";
    public String dialogText = "";
    public String psUrl = "";
    public String shareText = "";
    public String fileSize = "";
    /** "1" adds fileSize to the reward line. */
    public String appInstallData = "";
    /**
     * readCampaign sets none of timeOpenedApp, instructions, terms, special or refreshDetails, so
     * they keep their defaults (0, "" and false) until a screen sets them.
     */
    public int timeOpenedApp;
    public String instructions = "";
    public String terms = "";
    public boolean special;
    /** Makes OfferDescFragment load the details from the server when shown. */
    public boolean refreshDetails;
}
