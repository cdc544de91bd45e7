// Stand-in for Persona.ly's SDK entry point (obfuscated ly.persona.sdk.a): init, then the offer wall screen.
package ly.persona.sdk;

import android.content.Context;
import android.content.Intent;

public class a_2 {
    private static Context context;

    /** init(context, appHash, userId) */
    public static void a(Context context, String appHash, String userId) {
        // Keeps only the application context and ignores the hash and user id.
        a_2.context = context.getApplicationContext();
    }

    /** showOfferWall(): does nothing before init. */
    public static void h() {
        if (context != null) {
            context.startActivity(new Intent(context, OfferWallActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
