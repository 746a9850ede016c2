/*
 * Fetches the DAO once from the process-wide database, so every repository works on the same
 * instance.
 */
package storage;

import android.app.Application;

import com.example.smspro.datamodel.SRoom;
import com.example.smspro.datamodel.SmsDao;

/** Access to the stored messages. */
public class MessageRepository {
    public final SmsDao messageDao;

    public MessageRepository(Application application) {
        // Builds the database on first use if nothing has yet.
        messageDao = SRoom.getDatabase(application).getSmsDao();
    }
}
