/*
 * Exposes the open helper that a wrapping helper forwards its calls to.
 */
package app.db;

import androidx.sqlite.db.SupportSQLiteOpenHelper;

public interface DelegateProvider {
    SupportSQLiteOpenHelper getDelegate();
}
