/*
 * Finishes the given activity on any click, whatever view was clicked.
 */
package app.ui.listeners;

import android.app.Activity;
import android.view.View;

/** Kind 1, the only one: the test screen's cancel, which closes the screen. */
public final class ServiceStartClickListener implements View.OnClickListener {
    public final Activity activity;

    public ServiceStartClickListener(Activity activity, int kind) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.finish();
    }
}
