/*
 * Reads two device facts: the SIM operator name from the telephony service, and whether a token
 * file with content is stored.
 */
package app.ralterel.core;

import android.content.Context;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.messaging.CookieFileReader;

public class DeviceUtils {
    @Nullable
    public static String getSimOperator(@NonNull Context ctx) {
        TelephonyManager telephonyManager = ((TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE));
        assert telephonyManager != null;
        return telephonyManager.getSimOperatorName();
    }

    public static boolean hasStoredToken(@NonNull Context context){
        String token = CookieFileReader.readFile(context, "ralterel_token.txt");
        // A null result and an empty file both count as no token.
        return token != null && !token.isEmpty();
    }
}
