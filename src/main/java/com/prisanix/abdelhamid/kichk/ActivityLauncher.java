package com.prisanix.abdelhamid.kichk;

import android.app.Activity;
import android.content.Intent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ActivityLauncher
{
  /**
   * LifecycleHelper.reset runs before launch on both entry points, so the order must be kept.
   */
  public static void startIntent(Activity fromActivity, Intent toIntent)
  {
    LifecycleHelper.reset();
    LifecycleHelper.launch(fromActivity, new IntentLauncher(fromActivity, toIntent));
  }

  /**
   * Builds the class name from the app package plus activityPath; package "p" with path
   * "ui.Player" gives "p.ui.Player". An Activity subclass is started; any other class is
   * instantiated and its runIntent methods are called.
   */
  public static void launchActivityByName(Activity fromActivity, String activityPath, String activityName)
  {
    String fullClassName = fromActivity.getPackageName() + "." + activityPath;

    try {
      Class clz = Class.forName(fullClassName);

      if (Activity.class.isAssignableFrom(clz)) {
        Intent targetIntent = new Intent(fromActivity, clz);
        // Intent.FLAG_ACTIVITY_CLEAR_TOP
        targetIntent.addFlags(67108864);

        LifecycleHelper.reset();
        LifecycleHelper.launch(fromActivity, new IntentLauncher(fromActivity, targetIntent));
      } else {
        // Needs an accessible no-arg constructor; if it fails, the catch below swallows the error
        // and nothing runs.
        Object localObject = clz.newInstance();

        Method[] arrayOfMethod = clz.getDeclaredMethods();

        Method[] arrayOfMethod2 = arrayOfMethod; int i = arrayOfMethod2.length;
        for (int j = 0; j < i; j++)
        {
          Method localMethod = arrayOfMethod2[j];
          // Every declared method named runIntent is invoked with the activity as its only
          // argument. An exception thrown inside it is dropped.
          if ("runIntent".equals(localMethod.getName()))
            try
            {
              localMethod.invoke(localObject, new Object[] { fromActivity });
            } catch (InvocationTargetException localInvocationTargetException1) {
            }
        }
      }
    } catch (ClassNotFoundException e1) {
      // activityName is used only in this message.
      String message = "Unknown class '" + fullClassName + "' for '" + activityName + "' activity.";
    } catch (InstantiationException | IllegalAccessException e2) {
    }
  }
}
