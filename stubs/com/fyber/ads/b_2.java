// Stand-in for Fyber's AdFormat (obfuscated com.fyber.ads.b).
package com.fyber.ads;

public enum b_2 {
    REWARDED_VIDEO
}
