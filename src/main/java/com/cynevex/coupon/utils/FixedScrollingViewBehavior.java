/*
 * A CoordinatorLayout behavior that sizes a MATCH_PARENT scrolling child beneath an AppBarLayout.
 * When a laid-out AppBarLayout is among the child's dependencies, the child is measured to an
 * exact height based on the app bar. In every other case it returns false, and the
 * CoordinatorLayout measures the child in its default way. The two-argument constructor lets the
 * behavior be named in XML.
 */
package com.cynevex.coupon.utils;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class FixedScrollingViewBehavior extends AppBarLayout.ScrollingViewBehavior {

    public FixedScrollingViewBehavior() {
    }

    public FixedScrollingViewBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns the first AppBarLayout among the dependencies, or null if there is none.
     */
    private static AppBarLayout findAppBarLayout(List<View> dependencies) {
        final int count = dependencies.size();
        for (int i = 0; i < count; i++) {
            final View view = dependencies.get(i);
            if (view instanceof AppBarLayout) {
                return (AppBarLayout) view;
            }
        }
        return null;
    }

    @Override
    public boolean onMeasureChild(CoordinatorLayout parent, View child, int parentWidthMeasureSpec,
                                  int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
        // Stays false on every path that does not measure the child, which tells the
        // CoordinatorLayout to measure it itself.
        boolean result = false;
        final int childLpHeight = child.getLayoutParams().height;
        if (childLpHeight == ViewGroup.LayoutParams.MATCH_PARENT) {
            // Now let's try and find an AppBarLayout dependency...
            List<View> dependencies = parent.getDependencies(child);
            if (!dependencies.isEmpty()) {
                AppBarLayout appBar = findAppBarLayout(dependencies);
                // Until the app bar has been laid out, its measured height and scroll range cannot
                // be relied on, so measuring is left to the parent.
                if (appBar != null && ViewCompat.isLaidOut(appBar)) {
                    // If we have an AppBarLayout dependency, and it is laid out, update
                    // this view to fill the remaining space in the CoordinatorLayout
                    if (ViewCompat.getFitsSystemWindows(appBar)) {
                        // The child is given the app bar's fitsSystemWindows setting so that both
                        // handle window insets the same way.
                        ViewCompat.setFitsSystemWindows(child, true);
                    }
                    final int scrollRange = appBar.getTotalScrollRange();
	  				/*
	  				 * The AppBar's measured height is subtracted from the
	  				 * CoordinatorLayout's height before adding the scroll range.
	  				 */
                    final int diff = parent.getHeight() - appBar.getMeasuredHeight();
                    final int available = parent.getHeight() - heightUsed;
                    // Example: parent height 1000, app bar measured height 300, scroll range 200
                    // and heightUsed 0 give diff 700 and available 1000, so the exact height is
                    // 700 + min(200, 1000) = 900.
                    final int heightSpec = View.MeasureSpec.makeMeasureSpec(
                            diff + Math.min(scrollRange, available),
                            View.MeasureSpec.EXACTLY);
                    parent.onMeasureChild(child, parentWidthMeasureSpec, widthUsed,
                            heightSpec, heightUsed);
                    result = true;
                }
            }
        }
        return result;
    }
}
