package app.db;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * Executes a statement obtained from {@link SharedSQLiteStatement}, binding the arguments
 * through {@link #doExecute} first.
 */
public abstract class ExecutionTemplate extends SharedSQLiteStatement{
    public ExecutionTemplate(RoomDatabase database) {
        super(database);
    }

    /**
     * 1. Gets the shared statement
     * 2. Calls {@link #doExecute} and executes the statement
     * 3. Releases the statement
     * @param args The arguments to bind the parameters in this SQL statement.
     */
    public void execute(Object args) {
        // acquire() may hand back the shared statement, which stays marked in use until release().
        SupportSQLiteStatement statement = acquire();
        try {
            doExecute(statement, args);
            statement.execute();
        } catch (Throwable e) {
            // On any failure the statement is released before rethrowing, so the shared statement
            // is not left marked in use.
            release(statement);
            throw e;
        }
        // After a successful run, release() makes the shared statement available to the next
        // acquire().
        release(statement);
    }

    /**
     * Binds the arguments to the statement before it is executed.
     * @param statement The statement containing the SQL query with bind arguments.
     * @param args The arguments to bind the parameters in this SQL statement.
     */
    public abstract void doExecute(SupportSQLiteStatement statement, Object args);

}
