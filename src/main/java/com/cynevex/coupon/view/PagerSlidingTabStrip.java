/*
 * A subclass that adds nothing of its own: each of its three constructors passes straight to the
 * library's tab strip, so layouts and code can refer to the strip by this package's class name.
 */
package com.cynevex.coupon.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The tab strip of the front and history pagers: com.astuetz's PagerSlidingTabStrip under the
 * app's name, as the layouts use it.
 */
public class PagerSlidingTabStrip extends com.astuetz.PagerSlidingTabStrip {

    public PagerSlidingTabStrip(Context context) {
        super(context);
    }

    /**
     * This is the constructor layout inflation calls, passing the XML attributes through.
     */
    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
