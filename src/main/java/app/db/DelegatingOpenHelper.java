/*
 * Wraps another `SupportSQLiteOpenHelper` held in the public `delegate` field. The name lookup and
 * the write-ahead-logging setting are forwarded to that helper, while `close` and both database
 * getters throw `NullPointerException` instead. `delegate` is assigned from outside after
 * construction, so it must be set before either forwarding method runs.
 */
package app.db;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

public final class DelegatingOpenHelper implements SupportSQLiteOpenHelper, DelegateProvider {
    @Override
    public final SupportSQLiteOpenHelper getDelegate() {
        return this.delegate;
    }

    @Override
    public final void close() {
        // Closing is not supported by this helper
        throw new NullPointerException();
    }

    @Override
    public final String getDatabaseName() {
        return this.delegate.getDatabaseName();
    }

    @Override
    public final SupportSQLiteDatabase getWritableDatabase() {
        // No database is available through this helper
        throw new NullPointerException();
    }

    @Override
    public final SupportSQLiteDatabase getReadableDatabase() {
        throw new NullPointerException();
    }

    @Override
    public final void setWriteAheadLoggingEnabled(boolean enabled) {
        this.delegate.setWriteAheadLoggingEnabled(enabled);
    }
    /**
     * Null until assigned; while it is null, `getDatabaseName` and `setWriteAheadLoggingEnabled`
     * throw `NullPointerException` when they dereference it.
     */
    public SupportSQLiteOpenHelper delegate;
    public DelegateDatabase database;

    public static abstract class DelegateDatabase implements SupportSQLiteDatabase {


    }
}
