/*
 * One click listener serves two screens, chosen by kind. Any kind other than 0 takes the thread
 * branch, and target must be of the matching type or the cast throws ClassCastException on click.
 */
package app.ui.listeners;

import android.app.Activity;
import android.view.View;

import androidx.work.WorkManager;

/**
 * Kind 0: the connect screen's cancel, which cancels the connect work and closes the screen.
 * Kind 1: the test screen's send, which runs the screen (a Runnable) on a new thread.
 */
public final class ButtonClickListener implements View.OnClickListener {
    public final Object target;
    public final int kind;

    public ButtonClickListener(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        if (kind == 0) {
            Activity activity = (Activity) target;
            // The tag must match the one the connect work was enqueued under. Cancelling before
            // finish stops pending work from outliving the screen.
            WorkManager.getInstance(activity).cancelAllWorkByTag("LoginActivity");
            activity.finish();
        } else {
            // A fresh thread is started per click, so repeated clicks run the same Runnable
            // concurrently.
            new Thread((Runnable) target).start();
        }
    }
}
