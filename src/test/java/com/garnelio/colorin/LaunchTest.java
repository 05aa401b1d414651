/*
 * Drives the app's start from the launcher intent through the splash (WelcomeActivity), which
 * either finishes, opens the first-run guide (NavigationActivity) or opens MainActivity. Each test
 * begins with AppTestSupport.newProcess(), and the first test depends on that: its first launch
 * must reach the guide. The launch() helper builds the splash, waits for it to finish and returns
 * the intent it started. That intent is then built into the next activity by hand. The server's
 * app-check flag and broken answer are changed by some tests, and tearDown restores both.
 */
package com.garnelio.colorin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.belribex.pixelstar.ui.MainActivity;
import com.belribex.pixelstar.ui.NavigationActivity;
import com.belribex.pixelstar.ui.WelcomeActivity;
import com.garnelio.colorin.server.StubServer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The start from the launcher: splash, the guide on a first run, the home tab. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * The server from AppTestSupport; splashClosesWhenTheServerSaysAppCheckFalse and
     * homeListLoadsAfterTheTokenRequestFails each change one setting on it.
     */
    private StubServer server;

    @Before
    public void setUp() {
        server = AppTestSupport.server();
        AppTestSupport.newProcess();
    }

    @After
    public void tearDown() {
        // Restores app check on and clears the broken answer, so a test that changed them does not
        // affect a later one.
        server.setAppCheck(true);
        server.breakAnswer(null);
    }

    @Test
    public void firstStartPassesTheGuideToTheServersCategoriesAndLaterStartGoesStraightHome() throws Exception {
        // On a first run the splash must hand over to the guide rather than to MainActivity.
        Intent next = launch();
        assertEquals(NavigationActivity.class.getName(), next.getComponent().getClassName());
        Activity guide = Robolectric.buildActivity(NavigationActivity.class, next).setup().get();
        ViewPager pager = guide.findViewById(R.id.j_);
        // Jumps to the last guide page without animation; the loop below then clicks every cd
        // button that is visible among the pager's laid-out children.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        AppTestSupport.waitUntil(() -> true);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View button = pager.getChildAt(i).findViewById(R.id.cd);
            if (button.getVisibility() == View.VISIBLE) {
                button.performClick();
            }
        }
        // Passing the guide must start MainActivity and finish the guide.
        next = shadowOf(guide).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(guide.isFinishing());

        final MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        List<String> held = new ArrayList<>();
        // The expected categories come from the catalog.json resource beside StubServer, in file
        // order, and assertEquals on the two lists checks names and order against the home
        // adapter.
        try (InputStreamReader in = new InputStreamReader(StubServer.class.getResourceAsStream("catalog.json"), "UTF-8")) {
            for (JsonElement category : new JsonParser().parse(in).getAsJsonObject().getAsJsonArray("categories")) {
                held.add(category.getAsJsonObject().get("name").getAsString());
            }
        }
        // The home list fills asynchronously, so the test waits until its category count equals
        // the number in the file.
        AppTestSupport.waitUntil(() -> AppTestSupport.homeCategories(main) == held.size(), 100, 20000);
        List<String> shown = new ArrayList<>();
        RecyclerView list = main.getSupportFragmentManager().findFragmentByTag(TemplateFragment.class.getName()).getView().findViewById(R.id.gb);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            shown.add(((TemplateListAdapter) list.getAdapter()).getItem(i).getName());
        }
        assertEquals(held, shown);
        AppTestSupport.waitUntil(() -> AppTestSupport.previewsShown(main), 100, 20000);
        // Let the home screen finish what it starts by itself (a new user's daily pro offer) first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Empties the started-activity queue of the screens the home opened on its own before the
        // second launch.
        while (shadowOf(main).getNextStartedActivity() != null) {
            continue;
        }

        // The guide was passed above, so the second splash goes straight to MainActivity.
        next = launch();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void splashClosesWhenTheServerSaysAppCheckFalse() {
        // With app check off, the splash must finish and must start no activity at all.
        server.setAppCheck(false);
        final WelcomeActivity splash = Robolectric.buildActivity(WelcomeActivity.class, launcher()).setup().get();
        // The looper's clock stands still, so only the config answer can close the splash.
        AppTestSupport.waitUntil(splash::isFinishing);
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void homeListLoadsAfterTheTokenRequestFails() {
        // Only the token request fails; the home list must still reach its three categories, with
        // no dialog left showing and an empty stored token.
        server.breakAnswer("/cameraSeries/getToken.php");
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppTestSupport.waitUntil(() -> AppTestSupport.homeCategories(main) == 3, 100, 20000);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("", BindingPrefs.getToken(main));
    }

    /** Starts the splash from the launcher, lets its delay pass, and gives the activity it starts as it closes. */
    private static Intent launch() {
        final WelcomeActivity splash = Robolectric.buildActivity(WelcomeActivity.class, launcher()).setup().get();
        AppTestSupport.waitUntil(splash::isFinishing, 100, 20000);
        // Started activities are kept in one queue for the whole app (an earlier MainActivity may
        // have opened screens too): the splash's is the last one when it finishes.
        Intent next = null;
        for (Intent started; (started = shadowOf(splash).getNextStartedActivity()) != null; ) {
            next = started;
        }
        return next;
    }

    /**
     * An explicit MAIN intent with the LAUNCHER category, aimed at WelcomeActivity, as a tap on
     * the app icon sends.
     */
    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), WelcomeActivity.class.getName());
    }
}
