/*
 * Exercises the test-send screen. It picks a SIM in the spinner and sends through that
 * subscription's shadowed SmsManager, and the test fires the part intents that drive the status
 * text. The status folds every part's result: first the sent results, then the delivery results,
 * which only count after a full send. Each send is also stored as a history row, which the last
 * checks read back through MainActivity's list. open() runs before each test and can be called
 * again to restart from a fresh database and screen.
 */
package com.example.smspro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.widget.ImageButton;

import androidx.recyclerview.widget.RecyclerView;

import com.example.smspro.activities.MainActivity;
import com.example.smspro.activities.SendSmsTestActivity;

import app.sms.ui.SmsAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowToast;

/** The test-send screen, with the test as the radio. */
@RunWith(RobolectricTestRunner.class)
public class TestSmsScreenTest {
    SendSmsTestActivity screen;

    @Before
    public void open() throws Exception {
        Phone.ready();
        // Built after ready(), so the spinner lists two SIMs and the toast reports their count.
        screen = Robolectric.buildActivity(SendSmsTestActivity.class).setup().get();
    }

    ShadowSmsManager.TextMultipartParams send(String phone, String text, int sim) throws Exception {
        screen.phoneInput.setText(phone);
        screen.messageInput.setText(text);
        // The spinner position is the SIM's slot, and Phone.sims gives slot n the subscription id
        // 11 + n, which is how lastSms finds the message.
        screen.simSpinner.setSelection(sim);
        screen.sendButton.performClick();
        // Waits for both the SMS and a non-empty status, so the caller sees the screen's first
        // report.
        Phone.await(() -> Phone.lastSms(11 + sim) != null && screen.statusText.length() > 0);
        return Phone.lastSms(11 + sim);
    }

    @Test
    public void sendsOnTheChosenSimAndShowsSentAndDelivered() throws Exception {
        // Each entry joins the SIM's display name and carrier name.
        assertEquals("SIM 1 Viettel", screen.simSpinner.getItemAtPosition(0));
        assertEquals("SIM 2 Mobifone", screen.simSpinner.getItemAtPosition(1));
        assertEquals("2 SIM đang kích hoạt", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.messageInput.getText().toString().startsWith("Tin nhắn được gửi từ phần mềm"));

        // 220 characters need more than one SMS, so the send is multipart, with one sent and one
        // delivery intent per part.
        String text = "Khuyến mãi ".repeat(20);
        ShadowSmsManager.TextMultipartParams sms = send("0912345678", text, 1);
        assertEquals("0912345678", sms.getDestinationAddress());
        assertEquals(SmsManager.getSmsManagerForSubscriptionId(12).divideMessage(text), sms.getParts());
        assertTrue(sms.getParts().size() > 1);
        assertEquals(sms.getParts().size(), sms.getSentIntents().size());
        assertEquals(sms.getParts().size(), sms.getDeliveryIntents().size());
        assertEquals("Đang gửi", screen.statusText.getText().toString());

        Phone.answer(sms.getSentIntents(), Phone.OK);
        // Sent OK on every part gives the sent status, and delivered on every part then adds the
        // received status.
        assertEquals("Đã gửi", screen.statusText.getText().toString());
        Phone.answer(sms.getDeliveryIntents(), Phone.OK);
        assertEquals("Đã gửi, đã nhận", screen.statusText.getText().toString());

        // a second message on the same screen counts its own parts
        sms = send("0911000222", "Tin ngan", 0);
        // The second message counts its own parts. RESULT_ERROR_NO_SERVICE is 4, which appears as
        // the sent code.
        Phone.answer(sms.getSentIntents(), SmsManager.RESULT_ERROR_NO_SERVICE);
        assertEquals("Gửi thất bại (SentCode: 4)", screen.statusText.getText().toString());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.recyclerview);
        SmsAdapter adapter = (SmsAdapter) list.getAdapter();
        // The header plus two sends. Item 0 is the failed second send and item 1 the delivered
        // first, so the newest comes first.
        Phone.await(() -> adapter.getItemCount() == 3 && adapter.items.get(0).sendState == 2 && adapter.items.get(1).deliveryState == 1);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        ImageButton failed = list.getChildAt(1).findViewById(R.id.imgSentStatusItem);
        // Row 2 is the first send, on slot 1, so it draws the second-SIM icon.
        ImageButton sim = list.getChildAt(2).findViewById(R.id.imgSimItem), delivered = list.getChildAt(2).findViewById(R.id.imgReceiveStatusItem);
        assertEquals(R.drawable.ic_status_failed, shadowOf(failed.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_sim2, shadowOf(sim.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_status_ok, shadowOf(delivered.getDrawable()).getCreatedFromResId());

        screen.cancelButton.performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void sendsOnTheOnlySimLeftAndOpensWithNone() throws Exception {
        ShadowSubscriptionManager sims = shadowOf(Phone.app().getSystemService(SubscriptionManager.class));
        // Leaves only subscription 12 in slot 1, so the spinner's single entry at position 0 maps
        // to slot 1.
        sims.setActiveSubscriptionInfos(SubscriptionInfoBuilder.newBuilder().setId(12).setSimSlotIndex(1)
                .setDisplayName("SIM 2").setCarrierName("Mobifone").buildSubscriptionInfo());
        screen = Robolectric.buildActivity(SendSmsTestActivity.class).setup().get();
        screen.phoneInput.setText("0912");
        // Only the phone is set, so the default message text is sent.
        screen.sendButton.performClick();
        Phone.await(() -> Phone.lastSms(12) != null && screen.statusText.length() > 0);
        // The stored SIM index is the slot, 1, not the spinner position 0.
        assertEquals(1, screen.receiver.message.simIndex);

        // A null list counts as no SIMs: the toast reports zero and sending is disabled.
        sims.setActiveSubscriptionInfoList(null);
        screen = Robolectric.buildActivity(SendSmsTestActivity.class).setup().get();
        assertEquals("0 SIM đang kích hoạt", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.sendButton.isEnabled());
    }

    @Test
    public void statusFoldsEveryPartsResult() throws Exception {
        // 300 characters give at least three parts, so each code in the answer lands on its own
        // part.
        String text = "Thông báo ".repeat(30);
        ShadowSmsManager.TextMultipartParams sms = send("0912", text, 0);
        // One failed part fails the whole send. The code in brackets is -1, the value of
        // RESULT_OK, which the later parts reported.
        Phone.answer(sms.getSentIntents(), Phone.OK, SmsManager.RESULT_ERROR_GENERIC_FAILURE, Phone.OK);
        assertEquals("Gửi thất bại (SentCode: -1)", screen.statusText.getText().toString());
        Phone.answer(sms.getDeliveryIntents(), Phone.OK); // no delivery after a failed send
        assertEquals("Gửi thất bại (SentCode: -1)", screen.statusText.getText().toString());

        // Restarts with a fresh database and screen, so the next send is counted from scratch.
        open();
        sms = send("0912", text, 0);
        Phone.answer(sms.getSentIntents(), Phone.OK);
        // The first part is delivered and the rest report 0, so the send counts as not received
        // with code 0.
        Phone.answer(sms.getDeliveryIntents(), Phone.OK, 0);
        assertEquals("Đã gửi, không nhận được (ReceivedCode: 0)", screen.statusText.getText().toString());
    }
}
