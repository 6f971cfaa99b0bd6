/*
 * Keeps one static slot per ad network wrapper and forwards Activity start, resume and pause
 * events to every slot that is not null. It also picks a fallback network when an ad needs
 * replacing. All state is static, so every instance and caller shares the same slots and the same
 * fallback cursor. resetFallback sets the cursor to zero, and each tryNextFallback advances it by
 * one before scanning up to maxFallbackIndex. A chosen network is flagged as a fallback, given
 * this manager as its listener, and loaded into the ad view found in the container for its
 * priority.
 */
package com.prisanix.abdelhamid.kichk;

import android.app.Activity;
import android.view.View;

public final class AdFallbackManager implements AdFallbackListener
{
  /**
   * Wrapper slots start null. In the code here, only tryNextFallback fills one, the
   * LeadboltWrapper slot, and every lifecycle method skips null slots.
   */
  private static AdfonicWrapper adfonicWrapper;
  private static CausesWrapper causesWrapper;
  private static JumptapWrapper jumptapWrapper;
  private static MillennialWrapper millennialWrapper;
  private static DisabledAdNetworkOne disabledAdNetworkOne;
  private static YouTubeWrapper youTubeWrapper;
  private static LeadboltWrapper leadboltWrapper;
  private static AdtagWrapper adtagWrapper;
  private static DisabledAdNetworkFour disabledAdNetworkFour;
  private static AgeloWrapper ageloWrapper;
  private static DisabledAdNetworkFive disabledAdNetworkFive;
  private static StartAppWrapper startAppWrapper;
  private static DisabledAdNetworkThree disabledAdNetworkThree;
  private static DisabledAdNetworkTwo disabledAdNetworkTwo;
  private static TapsenseWrapper tapsenseWrapper;
  /**
   * Shared fallback cursor with Java's default value 0. resetFallback writes 0 and each
   * tryNextFallback first adds one, so after a reset the first scan begins at 1.
   */
  private static int currentFallbackIndex;
  /**
   * Fixed to false in the static block; tryNextFallback requires it to be true before it can
   * select a network.
   */
  private static final boolean leadboltEnabled;
  private static final boolean reservedFlag;
  /**
   * Per-network index fields; the static block gives leadboltIndex 0 and every other one -1.
   */
  private static int adfonicIndex;
  private static int causesIndex;
  private static int jumptapIndex;
  private static int millennialIndex;
  private static int disabledOneIndex;
  private static int youTubeIndex;
  private static int leadboltIndex;
  private static int adtagIndex;
  private static int disabledFourIndex;
  private static int ageloIndex;
  private static int disabledFiveIndex;
  private static int startAppIndex;
  private static int disabledThreeIndex;
  private static int disabledTwoIndex;
  private static int tapsenseIndex;
  /**
   * Per-network fallback index fields; the static block sets every one of them to -1.
   */
  private static int adfonicFallbackIndex;
  private static int causesFallbackIndex;
  private static int jumptapFallbackIndex;
  private static int millennialFallbackIndex;
  private static int disabledOneFallbackIndex;
  private static int youTubeFallbackIndex;
  private static int leadboltFallbackIndex;
  private static int adtagFallbackIndex;
  private static int disabledFourFallbackIndex;
  private static int ageloFallbackIndex;
  private static int disabledFiveFallbackIndex;
  private static int startAppFallbackIndex;
  private static int disabledThreeFallbackIndex;
  private static int disabledTwoFallbackIndex;
  private static int tapsenseFallbackIndex;
  private static boolean initialized;
  private static final int maxFallbackIndex;

  static
  {
    leadboltEnabled = false;
    reservedFlag = false;
    adfonicIndex = -1;
    causesIndex = -1;
    jumptapIndex = -1;
    millennialIndex = -1;
    disabledOneIndex = -1;
    youTubeIndex = -1;
    // Only entry set to 0 rather than -1.
    leadboltIndex = 0;
    adtagIndex = -1;
    disabledFourIndex = -1;
    ageloIndex = -1;
    disabledFiveIndex = -1;
    startAppIndex = -1;
    disabledThreeIndex = -1;
    disabledTwoIndex = -1;
    tapsenseIndex = -1;
    adfonicFallbackIndex = -1;
    causesFallbackIndex = -1;
    jumptapFallbackIndex = -1;
    millennialFallbackIndex = -1;
    disabledOneFallbackIndex = -1;
    youTubeFallbackIndex = -1;
    leadboltFallbackIndex = -1;
    adtagFallbackIndex = -1;
    disabledFourFallbackIndex = -1;
    ageloFallbackIndex = -1;
    disabledFiveFallbackIndex = -1;
    startAppFallbackIndex = -1;
    disabledThreeFallbackIndex = -1;
    disabledTwoFallbackIndex = -1;
    tapsenseFallbackIndex = -1;
    initialized = false;
    // With leadboltEnabled false this is Math.max(0, 9) = 9; with it true it is Math.max(1, 9),
    // still 9, so the bound is 9 either way.
    maxFallbackIndex = Math.max(leadboltEnabled ? 1 : 0, 9);
  }

  /**
   * Calls onStart on each non-null slot in field declaration order; a slot never assigned is
   * skipped, not treated as an error.
   */
  static void onActivityStart(Activity activity)
  {
    if (adfonicWrapper != null)
      adfonicWrapper.onStart(activity);
    if (causesWrapper != null)
      causesWrapper.onStart(activity);
    if (jumptapWrapper != null)
      jumptapWrapper.onStart(activity);
    if (millennialWrapper != null)
      millennialWrapper.onStart(activity);
    if (disabledAdNetworkOne != null)
      disabledAdNetworkOne.onStart(activity);
    if (youTubeWrapper != null)
      youTubeWrapper.onStart(activity);
    if (leadboltWrapper != null)
      leadboltWrapper.onStart(activity);
    if (adtagWrapper != null)
      adtagWrapper.onStart(activity);
    if (disabledAdNetworkFour != null)
      disabledAdNetworkFour.onStart(activity);
    if (ageloWrapper != null)
      ageloWrapper.onStart(activity);
    if (disabledAdNetworkFive != null)
      disabledAdNetworkFive.onStart(activity);
    if (startAppWrapper != null)
      startAppWrapper.onStart(activity);
    if (disabledAdNetworkThree != null)
      disabledAdNetworkThree.onStart(activity);
    if (disabledAdNetworkTwo != null)
      disabledAdNetworkTwo.onStart(activity);
    if (tapsenseWrapper != null)
      tapsenseWrapper.onStart(activity);
  }

  static void checkNetworkSlotsA() {
    if (adfonicWrapper != null) {
      AdfonicWrapper localAdfonicWrapper = adfonicWrapper;
    }
    if (causesWrapper != null) {
      CausesWrapper localCausesWrapper = causesWrapper;
    }
    if (jumptapWrapper != null) {
      JumptapWrapper localJumptapWrapper = jumptapWrapper;
    }
    if (millennialWrapper != null) {
      MillennialWrapper localMillennialWrapper = millennialWrapper;
    }
    if (disabledAdNetworkOne != null) {
      DisabledAdNetworkOne localSmaatoWrapper = disabledAdNetworkOne;
    }
    if (youTubeWrapper != null) {
      YouTubeWrapper localYouTubeWrapper = youTubeWrapper;
    }
    if (leadboltWrapper != null) {
      LeadboltWrapper localLeadboltWrapper = leadboltWrapper;
    }
    if (adtagWrapper != null) {
      AdtagWrapper localAdtagWrapper = adtagWrapper;
    }
    if (disabledAdNetworkFour != null) {
      DisabledAdNetworkFour localSupersonicAdsWrapper = disabledAdNetworkFour;
    }
    if (ageloWrapper != null) {
      AgeloWrapper localAgeloWrapper = ageloWrapper;
    }
    if (disabledAdNetworkFive != null) {
      DisabledAdNetworkFive localDisabledAdNetworkFive = disabledAdNetworkFive;
    }
    if (startAppWrapper != null) {
      StartAppWrapper localStartAppWrapper = startAppWrapper;
    }
    if (disabledAdNetworkThree != null) {
      DisabledAdNetworkThree localDisabledAdNetworkThree = disabledAdNetworkThree;
    }
    if (disabledAdNetworkTwo != null) {
      DisabledAdNetworkTwo localDisabledAdNetworkTwo = disabledAdNetworkTwo;
    }
    if (tapsenseWrapper != null)
    {
      TapsenseWrapper localTapsenseWrapper = tapsenseWrapper;
    }
  }

  /**
   * Same fan-out as onActivityStart, calling onResume on each non-null slot in the same order.
   */
  static void onActivityResume(Activity activity)
  {
    if (adfonicWrapper != null)
      adfonicWrapper.onResume(activity);
    if (causesWrapper != null)
      causesWrapper.onResume(activity);
    if (jumptapWrapper != null)
      jumptapWrapper.onResume(activity);
    if (millennialWrapper != null)
      millennialWrapper.onResume(activity);
    if (disabledAdNetworkOne != null)
      disabledAdNetworkOne.onResume(activity);
    if (youTubeWrapper != null)
      youTubeWrapper.onResume(activity);
    if (leadboltWrapper != null)
      leadboltWrapper.onResume(activity);
    if (adtagWrapper != null)
      adtagWrapper.onResume(activity);
    if (disabledAdNetworkFour != null)
      disabledAdNetworkFour.onResume(activity);
    if (ageloWrapper != null)
      ageloWrapper.onResume(activity);
    if (disabledAdNetworkFive != null)
      disabledAdNetworkFive.onResume(activity);
    if (startAppWrapper != null)
      startAppWrapper.onResume(activity);
    if (disabledAdNetworkThree != null)
      disabledAdNetworkThree.onResume(activity);
    if (disabledAdNetworkTwo != null)
      disabledAdNetworkTwo.onResume(activity);
    if (tapsenseWrapper != null)
      tapsenseWrapper.onResume(activity);
  }

  static void checkNetworkSlotsB()
  {
    if (adfonicWrapper != null)
    {
      AdfonicWrapper localAdfonicWrapper = adfonicWrapper;
    }
    if (causesWrapper != null)
    {
      CausesWrapper localCausesWrapper = causesWrapper;
    }
    if (jumptapWrapper != null)
    {
      JumptapWrapper localJumptapWrapper = jumptapWrapper;
    }
    if (millennialWrapper != null)
    {
      MillennialWrapper localMillennialWrapper = millennialWrapper;
    }
    if (disabledAdNetworkOne != null)
    {
      DisabledAdNetworkOne localSmaatoWrapper = disabledAdNetworkOne;
    }
    if (youTubeWrapper != null)
    {
      YouTubeWrapper localYouTubeWrapper = youTubeWrapper;
    }
    if (leadboltWrapper != null)
    {
      LeadboltWrapper localLeadboltWrapper = leadboltWrapper;
    }
    if (adtagWrapper != null)
    {
      AdtagWrapper localAdtagWrapper = adtagWrapper;
    }
    if (disabledAdNetworkFour != null)
    {
      DisabledAdNetworkFour localSupersonicAdsWrapper = disabledAdNetworkFour;
    }
    if (ageloWrapper != null)
    {
      AgeloWrapper localAgeloWrapper = ageloWrapper;
    }
    if (disabledAdNetworkFive != null)
    {
      DisabledAdNetworkFive localDisabledAdNetworkFive = disabledAdNetworkFive;
    }
    if (startAppWrapper != null)
    {
      StartAppWrapper localStartAppWrapper = startAppWrapper;
    }
    if (disabledAdNetworkThree != null)
    {
      DisabledAdNetworkThree localDisabledAdNetworkThree = disabledAdNetworkThree;
    }
    if (disabledAdNetworkTwo != null)
    {
      DisabledAdNetworkTwo localDisabledAdNetworkTwo = disabledAdNetworkTwo;
    }
    if (tapsenseWrapper != null)
    {
      TapsenseWrapper localTapsenseWrapper = tapsenseWrapper;
    }
  }

  /**
   * Mirrors onActivityResume for onPause. The three lifecycle methods list the same slots in the
   * same order, so a new network slot belongs in all three.
   */
  static void onActivityPause(Activity activity)
  {
    if (adfonicWrapper != null)
      adfonicWrapper.onPause(activity);
    if (causesWrapper != null)
      causesWrapper.onPause(activity);
    if (jumptapWrapper != null)
      jumptapWrapper.onPause(activity);
    if (millennialWrapper != null)
      millennialWrapper.onPause(activity);
    if (disabledAdNetworkOne != null)
      disabledAdNetworkOne.onPause(activity);
    if (youTubeWrapper != null)
      youTubeWrapper.onPause(activity);
    if (leadboltWrapper != null)
      leadboltWrapper.onPause(activity);
    if (adtagWrapper != null)
      adtagWrapper.onPause(activity);
    if (disabledAdNetworkFour != null)
      disabledAdNetworkFour.onPause(activity);
    if (ageloWrapper != null)
      ageloWrapper.onPause(activity);
    if (disabledAdNetworkFive != null)
      disabledAdNetworkFive.onPause(activity);
    if (startAppWrapper != null)
      startAppWrapper.onPause(activity);
    if (disabledAdNetworkThree != null)
      disabledAdNetworkThree.onPause(activity);
    if (disabledAdNetworkTwo != null)
      disabledAdNetworkTwo.onPause(activity);
    if (tapsenseWrapper != null)
      tapsenseWrapper.onPause(activity);
  }

  static void releaseSlots() {
  }

  /**
   * Rewinds the shared cursor so the next tryNextFallback scans from 1 again; because the cursor
   * is static, a reset through any instance affects them all.
   */
  @Override
  public final void resetFallback()
  {
    currentFallbackIndex = 0;
  }

  /**
   * Does nothing when adContainer is null, leaving the cursor unchanged; otherwise the cursor
   * advances even if no network is found.
   */
  @Override
  public final void tryNextFallback(Activity activity, View adContainer)
  {
    if (adContainer != null)
    {
      // The cursor is bumped before the scan, e.g. from 0 to 1, so consecutive calls start one
      // index further along and never rescan the same start.
      int i = 1 + currentFallbackIndex;
      currentFallbackIndex = i;

      AdNetwork network = null;
      // LeadBolt is the only network that can be picked as a fallback
      for (int j = i; j <= maxFallbackIndex; j++)
        if ((leadboltEnabled) && (j == -1)) {
          currentFallbackIndex = j;
          if (leadboltWrapper == null)
            leadboltWrapper = new LeadboltWrapper();
          network = leadboltWrapper;
          break;
        }

      if (network != null)
      {
        // Registering this manager as the network's fallbackListener and setting isFallback happen
        // before loading, so both are in place when loadInto runs.
        network.fallbackListener = this;

        network.isFallback = true;
      }
      if (network != null)
      {
        // The target view is looked up inside the container by the network's getPriority value; if
        // none is found, nothing is loaded, though the cursor has still moved.
        View adView = AdViewLocator.findAdView(adContainer, network.getPriority());
        if (adView != null)
          network.loadInto(activity, adView);
      }
    }
  }
}
