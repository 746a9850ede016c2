/*
 * Runs SendSmsService's relay loop against a local RelayServer fed from task lines, with the test
 * answering for the radio through Phone.answer. A task line holds customer code, login code,
 * phone, SIM index and text, separated by tabs. The server keeps one queue per customer and login
 * pair, and its tasks record the status the service reports. The service keeps its state in
 * statics (serviceRunning, executor, sentCount), so every test ends with stopService(), which
 * waits for the loop to finish before the relay stops. Assertions read the notification, the
 * sms_message table through raw SQL, and the shadowed SmsManagers.
 */
package com.example.smspro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.view.View;

import androidx.preference.PreferenceManager;

import com.example.smspro.activities.MainActivity;
import com.example.smspro.datamodel.SRoom;
import com.example.smspro.service.SendSmsService;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import relay.RelayServer;

/** The relay loop against the stand-in, with the test as the radio, and the main screen's service button. */
@RunWith(RobolectricTestRunner.class)
public class RelayServiceTest {
    RelayServer relay;
    /**
     * Null when no service runs in this test; stopService() resets it.
     */
    ServiceController<SendSmsService> service;

    @Before
    public void phone() throws Exception {
        Phone.ready();
    }

    @After
    public void stop() throws Exception {
        stopService();
        // Every test sets relay, so there is always a server to stop here.
        relay.stop();
    }

    /** Destroys the service as the system would, and lets its loop end. */
    void stopService() throws Exception {
        if (service != null)
            service.destroy();
        service = null;
        // The running flag and the executor are static, so waiting on both makes sure this test's
        // loop is gone before the next test builds a new service.
        Phone.await(() -> !SendSmsService.serviceRunning.getValue());
        SendSmsService.executor.awaitTermination(20, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper(); // the loop's last report of the stop
    }

    /** Starts the service as FirstConnect does. */
    void start(String customerCode, String code) {
        // The extras carry the customer code, the login code and the current active subscriptions,
        // so SIM ids 11 and 12 from Phone.ready() reach the service.
        Intent intent = new Intent(Phone.app(), SendSmsService.class).putExtra("makh_inputKey", customerCode)
                .putExtra("code_inputKey", code).putParcelableArrayListExtra("subinfolist_inputKey",
                        new ArrayList<>(Phone.app().getSystemService(SubscriptionManager.class).getActiveSubscriptionInfoList()));
        // startCommand(0, 1) delivers the intent with no flags and start id 1. Later starts in one
        // test use ids 2 and 3.
        service = Robolectric.buildService(SendSmsService.class, intent).create().startCommand(0, 1);
    }

    String notificationTitle() {
        Notification shown = shadowOf(Phone.app().getSystemService(NotificationManager.class)).getNotification(SendSmsService.notificationId);
        // Title and text are joined with " / " so that one string compares both.
        return shown.extras.getString(Notification.EXTRA_TITLE) + " / " + shown.extras.getString(Notification.EXTRA_TEXT);
    }

    String rows() {
        StringBuilder rows = new StringBuilder();
        // Rows come in insertion order as "phone sim send delivery;". For example, "0901 0 1 0;"
        // is a message to 0901 on SIM index 0 with send state 1 and delivery state 0.
        try (Cursor c = SRoom.getDatabase(Phone.app()).query("SELECT phone, simIndex, sendState, deliveryState FROM sms_message ORDER BY id", null)) {
            while (c.moveToNext())
                rows.append(c.getString(0)).append(' ').append(c.getInt(1)).append(' ').append(c.getInt(2)).append(' ').append(c.getInt(3)).append(';');
        }
        return rows.toString();
    }

    @Test
    public void sendsEachQueuedTaskOnceInOrderAndReports() throws Exception {
        // Fifty repeats give 200 characters, more than one SMS holds, so the second task goes out
        // in parts.
        String parts = "Hai ".repeat(50);
        relay = Phone.relay("KH01\tKH01@shop\t0901\t0\tMot", "KH01\tKH01@shop\t0902\t1\t" + parts);
        start("KH01", "KH01@shop");
        int sent = SendSmsService.sentCount; // counted since the app started
        assertEquals("Dịch vụ gửi tin nhắn đang chạy / Đã gửi " + sent + " SMS", notificationTitle());
        // Both tasks sit in the one queue keyed by customer code and login code joined with a tab.
        RelayServer.Task first = relay.queues.get("KH01\tKH01@shop").get(0), second = relay.queues.get("KH01\tKH01@shop").get(1);

        Phone.await(() -> Phone.lastSms(11) != null);
        assertEquals("0901", Phone.lastSms(11).getDestinationAddress());
        // The task is marked Sending once the SMS is handed to the radio, before any sent result
        // arrives.
        assertEquals("Sending", first.status);
        // The stored row starts with send state 0 and delivery -1, and changes only when the radio
        // answers.
        Phone.await(() -> rows().equals("0901 0 0 -1;"));
        Phone.answer(Phone.lastSms(11).getSentIntents(), Phone.OK);
        Phone.await(() -> first.status.equals("Success"));
        Phone.await(() -> rows().equals("0901 0 1 0;"));

        // the second task goes out on the second SIM, in parts, before the first is delivered
        Phone.await(() -> Phone.lastSms(12) != null);
        // The parts match the platform's own split of the text for that SIM.
        assertEquals(SmsManager.getSmsManagerForSubscriptionId(12).divideMessage(parts), Phone.lastSms(12).getParts());
        Phone.answer(Phone.lastSms(11).getDeliveryIntents(), Phone.OK);
        Phone.await(() -> rows().startsWith("0901 0 1 1;"));
        Phone.answer(Phone.lastSms(12).getSentIntents(), Phone.OK);
        Phone.await(() -> second.status.equals("Success"));
        // sentCount rises by two for two tasks, so the multipart message counts once, not once per
        // part.
        assertEquals("Đang gửi tin nhắn trong nền / Đã gửi " + (sent + 2) + " SMS", notificationTitle());
        // lastSms(11) still returns the first text, so nothing else went out on the first SIM
        // while the second task was handled.
        assertEquals("Mot", Phone.lastSms(11).getParts().get(0)); // the first was sent once
        stopService();
        // After the stop, the notification keeps the count and shows the stopped title.
        assertEquals("Dịch vụ đã ngừng / Đã gửi " + (sent + 2) + " SMS", notificationTitle());
    }

    @Test
    public void waitsForTheNetworkThenSends() throws Exception {
        relay = Phone.relay("KH01\tKH01@shop\t0901\t0\tMot");
        // With no validated network the task is never taken, so it keeps its initial status NA
        // until the network returns.
        Phone.network(false);
        start("KH01", "KH01@shop");
        Phone.await(() -> notificationTitle().startsWith("Không có kết nối Internet"));
        assertEquals("NA", relay.queues.get("KH01\tKH01@shop").get(0).status);
        Phone.network(true);
        Phone.await(() -> Phone.lastSms(11) != null);
        Phone.await(() -> notificationTitle().startsWith("Đang gửi tin nhắn trong nền"));
    }

    @Test
    public void stopsAfterMaxTimeWithoutTasks() throws Exception {
        relay = Phone.relay("KH01\tKH01@shop");
        // A maximum time of 0 minutes lets the loop end as soon as it finds no task.
        PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit().putString("maxTime", "0").commit();
        start("KH01", "KH01@shop");
        assertTrue(SendSmsService.serviceRunning.getValue());
        Phone.await(() -> !SendSmsService.serviceRunning.getValue());
        assertTrue(notificationTitle().startsWith("Dịch vụ đã ngừng"));

        // a result report that the server keeps refusing ends the loop at the time limit too
        stopService();
        // The arguments are phone, SIM index and text. The task is added straight to the queue, so
        // the restarted loop picks it up.
        relay.queues.get("KH01\tKH01@shop").add(new RelayServer.Task("0901", 0, "Mot"));
        start("KH01", "KH01@shop");
        Phone.await(() -> Phone.lastSms(11) != null);
        // Clearing every queue while holding the relay's monitor means the sent result answered
        // below has no queue to be reported to.
        synchronized (relay) {
            relay.queues.clear();
        }
        Phone.answer(Phone.lastSms(11).getSentIntents(), Phone.OK);
        // Keeps this start's executor, because any later start would replace the static field.
        ExecutorService loop = SendSmsService.executor;
        Phone.await(loop::isTerminated);
    }

    @Test
    public void mainScreenButtonShowsStopsAndRestartsTheService() throws Exception {
        relay = Phone.relay("KH01\tKH01@shop");
        start("KH01", "KH01@shop");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Both views are marked activated while the service runs, and cleared when it stops.
        View status = main.findViewById(R.id.tvServiceStatus), button = main.findViewById(R.id.btnServiceStartStop);
        ShadowLooper.idleMainLooper();
        assertTrue(status.isActivated() && button.isActivated());

        button.performClick();
        // The tap asks the system to stop the service. Robolectric only records the request, so
        // stopService() destroys the service and waits for the loop.
        assertEquals(SendSmsService.class.getName(), shadowOf(Phone.app()).getNextStoppedService().getComponent().getClassName());
        stopService();
        assertFalse(status.isActivated() || button.isActivated());

        // The same checks as the menu: first a missing SIM, then a missing SEND_SMS. Neither tap
        // starts the service.
        Phone.sims(0);
        button.performClick();
        assertTrue(Phone.screen(main).contains("Chưa gắn sim"));
        shadowOf(Phone.app()).denyPermissions(android.Manifest.permission.SEND_SMS);
        button.performClick();
        assertTrue(Phone.screen(main).contains("Chưa cấp quyền"));
        assertEquals(null, shadowOf(Phone.app()).getNextStartedService());

        // after a connect the service keeps the login, so a tap starts it again
        Phone.ready();
        // ready() restores SIMs, permissions and network. A new task gives the restarted loop
        // something to send.
        relay.queues.get("KH01\tKH01@shop").add(new RelayServer.Task("0909", 0, "Lai"));
        button.performClick();
        Intent restart = shadowOf(Phone.app()).getNextStartedService();
        // The recorded start intent is replayed as start id 2, so the service runs from exactly
        // what the button sent.
        service = Robolectric.buildService(SendSmsService.class, restart).create().startCommand(0, 2);
        Phone.await(status::isActivated);
        Phone.await(() -> Phone.lastSms(11) != null);
        assertEquals("0909", Phone.lastSms(11).getDestinationAddress());

        // a start while it runs replaces the loop, and the old one leaves the new one running
        ExecutorService first = SendSmsService.executor;
        // Start id 3 arrives while the loop is still running.
        service.startCommand(0, 3);
        Phone.await(first::isTerminated);
        ShadowLooper.idleMainLooper();
        // The flag stays true and the current executor is not shut down, so the old loop's exit
        // left the new loop's state alone.
        assertTrue(SendSmsService.serviceRunning.getValue() && !SendSmsService.executor.isShutdown());
    }
}
