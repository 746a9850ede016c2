package app.snackbar;

public class SnackbarDismissRunnable implements Runnable {
    public final com.google.android.material.snackbar.e_2 snackbar;
    public SnackbarDismissRunnable(com.google.android.material.snackbar.e_2 snackbar){
        this.snackbar = snackbar;
    }
    @Override
    public void run() {
        // Each run reports the bar as hidden with event code 3.
        snackbar.a.onViewHidden(3);
    }

}
