package com.prisanix.abdelhamid.kichk;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * AdNetwork whose loading, readiness check and showing all return false without doing anything,
 * with priority 0, so it never reports a loaded or shown ad.
 */
public final class DisabledAdNetworkTwo extends AdNetwork
{
  @Override
  protected final boolean loadInto(Activity activity, View adView)
  {
    return false;
  }

  @Override
  protected final boolean isReady()
  {
    return false;
  }

  @Override
  public final boolean showInGroup(Activity activity, ViewGroup group, AdCallback callback)
  {
    return false;
  }

  @Override
  protected final int getPriority()
  {
    return 0;
  }
}
