/*
 * Serves as one callback object for three Android and AndroidX callback interfaces, and `target`
 * means something different on each path. On the `apply` path, `kind` chooses between running
 * `target` as SQL on the given database and beginning a transaction on `target`.
 * `onActivityResult` treats `target` as a `MainActivity` and the input as a permission-result map.
 * `onChanged` treats `target` as a `LoginActivity` and the input as `WorkInfo` for a login job.
 * Neither of those two reads `kind`, and a `target` of the wrong type fails with
 * `ClassCastException` at the cast.
 */
package app.db;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.activity.result.ActivityResultCallback;
import androidx.arch.core.util.Function;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.work.WorkInfo;

import com.example.smspro.R;
import com.example.smspro.activities.LoginActivity;
import com.example.smspro.activities.MainActivity;

import java.net.HttpURLConnection;
import java.util.Map;

public final class CompositeCallback implements Function, Observer, ActivityResultCallback {

    /**
     * Read only by `apply`: 0 runs `target` as SQL, and any other value begins a transaction on
     * `target`.
     */
    public final int kind;
    public final Object target;
    public CompositeCallback(Object target, int kind){
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object apply(Object input){
        switch (this.kind){
            // Both branches return null, so callers of `apply` get only the side effect.
            case 0: {
                ((SupportSQLiteDatabase)input).execSQL((String)this.target);
                return null;
            }
            default: {
                ((RoomDatabase)this.target).beginTransaction();
                return null;
            }
        }

    }

    @Override
    public final void onActivityResult(Object o) {
        MainActivity activity = (MainActivity) this.target;
        Map<String, Boolean> item = (Map<String, Boolean>) o;
        // A single refusal shows the toast message. For example, {A=true, B=false} shows it, while
        // an empty map has no false value and takes the restart branch.
        if (item.containsValue(false)){
            activity.showMessage(activity.getString(R.string.notPermissionToast), 0);
        } else {
            // The launch intent is taken before `finish()` so the same intent can start a fresh
            // instance of the activity.
            Intent intent = activity.getIntent();
            activity.finish();
            activity.startActivity(intent);
        }
    }

    @Override
    public final void onChanged(Object value) {
        WorkInfo state = (WorkInfo) value;
        LoginActivity activity = (LoginActivity) this.target;

        // A null `WorkInfo` changes nothing on screen.
        if (state != null) {
            if (state.getState() == WorkInfo.State.SUCCEEDED) {
                activity.errorText.setText("Kết nối thành công");
                activity.errorText.setTextColor(ContextCompat.getColor(activity, android.R.color.holo_blue_dark));
                // Success stores the customer code and email in the private "login" preferences
                // under "makh" and "code". `apply()` writes them in the background.
                String customerCode = activity.customerCode;
                String code = activity.email;
                SharedPreferences.Editor editor = activity.getSharedPreferences("login", Context.MODE_PRIVATE).edit();
                editor.putString("makh", customerCode);
                editor.putString("code", code);
                editor.apply();
            } else if (state.getState() == WorkInfo.State.FAILED) {
                int rpcode;

                // A missing or non-Integer "rpcode" becomes -1. For example, 500 matches
                // `HTTP_INTERNAL_ERROR` and shows the wrong-credentials text, while 404 shows the
                // generic error text with " 404" appended.
                Object obj = state.getOutputData().getKeyValueMap().get("rpcode");
                if (obj instanceof Integer) {
                    rpcode = (Integer) obj;
                } else {
                    rpcode= -1;
                }
                switch (rpcode){
                    case -1: {
                        activity.errorText.setText("Lỗi kết nối");
                        break;
                    }
                    case HttpURLConnection.HTTP_INTERNAL_ERROR: {
                        activity.errorText.setText("Thông tin không đúng");
                        break;
                    }
                    default: {
                        activity.errorText.setText("Lỗi kết nối "+rpcode);
                        break;
                    }
                }
                activity.errorText.setTextColor(ContextCompat.getColor(activity, android.R.color.holo_red_dark));
                // The login button is re-enabled only on failure.
                activity.loginButton.setEnabled(true);
            } else if (state.getState() == WorkInfo.State.RUNNING) {
                // Only RUNNING updates the text here; states such as ENQUEUED or CANCELLED leave
                // the screen unchanged.
                activity.errorText.setText("Đang kết nối ...");
            }
        }
    }
}
