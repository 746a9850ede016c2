/*
 * Pre-fills the code field from the customer code field when the code field gains focus.
 */
package app.ui.listeners;

import android.text.TextUtils;
import android.view.View;

import com.example.smspro.activities.LoginActivity;

/** When the empty code field gains focus after a customer code was typed, starts it as "<code>@". */
public final class EmailDomainFocusListener implements View.OnFocusChangeListener {
    public final LoginActivity activity;

    public EmailDomainFocusListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        String customerCode = activity.customerCodeInput.getText().toString().trim();
        // Fills only an empty field, so typed text is never overwritten, and losing focus does
        // nothing. Example: a customer code " KH07 " trims to KH07 and the field becomes KH07@.
        if (hasFocus && activity.emailInput.getText().length() == 0 && !TextUtils.isEmpty(customerCode)) {
            activity.emailInput.setText(customerCode + "@");
            // Puts the cursor after the '@', index 5 for KH07@, so typing continues the address.
            activity.emailInput.setSelection(activity.emailInput.getText().length());
        }
    }
}
