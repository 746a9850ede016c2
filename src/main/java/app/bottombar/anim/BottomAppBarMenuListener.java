package app.bottombar.anim;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import androidx.appcompat.widget.ActionMenuView;

import app.reflect.Internals;

import com.google.android.material.bottomappbar.BottomAppBar;

/**
 * When a menu animation ends without cancel, applies any pending menu id in pendingMenuResId, then updates the
 * menu view.
 */
public class BottomAppBarMenuListener extends AnimatorListenerAdapter {

  /** Флаг отмены анимации */
  public boolean cancelled;

  /** Размещение кнопки */
  public final int gravity;
  /** Флаг анимации кнопки */
  public final boolean animate;
  /** Нижний контейнер приложения */
  public final BottomAppBar bottomAppBar;
  /** Контейнер меню */
  public final ActionMenuView menuView;

  public BottomAppBarMenuListener(final BottomAppBar bottomAppBar, final ActionMenuView actionMenuView,
      final int gravity, final boolean animate) {
    this.bottomAppBar = bottomAppBar;
    this.menuView = actionMenuView;
    this.gravity = gravity;
    this.animate = animate;
  }

  /**
   * Отмена анимации.
   */
  @Override
  public void onAnimationCancel(Animator animator) {
    // Android still calls onAnimationEnd after a cancel; this flag makes that call return early.
    cancelled = true;
  }

  @Override
  public void onAnimationEnd(Animator animation) {
    if (cancelled)
      return;
    int pendingMenu = (int) Internals.get(bottomAppBar, "pendingMenuResId");
    boolean shouldAnimateReplacement =
        pendingMenu != 0;
    if (shouldAnimateReplacement) {
      // pendingMenuResId is reset before replaceMenu runs, so a later end does not apply the same pending menu again.
      Internals.set(bottomAppBar, "pendingMenuResId", 0);
      bottomAppBar.getMenu().clear();
      bottomAppBar.replaceMenu(pendingMenu);
    }
    MenuViewRunnable runnable = new MenuViewRunnable(
    bottomAppBar,
            menuView,
            gravity,
            animate
        );
    // после замены меню обновление откладывается до следующего кадра
    if (shouldAnimateReplacement)
      menuView.post(runnable);
    else
      runnable.run();
  }
}
