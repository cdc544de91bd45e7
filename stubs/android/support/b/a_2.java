// Stand-in for the multidex library's MultiDex (obfuscated android.support.b.a); hands on to multidex 1.0.3.
package android.support.b;

import android.content.Context;
import android.support.multidex.MultiDex;

public final class a_2 {
    /** MultiDex.install(Context) */
    public static void a(Context context) {
        MultiDex.install(context);
    }
}
