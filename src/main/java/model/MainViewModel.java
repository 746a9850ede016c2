/*
 * Opens the message repository when the view model is built and exposes the history LiveData from
 * it.
 */
package model;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.example.smspro.datamodel.SRoom;

import java.util.List;

import storage.MessageRepository;

/** The main screen's data: the message history, newest first. */
public class MainViewModel extends AndroidViewModel {
    /**
     * Static so that deleteAll can reach it without an instance; each new view model replaces it.
     * Calling deleteAll before any view model exists throws NullPointerException on the executor
     * thread.
     */
    public static MessageRepository repository;
    public final LiveData<List<SmsMessage>> sentMessages;
    /**
     * StatusCallback has no members, so a fresh one per view model serves only as a shared
     * reference.
     */
    public final StatusCallback statusCallback = new StatusCallback();

    public MainViewModel(@NonNull Application application) {
        super(application);
        repository = new MessageRepository(application);
        // Fetched once. The LiveData keeps emitting as the table changes, so no new query is
        // needed.
        sentMessages = repository.messageDao.getAll();
    }

    /** Empties the history on the database's write executor. */
    public static void deleteAll() {
        // Runs on the write pool because Room rejects the delete on the main thread. The history
        // LiveData then emits an empty list.
        SRoom.databaseWriteExecutor.execute(() -> repository.messageDao.deleteAll());
    }
}
