/*
 * Plain data holder for one social sharing task; every field starts as an empty string rather than
 * null.
 */
package com.cynevex.coupon.utils;

/**
 * One social sharing task of SocialFragment.
 */
public class SocialOffer {

    public String postId = "";
    public String name = "";
    public String details = "";
    public String reward = "";
    public String shareTitle = "";
    public String shareImageUrl = "";
    public String iconUrl = "";
}
