/*
 * An EdgeTreatment subclass that adds five mutable public float fields and no methods of its own.
 */
package app.bottombar.anim;

import com.google.android.material.shape.EdgeTreatment;

public class BottomAppBarTransformState extends EdgeTreatment implements Cloneable {

  public float fabTranslationX;

  public float fabTranslationY;

  public float startX;

  public float startY;

  public float endY;
  
}
