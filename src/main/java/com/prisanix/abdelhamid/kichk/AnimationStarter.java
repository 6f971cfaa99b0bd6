/*
 * Runnable that starts a given Animation on a View when run. It holds the view through a
 * WeakReference, so a pending run does not keep the view alive.
 */
package com.prisanix.abdelhamid.kichk;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter
        implements Runnable
{
  private final Animation animation;
  private final WeakReference viewRef;

  public AnimationStarter(View view, Animation animation)
  {
    this.viewRef = new WeakReference(view);
    this.animation = animation;
  }

  @Override
  public final void run()
  {
    View view = (View)this.viewRef.get();

    // Skips when the view was collected, the animation is null, or the view is GONE; INVISIBLE
    // views still start it.
    if ((view != null) && (this.animation != null) &&
            (view.getVisibility() != View.GONE))
      view.startAnimation(this.animation);
  }
}
