package app.db;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.RoomDatabase;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.io.File;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;


/**
 * Configuration class for a {@link RoomDatabase}.
 */
public class DatabaseConfiguration {
    /**
     * The factory to use to access the database.
     */
    public final SupportSQLiteOpenHelper.Factory openHelperFactory;

    /**
     * The context to use while connecting to the database.
     */
    public final Context context;

    /**
     * The name of the database.
     */
    public final String name;

    /**
     * Collection of available migrations.
     */
    public final RoomDatabase.MigrationContainer migrationContainer;

    /**
     * Kept as given and may be null, unlike callbacks and autoMigrationSpecs.
     */
    public final List<Migration> migrations;

    public final boolean allowDestructiveMigration;

    public final int version;

    /**
     * The {@link Executor} used to run database queries.
     */
    public final Executor queryExecutor;

    /**
     * The {@link Executor} used to run database tasks.
     */
    public final Executor transactionExecutor;

    /**
     * Whether a version change requires a migration.
     */
    public final boolean requireMigration;

    /**
     * Never null; the constructor replaces null with an empty list.
     */
    public final List<Object> callbacks;

    /**
     * Never null for the same reason as callbacks.
     */
    public final List<AutoMigrationSpec> autoMigrationSpecs;

    /**
     * If true, no migration is required when downgrading.
     */
    public final boolean allowDowngrade;

    /**
     * Whether a migration intent was given.
     */
    public final boolean hasIntent;

    @SuppressLint("LambdaLast")
    public DatabaseConfiguration(@NonNull Context context,
                                 @Nullable String name,
                                 @NonNull SupportSQLiteOpenHelper.Factory openHelperFactory,
                                 @NonNull RoomDatabase.MigrationContainer migrationContainer,
                                 @Nullable List<Migration> migrations,
                                 boolean allowDestructiveMigration,
                                 int version,
                                 @NonNull Executor queryExecutor,
                                 @NonNull Executor transactionExecutor,
                                 @Nullable Intent migrationIntent,
                                 boolean requireMigration,
                                 boolean allowDowngrade, Set typeConverters, String connectionSource, @Nullable File prePackagedDatabaseFile, @Nullable Callable<InputStream> prepackagedDatabaseCallback, @Nullable List<Object> callbacks, @Nullable List<AutoMigrationSpec> autoMigrationSpecs) {

        this.openHelperFactory = openHelperFactory;
        this.context = context;
        this.name = name;
        this.migrationContainer = migrationContainer;
        this.migrations = migrations;
        this.allowDestructiveMigration = allowDestructiveMigration;
        this.version = version;
        this.queryExecutor = queryExecutor;
        this.transactionExecutor = transactionExecutor;
        // Only whether an intent was given is kept, not the intent itself.
        hasIntent = migrationIntent != null;
        this.requireMigration = requireMigration;
        this.allowDowngrade = allowDowngrade;
        // Null lists become empty lists, so callers can iterate without a null check. Non-null
        // lists are stored by reference, not copied.
        this.callbacks = callbacks == null ? Collections.emptyList() : callbacks;
        this.autoMigrationSpecs = autoMigrationSpecs == null ? Collections.emptyList() : autoMigrationSpecs;

    }

    /**
     * Returns whether a migration is required or not based on version change.
     *
     * @param fromVersion The current database version.
     * @param toVersion The new database version.
     * @return True if the given version change requires a migration, false otherwise.
     */
    public boolean isMigrationRequired(int fromVersion, int toVersion) {
        // A downgrade (fromVersion > toVersion) with allowDowngrade set never needs a migration.
        // Every other case, including equal versions, returns requireMigration. For example, 5 to
        // 3 with allowDowngrade gives false, while 3 to 5 gives requireMigration.
        final boolean downgradeNeedMigration = fromVersion > toVersion &&  allowDowngrade;
        if (downgradeNeedMigration) {
            return false;
        }
        return requireMigration;
    }
}
