/*
 * Robolectric tests that drive the app's helper classes for Room, WorkManager, the bottom bar and
 * the snackbar the way the libraries call them, with the real SRoom database as the SQL target.
 * Database work that Room forbids on the main thread goes through offMain, which blocks on the
 * shared write pool. Bottom-bar state is read and written through Internals because those fields
 * are not public.
 */
package com.example.smspro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.database.Cursor;
import android.os.Parcel;
import android.view.Gravity;

import androidx.appcompat.widget.ActionMenuView;
import androidx.room.IMultiInstanceInvalidationCallback;
import androidx.room.IMultiInstanceInvalidationService;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;
import androidx.work.Data;
import androidx.work.WorkInfo;

import app.bottombar.anim.BottomAppBarEndListener;
import app.bottombar.anim.BottomAppBarHideListener;
import app.bottombar.anim.BottomAppBarMenuListener;
import app.bottombar.anim.MenuViewRunnable;
import app.db.CompositeCallback;
import app.db.DatabaseConfiguration;
import app.db.ExecutionTemplate;
import app.db.MultiInstanceInvalidationStub;
import app.db.QueryArgsBinder;
import app.reflect.Internals;
import app.result.Result;
import app.snackbar.HideAnimatorListener;
import app.snackbar.ShowAnimatorListener;
import app.snackbar.SnackbarDismissRunnable;

import com.example.smspro.activities.LoginActivity;
import com.example.smspro.activities.MainActivity;
import com.example.smspro.activities.SettingsActivity;
import com.example.smspro.datamodel.SRoom;
import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.snackbar.SnackbarContentLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The copies of library internals, called as their callers would. */
@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {
    SRoom room;

    @Before
    public void phone() throws Exception {
        Phone.ready();
        // The process-wide instance, the same one the app's own code uses.
        room = SRoom.getDatabase(Phone.app());
    }

    <T> T offMain(Callable<T> work) throws Exception {
        // Runs the work on the write pool and waits. Exceptions come back wrapped in
        // ExecutionException and fail the test.
        return SRoom.databaseWriteExecutor.submit(work).get();
    }

    @Test
    public void compositeCallbackServesWorkStatesPermissionsAndSql() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With kind 2 and the login screen it acts as the work observer. A null WorkInfo leaves
        // the error text empty, and RUNNING shows the connecting text.
        CompositeCallback observer = new CompositeCallback(login, 2);
        observer.onChanged(null);
        assertEquals("", login.errorText.getText().toString());
        observer.onChanged(new WorkInfo(UUID.randomUUID(), WorkInfo.State.RUNNING, Data.EMPTY, List.of(), Data.EMPTY, 0));
        assertEquals("Đang kết nối ...", login.errorText.getText().toString());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With kind 1 and the main screen it handles the permission result. Any denial shows the
        // not-granted text. When all are granted it finishes the screen and starts it again with
        // its own intent.
        new CompositeCallback(main, 1).onActivityResult(Map.of("a", true, "b", false));
        assertTrue(Phone.screen(main).contains("Ứng dụng chưa được cấp quyền!"));
        new CompositeCallback(main, 1).onActivityResult(Map.of("a", true));
        assertTrue(main.isFinishing());
        assertSame(main.getIntent(), shadowOf(main).getNextStartedActivity());

        SupportSQLiteDatabase db = room.getOpenHelper().getWritableDatabase();
        // With kind 0 and an SQL string it runs that SQL on the given database, and the new table
        // must then exist.
        new CompositeCallback("CREATE TABLE made(x)", 0).apply(db);
        try (Cursor c = db.query("SELECT name FROM sqlite_master WHERE name = 'made'")) {
            assertEquals(1, c.getCount());
        }
        // With kind 1 and the database it begins a transaction. Transactions belong to one thread,
        // so the same pool task checks it and ends it. Room rejects this on the main thread.
        assertTrue(offMain(() -> {
            new CompositeCallback(room, 1).apply(null);
            boolean inTransaction = room.inTransaction();
            room.endTransaction();
            return inTransaction;
        }));
    }

    @Test
    public void migrationIsNeededUnlessAnAllowedDowngrade() {
        // The two configurations differ only in the twelfth argument. When it is true, a downgrade
        // from 5 to 3 needs no migration, while an upgrade from 3 to 5 and even the same version 3
        // to 3 still need one.
        DatabaseConfiguration allowing = new DatabaseConfiguration(Phone.app(), "n", null, null, null, false, 1, null, null,
                null, true, true, null, null, null, null, null, null);
        assertFalse(allowing.isMigrationRequired(5, 3));
        assertTrue(allowing.isMigrationRequired(3, 5));
        assertTrue(allowing.isMigrationRequired(3, 3));
        // The null arguments come out as empty lists, not null, and with no intent hasIntent is
        // false.
        assertTrue(allowing.callbacks.isEmpty() && allowing.autoMigrationSpecs.isEmpty() && !allowing.hasIntent);
        DatabaseConfiguration strict = new DatabaseConfiguration(Phone.app(), "n", null, null, null, false, 1, null, null,
                null, true, false, null, null, null, null, null, null);
        assertTrue(strict.isMigrationRequired(5, 3));
    }

    @Test
    public void queryArgsBinderBindsEachTypeFromIndexOne() throws Exception {
        // Built from SQL alone, the binder has no arguments, so the count is 0 until the field is
        // filled.
        QueryArgsBinder query = new QueryArgsBinder("SELECT ?, ?, ?, ?, ?, ?, ?, ?, ?, ?");
        assertEquals(0, query.getArgCount());
        // getField finds only public fields, so arguments is public and can be set directly.
        java.lang.reflect.Field arguments = QueryArgsBinder.class.getField("arguments");
        arguments.setAccessible(true);
        // One value of each bindable kind: null, bytes, float, double, long, int, short, byte,
        // String and boolean.
        arguments.set(query, new Object[] {null, new byte[] {1, 2}, 1.5f, 2.5, 7L, 8, (short) 9, (byte) 10, "s", true});
        assertEquals(10, query.getArgCount());
        try (Cursor c = room.getOpenHelper().getWritableDatabase().query(query)) {
            c.moveToFirst();
            assertTrue(c.isNull(0));
            assertEquals(2, c.getBlob(1).length);
            List<String> values = new ArrayList<>();
            for (int i = 2; i < 10; i++)
                values.add(c.getString(i));
            // Numbers read back as their text, and true as 1.
            assertEquals(List.of("1.5", "2.5", "7", "8", "9", "10", "s", "1"), values);
        }
        arguments.set(query, new Object[] {"a", 'c'});
        // A Character is not a bindable kind, so binding fails on the second value. The message
        // gives the value and its one-based index.
        IllegalArgumentException refused = assertThrows(IllegalArgumentException.class,
                () -> query.bindTo(room.getOpenHelper().getWritableDatabase().compileStatement("SELECT ?, ?")));
        assertTrue(refused.getMessage().startsWith("Cannot bind c at index 2"));

        // A binder built from a database has no SQL, and binding a statement with no placeholders
        // does not fail.
        QueryArgsBinder fromDatabase = new QueryArgsBinder(room);
        fromDatabase.bindTo(room.getOpenHelper().getWritableDatabase().compileStatement("SELECT 1"));
        assertNull(fromDatabase.getSql());
    }

    @Test
    public void executionTemplateReleasesItsStatementAfterEachRun() throws Exception {
        List<SupportSQLiteStatement> used = new ArrayList<>();
        // An anonymous subclass that inserts a row from two strings and throws on null input to
        // exercise the failing path.
        ExecutionTemplate insert = new ExecutionTemplate(room) {
            @Override
            public String createQuery() {
                // The fixed zeros fill the columns that Room declares NOT NULL for the primitive
                // fields.
                return "INSERT INTO sms_message(message, phone, simIndex, subscriptionId, timestamp, sendState, deliveryState) VALUES(?, ?, 0, 0, 0, 0, 0)";
            }

            @Override
            public void doExecute(SupportSQLiteStatement statement, Object args) {
                used.add(statement);
                if (args == null)
                    throw new IllegalStateException("no values");
                statement.bindString(1, ((String[]) args)[0]);
                statement.bindString(2, ((String[]) args)[1]);
            }
        };
        // All three runs happen in one pool task. The failing middle run must still give its
        // statement back.
        offMain(() -> {
            insert.execute(new String[] {"Một", "0901"});
            assertThrows(IllegalStateException.class, () -> insert.execute(null));
            insert.execute(new String[] {"Hai", "0902"});
            return null;
        });
        // One statement is compiled and reused across all three runs, including the run after the
        // failure.
        assertSame(used.get(0), used.get(1));
        assertSame(used.get(0), used.get(2));
        // Only the two successful inserts are in the table; the failed run wrote nothing.
        try (Cursor c = room.query("SELECT message FROM sms_message ORDER BY id", null)) {
            assertEquals(2, c.getCount());
        }
    }

    /**
     * Records each call so the stub's dispatch can be checked. register returns 42 as the client
     * id.
     */
    static class InvalidationService extends MultiInstanceInvalidationStub implements IMultiInstanceInvalidationService {
        final List<String> calls = new ArrayList<>();

        @Override
        public int registerCallback(IMultiInstanceInvalidationCallback callback, String name) {
            calls.add("register " + name);
            return 42;
        }

        @Override
        public void unregisterCallback(IMultiInstanceInvalidationCallback callback, int clientId) {
            calls.add("unregister " + clientId);
        }

        @Override
        public void broadcastInvalidation(int clientId, String[] tables) {
            calls.add("broadcast " + clientId + " " + String.join(",", tables));
        }
    }

    @Test
    public void invalidationStubDispatchesItsThreeTransactions() throws Exception {
        InvalidationService service = new InvalidationService();
        IMultiInstanceInvalidationCallback.Stub callback = new IMultiInstanceInvalidationCallback.Stub() {
            @Override
            public void onInvalidation(String[] tables) {
            }
        };
        // Every transaction must start with this interface token, which the stub checks.
        String descriptor = "androidx.room.IMultiInstanceInvalidationService";
        Parcel data = Parcel.obtain(), reply = Parcel.obtain();
        // Transaction 1 is register: the token, the callback binder and the name go in.
        data.writeInterfaceToken(descriptor);
        data.writeStrongBinder(callback);
        data.writeString("smspro.db");
        data.setDataPosition(0);
        // onTransact returns true for a code it handled.
        assertTrue(service.onTransact(1, data, reply, 0));
        reply.setDataPosition(0);
        // readException consumes the no-exception header the stub writes before the client id, and
        // would throw had the stub reported an error.
        reply.readException();
        assertEquals(42, reply.readInt());

        // Transaction 2 is unregister, which reads the callback and the client id.
        data = Parcel.obtain();
        data.writeInterfaceToken(descriptor);
        data.writeStrongBinder(callback);
        data.writeInt(42);
        data.setDataPosition(0);
        assertTrue(service.onTransact(2, data, Parcel.obtain(), 0));

        // Transaction 3 is broadcast, which reads the client id and the table names and carries no
        // callback.
        data = Parcel.obtain();
        data.writeInterfaceToken(descriptor);
        data.writeInt(42);
        data.writeStringArray(new String[] {"sms_message"});
        data.setDataPosition(0);
        assertTrue(service.onTransact(3, data, Parcel.obtain(), 0));
        assertEquals(List.of("register smspro.db", "unregister 42", "broadcast 42 sms_message"), service.calls);

        Parcel wrong = Parcel.obtain();
        wrong.writeInterfaceToken("other");
        wrong.setDataPosition(0);
        // A wrong interface token makes the stub throw SecurityException rather than return false.
        assertThrows(SecurityException.class, () -> service.onTransact(3, wrong, Parcel.obtain(), 0));
    }

    @Test
    public void resultFailureEqualityAndException() {
        RuntimeException boom = new RuntimeException("boom");
        // exceptionOrNull gives the wrapped exception for a Failure and null for any other value.
        assertSame(boom, Result.exceptionOrNull(new Result.Failure(boom)));
        assertNull(Result.exceptionOrNull("value"));
        // Failures are equal when they hold the same exception instance, or both hold null. Equal
        // messages are not enough, and a Failure never equals the bare exception.
        assertEquals(new Result.Failure(boom), new Result.Failure(boom));
        assertEquals(new Result.Failure(null), new Result.Failure(null));
        assertNotEquals(new Result.Failure(boom), new Result.Failure(new RuntimeException("boom")));
        assertNotEquals(new Result.Failure(boom), boom);
        // toString wraps the exception's own toString.
        assertEquals("Failure(java.lang.RuntimeException: boom)", new Result.Failure(boom).toString());
    }

    @Test
    public void snackbarListenersFadeAndReportShownAndHidden() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The action is set so that both the message view and the action view exist for the fade.
        Snackbar bar = Snackbar.make(activity.findViewById(R.id.settings), "Tin", Snackbar.LENGTH_LONG).setAction("OK", v -> { });
        List<String> events = new ArrayList<>();
        bar.addCallback(new Snackbar.Callback() {
            @Override
            public void onShown(Snackbar sb) {
                events.add("shown");
            }

            @Override
            public void onDismissed(Snackbar sb, int event) {
                events.add("hidden " + event);
            }
        });
        SnackbarContentLayout content = (SnackbarContentLayout) ((android.view.ViewGroup) bar.getView()).getChildAt(0);
        // Show start makes message and action transparent, ready to fade in. Show end reports
        // onShown.
        new ShowAnimatorListener(bar).onAnimationStart(null);
        assertEquals(0f, content.getMessageView().getAlpha(), 0);
        assertEquals(0f, content.getActionView().getAlpha(), 0);
        new ShowAnimatorListener(bar).onAnimationEnd(null);
        // Hide start leaves the action at full opacity, to fade out from there.
        new HideAnimatorListener(bar, 2).onAnimationStart(null);
        assertEquals(1f, content.getActionView().getAlpha(), 0);
        // Hide end reports onDismissed with the event given to the listener, 2, which Snackbar
        // defines as a timeout.
        new HideAnimatorListener(bar, 2).onAnimationEnd(null);
        // The runnable dismisses the bar. After the main looper runs, the callback sees event 3,
        // the manual dismissal.
        new SnackbarDismissRunnable(bar).run();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("shown", "hidden 2", "hidden 3"), events);
    }

    @Test
    public void bottomBarListenersCountAnimationsAndApplyThePendingMenu() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // A bar that is not in any layout. Its animators are set by hand so the listeners have
        // fields to clear.
        BottomAppBar bar = new BottomAppBar(activity);
        Internals.set(bar, "modeAnimator", new ValueAnimator());
        Internals.set(bar, "menuAnimator", new ValueAnimator());
        BottomAppBarEndListener mode = new BottomAppBarEndListener(bar);
        BottomAppBarHideListener menu = new BottomAppBarHideListener(bar);
        // Each start raises animatingModeChangeCounter. Each end lowers it and clears its own
        // animator field, the mode animator for one listener and the menu animator for the other.
        mode.onAnimationStart(null);
        menu.onAnimationStart(null);
        assertEquals(2, Internals.get(bar, "animatingModeChangeCounter"));
        mode.onAnimationEnd(null);
        menu.onAnimationEnd(null);
        assertEquals(0, Internals.get(bar, "animatingModeChangeCounter"));
        assertNull(Internals.get(bar, "modeAnimator"));
        assertNull(Internals.get(bar, "menuAnimator"));

        ActionMenuView menuView = new ActionMenuView(activity);
        Internals.set(bar, "pendingMenuResId", R.menu.main);
        // A cancelled menu animation must not apply the pending menu at its end, so the resource
        // id stays set.
        BottomAppBarMenuListener cancelled = new BottomAppBarMenuListener(bar, menuView, Gravity.END, false);
        cancelled.onAnimationCancel(null);
        cancelled.onAnimationEnd(null);
        assertEquals(R.menu.main, Internals.get(bar, "pendingMenuResId"));
        // An uncancelled end applies the pending menu through the main looper and resets the id to
        // 0. The main menu has five items.
        new BottomAppBarMenuListener(bar, menuView, Gravity.END, false).onAnimationEnd(null);
        ShadowLooper.idleMainLooper();
        assertEquals(0, Internals.get(bar, "pendingMenuResId"));
        assertEquals(5, bar.getMenu().size());

        // With the fab at the end, running the runnable must move the menu view away from the
        // offset of 99 set by hand.
        bar.setFabAlignmentMode(BottomAppBar.FAB_ALIGNMENT_MODE_END);
        menuView.setTranslationX(99);
        new MenuViewRunnable(bar, menuView, Gravity.END, false).run();
        assertNotEquals(99f, menuView.getTranslationX(), 0);
    }
}
