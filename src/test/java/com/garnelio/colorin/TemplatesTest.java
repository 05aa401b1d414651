/*
 * Robolectric tests that drive MainActivity against StubServer through the template screens: the
 * home list of three categories, the category overlay and its tabs, list answers that are not
 * JSON, downloading a free template and opening it in ArtActivity, a download that fails its MD5
 * check, and locked templates that lead to ProIntroActivity. Each test gets a fresh MainActivity
 * from startMain, and rightMd5 clears the server's failure switches afterwards so they do not
 * carry into the next test. Loading is asynchronous, so the helpers poll with
 * AppTestSupport.waitUntil or run the main looper with settle. started and noneStarted read the
 * activities the app started from the shadow's queue.
 */
package com.garnelio.colorin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.belribex.pixelstar.ui.ArtActivity;
import com.belribex.pixelstar.ui.MainActivity;
import com.belribex.pixelstar.ui.ProIntroActivity;
import com.belribex.pixelstar.widget.PixelView;
import com.garnelio.colorin.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/** The home list, the category overlay, opening a template (download, MD5) and locked ones. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class TemplatesTest {

    /**
     * Comes from AppTestSupport.server(). Tests turn on its wrong-MD5 and broken-answer switches,
     * and rightMd5 turns them off after each test.
     */
    private StubServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void startMain() {
        server = AppTestSupport.server();
        controller = startMainWithHomeList();
        main = controller.get();
    }

    /** Starts MainActivity against the stand-in server and waits for its home list (also used by MyArtworksTest). */
    static ActivityController<MainActivity> startMainWithHomeList() {
        AppTestSupport.server();
        AppTestSupport.newProcess();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // The other tests assume three home rows, so setup waits for all three categories before
        // handing the activity over.
        AppTestSupport.waitUntil(() -> AppTestSupport.homeCategories(main) == 3, 100, 20000);
        // A new user is shown the pro offer once a day; it is not part of these tests.
        settle();
        // Drains every intent queued during startup so that started and noneStarted in a test only
        // see activities that the test's own taps start.
        while (shadowOf(main).getNextStartedActivity() != null) {
        }
        return controller;
    }

    @After
    public void rightMd5() {
        // Runs even when a test fails, so a failure mode set by one test never reaches the next.
        server.setWrongMd5(false);
        server.breakAnswer(null);
    }

    @Test
    public void homeListShowsTheCategoriesWithPreviewsAndLocks() throws Exception {
        // Waits for the previews so the screenshot does not capture placeholders.
        AppTestSupport.waitUntil(() -> AppTestSupport.previewsShown(main), 100, 20000);
        AppTestSupport.screenshot(main, "templates-home");
        // Row 1 is expected to be the Food category and row 0's inner RecyclerView to hold four
        // templates.
        assertEquals("Food", ((TextView) homeRow(main, 1).findViewById(R.id.is)).getText().toString());
        assertEquals(4, ((RecyclerView) homeRow(main, 0).findViewById(R.id.gb)).getAdapter().getItemCount());
        // Cute: 101 free, 103 locked.
        assertEquals(View.INVISIBLE, homeCell(main, 0, 0).findViewById(R.id.de).getVisibility());
        assertEquals(View.VISIBLE, homeCell(main, 0, 2).findViewById(R.id.de).getVisibility());
    }

    @Test
    public void overlayShowsATabPerCategoryAndTheListsStay() throws Exception {
        // A click inside row 1 shows TemplateCategoryFragment with category "2" preselected, which
        // the tab check below confirms.
        homeRow(main, 1).findViewById(R.id.g0).performClick();
        TemplateCategoryFragment overlay = (TemplateCategoryFragment) main.findFragmentByTag(TemplateCategoryFragment.class.getName());
        assertTrue(BaseActivity.isFragmentShowing(overlay));
        // shownTemplates gives -1 while category 2's list is missing or hidden, so this waits
        // until the list is both shown and filled with three templates.
        AppTestSupport.waitUntil(() -> shownTemplates("2") == 3, 100, 10000);
        settle();
        AppTestSupport.screenshot(main, "templates-overlay");
        RecyclerView tabs = overlay.getView().findViewById(R.id.ga);
        assertEquals(3, tabs.getAdapter().getItemCount());
        // Tab 1 is selected because the overlay was opened from home row 1.
        assertTrue(tabs.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.g9).isSelected());

        tabs.findViewHolderForAdapterPosition(0).itemView.performClick();
        AppTestSupport.waitUntil(() -> shownTemplates("1") == 4, 100, 10000);
        // Expecting -1 rather than a count shows that switching tabs hides category 2's list
        // instead of showing both lists.
        assertEquals(-1, shownTemplates("2"));
        tabs.findViewHolderForAdapterPosition(2).itemView.performClick();
        AppTestSupport.waitUntil(() -> shownTemplates("3") == 3, 100, 10000);

        overlay.getView().findViewById(R.id.cw).performClick();
        assertFalse(BaseActivity.isFragmentShowing(overlay));
        // After clicks on three of MainActivity's views, the home list must still hold three
        // categories and row 2 its three templates.
        main.findViewById(R.id.e7).performClick();
        main.findViewById(R.id.e2).performClick();
        main.findViewById(R.id.e6).performClick();
        settle();
        assertEquals(3, AppTestSupport.homeCategories(main));
        assertEquals(3, ((RecyclerView) homeRow(main, 2).findViewById(R.id.gb)).getAdapter().getItemCount());

        homeRow(main, 0).findViewById(R.id.g0).performClick();
        AppTestSupport.waitUntil(() -> shownTemplates("1") == 4, 100, 10000);
        // The tabs RecyclerView fetched before the overlay closed is still checked here, so
        // reopening reuses the same overlay view, now with tab 0 selected.
        assertTrue(tabs.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.g9).isSelected());

        // An empty category list leaves the overlay with no tab.
        overlay.setTemplates(new java.util.ArrayList<>(), "");
        assertEquals(0, tabs.getAdapter().getItemCount());
    }

    @Test
    public void listAnswersThatAreNoJsonAreDropped() {
        // Only the multi-template answer is broken here, so the home list keeps loading normally.
        server.breakAnswer("/colorfill/getMultiTemplate.php");
        homeRow(main, 1).findViewById(R.id.g0).performClick();
        settle();
        // The result is 0, not -1: the list is shown but empty, because the unparseable answer
        // added no templates.
        assertEquals(0, shownTemplates("2"));

        // A reconnect reloads the home list: a cut-off answer leaves its loading rows, a whole one fills it.
        server.breakAnswer("/colorfill/getMultiHome.php");
        // Switching the network off and then on makes MainActivity reload the home list.
        main.onNetworkChanged(false, false);
        main.onNetworkChanged(true, false);
        settle();
        // The count is 0 because only loading rows are present and no category row has been
        // filled.
        assertEquals(0, AppTestSupport.homeCategories(main));
        // The breakage is cleared before the second reconnect so that this reload gets a whole
        // answer.
        server.breakAnswer(null);
        main.onNetworkChanged(false, false);
        main.onNetworkChanged(true, false);
        AppTestSupport.waitUntil(() -> AppTestSupport.homeCategories(main) == 3, 100, 10000);
    }

    @Test
    public void freeTemplateDownloadsOnceAndOpensInTheEditor() throws Exception {
        // A downloaded template is stored in TemplateStorage's directory as the template id plus
        // ".bin", here 101.bin.
        File file = new File(TemplateStorage.getTemplateDir(), "101.bin");
        homeCell(main, 0, 0).performClick();
        Intent edit = started(main, ArtActivity.class);
        assertEquals("101", edit.getStringExtra("templateId"));
        assertEquals(file.getPath(), edit.getStringExtra("templateFilePath"));
        RecyclerView home = main.findViewById(R.id.e1).findViewById(R.id.gb);
        // The MD5 that the home list received for template 101 must equal the MD5 of the stored
        // file, which shows the whole file was written.
        assertEquals(((TemplateListAdapter) home.getAdapter()).getItem(0).getTemplateList().get(0).getMd5(), CryptoUtil.fileMd5(file));
        // No dialog is left showing once the editor has been started.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // The main activity is paused before the editor is built, as it would be when one activity
        // starts another.
        controller.pause();
        ActivityController<ArtActivity> editor = Robolectric.buildActivity(ArtActivity.class, edit).setup();
        PixelView grid = editor.get().findViewById(R.id.jb);
        // The editor loads the pixels asynchronously, so the pixel reads below wait until
        // getPixels() is not null.
        AppTestSupport.waitUntil(() -> grid.getPixels() != null, 100, 10000);
        // The heart: its red is number 1, the white of its shine number 2, the corners no cell.
        assertEquals(1, grid.getPixels()[6][6].getNum());
        assertEquals(2, grid.getPixels()[3][2].getNum());
        assertFalse(grid.getPixels()[0][0].isNeedDraw());
        // The click on this view is made only when it is visible, so the test also passes when it
        // is not shown.
        if (editor.get().findViewById(R.id.aq).getVisibility() == View.VISIBLE) {
            editor.get().findViewById(R.id.aq).performClick();
        }
        // Drawn once it fits the picture to the view; a tap zooms in to the numbers.
        AppTestSupport.screenshot(editor.get(), "templates-editor");
        long t = SystemClock.uptimeMillis();
        // A down event and an up event 50 ms apart at the view's centre make one tap.
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, grid.getWidth() / 2f, grid.getHeight() / 2f, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, grid.getWidth() / 2f, grid.getHeight() / 2f, 0));
        settle();
        AppTestSupport.screenshot(editor.get(), "templates-editor-numbers");
        editor.get().findViewById(R.id.aa).performClick();
        assertTrue(editor.get().isFinishing());
        // The editor is torn down fully before main resumes, leaving only main active for the
        // second tap.
        editor.pause().stop().destroy();
        controller.resume();

        // The second tap finds the file and opens the editor at once, without downloading.
        file.setLastModified(0);
        homeCell(main, 0, 0).performClick();
        assertEquals("101", started(main, ArtActivity.class).getStringExtra("templateId"));
        assertEquals(0, file.lastModified());
    }

    @Test
    public void templateFailingItsMd5ShowsTheFailureAndLeavesNoFile() {
        server.setWrongMd5(true);
        homeRow(main, 1).findViewById(R.id.g0).performClick();
        AppTestSupport.waitUntil(() -> shownTemplates("2") == 3, 100, 10000);
        listCell("2", 0).performClick();
        // The dialog is checked straight after the tap, before waitUntil lets the download finish.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        AppTestSupport.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 100, 10000);
        assertEquals(main.getString(R.string.bq), ShadowToast.getTextOfLatestToast());
        // Template 201 is the first cell of category 2. Its file must be gone after the MD5
        // failure.
        assertFalse(new File(TemplateStorage.getTemplateDir(), "201.bin").exists());
        assertTrue(noneStarted(main, ArtActivity.class));
    }

    @Test
    public void lockedTemplatesOpenTheProOfferWithTheirProduct() {
        // A locked template of a category of type 2.
        homeCell(main, 0, 2).performClick();
        Intent offer = started(main, ProIntroActivity.class);
        // For a locked template the offer gets the product "tpl_" followed by the template id,
        // here 103.
        assertEquals("tpl_103", offer.getStringExtra("actionCategoryProductId"));
        ProIntroActivity intro = Robolectric.buildActivity(ProIntroActivity.class, offer).setup().get();
        // The offer's price appears asynchronously, so the test waits for it before reading the
        // other two prices.
        AppTestSupport.waitUntil(() -> "¥6".contentEquals(((TextView) intro.findViewById(R.id.fx)).getText()), 100, 10000);
        assertEquals("¥12 ¥68", ((TextView) intro.findViewById(R.id.fj)).getText() + " " + ((TextView) intro.findViewById(R.id.fs)).getText());

        // In the locked Nature category a locked template leads to the offer, a free one opens.
        homeRow(main, 2).findViewById(R.id.g0).performClick();
        AppTestSupport.waitUntil(() -> shownTemplates("3") == 3, 100, 10000);
        listCell("3", 1).performClick();
        // In a locked category the offer gets the category's product, "cat_nature", not a
        // template's own product.
        assertEquals("cat_nature", started(main, ProIntroActivity.class).getStringExtra("actionCategoryProductId"));
        listCell("3", 0).performClick();
        // Template 301, at position 0, is free, so it opens in the editor even though its category
        // is locked.
        assertEquals("301", started(main, ArtActivity.class).getStringExtra("templateId"));
    }

    /** The next activity of this class the app starts; others it starts meanwhile (the bind prompt a new user gets) are passed over. */
    static Intent started(Activity main, Class<?> activity) {
        // A one-element array lets the lambda store the intent it took, because a lambda can only
        // capture effectively final locals.
        Intent[] next = new Intent[1];
        // Each poll takes the next queued intent and drops it if it is for another class. Intents
        // taken this way are gone for later calls.
        AppTestSupport.waitUntil(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null
                && activity.getName().equals(next[0].getComponent().getClassName()), 100, 10000);
        return next[0];
    }

    /** True if the app started no activity of this class. */
    static boolean noneStarted(Activity main, Class<?> activity) {
        settle();
        // Reads queued intents until one matches, returning false at once and leaving any later
        // intents queued. An empty queue gives true.
        for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
            if (activity.getName().equals(next.getComponent().getClassName())) {
                return false;
            }
        }
        return true;
    }

    static void settle() {
        // Runs the main looper through one second of simulated time, including delayed tasks that
        // fall due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static View homeRow(Activity main, int row) {
        RecyclerView home = main.findViewById(R.id.e1).findViewById(R.id.gb);
        // A row has no view holder until the RecyclerView has laid it out, so this waits for one
        // before reading itemView.
        AppTestSupport.waitUntil(() -> home.findViewHolderForAdapterPosition(row) != null, 100, 5000);
        return home.findViewHolderForAdapterPosition(row).itemView;
    }

    static View homeCell(Activity main, int row, int position) {
        RecyclerView cells = homeRow(main, row).findViewById(R.id.gb);
        AppTestSupport.waitUntil(() -> cells.findViewHolderForAdapterPosition(position) != null, 100, 5000);
        return cells.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The overlay's list of a category, or null while it is not showing. */
    private RecyclerView shownList(String categoryId) {
        // Each category has its own list fragment, tagged with the class name plus the category
        // id, for example TemplateListFragment's name followed by "2".
        TemplateListFragment list = (TemplateListFragment) main.findFragmentByTag(TemplateListFragment.class.getName() + categoryId);
        if (list == null || list.getView() == null || list.isHidden()) {
            return null;
        }
        return list.getView().findViewById(R.id.gb);
    }

    private int shownTemplates(String categoryId) {
        // -1 keeps "not showing" apart from an empty list, which gives 0.
        return shownList(categoryId) == null ? -1 : shownList(categoryId).getAdapter().getItemCount();
    }

    private View listCell(String categoryId, int position) {
        // The overlay must already show this category. Otherwise list is null and the wait below
        // cannot succeed.
        RecyclerView list = shownList(categoryId);
        AppTestSupport.waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null, 100, 5000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
