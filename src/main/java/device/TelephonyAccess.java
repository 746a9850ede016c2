/*
 * Captures the active SIM list once at construction, either queried from SubscriptionManager or
 * passed in, and offers static lookups for the subscription manager and the per-SIM SMS manager.
 * The list is never refreshed, so SIMs added or removed later are not seen by this object.
 */
package device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import java.util.List;

import model.StatusCallback;

/** The phone's SIMs and the SMS manager of each; no caller reports through the status callback yet. */
public class TelephonyAccess {
    /** The active SIMs when this was built. */
    public final List<SubscriptionInfo> subscriptionInfos;

    /**
     * The query needs the phone-state permission. The lint warning is suppressed rather than
     * checked here, so the caller must already hold that permission.
     */
    @SuppressLint("MissingPermission")
    public TelephonyAccess(Context context, StatusCallback statusCallback) {
        this(context, statusCallback, getSubscriptionManager(context).getActiveSubscriptionInfoList());
    }

    /**
     * Keeps the given list itself, not a copy.
     */
    public TelephonyAccess(Context context, StatusCallback statusCallback, List<SubscriptionInfo> subscriptionInfos) {
        this.subscriptionInfos = subscriptionInfos;
    }

    public static SubscriptionManager getSubscriptionManager(Context context) {
        return context.getSystemService(SubscriptionManager.class);
    }

    public static SmsManager getSmsManager(Context context, int subscriptionId) {
        // The returned manager is bound to that subscription, so messages sent through it go out
        // on that SIM. The id comes from a SubscriptionInfo in subscriptionInfos.
        return SmsManager.getSmsManagerForSubscriptionId(subscriptionId);
    }
}
