/*
 * Checks the app's start path and process-level setup under Robolectric: the splash's timed
 * hand-off to the guide or to main, the crash handler's log and restart, and image loading after
 * the application is cleaned up and set up again. Started activities are read in order from
 * Host.nextStarted, and Host.idle advances the clock, so the waits here check the splash's delay.
 */
package com.sina.mask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sina.mask.activity.GuideActivity;
import com.sina.mask.activity.MainActivity;
import com.sina.mask.activity.SplashActivity;
import com.sina.sinavideo.core.cache.ImageLoader;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @BeforeClass
    public static void startServer() {
        Host.startServer();
    }

    @After
    public void end() {
        Host.end();
    }

    @Test
    public void firstStartShowsTheGuideThenMainAndASecondStartGoesStraightToMain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());

        Host.open(launch);
        // The splash waits about two seconds: at 1900 ms nothing has started, and 200 ms later,
        // 2100 in all, the guide has.
        Host.idle(1900);
        assertNull(Host.nextStarted());
        Host.idle(200);
        Intent guide = Host.nextStarted();
        assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());

        Activity guideScreen = Host.open(guide);
        ViewPager pages = (ViewPager) guideScreen.findViewById(R.id.guide_view_pager);
        assertEquals(4, pages.getAdapter().getCount());
        // The guide has four pages; the button is looked up on the last page, index 3, after the
        // page change settles, and it opens main.
        pages.setCurrentItem(3);
        Host.idle(500);
        Host.visible(pages, R.id.experience_immediately).performClick();
        Intent main = Host.nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        ViewPager tabs = (ViewPager) Host.open(main).findViewById(R.id.pager);
        // Main's pager shows three tabs.
        assertEquals(3, tabs.getAdapter().getCount());

        // On a second start the guide is skipped and main follows after the same delay.
        Host.open(launch);
        Host.idle(2100);
        assertEquals(MainActivity.class.getName(), Host.nextStarted().getComponent().getClassName());

        // the splash turned with the device within its two seconds still opens main once
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launch).setup();
        // Recreated at 1000 ms, the splash must still start main after its delay, and once only,
        // so the next read is empty.
        Host.idle(1000);
        splash.recreate();
        Host.idle(2100);
        assertEquals(MainActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
        assertNull(Host.nextStarted());
    }

    @Test
    public void aCrashWritesItsLogAndRestartsTheSplashButNotTwiceWithinTenSeconds() {
        Application app = RuntimeEnvironment.getApplication();
        // The default handler is the app's CrashHandler, so calling it directly runs the crash
        // path without ending the test thread.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        try {
            handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
            // The crash is written as LAST_CRASH under the external crash dir, and the splash is
            // started again.
            File last = new File(app.getExternalFilesDir("crash"), "LAST_CRASH");
            assertTrue(Host.waitFor(last::exists));
            Intent restart = Host.nextStarted();
            assertNotNull(restart);
            assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());

            // the restarted process sets its prefs up again, then crashes at once
            com.sina.mask.utils.AppPrefs.getInstance(app);
            ((com.sina.mask.utils.CrashHandler) handler).onCrashReported();
            // A second report this soon after the first starts nothing.
            assertNull(Host.nextStarted());
        } finally {
            com.sina.mask.utils.AppPrefs.getInstance(app);
        }
    }

    @Test
    public void anAppSetUpAgainAfterItsCleanupStillShowsPhotos() throws Exception {
        SinaMaskApplication app = (SinaMaskApplication) RuntimeEnvironment.getApplication();
        File photo = new File(app.getCacheDir(), "photo.jpg");
        // A 20000-byte file in the cache dir serves as the photo path given to ImageLoader.
        Files.write(photo.toPath(), new byte[20000]);
        for (int start = 0; start < 2; start++) {
            // Round 0 uses the app as set up; round 1 first runs cleanup and onCreate on the same
            // object, so ImageLoader must work again after its teardown.
            if (start > 0) {
                // the app's cleanup, as at exit or a crash, then the app set up again in this process
                app.cleanup();
                app.onCreate();
            }
            ImageView view = new ImageView(app);
            view.setLayoutParams(new ViewGroup.LayoutParams(80, 80));
            ImageLoader.getInstance().display(view, photo.getPath());
            // Only a drawable not created from picture_icon_default counts, so the placeholder
            // alone does not pass.
            assertTrue(Host.waitFor(() -> view.getDrawable() != null
                    && shadowOf(view.getDrawable()).getCreatedFromResId() != R.drawable.picture_icon_default));
        }
    }
}
