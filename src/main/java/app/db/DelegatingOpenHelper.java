package app.db;

import sqlite.Database;
import sqlite.OpenHelper;

/**
 * Passes the database name and the write-ahead-logging setting through to delegate. delegate must
 * be set before those calls, or they throw NullPointerException.
 */
public final class DelegatingOpenHelper implements OpenHelper, DelegateProvider {
    @Override
    public final OpenHelper getDelegate() {
        // Returns the field as is, so it is null until delegate is assigned.
        OpenHelper delegate = this.delegate;
        return delegate;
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
    public final Database getWritableDatabase() {
        // No database is available through this helper
        throw new NullPointerException();
    }

    @Override
    public final void setWriteAheadLoggingEnabled(boolean enabled) {
        this.delegate.setWriteAheadLoggingEnabled(enabled);
    }
    public OpenHelper delegate;
    public DelegateDatabase database;

    public static final class DelegateDatabase implements Database {


    }
}
