// Stand-in for Universal Image Loader's FadeInBitmapDisplayer (obfuscated com.b.a.b.c.b); is UIL 1.9.5's own.
package com.b.a.b.c;

import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

public class b_2 extends FadeInBitmapDisplayer {
    /** @param durationMillis length of the fade-in */
    public b_2(int durationMillis) {
        super(durationMillis);
    }
}
