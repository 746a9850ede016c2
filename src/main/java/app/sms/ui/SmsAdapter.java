/*
 * Feeds a RecyclerView list of SMS messages, with a header row at position 0 and one row per
 * message after it. Item rows show the phone number, text, a SIM icon, and send and delivery
 * status icons. Their click listeners show details through the owning `MainActivity`.
 * `setMessages` replaces the whole list and refreshes every row, including the header, which
 * switches between column labels and empty-list text.
 */
package app.sms.ui;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.example.smspro.R;
import com.example.smspro.activities.MainActivity;

import java.util.List;

import model.SmsMessage;

public class SmsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final MainActivity activity;
    /**
     * Null until `setMessages` is called. The list is held by reference, so outside changes appear
     * only after a notify call.
     */
    public List<SmsMessage> items;

    public SmsAdapter(MainActivity activity) {
        this.activity = activity;
    }

    /** Shows the given messages; the header row updates with them. */
    public void setMessages(List<SmsMessage> messages) {
        items = messages;
        // A full refresh is what rebinds the header, so it can switch between labels and empty
        // text.
        notifyDataSetChanged();
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof ItemViewHolder) {
            if (items != null && items.size() > 0) {
                ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
                // Position 0 is the header, so list index = position - 1. For example, position 3
                // shows `items.get(2)`.
                SmsMessage item = items.get(position-1);

                itemViewHolder.phoneView.setText(item.phone);
                // Tapping the phone number shows the formatted timestamp, and tapping the message
                // shows its full text in a toast.
                itemViewHolder.phoneView.setOnClickListener(new SmsStatusClickListener(itemViewHolder, item, 0));
                itemViewHolder.messageView.setText(item.message);
                itemViewHolder.messageView.setOnClickListener(new SmsMessageClickListener(itemViewHolder, item, 0));

                // `simIndex` values 0 to 5 pick SIM icons 1 to 6. Any other value, including
                // negatives, shows the multi-SIM icon.
                switch (item.simIndex) {
                    case 0:
                        itemViewHolder.simButton.setImageResource(R.drawable.ic_sim1);
                        break;
                    case 1:
                        itemViewHolder.simButton.setImageResource(R.drawable.ic_sim2);
                        break;
                    case 2:
                        itemViewHolder.simButton.setImageResource(R.drawable.ic_sim3);
                        break;
                    case 3:
                        itemViewHolder.simButton.setImageResource(R.drawable.ic_sim4);
                        break;
                    case 4:
                        itemViewHolder.simButton.setImageResource(R.drawable.ic_sim5);
                        break;
                    case 5:
                        itemViewHolder.simButton.setImageResource(R.drawable.ic_sim6);
                        break;
                    default:
                        itemViewHolder.simButton.setImageResource(R.drawable.ic_simmulti);
                }

                // -1 clears the icon by passing resource id 0. Only the failed state (2) with a
                // non-empty detail sets a click listener here, which shows statusDetail. Values
                // outside -1..2 leave the icon as it was. A recycled holder drops its old listeners.
                itemViewHolder.sentStatusButton.setOnClickListener(null);
                itemViewHolder.receiveStatusButton.setOnClickListener(null);
                switch (item.sendState) {
                    case -1:
                        itemViewHolder.sentStatusButton.setImageResource(0);
                        break;
                    case 0:
                        itemViewHolder.sentStatusButton.setImageResource(R.drawable.ic_status_sending);
                        break;
                    case 1:
                        itemViewHolder.sentStatusButton.setImageResource(R.drawable.ic_status_ok);
                        break;
                    case 2:
                        itemViewHolder.sentStatusButton.setImageResource(R.drawable.ic_status_failed);
                        if (item.statusDetail != null && !TextUtils.isEmpty(item.statusDetail)){
                            // A failed send opens the detail through `SmsStatusClickListener`,
                            // which calls `showMessage` with 0.
                            itemViewHolder.sentStatusButton.setOnClickListener(new SmsStatusClickListener(itemViewHolder, item, 1));
                        }
                }
                switch (item.deliveryState) {
                    case -1:
                        itemViewHolder.receiveStatusButton.setImageResource(0);
                        break;
                    case 0:
                        itemViewHolder.receiveStatusButton.setImageResource(R.drawable.ic_status_sending);
                        break;
                    case 1:
                        itemViewHolder.receiveStatusButton.setImageResource(R.drawable.ic_status_ok);
                        break;
                    case 2:
                        itemViewHolder.receiveStatusButton.setImageResource(R.drawable.ic_status_failed);
                        if (item.statusDetail != null && !TextUtils.isEmpty(item.statusDetail)){
                            // A failed delivery opens the detail through
                            // `SmsMessageClickListener`, which calls `showMessage` with 1.
                            itemViewHolder.receiveStatusButton.setOnClickListener(new SmsMessageClickListener(itemViewHolder, item, 1));
                        }
                }

            }
        } else if (holder instanceof HeaderViewHolder) {
            // With a null or empty list, the header hides its phone and status labels and shows
            // the empty-list text. `INVISIBLE` keeps the space those labels take in the layout.
            if (items != null && items.size() > 0) {
                HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
                headerViewHolder.phoneView.setVisibility(View.VISIBLE);
                headerViewHolder.statusView.setVisibility(View.VISIBLE);
                headerViewHolder.messageView.setText(activity.getString(R.string.headermessage));
            } else{
                HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
                headerViewHolder.phoneView.setVisibility(View.INVISIBLE);
                headerViewHolder.statusView.setVisibility(View.INVISIBLE);
                headerViewHolder.messageView.setText(activity.getString(R.string.emptylist));
            }
        }
    }

    @Override
    public int getItemCount() {
        if (items != null){
            // The header adds one row. For example, 3 messages give 4 rows, and a null list gives
            // just the header.
            return items.size() + 1;
        } else {
            return 1;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is the header and type 1 is a message row. `onCreateViewHolder` only handles
        // these two values.
        if (position == 0)
            return 0;
        return 1;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View view = LayoutInflater.from(activity).inflate(R.layout.sms_item, parent, false);
            return new ItemViewHolder(view);
        } else if (viewType == 0) {
            View view = LayoutInflater.from(activity).inflate(R.layout.header_sms_item, parent, false);
            return new HeaderViewHolder(view);
        }
        // Reached only for a view type other than 0 or 1.
        throw new RuntimeException("onCreateViewHolder has Error");
    }

    /**
     * Declared as an inner class so it can reach the adapter's activity, which the click listeners
     * get through `getActivity`.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public final TextView phoneView, messageView;
        public final ImageButton simButton, sentStatusButton, receiveStatusButton;

        public ItemViewHolder(View itemView) {
            super(itemView);
            phoneView = itemView.findViewById(R.id.tvPhoneItem);
            messageView = itemView.findViewById(R.id.tvMessageItem);
            simButton = itemView.findViewById(R.id.imgSimItem);
            sentStatusButton = itemView.findViewById(R.id.imgSentStatusItem);
            receiveStatusButton = itemView.findViewById(R.id.imgReceiveStatusItem);
        }

        MainActivity getActivity() {
            return activity;
        }
    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        public final TextView phoneView, messageView, statusView;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            phoneView = itemView.findViewById(R.id.tvPhoneItemHeader);
            messageView = itemView.findViewById(R.id.tvMessageItemHeader);
            statusView = itemView.findViewById(R.id.tvStatusItemHeader);
        }
    }



}
