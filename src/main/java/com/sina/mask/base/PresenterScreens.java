package com.sina.mask.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.LinearLayout;

import com.sina.mask.presenter.Presenter;
import com.sina.mask.view.TitleBar;

/**
 * The presenter-based screen setup that BaseActivity and BaseFragmentActivity share: the title bar
 * above the layout, and the receiver of the presenter's results.
 */
final class PresenterScreens {

    /** The broadcast hooks of a presenter-based screen. */
    interface Hooks {
        void registerFilter(IntentFilter filter);

        void onReceive(Context context, Intent intent);

        void onOtherBroadcast(Context context, Intent intent);
    }

    private PresenterScreens() {
    }

    /** Sets the title bar and the inflated layout under it as the content; returns the layout. */
    static View setContent(Activity activity, TitleBar titleBar, int layoutId) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(titleBar);
        View content = activity.getLayoutInflater().inflate(layoutId, root, false);
        root.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
        activity.setContentView(root);
        return content;
    }

    /**
     * Registers a local receiver: the presenter's own action goes to onReceive, the actions of
     * registerFilter to onOtherBroadcast.
     */
    static BroadcastReceiver register(Activity activity, final Presenter presenter, final Hooks hooks) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (presenter != null && presenter.getAction().equals(intent.getAction())) {
                    hooks.onReceive(context, intent);
                } else {
                    hooks.onOtherBroadcast(context, intent);
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        if (presenter != null) {
            filter.addAction(presenter.getAction());
        }
        hooks.registerFilter(filter);
        LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, filter);
        return receiver;
    }
}
