/*
 * Tests the works tab of MainActivity against works made by really colouring templates in
 * ArtActivity or by writing progress records directly. colour() opens a home template, taps the
 * grid's middle, saves and hands the editor's result back to the main activity. tapWork() opens a
 * work's action sheet and picks an option by its label. Assertions read the tab's views, the
 * ArtworkAdapter items and the work files under TemplateStorage. Every test starts from one
 * MainActivity with the home list loaded, and that activity is kept across editor visits.
 */
package com.garnelio.colorin;

import static com.garnelio.colorin.TemplatesTest.homeCell;
import static com.garnelio.colorin.TemplatesTest.noneStarted;
import static com.garnelio.colorin.TemplatesTest.settle;
import static com.garnelio.colorin.TemplatesTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belribex.pixelstar.entity.PixelBean;
import com.belribex.pixelstar.entity.TemplateProgressBean;
import com.belribex.pixelstar.ui.ArtActivity;
import com.belribex.pixelstar.ui.MainActivity;
import com.belribex.pixelstar.widget.PixelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

/** The My works tab, its totals, and open / restart / delete on a work. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class MyArtworksTest {

    /**
     * Kept for the whole test; colour pauses it while an editor is in front and resumes it
     * afterwards.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void startMain() {
        // TemplatesTest's helper returns MainActivity with the home list already loaded.
        controller = TemplatesTest.startMainWithHomeList();
        main = controller.get();
    }

    @Test
    public void emptyStateThenTwoColouredWorksWithTheirTotals() throws Exception {
        // e7 shows the works tab and e6 goes back to the home list, as the helpers below also use
        // them.
        main.findViewById(R.id.e7).performClick();
        settle();
        View works = worksView();
        // Without works, the empty view dw shows and the totals panel dx stays invisible until a
        // work exists.
        assertEquals(View.VISIBLE, works.findViewById(R.id.dw).getVisibility());
        assertEquals(View.INVISIBLE, works.findViewById(R.id.dx).getVisibility());
        AppTestSupport.screenshot(main, "artworks-empty");

        main.findViewById(R.id.e6).performClick();
        // Template 101 sits at row 0, position 0 and 202 at row 1, position 1; one cell each gives
        // the totals "2 cells coloured" and "0 finished".
        colour(0, 0);
        colour(1, 1);
        main.findViewById(R.id.e7).performClick();
        settle();
        RecyclerView list = works.findViewById(R.id.g_);
        assertEquals(View.VISIBLE, works.findViewById(R.id.dx).getVisibility());
        assertEquals(2, list.getAdapter().getItemCount());
        // Thumbnails load asynchronously, so the screenshot waits until every visible row has its
        // image.
        AppTestSupport.waitUntil(() -> thumbnailsShown(list), 100, 10000);
        AppTestSupport.screenshot(main, "artworks-two");
        // Newest first, each with its thumbnail on disk.
        assertEquals("202", artworks().getItem(0).getTemplateId());
        assertEquals("101", artworks().getItem(1).getTemplateId());
        assertTrue(new File(TemplateStorage.getThumbPath("101")).length() > 0);
        assertEquals("2 cells coloured", text(R.id.ie));
        assertEquals("0 finished", text(R.id.i8));
    }

    @Test
    public void openReopensTheWorkInTheEditor() throws Exception {
        // One saved cell on 101; Continue must start the editor on 101 with exactly that cell
        // drawn.
        colour(0, 0);
        tapWork(0, "Continue");
        Intent edit = started(main, ArtActivity.class);
        assertEquals("101", edit.getStringExtra("templateId"));
        PixelView grid = Robolectric.buildActivity(ArtActivity.class, edit).setup().get().findViewById(R.id.jb);
        AppTestSupport.waitUntil(() -> grid.getPixels() != null, 100, 10000);
        assertEquals(1, drawnCells(grid.getPixels()));
    }

    @Test
    public void restartOpensTheTemplateFresh() throws Exception {
        colour(0, 0);
        tapWork(0, "Start over");
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Start over?", ((TextView) confirm.findViewById(R.id.is)).getText().toString());
        // ad confirms: the work directory is deleted, the tab falls back to its empty view and the
        // grid opens with no drawn cells.
        confirm.findViewById(R.id.ad).performClick();
        Intent edit = started(main, ArtActivity.class);
        assertEquals("101", edit.getStringExtra("templateId"));
        assertFalse(new File(TemplateStorage.getWorkDir("101")).exists());
        assertEquals(View.VISIBLE, worksView().findViewById(R.id.dw).getVisibility());
        PixelView grid = Robolectric.buildActivity(ArtActivity.class, edit).setup().get().findViewById(R.id.jb);
        AppTestSupport.waitUntil(() -> grid.getPixels() != null, 100, 10000);
        assertEquals(0, drawnCells(grid.getPixels()));
    }

    @Test
    public void deleteAfterConfirmingRemovesTheWork() throws Exception {
        colour(0, 0);
        colour(1, 1);
        // Cancel keeps it; confirming removes it from the list, the totals and the disk.
        tapWork(1, "Delete");
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Delete artwork?", ((TextView) confirm.findViewById(R.id.is)).getText().toString());
        // ab cancels, so 101's work directory must still be on disk.
        confirm.findViewById(R.id.ab).performClick();
        assertTrue(new File(TemplateStorage.getWorkDir("101")).exists());
        tapWork(1, "Delete");
        // Position 1 is 101 because the list is newest first; confirming leaves only 202 and its
        // single cell.
        ShadowDialog.getLatestDialog().findViewById(R.id.ad).performClick();
        assertFalse(new File(TemplateStorage.getWorkDir("101")).exists());
        assertEquals(1, artworks().getItemCount());
        assertEquals("202", artworks().getItem(0).getTemplateId());
        assertEquals("1 cells coloured", text(R.id.ie));
        // Deleting must not have opened the editor.
        assertTrue(noneStarted(main, ArtActivity.class));
    }

    @Test
    public void totalsCountFinishedWorksAndRankTheCellsColoured() {
        main.findViewById(R.id.e7).performClick();
        // Only a work at progress 1 counts as finished; the band is 5 up to 1000 cells, then 5 more
        // per 1000 up to 90, 95 up to 30000 and 99 above.
        int[][] cases = {{400, 600, 5}, {400, 601, 10}, {400, 17600, 90}, {400, 17601, 95}, {400, 29601, 99}};
        // Each case is {cells of the finished 101, cells of 202 at 0.99, expected rank}: totals
        // 1000 give 5, 1001 give 10, 18000 give 90 (5 + 17 × 5), 18001 give 95 and 30001 give 99.
        for (int[] c : cases) {
            progress("101", 1f, c[0]);
            progress("202", 0.99f, c[1]);
            // Going to home and back makes the tab show the progress written just above.
            main.findViewById(R.id.e6).performClick();
            main.findViewById(R.id.e7).performClick();
            assertEquals("1 finished", text(R.id.i8));
            assertEquals((c[0] + c[1]) + " cells coloured", text(R.id.ie));
            assertEquals("Ahead of " + c[2] + "% of players", text(R.id.im));
        }
    }

    /**
     * Writes a progress record straight to storage, with the current time as modify time, so a
     * case needs no editor visit.
     */
    private static void progress(String templateId, float completeProgress, int drawCount) {
        TemplateProgressBean bean = new TemplateProgressBean();
        bean.setCompleteProgress(completeProgress);
        bean.setDrawCount(drawCount);
        bean.setModifyTime(String.valueOf(System.currentTimeMillis()));
        TemplateStorage.writeProgress(templateId, bean);
    }

    private View worksView() {
        return main.findFragmentByTag(MyArtworkFragment.class.getName()).getView();
    }

    private ArtworkAdapter artworks() {
        return (ArtworkAdapter) ((RecyclerView) worksView().findViewById(R.id.g_)).getAdapter();
    }

    private String text(int id) {
        return ((TextView) worksView().findViewById(id)).getText().toString();
    }

    /**
     * True only when at least one row is laid out and each laid-out row's image has a drawable; an
     * empty list gives false.
     */
    private static boolean thumbnailsShown(RecyclerView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((ImageView) list.getChildAt(i).findViewById(R.id.d2)).getDrawable() == null) {
                return false;
            }
        }
        return list.getChildCount() > 0;
    }

    /**
     * Counts the cells whose isDrawTrue is set, over every row of the grid.
     */
    private static int drawnCells(PixelBean[][] pixels) {
        int drawn = 0;
        for (PixelBean[] row : pixels) {
            for (PixelBean cell : row) {
                drawn += cell.isDrawTrue() ? 1 : 0;
            }
        }
        return drawn;
    }

    /** Shows the works tab, taps a work and then the option of its action sheet with this label. */
    private void tapWork(int position, String option) {
        main.findViewById(R.id.e7).performClick();
        RecyclerView list = worksView().findViewById(R.id.g_);
        // Rows are laid out asynchronously, so the test waits for the holder at this position
        // before clicking it.
        AppTestSupport.waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null, 100, 5000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        ArrayList<View> labels = new ArrayList<>();
        // The sheet is the latest dialog; the first view holding the label is found, and the first
        // child of its parent row is the view that gets clicked.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(labels, option, View.FIND_VIEWS_WITH_TEXT);
        ((ViewGroup) labels.get(0).getParent()).getChildAt(0).performClick();
    }

    /** Opens a template of the home list, colours its middle cell (number 1) as a user taps, and leaves with the save button. */
    private void colour(int row, int position) throws Exception {
        main.findViewById(R.id.e6).performClick();
        homeCell(main, row, position).performClick();
        Intent edit = started(main, ArtActivity.class);
        // Main is paused while the editor is in front and resumed only after the editor is
        // destroyed and its result handed back.
        controller.pause();
        ActivityController<ArtActivity> editor = Robolectric.buildActivity(ArtActivity.class, edit).setup();
        ArtActivity art = editor.get();
        PixelView grid = art.findViewById(R.id.jb);
        AppTestSupport.waitUntil(() -> grid.getPixels() != null, 100, 10000);
        // aq is clicked only when it is visible; otherwise it is left as it is.
        if (art.findViewById(R.id.aq).getVisibility() == View.VISIBLE) {
            art.findViewById(R.id.aq).performClick();
        }
        // The grid fits itself to the view on its first draw, as on a screen.
        AppTestSupport.screenshot(art, "artworks-editor-" + edit.getStringExtra("templateId"));
        // Two taps at the grid's centre, 600 ms of main-looper time apart; afterwards the grid
        // must report drawn pixels.
        tap(grid);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        tap(grid);
        assertTrue(grid.hasDrawnPixels());
        // aa saves and leaves; once the editor finishes, its result code is handed to main by
        // hand, as onActivityResult would get it.
        art.findViewById(R.id.aa).performClick();
        AppTestSupport.waitUntil(art::isFinishing, 100, 10000);
        shadowOf(main).receiveResult(edit, shadowOf(art).getResultCode(), null);
        editor.pause().stop().destroy();
        controller.resume();
    }

    /**
     * A down and an up at the view's centre with the same down time t, the up 50 ms later by event
     * time, so the view sees one short tap.
     */
    private static void tap(View view) {
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
