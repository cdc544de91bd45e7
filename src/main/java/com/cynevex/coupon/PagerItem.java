package com.cynevex.coupon;

/**
 * A pager page that knows its own position, as RechargePayoutDialog's PayoutPagerAdapter reads it
 * in getItemPosition.
 */
public interface PagerItem {

    /**
     * The page's position as text, or null when it has none.
     */
    String getPosition();
}
