package com.garnelio.colorin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.belribex.pixelstar.ui.MainActivity;
import com.belribex.pixelstar.ui.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command: runs the app in its host (Robolectric) against the stand-in server, the way a
 * user starts it from the launcher, on a 1080x1920 px screen, and writes a PNG of each screen shown
 * to target/screens.
 * Run it with: mvn test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class Launcher {

    private int shot;

    @Test
    public void launch() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        AppTestSupport.server();
        run("first-start");
        run("second-start");
    }

    /** Starts the launcher activity and follows the activities the app starts until MainActivity shows. */
    private void run(String name) throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), WelcomeActivity.class.getName());
        Activity current = Robolectric.buildActivity(WelcomeActivity.class, launcher).setup().get();
        while (true) {
            AppTestSupport.screenshot(current, String.format("%02d-%s-%s", ++shot, name, current.getClass().getSimpleName()));
            if (current instanceof MainActivity) {
                final MainActivity main = (MainActivity) current;
                AppTestSupport.waitUntil(() -> AppTestSupport.homeCategories(main) > 0, 100, 20000);
                AppTestSupport.waitUntil(() -> AppTestSupport.previewsShown(main), 100, 20000);
                AppTestSupport.screenshot(current, String.format("%02d-%s-%s-home", ++shot, name, current.getClass().getSimpleName()));
                // What the home screen opens by itself a moment later (a new user's daily pro offer,
                // the bind prompt), shown once each; the next start begins after them.
                shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
                for (Intent opened; (opened = shadowOf(main).getNextStartedActivity()) != null; ) {
                    Activity screen = Robolectric.buildActivity(Class.forName(opened.getComponent().getClassName())
                            .asSubclass(Activity.class), opened).setup().get();
                    long shown = System.currentTimeMillis() + 1000;
                    AppTestSupport.waitUntil(() -> System.currentTimeMillis() > shown, 100, 5000);
                    AppTestSupport.screenshot(screen, String.format("%02d-%s-%s", ++shot, name, screen.getClass().getSimpleName()));
                    screen.finish();
                }
                return;
            }
            final Activity from = current;
            final Intent[] next = new Intent[1];
            AppTestSupport.waitUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null
                    || (from.getClass().getSimpleName().equals("NavigationActivity") && next[0] == null), 100, 20000);
            if (next[0] == null) {
                next[0] = passGuide(from);
            }
            current = Robolectric.buildActivity(Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class), next[0]).setup().get();
        }
    }

    /** The first-run guide waits for the user: page through it and tap its last page's button. */
    private Intent passGuide(Activity guide) throws Exception {
        android.support.v4.view.ViewPager pager = guide.findViewById(R.id.j_);
        int pages = pager.getAdapter().getCount();
        for (int i = 1; i < pages; i++) {
            pager.setCurrentItem(i, false);
            AppTestSupport.waitUntil(() -> true);
            AppTestSupport.screenshot(guide, String.format("%02d-guide-page-%d", ++shot, i + 1));
        }
        android.view.View button = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            android.view.View pageButton = pager.getChildAt(i).findViewById(R.id.cd);
            if (pageButton != null && pageButton.getVisibility() == android.view.View.VISIBLE) {
                button = pageButton;
            }
        }
        button.performClick();
        AppTestSupport.waitUntil(() -> true);
        return shadowOf(guide).getNextStartedActivity();
    }
}
