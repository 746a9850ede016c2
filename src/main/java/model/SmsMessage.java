/*
 * Room maps each public field to a column of sms_message. The constructor sets only the text and
 * the number, so the int fields start at 0, which for both states means pending.
 */
package model;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One SMS sent by the relay service or the test screen, as the history list shows it. States:
 * -1 none, 0 pending, 1 done, 2 failed.
 */
@Entity(tableName = "sms_message")
public class SmsMessage {
    @PrimaryKey(autoGenerate = true)
    public int id;
    public String message;
    public String phone;
    /** Index of the sending SIM in the active subscription list. */
    public int simIndex;
    public int subscriptionId;
    /** When the message was sent, in milliseconds. */
    public long timestamp;
    public int sendState;
    public int deliveryState;
    /** The result codes of a failed send or delivery. */
    public String statusDetail;

    public SmsMessage(String message, String phone) {
        this.message = message;
        this.phone = phone;
    }
}
