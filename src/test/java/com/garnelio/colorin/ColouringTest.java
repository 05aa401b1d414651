/*
 * Drives the colouring editor end to end under Robolectric with native graphics, in a 1080x1920
 * window (360dp x 640dp at xxhdpi, 3 px per dp). Editors are opened from Intents: from
 * MainActivity's home list or blank-canvas button, or from templateIntent with a template file
 * either downloaded from StubServer or built by writeTemplate. open waits until cells and palette
 * exist and draws the window once. Touches are synthesised at cell centres mapped through
 * PixelView's two matrices, and private fields are read by reflection. The tests check number
 * placement, colouring rules, tool counters and the pay wall, blank-canvas editing, saving and
 * reopening, and the template container format.
 */
package com.garnelio.colorin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belribex.pixelstar.entity.ArtworkDataBean;
import com.belribex.pixelstar.entity.ColorListBean;
import com.belribex.pixelstar.entity.PixelBean;
import com.belribex.pixelstar.entity.TemplateProgressBean;
import com.belribex.pixelstar.ui.ArtActivity;
import com.belribex.pixelstar.ui.MainActivity;
import com.belribex.pixelstar.widget.PixelView;
import com.garnelio.colorin.server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.List;

/** The editor (ArtActivity, PixelView, ColorEditFragment) on templates and blank canvases. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ColouringTest {

    /**
     * Opaque ARGB colours; writeTemplate paints BLUE for A cells and YELLOW for B cells, and RED
     * is the heart's colour in template 101.
     */
    private static final int RED = 0xFFE53935;
    private static final int BLUE = 0xFF1E88E5;
    private static final int YELLOW = 0xFFFDD835;

    @Before
    public void newInstall() {
        // Resets static app state so each test starts like a fresh install.
        AppTestSupport.newProcess();
    }

    @Test
    public void templateFromHomeListColoursOnlyCellsOfTheChosenNumber() throws Exception {
        token();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The home list loads over HTTP; the looper is stepped 100 ms at a time for up to 20 s.
        AppTestSupport.waitUntil(() -> AppTestSupport.homeCategories(main) > 0, 100, 20000);
        RecyclerView home = main.getSupportFragmentManager().findFragmentByTag(TemplateFragment.class.getName())
                .getView().findViewById(R.id.gb);
        ((RecyclerView) home.getChildAt(0).findViewById(R.id.gb)).getChildAt(0).performClick();
        Intent[] next = new Intent[1];
        // (MainActivity may start other screens first; the editor is the one wanted here.)
        AppTestSupport.waitUntil(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null
                && next[0].getComponent().getClassName().equals(ArtActivity.class.getName()), 100, 20000);
        assertEquals("101", next[0].getStringExtra("templateId"));

        ArtActivity art = open(next[0]);
        PixelView pv = art.findViewById(R.id.jb);
        // Cells are indexed [row][column]; the draw bitmap has one pixel per cell with x as the
        // column, so getPixel(5, 5) is cell [5][5].
        PixelBean[][] px = pv.getPixels();
        // The heart: red cells numbered 1, its two white highlight cells 2, no cell outside it.
        List<ColorListBean> palette = palette(art);
        assertEquals(2, palette.size());
        assertEquals(RED, palette.get(0).getColor());
        assertEquals(2, palette.get(1).getNum());
        assertEquals(2, px[3][2].getNum());
        assertEquals(1, px[6][6].getNum());
        assertFalse(px[0][0].isNeedDraw());
        // Each number sits inside its own cell: the ink of cell (6, 6)'s number is centred on it.
        Bitmap grid = (Bitmap) field(pv, "gridBitmap");
        int cell = (Integer) field(pv, "cellSize");
        int top = Integer.MAX_VALUE;
        int bottom = -1;
        // Scans the inside of cell (6, 6) and skips its one-pixel border so grid lines are not
        // counted as ink.
        for (int y = 6 * cell + 1; y < 7 * cell - 1; y++) {
            for (int x = 6 * cell + 1; x < 7 * cell - 1; x++) {
                if (Color.alpha(grid.getPixel(x, y)) > 128) {
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        assertTrue(top > 6 * cell + 1 && bottom < 7 * cell - 2);
        // The ink's vertical centre must fall within 2 px of the cell centre. With a cell of 30
        // px, for example, that is 195.
        assertEquals(6.5f * cell, (top + bottom + 1) / 2f, 2f);
        AppTestSupport.screenshot(art, "colouring-template");

        art.findViewById(R.id.aq).performClick();
        tapCell(pv, 6, 6);
        // Lets the zoom animation end so the following taps land on the zoomed cells.
        settle();
        assertFalse("a tap at scale 1 only zooms", px[6][6].isAlreadyDraw());

        // Chooses the second palette entry, number 2.
        pick(art, 1);
        tapCell(pv, 5, 5);
        assertFalse(px[5][5].isDrawTrue());
        // Tapping a number-1 cell with number 2 chosen leaves it unfilled. It only puts a partly
        // transparent hint into the draw bitmap.
        int hint = pv.getDrawBitmap().getPixel(5, 5);
        assertTrue(Color.alpha(hint) > 0 && Color.alpha(hint) < 255);
        tapCell(pv, 3, 2);
        tapCell(pv, 4, 1);
        assertTrue(px[3][2].isDrawTrue() && px[4][1].isDrawTrue());
        assertTrue("a burst plays", (Boolean) field(art.findViewById(R.id.j2), "animating"));
        // Filling both number-2 cells marks that palette entry achieved, while number 1 is still
        // open.
        assertTrue(palette.get(1).isAchieve());
        assertFalse(palette.get(0).isAchieve());

        // A long press starts drag painting: the cells under the finger fill.
        pick(art, 0);
        long t = SystemClock.uptimeMillis();
        float[] from = cellPoint(pv, 6, 1);
        pv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from[0], from[1], 0));
        // Holding 700 ms without moving lets the long-press delay pass, so the moves that follow
        // paint instead of panning.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        for (int col = 1; col <= 10; col++) {
            float[] p = cellPoint(pv, 6, col);
            pv.dispatchTouchEvent(MotionEvent.obtain(t, t + 800 + col, MotionEvent.ACTION_MOVE, p[0], p[1], 0));
        }
        pv.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, from[0], from[1], 0));
        TemplateProgressBean progress = pv.getTemplateProgress();
        // 12 drawn = the two number-2 cells tapped above plus the 10 number-1 cells in row 6,
        // columns 1 to 10, that the drag crossed. Cell (6, 6) counts here because the earlier tap
        // on it only zoomed.
        assertEquals(78, progress.getPixelCount());
        assertEquals(12, progress.getDrawCount());
        assertEquals(10, progress.getNumProgresses().get(0).getDrawCount());
        assertEquals(1f, progress.getNumProgresses().get(1).getCompleteProgress(), 0f);
        AppTestSupport.screenshot(art, "colouring-coloured");
    }

    @Test
    public void toolsSpendTheirCountersAndOpenThePayWallAtZero() throws Exception {
        StubServer server = AppTestSupport.server();
        String token = token();
        // 11 rows "AAAABAAAAAAA" over an empty row: two regions of 1 split by a column of 2.
        String[] rows = new String[12];
        for (int r = 0; r < 11; r++) {
            rows[r] = "AAAABAAAAAAA";
        }
        rows[11] = "............";
        // The grid is 12 rows by 12 columns. Column 4 holds number 2 (B) for rows 0 to 10, and
        // columns 0–3 and 5–11 hold number 1 (A).
        Intent intent = templateIntent("9001", writeTemplate("9001", rows));
        ArtActivity art = open(intent);
        PixelView pv = art.findViewById(R.id.jb);
        PixelBean[][] px = pv.getPixels();
        // The function list comes from the server; the tools are checked only after it has loaded.
        AppTestSupport.waitUntil(() -> field(art, "functionBeans") instanceof List && !((List<?>) field(art, "functionBeans")).isEmpty());
        art.findViewById(R.id.aq).performClick();
        // Each of the three badges reads 3. badge gives "" for a hidden badge, so a hidden one
        // would shorten the string.
        assertEquals("333", badge(art, R.id.ig) + badge(art, R.id.id) + badge(art, R.id.i6));
        // The bomb button (da) carries the bomb counter's badge, the wand button (cy) the wand's.
        assertEquals(art.getString(R.string.bomb), art.findViewById(R.id.da).getContentDescription());
        assertEquals(art.findViewById(R.id.da).getRight(), art.findViewById(R.id.i6).getRight());
        assertEquals(art.findViewById(R.id.cy).getRight(), art.findViewById(R.id.id).getRight());
        tapCell(pv, 5, 5);
        settle();

        // The bomb (da) fills the cells within its radius of 4 whatever their number: 52 here.
        art.findViewById(R.id.da).performClick();
        tapCell(pv, 8, 8);
        // The bomb is centred on (8, 8), so its radius reaches column 4 but not columns 0 to 3.
        assertEquals(52, drawn(px));
        assertTrue(px[4][6].isDrawTrue() && px[4][10].isDrawTrue() && px[8][4].isDrawTrue());
        assertFalse(px[4][5].isDrawTrue() || px[5][4].isDrawTrue() || px[8][3].isDrawTrue());
        assertEquals("2", badge(art, R.id.i6));
        // The bomb's counter goes from 3 to 2, both on the badge and in AppPrefs.
        assertEquals(2, AppPrefs.getBcValue());

        // The magic wand (cy) fills the 4-connected cells of the touched number only.
        art.findViewById(R.id.cy).performClick();
        tapCell(pv, 2, 1);
        // The wand at (2, 1) fills the left region of number 1: 11 rows by 4 columns = 44 cells.
        // Column 4's number 2 stops it.
        assertEquals(52 + 44, drawn(px));
        assertFalse(px[0][4].isDrawTrue() || px[0][5].isDrawTrue());
        assertEquals("2", badge(art, R.id.id));
        // The wand leaves this counter at 3; it drops to 2 only after the locate below.
        assertEquals(3, AppPrefs.getLcValue());

        // Locate (dd) zooms to the first unfilled cell of the chosen number; again at once only pulses.
        pick(art, 1);
        art.findViewById(R.id.dd).performClick();
        settle();
        assertEquals("2", badge(art, R.id.ig));
        float[] values = new float[9];
        ((Matrix) field(pv, "matrix")).getValues(values);
        // Locate zooms to the view's maximum scale, read from the matrix's X scale.
        assertEquals((float) field(pv, "maxScale"), values[Matrix.MSCALE_X], 0.01f);
        art.findViewById(R.id.dd).performClick();
        settle();
        assertEquals(2, AppPrefs.getLcValue());

        art.findViewById(R.id.cy).performClick();
        tapCell(pv, 0, 11);
        tapCell(pv, 0, 11);
        // Two more wand taps spend the wand's counter from 2 to 0 and hide its badge.
        assertEquals(0, AppPrefs.getFcValue());
        assertEquals(View.INVISIBLE, art.findViewById(R.id.id).getVisibility());
        tapCell(pv, 0, 11);
        // With the counter at 0, the next wand tap opens the pay wall for fn_wand instead of
        // filling.
        assertEquals("fn_wand", payWall(art));
        back(art);
        assertNull(payWall(art));
        tapCell(pv, 0, 11);
        assertEquals("the pay wall opens again", "fn_wand", payWall(art));
        back(art);

        art.findViewById(R.id.da).performClick();
        // The bomb's counter is at 2, so the first two taps spend it and the third opens the
        // fn_bomb pay wall.
        tapCell(pv, 1, 1);
        tapCell(pv, 1, 1);
        tapCell(pv, 1, 1);
        assertEquals("fn_bomb", payWall(art));
        back(art);
        // Sets the counter to 0 directly so the next locate opens the pay wall at once.
        AppPrefs.setLcValue(0);
        art.findViewById(R.id.dd).performClick();
        assertEquals("fn_locate", payWall(art));
        // Counted before leaving so the reopened editor can be compared against the saved state.
        int filled = drawn(px);
        back(art);
        art.findViewById(R.id.aa).performClick();
        AppTestSupport.waitUntil(art::isFinishing);

        // Paid for on the server, the wand works without its counter in the next editor.
        server.markPaid(token, "fn_wand");
        ArtActivity again = open(intent);
        PixelView pvAgain = again.findViewById(R.id.jb);
        // Waits until the new editor has learned from the server that the wand is unlocked.
        AppTestSupport.waitUntil(() -> (Boolean) field(again, "isFunction4Unlocked"));
        again.findViewById(R.id.aq).performClick();
        // The first tap at scale 1 only zooms, as in the first editor.
        tapCell(pvAgain, 5, 5);
        settle();
        again.findViewById(R.id.cy).performClick();
        tapCell(pvAgain, 5, 4);
        assertEquals(0, AppPrefs.getFcValue());
        // The reopened editor restores the saved cells, and the paid wand adds exactly one more
        // filled cell while its counter stays at 0.
        assertEquals(filled + 1, drawn(pvAgain.getPixels()));
        assertNull(payWall(again));
    }

    @Test
    public void blankCanvasTakesStrokesUndoRedoEraseAndColourEdits() throws Exception {
        token();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.e2).performClick();
        AppTestSupport.waitUntil(() -> main.findViewById(R.id.eg) != null && main.findViewById(R.id.eg).isShown());
        main.findViewById(R.id.eg).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        ArtActivity art = open(intent);
        PixelView pv = art.findViewById(R.id.jb);
        // A blank canvas is a 30 by 30 grid with a palette of 6 entries.
        assertEquals(30, pv.getPixels().length);
        assertEquals(6, palette(art).size());
        AppTestSupport.screenshot(art, "colouring-blank");

        // The zoom toggle asked during the tap's zoom animation must not stay disabled.
        View toggle = art.findViewById(R.id.dt);
        tapCell(pv, 15, 15);
        toggle.performClick();
        settle();
        assertTrue(toggle.isEnabled());

        View undo = art.findViewById(R.id.db);
        View redo = art.findViewById(R.id.dj);
        // On a blank canvas a tap gives the cell the chosen number, here number 1, and each tap is
        // one undo step.
        tapCell(pv, 10, 10);
        pick(art, 1);
        tapCell(pv, 10, 11);
        tapCell(pv, 10, 12);
        assertTrue(undo.isSelected());
        undo.performClick();
        // Undo removes only the last stroke, so (10, 12) goes back to number 0 and a transparent
        // pixel.
        assertEquals(0, pv.getPixels()[10][12].getNum());
        assertEquals(0, Color.alpha(pv.getDrawBitmap().getPixel(12, 10)));
        assertEquals(2, pv.getPixels()[10][11].getNum());
        undo.performClick();
        assertEquals(0, pv.getPixels()[10][11].getNum());
        assertEquals(1, pv.getPixels()[10][10].getNum());
        redo.performClick();
        assertEquals(2, pv.getPixels()[10][11].getNum());
        assertTrue(redo.isSelected());
        tapCell(pv, 12, 12);
        assertFalse("a new stroke drops the redo list", redo.isSelected());
        redo.performClick();
        // The redo list was dropped by the (12, 12) stroke, so redo changes nothing and (10, 12)
        // stays at 0.
        assertEquals(0, pv.getPixels()[10][12].getNum());
        AppTestSupport.screenshot(art, "colouring-blank-drawn");

        // The eraser gives a cell number 0 and no colour.
        art.findViewById(R.id.d_).performClick();
        tapCell(pv, 10, 10);
        assertEquals(0, pv.getPixels()[10][10].getNum());
        assertEquals(0, Color.alpha(pv.getDrawBitmap().getPixel(10, 10)));

        // A colour edit on the plate recolours every cell of the chosen number.
        pick(art, 1);
        View curtain = art.findViewById(R.id.e3);
        long t = SystemClock.uptimeMillis();
        // A first tap below the handle of the fresh (down) curtain leaves it down.
        int travel = art.getResources().getDimensionPixelSize(R.dimen.curtain_travel);
        // A tap below the handle at a y of the travel distance plus 255 px must not move the
        // curtain.
        curtain.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 540, travel + 255, 0));
        curtain.dispatchTouchEvent(MotionEvent.obtain(t, t + 5, MotionEvent.ACTION_UP, 540, travel + 255, 0));
        settle();
        draw(art);
        draw(art); // the frames that run its settle animation to the end
        // A scrollY of -travel is the curtain's down position.
        assertEquals(-travel, curtain.getScrollY());
        // A 600 px upward drag pulls the panel up to scrollY 0.
        curtain.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 540, 650, 0));
        curtain.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 540, 50, 0));
        curtain.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 540, 50, 0));
        settle();
        assertEquals("the panel is pulled up", 0, curtain.getScrollY());
        View plate = art.findViewById(R.id.ja);
        // A touch on the plate, one third of the way down its height, chooses a new colour for
        // number 2.
        plate.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_DOWN, plate.getWidth() / 2f, plate.getHeight() / 3f, 0));
        int edited = palette(art).get(1).getChangeColor();
        assertTrue(edited != 0 && edited != palette(art).get(1).getColor());
        // Both number-2 cells take the edited colour. The draw bitmap's red channel matches it in
        // its top 4 bits, that is within one step of 16.
        assertEquals(edited, pv.getPixels()[10][11].getChangeColor());
        assertEquals(edited, pv.getPixels()[12][12].getChangeColor());
        assertEquals(Color.red(edited) >> 4, Color.red(pv.getDrawBitmap().getPixel(11, 10)) >> 4);
        AppTestSupport.screenshot(art, "colouring-blank-edit");
        // Narrowed after its first draw, the brightness bar still fades to black at its track's new right end.
        View bar = art.findViewById(R.id.gx);
        int half = bar.getWidth() / 2;
        bar.layout(0, 0, half, bar.getHeight());
        Bitmap narrowed = Bitmap.createBitmap(half, bar.getHeight(), Bitmap.Config.ARGB_8888);
        bar.draw(new Canvas(narrowed));
        // The track ends 12dp (its padding) from the bar's right edge.
        int end = narrowed.getPixel(half - 36 - 6, bar.getHeight() / 2);
        // Near black means each channel is below 40.
        assertTrue(Integer.toHexString(end), Math.max(Color.red(end), Math.max(Color.green(end), Color.blue(end))) < 40);

        // The last palette entry adds a colour.
        pick(art, 5);
        // Choosing entry 5 adds a colour, so the palette grows from 6 to 7 entries.
        assertEquals(7, palette(art).size());
        assertTrue(palette(art).get(5).isAdd());

        // Export saves once (thumbnail with the 12,12 stroke on white); undo it, then leaving saves again.
        art.findViewById(R.id.af).performClick();
        AppTestSupport.waitUntil(() -> isShowing(art, ShareFragment.class.getName()));
        back(art);
        // The two undos revert the eraser, bringing (10, 10) back to number 1, and then the (12,
        // 12) stroke.
        undo.performClick();
        undo.performClick();
        assertEquals(1, pv.getPixels()[10][10].getNum());
        assertEquals(0, pv.getPixels()[12][12].getNum());
        art.findViewById(R.id.aa).performClick();
        AppTestSupport.waitUntil(art::isFinishing);
        ArtworkDataBean work = TemplateStorage.listArtworks().get(0);
        assertTrue(work.getTemplateId().startsWith("create_30_"));
        Bitmap thumb = thumb(work.getTemplateId());
        // The thumbnail shows (12, 12) empty, so the save made on leaving replaced the one made by
        // the export.
        assertEquals(0, Color.alpha(thumbCell(thumb, 30, 12, 12)));
        assertEquals(0, Color.alpha(thumbCell(thumb, 30, 0, 0)));
        // Cell (10, 10) is back to number 1 and shows that number's colour on the thumbnail.
        assertTrue(near(0xFFFFC4D8, thumbCell(thumb, 30, 10, 10)));
    }

    @Test
    public void leavingSavesTheWorkWhichMyArtworksListsAndReopeningRestores() throws Exception {
        token();
        Intent intent = templateIntent("101", download("101"));
        ArtActivity art = open(intent);
        PixelView pv = art.findViewById(R.id.jb);
        art.findViewById(R.id.aq).performClick();
        tapCell(pv, 6, 6);
        settle();
        tapCell(pv, 6, 6);
        tapCell(pv, 7, 6);
        pick(art, 1);
        tapCell(pv, 3, 2);
        // (5, 5) is a number-1 cell tapped with number 2 chosen, so it stays unfilled and three
        // cells are drawn in total.
        tapCell(pv, 5, 5);
        art.onBackPressed();
        AppTestSupport.waitUntil(art::isFinishing);
        // The result code the editor sets when it leaves by back.
        assertEquals(0x104, shadowOf(art).getResultCode());
        assertTrue(TemplateStorage.hasCompleteWork("101"));
        Bitmap thumb = thumb("101");
        assertEquals(1028, thumb.getWidth());
        // Template 101 has 12 cells per row, so thumbCell divides the thumbnail width by 12.
        assertTrue(near(RED, thumbCell(thumb, 12, 6, 6)));
        assertEquals(0, Color.alpha(thumbCell(thumb, 12, 0, 0)));
        assertFalse(near(RED, thumbCell(thumb, 12, 5, 5)));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.e7).performClick();
        RecyclerView works = main.findViewById(R.id.g_);
        // Waits until the list holds the single saved work with its thumbnail loaded.
        AppTestSupport.waitUntil(() -> works.getChildCount() == 1
                && ((ImageView) works.getChildAt(0).findViewById(R.id.d2)).getDrawable() != null, 100, 10000);
        ArtworkDataBean work = TemplateStorage.listArtworks().get(0);
        assertEquals("101", work.getTemplateId());
        assertEquals(3, work.getDrawCount());
        AppTestSupport.screenshot(main, "colouring-my-artworks");

        ArtActivity again = open(intent);
        PixelBean[][] px = ((PixelView) again.findViewById(R.id.jb)).getPixels();
        // Reopening restores exactly the three filled cells, and the wrongly tapped (5, 5) stays
        // unfilled.
        assertTrue(px[6][6].isDrawTrue() && px[7][6].isDrawTrue() && px[3][2].isDrawTrue());
        assertFalse(px[5][5].isDrawTrue() || px[4][1].isDrawTrue());
        assertEquals(3, ((PixelView) again.findViewById(R.id.jb)).getTemplateProgress().getDrawCount());
        assertEquals(2, palette(again).size());
    }

    @Test
    public void templateContainerIsReadEntryByEntry() throws Exception {
        ConfigProvider reader = ConfigProvider.getInstance();
        assertSame(reader, ConfigProvider.getInstance());
        File file = new File(writeTemplate("9002", new String[]{"AB", "B."}));
        // loadItems returns the entries in file order: the grey image (type 102) first, then the
        // line image (type 202).
        List<ItemReader.Item> items = reader.loadItems(RuntimeEnvironment.getApplication(), file.getPath());
        assertEquals(2, items.size());
        assertEquals(102, items.get(0).type);
        assertEquals(202, items.get(1).type);
        Bitmap line = BitmapFactory.decodeByteArray(items.get(1).data, 0, items.get(1).data.length);
        assertEquals(BLUE, line.getPixel(0, 0));
        // The '.' cell at (1, 1) is written as fully transparent 0.
        assertEquals(0, line.getPixel(1, 1));

        byte[] whole = java.nio.file.Files.readAllBytes(file.toPath());
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Cutting the last 10 bytes leaves the second entry shorter than its stored length, so
            // reading it runs out of input.
            out.write(whole, 0, whole.length - 10);
        }
        try {
            reader.loadItems(RuntimeEnvironment.getApplication(), file.getPath());
            fail("a cut file is not a template");
        } catch (EOFException expected) {
        }
    }

    // ---- helpers ----

    private static String token() {
        Context app = RuntimeEnvironment.getApplication();
        AppTestSupport.server();
        BindingPrefs.requestToken(app, new BindingPrefs.TokenCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure() {
            }
        });
        // Waits until BindingPrefs holds a token, whichever way requestToken delivered it.
        AppTestSupport.waitUntil(() -> !"".equals(BindingPrefs.getToken(app)));
        return BindingPrefs.getToken(app);
    }

    private static Intent templateIntent(String id, String path) {
        // editType 1 and isSpacer "0" are the extras this test class uses for every template it
        // opens.
        return new Intent(RuntimeEnvironment.getApplication(), ArtActivity.class).putExtra("editType", 1)
                .putExtra("templateId", id).putExtra("templateFilePath", path).putExtra("isSpacer", "0");
    }

    private static ArtActivity open(Intent intent) {
        ArtActivity art = Robolectric.buildActivity(ArtActivity.class, intent).setup().get();
        PixelView pv = art.findViewById(R.id.jb);
        RecyclerView palette = art.findViewById(R.id.gb);
        // Cells and palette load in the background; both must exist before any tap or pick.
        AppTestSupport.waitUntil(() -> pv.getPixels() != null && palette.getAdapter().getItemCount() > 0, 10, 10000);
        draw(art);
        return art;
    }

    /** Lays out and draws the window once, as the screen would (PixelView builds its cells on its first draw). */
    private static void draw(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        root.draw(new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)));
    }

    /** Lets running animations end (they last 400-500 ms). */
    private static void settle() {
        // 800 ms is longer than the 400–500 ms animations, so every animation started before this
        // call has finished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
    }

    private static List<ColorListBean> palette(ArtActivity art) {
        return ((ColorPickerAdapter) ((RecyclerView) art.findViewById(R.id.gb)).getAdapter()).items;
    }

    private static void pick(ArtActivity art, int position) {
        RecyclerView palette = art.findViewById(R.id.gb);
        palette.scrollToPosition(position);
        // Drawing lays out the scrolled list so findViewHolderForAdapterPosition finds a holder
        // for the position.
        draw(art);
        palette.findViewHolderForAdapterPosition(position).itemView.performClick();
        // An always-true condition makes waitUntil just idle the main looper once, running
        // whatever the click posted.
        AppTestSupport.waitUntil(() -> true);
    }

    private static String badge(ArtActivity art, int id) {
        TextView badge = art.findViewById(id);
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    /** The product the in-editor pay wall offers, or null when it does not show. */
    private static String payWall(ArtActivity art) {
        // Idles the looper first so a pending fragment transaction from the last tap is committed
        // before the lookup.
        AppTestSupport.waitUntil(() -> true);
        Fragment wall = art.getSupportFragmentManager().findFragmentByTag(ProEditionFragment.class.getName());
        if (wall == null || !wall.isAdded() || wall.isHidden()) {
            return null;
        }
        // The wall must sit in the editor's bt container, not in some other parent.
        assertSame(art.findViewById(R.id.bt), wall.getView().getParent());
        return ((ProEditionFragment) wall).productId;
    }

    /** Back, then the pause a user takes (the closing page's animation ends). */
    private static void back(ArtActivity art) {
        art.onBackPressed();
        settle();
    }

    private static boolean isShowing(ArtActivity art, String tag) {
        Fragment f = art.getSupportFragmentManager().findFragmentByTag(tag);
        return f != null && f.isAdded() && !f.isHidden();
    }

    private static int drawn(PixelBean[][] px) {
        int n = 0;
        for (PixelBean[] row : px) {
            for (PixelBean cell : row) {
                // Counts only cells that belong to the picture and are filled; cells outside the
                // picture never count.
                if (cell.isNeedDraw() && cell.isDrawTrue()) {
                    n++;
                }
            }
        }
        return n;
    }

    private static boolean near(int a, int b) {
        // Each channel must be within 23 of the expected value, and b must be nearly opaque, so a
        // transparent pixel never counts as near.
        return Math.abs(Color.red(a) - Color.red(b)) < 24 && Math.abs(Color.green(a) - Color.green(b)) < 24
                && Math.abs(Color.blue(a) - Color.blue(b)) < 24 && Color.alpha(b) > 200;
    }

    private static Bitmap thumb(String templateId) throws Exception {
        byte[] png = java.nio.file.Files.readAllBytes(new File(TemplateStorage.getThumbPath(templateId)).toPath());
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    private static int thumbCell(Bitmap thumb, int cells, int row, int col) {
        // The sample is taken at the cell's centre. For a 1028 px thumbnail of 12 cells, size is
        // about 85.67, so cell (6, 6) is read at pixel (556, 556).
        float size = thumb.getWidth() / (float) cells;
        return thumb.getPixel((int) ((col + 0.5f) * size), (int) ((row + 0.5f) * size));
    }

    /** Where the centre of a cell is on the view, through PixelView's fit and pan/zoom matrices. */
    private static float[] cellPoint(PixelView pv, int row, int col) {
        // In grid units, a cell's centre is (column + 0.5, row + 0.5). baseMatrix maps that onto
        // the fitted view and then matrix applies the pan and zoom; the order matters.
        float[] p = {col + 0.5f, row + 0.5f};
        ((Matrix) field(pv, "baseMatrix")).mapPoints(p);
        ((Matrix) field(pv, "matrix")).mapPoints(p);
        return p;
    }

    private static void tapCell(PixelView pv, int row, int col) {
        float[] p = cellPoint(pv, row, col);
        long t = SystemClock.uptimeMillis();
        pv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
        // Up comes 50 ms after down at the same point, which is well short of a long press and so
        // acts as a tap.
        pv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p[0], p[1], 0));
    }

    private static Object field(Object o, String name) {
        try {
            // getDeclaredField looks only at the runtime class itself, so a field declared in a
            // superclass would fail here.
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Downloads a template from the stand-in server to where TemplateFragment keeps it. */
    private static String download(String id) throws Exception {
        // The same directory and file name as the app's own downloads use, so the editor and
        // storage code find it.
        File file = new File(TemplateStorage.getTemplateDir(), id + ".bin");
        file.getParentFile().mkdirs();
        try (InputStream in = new URL(AppTestSupport.server().baseUrl() + "/files/template/" + id + ".bin").openStream();
             FileOutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[4096];
            // read returns -1 at end of stream, which ends the copy.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        }
        return file.getPath();
    }

    /** A template container as ItemReader reads it: A blue, B yellow, '.' no cell; the colour image a grey per cell. */
    private static String writeTemplate(String id, String[] rows) throws Exception {
        // The width comes from the first row, so every row must have the same length.
        Bitmap line = Bitmap.createBitmap(rows[0].length(), rows.length, Bitmap.Config.ARGB_8888);
        Bitmap grey = Bitmap.createBitmap(rows[0].length(), rows.length, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < rows.length; y++) {
            for (int x = 0; x < rows[y].length(); x++) {
                char c = rows[y].charAt(x);
                line.setPixel(x, y, c == 'A' ? BLUE : c == 'B' ? YELLOW : 0);
                // The grey image marks every cell, A or B alike, and leaves '.' transparent.
                grey.setPixel(x, y, c == '.' ? 0 : 0xFFDDDDDD);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Container layout: an entry count, then for each entry its type, its byte length and its
        // PNG bytes, all as big-endian ints from DataOutputStream.
        out.writeInt(2);
        for (Object[] entry : new Object[][]{{102, grey}, {202, line}}) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ((Bitmap) entry[1]).compress(Bitmap.CompressFormat.PNG, 100, png);
            out.writeInt((Integer) entry[0]);
            out.writeInt(png.size());
            out.write(png.toByteArray());
        }
        File file = new File(TemplateStorage.getTemplateDir(), id + ".bin");
        file.getParentFile().mkdirs();
        try (FileOutputStream fileOut = new FileOutputStream(file)) {
            fileOut.write(bytes.toByteArray());
        }
        return file.getPath();
    }
}
