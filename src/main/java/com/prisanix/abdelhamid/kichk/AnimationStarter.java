package com.prisanix.abdelhamid.kichk;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter
        implements Runnable
{
  private final Animation animation;
  /**
   * A weak reference, so a queued runnable does not keep a detached view alive.
   */
  private final WeakReference viewRef;

  public AnimationStarter(View paramView, Animation paramAnimation)
  {
    this.viewRef = new WeakReference(paramView);
    this.animation = paramAnimation;
  }

  @Override
  public final void run()
  {
    View localView = (View)this.viewRef.get();
    Animation localAnimation = this.animation;

    // Skips the animation if the view was collected or is GONE; an INVISIBLE view still animates.
    if ((localView != null) && (localAnimation != null) &&
            (localView.getVisibility() != View.GONE))
      localView.startAnimation(localAnimation);
  }
}
