/*
 * Handles taps on a message row. Mode 0 shows the full message text in a long toast. Any other
 * mode passes the message's status detail to the activity's `showMessage` with type 1.
 */
package app.sms.ui;

import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;

import model.SmsMessage;

public final class SmsMessageClickListener implements View.OnClickListener {
    /**
     * `SmsAdapter` passes 0 for the message text view and 1 for the failed-delivery button.
     */
    public final int mode;
    public final SmsAdapter.ItemViewHolder holder;
    public final SmsMessage item;
    public SmsMessageClickListener(@NonNull SmsAdapter.ItemViewHolder holder, @NonNull SmsMessage item, int mode){
        this.mode = mode;
        this.holder = holder;
        this.item = item;
    }
    @Override
    public final void onClick(View view) {
        switch (this.mode){
            case 0: {
                Toast.makeText(this.holder.getActivity(), this.item.message, Toast.LENGTH_LONG).show();
                break;
            }
            default: {
                holder.getActivity().showMessage(this.item.statusDetail, 1);
            }
        }
    }
}
