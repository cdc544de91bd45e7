// Stand-in for Fabric (io.fabric.sdk.android.Fabric, obfuscated b.a.a.a.c); the kits it is given need no start-up here.
package b.a.a.a;

import android.content.Context;

public final class c_2 {
    /** Fabric.with(Context, Kit...) */
    public static void a(Context context, Object... kits) {
    }
}
