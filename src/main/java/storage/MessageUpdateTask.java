/*
 * Runnable wrapper for one row update, to be handed to a background executor.
 */
package storage;

import model.SmsMessage;

/** Writes a message's row, off the main thread. */
public class MessageUpdateTask implements Runnable {
    public final MessageRepository repository;
    public final SmsMessage message;

    public MessageUpdateTask(MessageRepository repository, SmsMessage message) {
        this.repository = repository;
        this.message = message;
    }

    @Override
    public void run() {
        // Room matches the row by id, so a message that was never inserted, with id 0, changes
        // nothing.
        repository.messageDao.update(message);
    }
}
