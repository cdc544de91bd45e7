// Stand-in for Play services' ResultCallback<R> (obfuscated com.google.android.gms.common.api.g).
package com.google.android.gms.common.api;

public interface g<R> {
    /** onResult(R) */
    void a(R result);
}
