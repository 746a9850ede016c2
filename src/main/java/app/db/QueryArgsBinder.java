package app.db;

import java.util.Collections;
import java.util.IdentityHashMap;

import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteProgram;
import androidx.sqlite.db.SupportSQLiteQuery;

/**
 * Implements the {@link SupportSQLiteQuery} interface and binds its arguments
 * to a statement before it is executed.
 */
public class QueryArgsBinder implements SupportSQLiteQuery {
    /**
     * Bound only when it is an Object[]: null when built from a query string, the database when
     * built from one.
     */
    public final Object arguments;
    public final Object value;

    /**
     * Creates a binder holding the given database and an empty identity set.
     *
     * @param value The database.
     */
    public QueryArgsBinder(RoomDatabase value) {
        this.value = Collections.newSetFromMap(new IdentityHashMap<>());
        this.arguments = value;
    }

    /**
     * Creates a binder with the given query and no arguments.
     *
     * @param query Sqlite query.
     */
    public QueryArgsBinder(String query) {
        this.value = query;
        this.arguments = null;
    }

    @Override
    public String getSql() {
        // A binder built from a database holds no query.
        return this.value instanceof String ? (String) this.value : null;

    }

    @Override
    public int getArgCount() {
        return arguments instanceof Object[] ? ((Object[]) arguments).length : 0;
    }

    @Override
    public void bindTo(SupportSQLiteProgram statement)  {
        // SQLite parameters are numbered from 1. i is incremented before each bind, so the first
        // argument binds at index 1.
        int i = 0;
        if (arguments instanceof Object[]) {
            for (Object arg : (Object[]) this.arguments) {
                i++;
                if (arg == null) {
                    statement.bindNull(i);
                } else if (arg instanceof byte[]) {
                    statement.bindBlob(i, (byte[]) arg);
                } else if (arg instanceof Float) {
                    // Floats are widened and bound as double, for example 1.5f binds as 1.5.
                    statement.bindDouble(i, (Float) arg);
                } else if (arg instanceof Double) {
                    statement.bindDouble(i, (Double) arg);
                } else {
                    // Long, Integer, Short and Byte are widened to long. Boolean binds as 1 or 0.
                    long val;
                    if (arg instanceof Long){
                        val = (long)arg;
                    } else if (arg instanceof Integer){
                        val = (int)arg;
                    } else if (arg instanceof Short){
                        val = (short)arg;
                    } else if (arg instanceof Byte){
                        val = (byte)arg;
                    } else if (arg instanceof String){
                        statement.bindString(i, (String)arg);
                        // The string is already bound, so continue skips the bindLong below.
                        continue;
                    } else if (arg instanceof Boolean){
                        val = (boolean)arg ? 1L : 0L;
                    } else {
                        // Any other type, such as Character, throws. The index in the message is
                        // 1-based.
                        throw new IllegalArgumentException("Cannot bind " + arg
                                + " at index " + i + " Supported types: null, byte[], float, double,"
                                + " long, int, short, byte, string");
                    }
                    statement.bindLong(i, val);
                }
            }
        }
    }
}
