// Stand-in for Universal Image Loader's FailReason (obfuscated com.b.a.b.a.b); wraps UIL 1.9.5's.
package com.b.a.b.a;

import com.nostra13.universalimageloader.core.assist.FailReason;

public final class b_2 {
    final FailReason reason;

    public b_2(FailReason reason) {
        this.reason = reason;
    }
}
