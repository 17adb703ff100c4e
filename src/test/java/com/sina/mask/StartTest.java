package com.sina.mask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.sina.mask.activity.GuideActivity;
import com.sina.mask.activity.MainActivity;
import com.sina.mask.activity.SplashActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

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
        Host.idle(1900);
        assertNull(Host.nextStarted());
        Host.idle(200);
        Intent guide = Host.nextStarted();
        assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());

        Activity guideScreen = Host.open(guide);
        ViewPager pages = (ViewPager) guideScreen.findViewById(R.id.guide_view_pager);
        assertEquals(4, pages.getAdapter().getCount());
        pages.setCurrentItem(3);
        Host.idle(500);
        Host.visible(pages, R.id.experience_immediately).performClick();
        Intent main = Host.nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        ViewPager tabs = (ViewPager) Host.open(main).findViewById(R.id.pager);
        assertEquals(3, tabs.getAdapter().getCount());

        Host.open(launch);
        Host.idle(2100);
        assertEquals(MainActivity.class.getName(), Host.nextStarted().getComponent().getClassName());

        // the splash turned with the device within its two seconds still opens main once
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launch).setup();
        Host.idle(1000);
        splash.recreate();
        Host.idle(2100);
        assertEquals(MainActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
        assertNull(Host.nextStarted());
    }

    @Test
    public void aCrashWritesItsLogAndRestartsTheSplashButNotTwiceWithinTenSeconds() {
        Application app = RuntimeEnvironment.getApplication();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        try {
            handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
            File last = new File(app.getExternalFilesDir("crash"), "LAST_CRASH");
            assertTrue(Host.waitFor(last::exists));
            Intent restart = Host.nextStarted();
            assertNotNull(restart);
            assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());

            // the restarted process sets its prefs up again, then crashes at once
            com.sina.mask.utils.AppPrefs.getInstance(app);
            ((com.sina.mask.utils.CrashHandler) handler).onCrashReported();
            assertNull(Host.nextStarted());
        } finally {
            com.sina.mask.utils.AppPrefs.getInstance(app);
        }
    }
}
