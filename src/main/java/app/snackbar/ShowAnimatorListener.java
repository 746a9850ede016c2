/*
 * Mirrors `HideAnimatorListener` for showing the bar. When the bar's animation starts, it fades
 * the message view, and the action view if it is visible, from transparent to opaque. When the
 * animation ends, it calls the bar's no-argument `onViewShown` method by name through
 * `Internals.call`.
 */
package app.snackbar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import app.reflect.Internals;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.SnackbarContentLayout;

public class ShowAnimatorListener extends AnimatorListenerAdapter {
    public final BaseTransientBottomBar bar;
    public ShowAnimatorListener(BaseTransientBottomBar bar) {
        this.bar = bar;
    }

    @Override
    public void onAnimationStart(Animator animator) {
        // Fade the message and the action in
        final int animationDuration = 180;
        // The fade starts 70 ms after the bar's animation begins and finishes at 250 ms.
        final int animationDelay = 70;

        SnackbarContentLayout contentLayout = ((SnackbarContentLayout) Internals.get(this.bar, "contentViewCallback"));
        // Alpha is forced to 0 first, so the fade starts fully transparent even if the view was
        // left visible.
        contentLayout.getMessageView().setAlpha(0f);
        contentLayout.getMessageView().animate()
                .alpha(1f)
                .setDuration(animationDuration)
                .setStartDelay(animationDelay)
                .start();

        if (contentLayout.getActionView().getVisibility() == View.VISIBLE) {
            contentLayout.getActionView().setAlpha(0f);
            contentLayout.getActionView().animate()
                    .alpha(1f)
                    .setDuration(animationDuration)
                    .setStartDelay(animationDelay)
                    .start();
        }
    }
    @Override
    public void onAnimationEnd(Animator animator) {
        // The empty parameter-type array selects the no-argument `onViewShown`.
        Internals.call(this.bar, "onViewShown", new Class<?>[0]);
    }

}
