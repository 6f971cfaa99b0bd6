package com.prisanix.abdelhamid.kichk;

import android.app.Activity;
import android.content.Intent;

/** Starts one activity from another when run; LifecycleHelper.launch runs it. */
final class IntentLauncher implements Runnable {
    private final Activity fromActivity;
    private final Intent intent;

    IntentLauncher(Activity fromActivity, Intent intent) {
        this.fromActivity = fromActivity;
        this.intent = intent;
    }

    @Override
    public void run() {
        fromActivity.startActivity(intent);
    }
}
