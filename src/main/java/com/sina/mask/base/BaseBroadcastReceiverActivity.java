/*
 * Makes any activity built on it close itself when a broadcast with the finish action arrives.
 * onCreate runs the base setup first and then registers an inner receiver for that one action.
 * onDestroy unregisters that receiver before the base teardown runs. The receiver calls finish on
 * the enclosing activity.
 */
package com.sina.mask.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import com.sina.sinavideo.util.Logger;

/**
 * Base Activity that finishes itself when the finish broadcast is received.
 */
public abstract class BaseBroadcastReceiverActivity extends BaseActivity {

    /**
     * Non-null from onCreate until onDestroy, which sets it back to null so the receiver is
     * unregistered at most once.
     */
    private FinishReceiver finishReceiver;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        finishReceiver = new FinishReceiver();
        IntentFilter filter = new IntentFilter("com.sina.mask.activity.broadcastreceiver.finish.action");
        // From API 33 an app-internal receiver must say it is not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(finishReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(finishReceiver, filter);
        }
    }

    @Override
    protected void onDestroy() {
        if (finishReceiver != null) {
            try {
                // unregisterReceiver throws if the receiver is not registered; the catch prints
                // the trace so teardown still reaches super.onDestroy.
                unregisterReceiver(finishReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
            finishReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * Finishes the enclosing activity when the finish action is received.
     */
    final class FinishReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            Logger.info("abc", "FinishBroadcastReceiver ===== context = "
                    + context);
            Logger.info("abc",
                    "FinishBroadcastReceiver ===== BaseBroadcastReceiverActivity.this = "
                            + BaseBroadcastReceiverActivity.this);
            // Finishes the enclosing activity instance, not the context passed to onReceive.
            BaseBroadcastReceiverActivity.this.finish();
        }

    }

}
