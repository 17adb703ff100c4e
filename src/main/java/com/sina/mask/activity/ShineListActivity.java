/*
 * Hosts a ShineListFragment for one category, read from intent extras, together with a floating
 * shine button that, after a login check, opens a photo dialog leading to ShinePublishActivity.
 * Once enableScrollHide has been called, dispatchTouchEvent watches vertical drags anywhere on
 * screen and slides the button away by its own height as the finger moves up, bringing it back as
 * the finger moves down, then snaps to the nearer end on release. The fields state, offsetY and
 * lastY carry that drag from one touch event to the next, and shineHeight is only filled once the
 * button has been laid out.
 */
package com.sina.mask.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.nineoldandroids.view.ViewHelper;
import com.sina.mask.R;
import com.sina.mask.helper.PhotoHelper;
import com.sina.mask.helper.LoginHelper;
import com.sina.mask.fragment.ShineListFragment;
import com.sina.mask.presenter.Presenter;
import com.sina.sinavideo.core.activity.input.ActivityInput;

public class ShineListActivity extends BaseShareFragmentActivity implements View.OnClickListener {
    private static final String INTENT_DATA_CATE_ID = "intent_data_cate_id";
    private static final String INTENT_DATA_CATE_NAME = "intent_data_cate_name";

    /**
     * Drag state: 2 means the button is fully shown (offset 0), 1 fully slid away (offset
     * shineHeight, or hidden on older platforms), 0 somewhere between.
     */
    int state = 2;
    /**
     * Y of the previous touch event; each move adds the travel since this point to offsetY.
     */
    private int lastY;
    /**
     * Current upward displacement of the button, clamped to 0..shineHeight (or 0..touchSlop on
     * older platforms).
     */
    private int offsetY;

    /**
     * Used only on platforms without translation support, as the upward travel at which the button
     * is hidden.
     */
    private int touchSlop;
    private View shineView;
    private int shineHeight;

    private ShineListFragment listFragment;
    private String cateId;
    private String cateName;

    /**
     * 是否启用scroll滚动时的隐藏事件
     */
    private boolean scrollEnabled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // cateId and cateName are set before super.onCreate, so they already hold values if the
        // base class builds the view during it; findView reads cateName for the title.
        Intent intent = getIntent();
        if (intent != null) {
            cateId = intent.getStringExtra(INTENT_DATA_CATE_ID);
            cateName = intent.getStringExtra(INTENT_DATA_CATE_NAME);
        }

        final ViewConfiguration configuration = ViewConfiguration.get(this);
        touchSlop = configuration.getScaledTouchSlop();

        super.onCreate(savedInstanceState);

        FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager already holds the fragment, so it is reused
        // instead of adding a second one to the same frame.
        Fragment fragment = fm.findFragmentById(R.id.shine_list_frame);
        if (fragment == null) {
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            listFragment = ShineListFragment.newInstance(cateId, cateName);
            fragmentTransaction.add(R.id.shine_list_frame, listFragment);
            fragmentTransaction.commit();
        } else {
            listFragment = (ShineListFragment) fragment;
        }
    }

    @Override
    public final Presenter createPresenter(ActivityInput activityInput) {
        return null;
    }

    @Override
    public final void registerFilter(IntentFilter intentFilter) {

    }

    @Override
    public final void onReceive(Context context, Intent intent) {

    }

    @Override
    public final void onOtherBroadcast(Context context, Intent intent) {

    }

    @Override
    public void findView(View root) {
        shineView = findViewById(R.id.shine);
        shineView.setOnClickListener(this);

        // Height is read in a posted runnable so it comes after layout; until it runs shineHeight
        // is 0 and drags clamp at once.
        shineView.post(new Runnable() {
            @Override
            public void run() {
                shineHeight = shineView.getHeight();
            }
        });

        // Falls back to the generic shine title when no category name was passed.
        mTitleBar.setTitle(TextUtils.isEmpty(cateName) ? getResources().getString(R.string.title_shine) : cateName);
        mTitleBar.setRightImage(R.drawable.share_category);
        mTitleBar.setRightClickListener(this);
        mTitleBar.setLeftClickListener(this);
    }

    @Override
    public final int getLayoutId() {
        return R.layout.activity_shine_list;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imageview_left: // 标题栏
                onBackPressed();
                break;
            case R.id.imageview_right:
                share(null, null, null);
                break;
            case R.id.shine: {
                // When checkLogin returns false nothing further happens here.
                if (LoginHelper.checkLogin(this)) {
                    PhotoHelper.showPhotoDialog(this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    // Passes listFragment as the caller of the publish screen,
                                    // along with the current category.
                                    ShinePublishActivity.startCreateForResult(listFragment, cateId, cateName);
                                    break;
                                case 1:
                                    ShinePublishActivity.startFromAlbumForResult(listFragment, cateId, cateName);
                                    break;
                            }
                        }
                    });
                }
            }
            break;
            default:
                break;
        }
    }

    public static void start(Context context, String cateId, String cateName) {
        Intent intent = new Intent(context, ShineListActivity.class);
        // Empty values are not put in the intent, so onCreate reads null for them.
        if (!TextUtils.isEmpty(cateId)) {
            intent.putExtra(INTENT_DATA_CATE_ID, cateId);
        }
        if (!TextUtils.isEmpty(cateName)) {
            intent.putExtra(INTENT_DATA_CATE_NAME, cateName);
        }
        context.startActivity(intent);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The event is always dispatched normally first and its result returned unchanged; the
        // hide logic below only observes the touch.
        boolean result = super.dispatchTouchEvent(event);
        if (!scrollEnabled)
            return result;
        int y = (int) event.getY();
        // Skips moves pushing further past a limit already reached: shown (2) with the finger
        // moving down, or hidden (1) with it moving up; lastY still follows the finger.
        boolean noNeed = ((state == 2) && (lastY - y < 0)) || ((state == 1) && (lastY - y > 0));
        if (noNeed) {
            lastY = y;
            return result;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                // Accumulates upward travel: with lastY 500, y 470 and offsetY 40, offsetY becomes
                // 70 and the button shifts 70 pixels.
                offsetY = lastY - y + offsetY;
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                    ViewHelper.setTranslationY(shineView, offsetY);
                    if (offsetY > shineHeight) {
                        ViewHelper.setTranslationY(shineView, shineHeight);
                        offsetY = shineHeight;
                        state = 1;
                    } else if (-offsetY > 0) {
                        ViewHelper.setTranslationY(shineView, 0);
                        offsetY = 0;
                        state = 2;
                    } else {
                        state = 0;
                    }
                } else {
                    // Without translation the button is simply hidden once upward travel passes
                    // touchSlop, and the offset is capped there.
                    if (offsetY > touchSlop) {
                        shineView.setVisibility(View.GONE);
                        offsetY = touchSlop;
                        state = 1;
                    } else if (-offsetY > 0) {
                        shineView.setVisibility(View.VISIBLE);
                        offsetY = 0;
                        state = 2;
                    } else {
                        state = 0;
                    }
                }
                lastY = y;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                    // Snaps to the nearer end: with shineHeight 120 and offsetY 70, 70 > 60, so
                    // the button is moved fully away; on older platforms visibility was already
                    // settled during the move.
                    if (offsetY > shineHeight / 2.0f) {
                        ViewHelper.setTranslationY(shineView, shineHeight);
                        state = 1;
                        offsetY = shineHeight;
                    } else {
                        ViewHelper.setTranslationY(shineView, 0);
                        state = 2;
                        offsetY = 0;
                    }
                }
                break;
        }
        return result;
    }

    /**
     * 允许滚动时的隐藏shineView
     */
    public final void enableScrollHide() {
        // Until this is called, dispatchTouchEvent returns straight after normal dispatch and the
        // button never moves.
        scrollEnabled = true;
    }

    @Override
    protected void onDestroy() {
        // Drops the fragment reference before the base class tears down.
        listFragment = null;
        super.onDestroy();
    }
}
