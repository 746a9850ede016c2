/*
 * Holds the customer code and code as mutable fields, filled from the login preferences at
 * construction and open to the connect screen to overwrite. It also carries the telephony access
 * whose SIM list travels with the login.
 */
package device;

import android.content.Context;
import android.content.SharedPreferences;

/** The login of the relay server: the saved one until the connect screen changes it. */
public class LoginInfo {
    public final TelephonyAccess telephony;
    public String customerCode, email;

    public LoginInfo(Context context, TelephonyAccess telephony) {
        this.telephony = telephony;
        SharedPreferences login = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        // A missing key gives an empty string, so neither field is null after construction.
        customerCode = login.getString("makh", "");
        email = login.getString("code", "");
    }
}
