/*
 * Handles taps on a message row. Mode 0 formats the message timestamp and shows it through the
 * activity's `showMessage` with type -1. Any other mode shows the status detail with type 0.
 */
package app.sms.ui;

import android.view.View;

import androidx.annotation.NonNull;

import java.text.SimpleDateFormat;

import model.SmsMessage;

public final class SmsStatusClickListener implements View.OnClickListener {
    public final int mode;
    public final SmsAdapter.ItemViewHolder holder;
    public final SmsMessage item;
    public SmsStatusClickListener(@NonNull SmsAdapter.ItemViewHolder holder, @NonNull SmsMessage item, int mode){
        this.mode = mode;
        this.holder = holder;
        this.item = item;
    }
    @Override
    public final void onClick(View view) {
        switch (this.mode){
            case 0: {
                // With no pattern, the formatter uses the default locale's pattern.
                // `DateFormat.format(Object)` accepts a Date or a Number of milliseconds and
                // throws `IllegalArgumentException` for anything else.
                SimpleDateFormat dateFormat = new SimpleDateFormat();
                holder.getActivity().showMessage(dateFormat.format(this.item.timestamp), -1);
                break;
            }
            default: {
                holder.getActivity().showMessage(this.item.statusDetail, 0);
                break;
            }
        }
    }
}
