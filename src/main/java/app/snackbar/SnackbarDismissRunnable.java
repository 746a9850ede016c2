package app.snackbar;

import app.reflect.Internals;

import com.google.android.material.snackbar.BaseTransientBottomBar;

public class SnackbarDismissRunnable implements Runnable {
    public final BaseTransientBottomBar snackbar;
    public SnackbarDismissRunnable(BaseTransientBottomBar snackbar){
        this.snackbar = snackbar;
    }
    @Override
    public void run() {
        // Each run reports the bar as hidden by a manual dismiss.
        Internals.call(snackbar, "onViewHidden", new Class<?>[] {int.class}, BaseTransientBottomBar.BaseCallback.DISMISS_EVENT_MANUAL);
    }

}
