/*
 * Two independent helpers over SharedPreferences. One flattens the SIM list into a single string
 * under LASTSIMINFO/SIMINFO, replacing the previous value. The other checks the login preferences
 * that a successful connect writes.
 */
package helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.SubscriptionInfo;
import android.text.TextUtils;

import java.util.List;

/** Keeps the active SIM list of the last launch, and tells whether a login is saved. */
public final class SimInfoUtils {
    private SimInfoUtils() {
    }

    /** One "id:slot:name:carrier" entry per SIM, joined by ';'. */
    public static String toSimInfoString(List<SubscriptionInfo> sims) {
        StringBuilder builder = new StringBuilder();
        // A null list gives an empty string, so saving still replaces the previous value.
        if (sims != null) {
            // Example: subscription 3 in slot 0, named SIM 1 on carrier X, gives "3:0:SIM 1:X;".
            // Names and carriers are appended unescaped.
            for (SubscriptionInfo sim : sims)
                builder.append(sim.getSubscriptionId()).append(':').append(sim.getSimSlotIndex()).append(':')
                        .append(sim.getDisplayName()).append(':').append(sim.getCarrierName()).append(';');
        }
        return builder.toString();
    }

    public static void saveSimInfo(Context context, List<SubscriptionInfo> sims) {
        // apply updates the in-memory value at once and writes to disk in the background.
        context.getSharedPreferences("LASTSIMINFO", Context.MODE_PRIVATE).edit()
                .putString("SIMINFO", toSimInfoString(sims)).apply();
    }

    /** True once a connect has saved the customer code and the code. */
    public static boolean canConnect(Context context) {
        SharedPreferences login = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        // The null defaults and isEmpty treat a missing value and an empty one alike. Both keys
        // must hold text.
        return !TextUtils.isEmpty(login.getString("makh", null)) && !TextUtils.isEmpty(login.getString("code", null));
    }
}
