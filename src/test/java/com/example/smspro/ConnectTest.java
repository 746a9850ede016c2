/*
 * Robolectric tests of the connect screen and of the connect at launch. Each test first calls
 * Phone.ready and gets a relay server from Phone.relay. Work runs asynchronously, so results are
 * waited for with Phone.await rather than read at once. The tests cover the saved login and
 * service start after a 200 answer, the error texts for a wrong login, a 404 and no server, each
 * field check, cancel, the guide link, the code fill, and the SIM list saved at launch.
 */
package com.example.smspro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.example.smspro.activities.LoginActivity;
import com.example.smspro.activities.MainActivity;
import com.example.smspro.service.SendSmsService;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import relay.RelayServer;

/** The connect screen against the relay stand-in, and the connect at launch. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    RelayServer relay;

    @Before
    public void phone() throws Exception {
        Phone.ready();
        // The login given here is the one the tests treat as right; KH02 with KH02@shop gets the
        // wrong-login answer.
        relay = Phone.relay("KH01\tKH01@shop");
    }

    /**
     * Builds a fresh screen through the full lifecycle, fills both fields and clicks connect. It
     * returns at once, before any work finishes.
     */
    LoginActivity login(String customerCode, String code) {
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        screen.customerCodeInput.setText(customerCode);
        screen.emailInput.setText(code);
        screen.loginButton.performClick();
        return screen;
    }

    SharedPreferences saved() {
        return Phone.app().getSharedPreferences("login", Context.MODE_PRIVATE);
    }

    @Test
    public void rightLoginConnectsSavesAndStartsTheRelayService() throws Exception {
        LoginActivity screen = login("KH01", "KH01@shop");
        // Straight after the click, before any answer, connect is disabled and cancel is shown.
        assertFalse(screen.loginButton.isEnabled());
        assertEquals(View.VISIBLE, screen.cancelButton.getVisibility());
        // Success shows in blue only after the work has succeeded.
        Phone.await(() -> screen.errorText.getText().toString().equals("Kết nối thành công"));
        assertEquals(screen.getColor(android.R.color.holo_blue_dark), screen.errorText.getCurrentTextColor());
        // Robolectric records started services. The next one must be the relay service with the
        // login and the two SIMs Phone set up.
        Intent service = shadowOf(Phone.app()).getNextStartedService();
        assertEquals(SendSmsService.class.getName(), service.getComponent().getClassName());
        assertEquals("KH01", service.getStringExtra("makh_inputKey"));
        assertEquals("KH01@shop", service.getStringExtra("code_inputKey"));
        assertEquals(2, service.getParcelableArrayListExtra("subinfolist_inputKey").size());
        // The login is saved asynchronously, so the test waits for it before checking the customer
        // code.
        Phone.await(() -> "KH01@shop".equals(saved().getString("code", null)));
        assertEquals("KH01", saved().getString("makh", null));

        // the next visit shows the saved login
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A fresh screen must read the saved login back into both fields.
        assertEquals("KH01", again.customerCodeInput.getText().toString());
        assertEquals("KH01@shop", again.emailInput.getText().toString());
    }

    @Test
    public void wrongLoginOtherCodeAndNoServerShowTheirErrors() throws Exception {
        // A wrong login gives red error text, enables the button again and starts no service.
        LoginActivity wrong = login("KH02", "KH02@shop");
        Phone.await(() -> wrong.errorText.getText().toString().equals("Thông tin không đúng"));
        assertEquals(wrong.getColor(android.R.color.holo_red_dark), wrong.errorText.getCurrentTextColor());
        assertTrue(wrong.loginButton.isEnabled());
        assertNull(shadowOf(Phone.app()).getNextStartedService());

        Phone.relay("KH01\tKH01@shop");
        // The server preference is read when the check address is built. commit finishes the write
        // before the next connect, and the unserved path makes the answer 404, shown with its
        // code.
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit()
                .putString("server", relay.address() + "/missing").commit();
        LoginActivity notFound = login("KH01", "KH01@shop");
        Phone.await(() -> notFound.errorText.getText().toString().equals("Lỗi kết nối 404"));

        // With the relay stopped the connection fails, so the error text carries no code.
        relay.stop();
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit()
                .putString("server", relay.address()).commit();
        LoginActivity noServer = login("KH01", "KH01@shop");
        Phone.await(() -> noServer.errorText.getText().toString().equals("Lỗi kết nối"));
    }

    @Test
    public void eachCheckFailsOnItsOwnField() {
        // Each call makes a new screen, and only the field whose check fails gets the error. The
        // checks are an empty customer code, an empty code, a code without '@', and a code that
        // does not match the customer code, as KH99@shop against KH01.
        LoginActivity screen = login("", "a@b");
        assertEquals("Nhập", screen.customerCodeInput.getError().toString());
        screen = login("KH01", "");
        assertEquals("Nhập", screen.emailInput.getError().toString());
        screen = login("KH01", "KH01.shop");
        assertEquals("Định dạng *@*", screen.emailInput.getError().toString());
        screen = login("KH01", "KH99@shop");
        assertEquals("Không khớp", screen.emailInput.getError().toString());
        // A failed check leaves the button enabled, so no connect was started.
        assertTrue(screen.loginButton.isEnabled());
    }

    @Test
    public void cancelGuideAndCodeFill() throws Exception {
        Phone.network(false); // the connect waits for a network
        LoginActivity screen = login("KH01", "KH01@shop");
        // Cancel must finish the screen and leave the only LoginActivity-tagged work CANCELLED,
        // not SUCCEEDED or FAILED.
        screen.cancelButton.performClick();
        assertTrue(screen.isFinishing());
        Phone.await(() -> workStates("LoginActivity").equals(List.of(WorkInfo.State.CANCELLED)));

        screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Called directly with a null view. The screen must start an activity for the guide
        // address.
        screen.huongDanKetNoi(null);
        assertEquals("https://smsvendor.example/connect-guide.html", shadowOf(screen).getNextStartedActivity().getDataString());

        screen.emailInput.setText("");
        screen.customerCodeInput.setText("KH07");
        // Calls the listener directly as a focus gain. KH07 must give KH07@ with the cursor at 5.
        screen.emailInput.getOnFocusChangeListener().onFocusChange(screen.emailInput, true);
        assertEquals("KH07@", screen.emailInput.getText().toString());
        assertEquals(5, screen.emailInput.getSelectionStart());
    }

    /**
     * Blocks on the query's future and turns any failure into an AssertionError, so the test fails
     * instead of going on.
     */
    static List<WorkInfo.State> workStates(String tag) {
        try {
            return WorkManager.getInstance(Phone.app()).getWorkInfosByTag(tag).get().stream().map(WorkInfo::getState).toList();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void launchWithSavedLoginStoresSimsAndConnects() throws Exception {
        // With no saved login the launch enqueues no MainActivity-tagged work, yet it still saves
        // the SIM list, which holds the second SIM's name.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(workStates("MainActivity").isEmpty());
        SharedPreferences sims = Phone.app().getSharedPreferences("LASTSIMINFO", Context.MODE_PRIVATE);
        Phone.await(() -> sims.getString("SIMINFO", "").contains("SIM 2"));

        // After a login is saved and the phone drops to one SIM, the next launch must replace the
        // stored list and its connect must succeed with one SIM in the service extras.
        saved().edit().putString("makh", "KH01").putString("code", "KH01@shop").commit();
        Phone.sims(1);
        Robolectric.buildActivity(MainActivity.class).setup();
        Phone.await(() -> !sims.getString("SIMINFO", "").contains("SIM 2"));
        Phone.await(() -> workStates("MainActivity").equals(List.of(WorkInfo.State.SUCCEEDED)));
        Intent service = shadowOf(Phone.app()).getNextStartedService();
        assertEquals("KH01", service.getStringExtra("makh_inputKey"));
        assertEquals(1, service.getParcelableArrayListExtra("subinfolist_inputKey").size());
    }
}
