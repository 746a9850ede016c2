/*
 * Runs during a Material bar's hide animation. When the animation starts, it fades the message
 * view, and the action view if it is visible, to transparent. When it ends, it calls the bar's
 * `onViewHidden` method by name through `Internals.call`, passing the stored event. The content
 * layout is fetched by the field name "contentViewCallback" through `Internals.get`.
 */
package app.snackbar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import app.reflect.Internals;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.SnackbarContentLayout;

public class HideAnimatorListener extends AnimatorListenerAdapter {
    public final BaseTransientBottomBar bar;
    /**
     * Passed as the int argument of `onViewHidden`; `SnackbarDismissRunnable` passes
     * `DISMISS_EVENT_MANUAL` to the same method.
     */
    public final int event;
    public HideAnimatorListener(BaseTransientBottomBar bar, int event) {
        this.bar = bar;
        this.event = event;
    }

    @Override
    public void onAnimationStart(Animator animator){
        // Set the view to not be visible at the end of the animation
        final int animationDuration = 180;
        // With no delay, the fade runs over the first 180 ms of the bar's hide animation.
        final int animationDelay = 0;

        SnackbarContentLayout contentLayout = ((SnackbarContentLayout) Internals.get(this.bar, "contentViewCallback"));
        contentLayout.getMessageView().setAlpha(1f);
        contentLayout.getMessageView().animate()
                .alpha(0f)
                .setDuration(animationDuration)
                .setStartDelay(animationDelay)
                .start();

        // An action view that is not visible keeps its alpha.
        if (contentLayout.getActionView().getVisibility() == View.VISIBLE) {
            contentLayout.getActionView().setAlpha(1f);
            contentLayout.getActionView().animate()
                    .alpha(0f)
                    .setDuration(animationDuration)
                    .setStartDelay(animationDelay)
                    .start();
        }
    }
    @Override
    public void onAnimationEnd(Animator animator) {
        // `Animator` also calls `onAnimationEnd` after a cancel, so the bar is reported hidden in
        // that case too.
        Internals.call(this.bar, "onViewHidden", new Class<?>[] {int.class}, this.event);
    }
}
