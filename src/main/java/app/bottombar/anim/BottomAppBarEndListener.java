package app.bottombar.anim;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.google.android.material.bottomappbar.BottomAppBar;

/** Класс отслеживания анимации нижней панели */
public class BottomAppBarEndListener extends AnimatorListenerAdapter {
  /** Нижний контейнер приложения */
  public final BottomAppBar bottomAppBar;

  /** Отслеживание начала анимации */
  @Override
  public void onAnimationStart(Animator animation) {
    bottomAppBar.a0++;
  }

  /**
   * Отслеживание завершения анимации.
   */
  @Override
  public void onAnimationEnd(Animator animation) {    
      // T is cleared only after x has run on the bar, when the animation ends.
      BottomAppBar.x(bottomAppBar);
      bottomAppBar.T = null;
  }

  /**
   * Holds the bar whose a0 and T fields this listener changes during one animation.
   */
  public BottomAppBarEndListener(final BottomAppBar bottomAppBar) {
    this.bottomAppBar = bottomAppBar;
  }
}
