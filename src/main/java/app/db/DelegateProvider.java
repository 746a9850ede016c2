package app.db;

import sqlite.OpenHelper;

/**
 * Exposes the wrapped helper. DelegatingOpenHelper may return null before its delegate is
 * assigned.
 */
public interface DelegateProvider {
    OpenHelper getDelegate();
}
