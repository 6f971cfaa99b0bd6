/*
 * Starts a new activity from a given one, either from a ready Intent or from a class name resolved
 * under the caller's package. The Intent path resets LifecycleHelper and then passes an
 * IntentLauncher to LifecycleHelper.launch. The name path does the same for Activity subclasses.
 * For any other class, it creates an instance and calls each declared method named runIntent with
 * the source activity.
 */
package com.prisanix.abdelhamid.kichk;

import android.app.Activity;
import android.content.Intent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ActivityLauncher
{
  /**
   * The Intent is used as given, with no flags added, unlike the named path below, which adds
   * FLAG_ACTIVITY_CLEAR_TOP.
   */
  public static void startIntent(Activity fromActivity, Intent toIntent)
  {
    LifecycleHelper.reset();
    LifecycleHelper.launch(fromActivity, new IntentLauncher(fromActivity, toIntent));
  }

  public static void launchActivityByName(Activity fromActivity, String activityPath, String activityName)
  {
    // activityPath is relative to the caller's package, e.g. package "a.b" with path "ui.Main"
    // gives "a.b.ui.Main".
    String fullClassName = fromActivity.getPackageName() + "." + activityPath;

    try {
      Class clz = Class.forName(fullClassName);

      if (Activity.class.isAssignableFrom(clz)) {
        Intent targetIntent = new Intent(fromActivity, clz);
        // With CLEAR_TOP, an instance of the target already in the task is brought forward and the
        // activities above it are finished, rather than a second copy being stacked.
        targetIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        LifecycleHelper.reset();
        LifecycleHelper.launch(fromActivity, new IntentLauncher(fromActivity, targetIntent));
      } else {
        // Needs an accessible no-argument constructor; otherwise the exception is caught below and
        // nothing is launched.
        Object instance = clz.newInstance();

        Method[] methods = clz.getDeclaredMethods();

        int count = methods.length;
        for (int i = 0; i < count; i++)
        {
          Method method = methods[i];
          // Matching is by name alone, so every declared overload called runIntent is invoked,
          // each with the activity as its single argument.
          if ("runIntent".equals(method.getName()))
            try
            {
              method.invoke(instance, new Object[] { fromActivity });
            } catch (InvocationTargetException e) {
            }
        }
      }
    } catch (ClassNotFoundException e) {
      String message = "Unknown class '" + fullClassName + "' for '" + activityName + "' activity.";
    } catch (InstantiationException | IllegalAccessException e) {
    }
  }
}
