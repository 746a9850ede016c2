/*
 * Declares a Room database with the single sms_message table and hands out one lazily built
 * instance through double-checked locking. The volatile field makes the fully built instance
 * visible to threads that skip the lock.
 */
package com.example.smspro.datamodel;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import model.SmsMessage;

/** The app's message database, one per process. */
@Database(entities = {SmsMessage.class}, version = 1, exportSchema = false)
public abstract class SRoom extends RoomDatabase {
    // Two threads shared by every caller that writes off the main thread. Room rejects queries on
    // the main thread by default.
    public static final ExecutorService databaseWriteExecutor = Executors.newFixedThreadPool(2);
    private static volatile SRoom instance;

    public abstract SmsDao getSmsDao();

    public static SRoom getDatabase(Context context) {
        if (instance == null) {
            synchronized (SRoom.class) {
                // A second check inside the lock makes two threads racing past the first check
                // build only one database. The application context keeps the database from holding
                // an activity.
                if (instance == null)
                    instance = Room.databaseBuilder(context.getApplicationContext(), SRoom.class, "smspro.db").build();
            }
        }
        return instance;
    }
}
