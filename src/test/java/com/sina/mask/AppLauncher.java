package com.sina.mask;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command: the replacement server, then the manifest's launcher activity under Robolectric
 * with the manifest's application class. It follows the screens from the splash on, prints each
 * screen and the texts it shows, and taps the guide's button on its last page as a first-time user does.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @BeforeClass
    public static void startServer() {
        Host.startServer();
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        while (next != null) {
            Activity screen = Host.open(next);
            Host.settle();
            System.out.println("== " + screen.getClass().getSimpleName() + " ==");
            System.out.print(Host.texts(screen));
            Host.idle(2500);
            next = Host.nextStarted();
            ViewPager guide = (ViewPager) screen.findViewById(R.id.guide_view_pager);
            if (next == null && guide != null) {
                guide.setCurrentItem(guide.getAdapter().getCount() - 1);
                Host.idle(500);
                Host.visible(guide, R.id.experience_immediately).performClick();
                next = Host.nextStarted();
            }
        }
    }
}
