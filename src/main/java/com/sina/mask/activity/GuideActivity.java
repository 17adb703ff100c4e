/*
 * Shows four full-screen guide pages in a ViewPager. Only the last page shows its button, which
 * records has_seen_guide in preferences, starts MainActivity and closes this screen. The pages are
 * inflated once up front and handed to GuidePagerAdapter, which adds and removes those same View
 * objects as the pager requests them. The request callbacks are empty.
 */
package com.sina.mask.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.sina.mask.R;
import com.sina.mask.base.BaseBroadcastReceiverActivity;
import com.sina.mask.utils.AppPrefs;
import com.sina.sinavideo.error.HttpError;
import com.sina.sinavideo.extra.RequestMarker;

import java.util.ArrayList;
import java.util.List;

/**
 * 引导页面
 */
public class GuideActivity extends BaseBroadcastReceiverActivity {

    @Override
    protected final void onSuccessReceived(int requestId, RequestMarker marker) {}

    @Override
    protected final void onErrorReceived(int requestId, HttpError error) {}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);

        // 设置导航页面
        ViewPager viewPager = (ViewPager) findViewById(R.id.guide_view_pager);
        List<View> views = new ArrayList<View>();
        // All four pages share one layout and differ only in their background drawable.
        View view1 = View.inflate(this, R.layout.page_guide, null);
        view1.setBackgroundResource(R.drawable.guide1);
        View view2 = View.inflate(this, R.layout.page_guide, null);
        view2.setBackgroundResource(R.drawable.guide2);
        View view3 = View.inflate(this, R.layout.page_guide, null);
        view3.setBackgroundResource(R.drawable.guide3);
        View view4 = View.inflate(this, R.layout.page_guide, null);
        view4.setBackgroundResource(R.drawable.guide4);
        // The button is part of the shared layout but is made visible only on the fourth page.
        Button btn = (Button) view4.findViewById(R.id.experience_immediately);
        btn.setVisibility(View.VISIBLE);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 设置已经访问过引导页面
                AppPrefs.peekInstance().putBoolean("has_seen_guide", true);

                // 开始应用的主页面
                startActivity(new Intent(GuideActivity.this, MainActivity.class));

                // The guide finishes after starting MainActivity, so going back from the main
                // screen does not return to it.
                GuideActivity.this.finish();
            }
        });

        views.add(view1);
        views.add(view2);
        views.add(view3);
        views.add(view4);

        viewPager.setAdapter(new GuidePagerAdapter(views));

    }

    /**
     * Serves a fixed list of prebuilt views; each view is its own page key.
     */
    public class GuidePagerAdapter extends PagerAdapter {

        private List<View> views;

        public GuidePagerAdapter(List<View> views) {
            this.views = views;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the view; it stays in the list so instantiateItem can add the same
            // object again when the page comes back.
            container.removeView(views.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The view is inserted at child index 0 and returned as the key, which
            // isViewFromObject compares by identity.
            container.addView(views.get(position), 0);
            return views.get(position);
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == (object);
        }
    }

}
