/*
 * Drives the main screen under Robolectric, against a real Room database and the simulated phone
 * in Phone. Each test starts from Phone.ready() and seeds rows with store() before launch(), so
 * the list's first load sees them. Results are then read back through the view tree, shadowed
 * dialogs, toasts and started intents. row() forces a layout so the RecyclerView has attached
 * children. Position 0 is always the header, so k stored messages give k + 1 items.
 */
package com.example.smspro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.example.smspro.activities.LoginActivity;
import com.example.smspro.activities.MainActivity;
import com.example.smspro.activities.SendSmsTestActivity;
import com.example.smspro.activities.SettingsActivity;
import com.example.smspro.datamodel.SRoom;

import java.text.SimpleDateFormat;

import model.SmsMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Launch and permissions, the history list, the menu, and the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Set together by launch(). Every relaunch replaces both, so a reference kept from an earlier
     * launch points at the previous activity.
     */
    MainActivity main;
    RecyclerView list;

    @Before
    public void phone() throws Exception {
        Phone.ready();
    }

    void launch() {
        // setup() takes the activity through create, start, resume and visible, so the menu,
        // dialogs and list observers exist when it returns.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = main.findViewById(R.id.recyclerview);
    }

    /** Row n of the list (0 is the header), laid out. */
    View row(int n) {
        // Zero measure specs are UNSPECIFIED. The explicit 1000 by 2000 layout is what makes the
        // RecyclerView bind and attach rows, and getChildAt counts only attached children, so n
        // must be a row that fits in that area.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list.getChildAt(n);
    }

    static SmsMessage store(String text, String phone, int sim, int sent, int delivered, String detail) throws Exception {
        SmsMessage message = new SmsMessage(text, phone);
        message.simIndex = sim;
        message.sendState = sent;
        message.deliveryState = delivered;
        message.statusDetail = detail;
        // A fixed timestamp lets a tap on the phone number be checked against the same value
        // formatted with the default SimpleDateFormat pattern.
        message.timestamp = 1700000000000L;
        // The insert runs on the database's own write executor, and get() blocks until it
        // finishes, so the row is stored before the activity queries. A failing insert surfaces
        // here as an ExecutionException.
        SRoom.databaseWriteExecutor.submit(() -> SRoom.getDatabase(Phone.app()).getSmsDao().insert(message)).get();
        return message;
    }

    static int icon(View row, int id) {
        // Returns the drawable resource id that the button's image was created from; state icons
        // are compared this way.
        return shadowOf(((ImageButton) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void missingPermissionAsksAndReportsDenialOrCloses() {
        // With every permission in Phone.PERMISSIONS denied, the list still holds its header, so
        // the count is 1, and the empty-history text shows.
        shadowOf(Phone.app()).denyPermissions(Phone.PERMISSIONS);
        launch();
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(Phone.screen(main).contains("Chưa có tin nhắn nào"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Cấp quyền cho ứng dụng", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertTrue(java.util.Arrays.asList(request.requestedPermissions).contains(android.Manifest.permission.SEND_SMS));
        // The array starts as all zeros, which is PERMISSION_GRANTED, so only the first requested
        // permission is refused. One refusal is enough to show the denial message.
        int[] results = new int[request.requestedPermissions.length];
        results[0] = PackageManager.PERMISSION_DENIED;
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        assertTrue(Phone.screen(main).contains("Ứng dụng chưa được cấp quyền!"));

        // A second launch shows the dialog again, and cancelling it instead of confirming finishes
        // the activity.
        launch();
        ShadowDialog.getLatestDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertTrue(main.isFinishing());
    }

    @Test
    public void historyRowsShowStateAndDetailsAndFollowTheTable() throws Exception {
        // Arguments are text, phone, SIM index, send state, delivery state and detail. Send 1 with
        // delivery 1 draws both status icons as OK on SIM 1. Send state 2 draws the failed icon,
        // and SIM index 7 draws the multi-SIM icon.
        store("Xin chào", "0901", 0, 1, 1, null);
        store("Lỗi", "0902", 7, 2, -1, "SentCode: 1");
        launch();
        // The header plus the two stored rows. The await lets the database load post to the list.
        Phone.await(() -> list.getAdapter().getItemCount() == 3);
        assertTrue(Phone.screen(main).contains("Nội dung"));
        // Row 1 holds the later insert, so the list shows the most recently stored message first.
        View failed = row(1), sent = row(2);
        assertEquals("0902", ((TextView) failed.findViewById(R.id.tvPhoneItem)).getText().toString());
        assertEquals(R.drawable.ic_simmulti, icon(failed, R.id.imgSimItem));
        assertEquals(R.drawable.ic_status_failed, icon(failed, R.id.imgSentStatusItem));
        assertEquals(R.drawable.ic_sim1, icon(sent, R.id.imgSimItem));
        assertEquals(R.drawable.ic_status_ok, icon(sent, R.id.imgSentStatusItem));
        assertEquals(R.drawable.ic_status_ok, icon(sent, R.id.imgReceiveStatusItem));

        // Only the failed row's send icon opens its detail text. Tapping the phone number shows
        // the timestamp, and tapping the message shows its text as a toast.
        failed.findViewById(R.id.imgSentStatusItem).performClick();
        assertTrue(Phone.screen(main).contains("SentCode: 1"));
        sent.findViewById(R.id.tvPhoneItem).performClick();
        assertTrue(Phone.screen(main).contains(new SimpleDateFormat().format(1700000000000L)));
        sent.findViewById(R.id.tvMessageItem).performClick();
        assertEquals("Xin chào", ShadowToast.getTextOfLatestToast());

        // Inserted after launch, the row still appears because the list follows the table. Send
        // state 0 draws the sending icon, and the new row takes position 1, pushing the older rows
        // down.
        store("Mới", "0903", 1, 0, -1, null);
        Phone.await(() -> list.getAdapter().getItemCount() == 4);
        assertEquals(R.drawable.ic_status_sending, icon(row(1), R.id.imgSentStatusItem));
        // rebound holders keep no tap of the failed row they showed before
        for (int n : new int[] {1, 3})
            assertFalse(row(n).findViewById(R.id.imgSentStatusItem).hasOnClickListeners());
    }

    @Test
    public void menuDeletesHistoryOpensContactAndSettings() throws Exception {
        store("Xin chào", "0901", 0, 1, 1, null);
        launch();
        Phone.await(() -> list.getAdapter().getItemCount() == 2);
        // Confirming the delete dialog empties the table back to the header alone. A second delete
        // on the empty list shows a message instead of a dialog.
        shadowOf(main).clickMenuItem(R.id.deleteList);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.await(() -> list.getAdapter().getItemCount() == 1);
        shadowOf(main).clickMenuItem(R.id.deleteList);
        assertTrue(Phone.screen(main).contains("Danh sách trống"));

        shadowOf(main).clickMenuItem(R.id.contact);
        // The contact item starts an intent whose data is the contact address.
        assertEquals("https://contact.example", shadowOf(main).getNextStartedActivity().getDataString());
        shadowOf(main).clickMenuItem(R.id.settings);
        Intent settings = shadowOf(main).getNextStartedActivity();
        // The settings screen is built from the intent the menu started, so it gets exactly what
        // the menu sent. The maximum wait defaults to 30 minutes.
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        String texts = Phone.screen(screen);
        assertTrue(texts.contains("Thời gian chờ tối đa (phút)\n30"));
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
    }

    @Test
    public void menuNeedsPermissionsSimAndNetwork() {
        launch();
        // The connect item needs the network, and the test-send item needs a SIM. With the SIM
        // still missing, a denied READ_PHONE_STATE gives the permission message, so the permission
        // check comes before the SIM check.
        Phone.network(false);
        shadowOf(main).clickMenuItem(R.id.ketNoiMenu);
        assertTrue(Phone.screen(main).contains("Chưa kết nối Internet"));
        Phone.sims(0);
        shadowOf(main).clickMenuItem(R.id.testSmsMenu);
        assertTrue(Phone.screen(main).contains("Chưa gắn sim"));
        shadowOf(Phone.app()).denyPermissions(android.Manifest.permission.READ_PHONE_STATE);
        shadowOf(main).clickMenuItem(R.id.testSmsMenu);
        assertTrue(Phone.screen(main).contains("Chưa cấp quyền"));
        // None of the refused taps started an activity.
        assertNull(shadowOf(main).getNextStartedActivity());

        // With permissions, one SIM and a validated network restored, both items open their
        // screens.
        shadowOf(Phone.app()).grantPermissions(Phone.PERMISSIONS);
        Phone.sims(1);
        Phone.network(true);
        shadowOf(main).clickMenuItem(R.id.testSmsMenu);
        assertEquals(SendSmsTestActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.ketNoiMenu);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
