/*
 * Room generates the implementation of these declarations against the sms_message table.
 */
package com.example.smspro.datamodel;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

import model.SmsMessage;

@Dao
public interface SmsDao {
    /** Returns the new row's id. */
    @Insert
    long insert(SmsMessage message);

    @Update
    void update(SmsMessage message);

    /**
     * Room runs this query off the main thread and emits the whole list again, highest id first,
     * after each write to the table.
     */
    @Query("SELECT * FROM sms_message ORDER BY id DESC")
    LiveData<List<SmsMessage>> getAll();

    /**
     * A blocking write, so callers must run it off the main thread, as MainViewModel.deleteAll
     * does.
     */
    @Query("DELETE FROM sms_message")
    void deleteAll();
}
