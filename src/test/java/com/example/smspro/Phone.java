/*
 * Simulates the phone for the Robolectric tests. It resets shared singletons and the database,
 * grants permissions, installs fake SIM subscriptions and network state, and plays the radio by
 * firing the app's sent and delivery intents. ready() must run before each test, because the
 * static fields it clears would otherwise hold the previous test's Application. Afterwards one
 * condition can be changed on its own, for example sims(0) or network(false). await() and screen()
 * run the main looper, so work posted from background threads reaches the views before assertions
 * read them.
 */
package com.example.smspro;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.constraints.trackers.Trackers;

import com.example.smspro.datamodel.SRoom;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import relay.RelayServer;

/** Plays the phone for tests and the start: permissions, SIMs, network and the SMS radio. */
public final class Phone {
    /**
     * The full set that ready() grants; tests deny a subset of it to reach the refusal paths.
     */
    public static final String[] PERMISSIONS = {Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET, Manifest.permission.WAKE_LOCK,
            Manifest.permission.FOREGROUND_SERVICE};

    private Phone() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A phone with every permission granted, two active SIMs and a validated network. */
    public static void ready() throws Exception {
        // The database is reset first, so no cached instance outlives the deleted file.
        freshDatabase();
        // WorkManager and the view model factory keep the last test's app in static fields
        clear(ViewModelProvider.AndroidViewModelFactory.class, "sInstance");
        for (String name : new String[] {"sDefaultInstance", "sDelegatedInstance"})
            clear(WorkManagerImpl.class, name);
        clear(Trackers.class, "sInstance");
        shadowOf(app()).grantPermissions(PERMISSIONS);
        sims(2);
        network(true);
    }

    public static void freshDatabase() throws Exception {
        // Nulling the singleton makes the next SRoom.getDatabase open a new database.
        // deleteDatabase then removes the file, so no rows carry over between tests.
        clear(SRoom.class, "instance");
        app().deleteDatabase("smspro.db");
    }

    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // set(null, ...) only works on static fields. A wrong name throws NoSuchFieldException,
        // which escapes ready() and fails the test.
        field.set(null, null);
    }

    public static void sims(int count) {
        android.telephony.SubscriptionInfo[] sims = new android.telephony.SubscriptionInfo[count];
        // Subscription ids start at 11 and slots at 0. So sims(2) gives id 11 in slot 0 named SIM
        // 1 and id 12 in slot 1 named SIM 2, each with its own carrier name. Tests find a slot's
        // messages with lastSms(11 + slot), and sims(0) leaves no active subscription.
        for (int i = 0; i < count; i++)
            sims[i] = SubscriptionInfoBuilder.newBuilder().setId(11 + i).setSimSlotIndex(i)
                    .setDisplayName("SIM " + (i + 1)).setCarrierName(i == 0 ? "Viettel" : "Mobifone").buildSubscriptionInfo();
        shadowOf(app().getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(sims);
    }

    public static void network(boolean validated) {
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        // Without validation the capabilities stay empty, so the active network reports neither
        // internet nor validated.
        if (validated) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** The relay stand-in on 127.0.0.1 with the given task lines, and the app's server setting on it. */
    public static RelayServer relay(String... lines) throws Exception {
        Path file = Files.createTempFile("tasks", ".txt");
        Files.write(file, List.of(lines));
        file.toFile().deleteOnExit();
        RelayServer relay = new RelayServer(file, 0);
        // commit() stores the relay's address under the server preference before returning, so a
        // service started next reads it.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("server", relay.address()).commit();
        return relay;
    }

    /** The last multipart SMS the app handed to the radio on the SIM of this subscription, or null. */
    public static ShadowSmsManager.TextMultipartParams lastSms(int subscriptionId) {
        // Each subscription id has its own shadowed SmsManager, which is how lastSms(11) and
        // lastSms(12) tell the two SIMs apart.
        return shadowOf(SmsManager.getSmsManagerForSubscriptionId(subscriptionId)).getLastSentMultipartTextMessageParams();
    }

    /** The radio's answer: each part's sent (or delivery) intent fired with its result code (the last repeats). */
    public static void answer(List<PendingIntent> intents, int... resultCodes) throws Exception {
        // Part i gets resultCodes[min(i, length - 1)], so three intents answered with (OK, FAIL)
        // get OK, FAIL, FAIL. At least one code is required; with none, the index is -1 and the
        // call throws.
        for (int i = 0; i < intents.size(); i++)
            intents.get(i).send(app(), resultCodes[Math.min(i, resultCodes.length - 1)], null);
        // Idling runs the receivers on the main thread before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    public static final int OK = Activity.RESULT_OK;

    /** Runs the main looper until the condition holds; fails after 20 s. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before the deadline, so one that already holds returns at once.
        // Each round idles the main looper, then sleeps 20 ms to give background threads time.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper();
        }
    }

    /** Every visible text in the activity's window, one per line. */
    public static String screen(Activity activity) {
        // Idling first lets pending UI posts land, so the text reflects the latest state.
        ShadowLooper.idleMainLooper();
        StringBuilder texts = new StringBuilder();
        collect(activity.getWindow().getDecorView(), texts);
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts) {
        // A view that is not visible hides its whole subtree, so text inside a gone or invisible
        // container is skipped. Buttons are TextViews and add their labels.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView)
            texts.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }
}
