/*
 * Wraps one call to the bar's non-public translateActionMenuView as a Runnable with its arguments
 * fixed at construction. Each run looks the method up again through Internals, so a changed name
 * or signature only fails, as IllegalStateException, when run executes.
 */
package app.bottombar.anim;

import androidx.appcompat.widget.ActionMenuView;

import app.reflect.Internals;

import com.google.android.material.bottomappbar.BottomAppBar;

/** Moves the bar's menu view to where the fab's alignment and the gravity put it. */
public class MenuViewRunnable implements Runnable {
  public final BottomAppBar bottomAppBar;
  public final ActionMenuView menuView;
  public final int gravity;
  public final boolean animate;

  public MenuViewRunnable(BottomAppBar bottomAppBar, ActionMenuView menuView, int gravity, boolean animate) {
    this.bottomAppBar = bottomAppBar;
    this.menuView = menuView;
    this.gravity = gravity;
    this.animate = animate;
  }

  @Override
  public void run() {
    // The parameter types must match the declared signature exactly, with int and boolean as
    // primitives; reflection unboxes the boxed gravity and animate on invoke.
    Internals.call(bottomAppBar, "translateActionMenuView",
        new Class<?>[] {ActionMenuView.class, int.class, boolean.class}, menuView, gravity, animate);
  }
}
