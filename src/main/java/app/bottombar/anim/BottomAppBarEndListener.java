package app.bottombar.anim;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import app.reflect.Internals;

import com.google.android.material.bottomappbar.BottomAppBar;

/** Класс отслеживания анимации нижней панели */
public class BottomAppBarEndListener extends AnimatorListenerAdapter {
  /** Нижний контейнер приложения */
  public final BottomAppBar bottomAppBar;

  /** Отслеживание начала анимации */
  @Override
  public void onAnimationStart(Animator animation) {
    Internals.set(bottomAppBar, "animatingModeChangeCounter", (int) Internals.get(bottomAppBar, "animatingModeChangeCounter") + 1);
  }

  /**
   * Отслеживание завершения анимации.
   */
  @Override
  public void onAnimationEnd(Animator animation) {    
      // modeAnimator is cleared only after dispatchAnimationEnd has run on the bar, when the animation ends.
      Internals.call(bottomAppBar, "dispatchAnimationEnd", new Class<?>[0]);
      Internals.set(bottomAppBar, "modeAnimator", null);
  }

  /**
   * Holds the bar whose animatingModeChangeCounter and modeAnimator fields this listener changes during one animation.
   */
  public BottomAppBarEndListener(final BottomAppBar bottomAppBar) {
    this.bottomAppBar = bottomAppBar;
  }
}
