// Stand-in for Fyber's RequestCallback (obfuscated com.fyber.h.c).
package com.fyber.h;

import android.content.Intent;

public interface c_2 {
    /** onRequestError(RequestError) */
    void a(d error);

    /** onAdNotAvailable(AdFormat) */
    void a(com.fyber.ads.b_2 adFormat);

    /** onAdAvailable(Intent): the intent shows the ad. */
    void a(Intent intent);
}
