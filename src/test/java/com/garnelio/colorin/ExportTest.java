package com.garnelio.colorin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.belribex.pixelstar.ui.ArtActivity;
import com.belribex.pixelstar.widget.PixelView;
import com.umeng.socialize.ShareAction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Export from the editor: template 101 of the stand-in server (a 12×12 heart whose colour 1 is red)
 * is coloured by tapping its cells, then the export button opens the share panel.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1080dp-h1920dp")
public class ExportTest {

    private static final int RED = 0xffe53935;
    private static final int PINK = 0xffff5b8d;

    private ArtActivity art;
    private PixelView pixelView;
    private ShareFragment share;

    @Test
    public void savesPictureOnWhiteAndAgainWithTheNewCells() throws Exception {
        open();
        colour(2, 1, 3, 1);
        export();
        AppTestSupport.screenshot(art, "export-share-panel");
        click("Save picture");
        assertEquals("Picture saved to the gallery.", ShadowToast.getTextOfLatestToast());
        File[] saved = pictures();
        assertEquals(1, saved.length);
        Bitmap first = decode(saved[0]);
        assertEquals(1028, first.getWidth());
        assertEquals(1028, first.getHeight());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved[0].getPath()));
        assertColour(RED, cell(first, 2, 1));
        assertColour(RED, cell(first, 3, 1));
        assertColour(Color.WHITE, cell(first, 0, 0));
        assertNotRed(cell(first, 8, 1));

        // Back in the editor, colour more, export again: the new picture and the work's thumbnail
        // (written by the same export) show the new cells and nothing left from the first export.
        share.getView().findViewById(R.id.a5).performClick();
        AppTestSupport.waitUntil(() -> share.isHidden());
        colour(8, 1);
        export();
        click("Save picture");
        assertEquals("Picture saved to the gallery.", ShadowToast.getTextOfLatestToast());
        saved = pictures();
        assertEquals(2, saved.length);
        Bitmap second = decode(saved[1]);
        assertColour(RED, cell(second, 2, 1));
        assertColour(RED, cell(second, 8, 1));
        assertColour(Color.WHITE, cell(second, 0, 0));
        Bitmap thumb = decode(new File(TemplateStorage.getThumbPath("101")));
        assertColour(RED, cell(thumb, 8, 1));
        assertEquals(0, Color.alpha(cell(thumb, 0, 0)));
    }

    @Test
    public void sharesToAPlatformOnlyWhenItsAppIsInstalled() throws Exception {
        open();
        colour(2, 1);
        export();
        ShareAction before = ShareAction.getLastShare();
        click("Weibo");
        assertEquals("Weibo is not installed.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, pictures().length);
        assertSame(before, ShareAction.getLastShare());

        install("com.sina.weibo");
        click("Weibo");
        AppTestSupport.waitUntil(() -> true);
        ShareAction shared = ShareAction.getLastShare();
        assertNotSame(before, shared);
        assertEquals(SharePlatform.SINA, shared.getPlatform());
        assertEquals(Arrays.asList(pictures()), Arrays.asList(shared.getMedia().getFile()));
        assertEquals(SharePlatform.SINA + " sharing done", ShadowToast.getTextOfLatestToast());

        // A video the host has made goes to WeChat's share screen as a readable content URI.
        install("com.tencent.mm");
        ComponentName screen = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
        shadowOf(art.getPackageManager()).addActivityIfNotPresent(screen);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, "video/*");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(art.getPackageManager()).addIntentFilterForActivity(screen, filter);
        File video = new File(PathUtil.getImageDir(art), "replay.mp4");
        Files.write(video.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        share.shareVideoPath(video.getPath(), 1);
        Intent sent = shadowOf(art).getNextStartedActivity();
        assertEquals(screen, sent.getComponent());
        assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertServes(video, (Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void chooserShareSendsThePicture() throws Exception {
        open();
        colour(2, 1);
        export();
        click("More");
        Intent chooser = shadowOf(art).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, streams.size());
        assertServes(pictures()[0], streams.get(0));
        // the chooser's OK comes back to the editor as request 1 and counts as a share
        shadowOf(art).receiveResult(chooser, Activity.RESULT_OK, null);
        List<String> events = DatabaseInitializer.getEvents();
        assertEquals("save_share_success:其他", events.get(events.size() - 1));
    }

    /**
     * The host has no video encoder (Robolectric's MediaCodec gives it no name, so
     * VideoEncoder.setupEncoder fails), so the video export fails here: the panel must not claim a video nor refuse the next try. The
     * same holds for a picture whose folder cannot be written.
     */
    @Test
    public void failedExportNeitherClaimsAFileNorBlocksTheNextTry() throws Exception {
        open();
        colour(2, 1);
        export();
        click("Save video");
        AppTestSupport.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 50, 10000);
        assertEquals(0, new File(PathUtil.getImageDir(art)).list().length);
        assertNull(ShadowToast.getTextOfLatestToast());
        click("Save video");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(ShadowToast.getTextOfLatestToast());
        AppTestSupport.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 50, 10000);

        File folder = new File(PathUtil.getImageDir(art));
        assertTrue(folder.delete() && folder.createNewFile());
        click("Save picture");
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(folder.delete());
        click("Save picture");
        assertEquals("Picture saved to the gallery.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, pictures().length);
    }

    /**
     * The frames ArtActivity draws for the video: the replay of the fill in fill order (12 steps
     * after the blank picture for a small share of a 12-cell-wide work), then the 24 end frames;
     * every frame the encoder posts, the last one included, shows something.
     */
    @Test
    public void videoFramesReplayTheFillThenTheEndFrames() throws Exception {
        open();
        colour(2, 1, 3, 1, 5, 5);
        export();
        click("Save video");
        AppTestSupport.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 50, 10000);
        java.lang.reflect.Field recorder = ArtActivity.class.getDeclaredField("videoRecorder");
        recorder.setAccessible(true);
        VideoEncoder.FrameCallback frames = ((VideoEncoder) recorder.get(art)).frameCallback;

        Bitmap frame = Bitmap.createBitmap(640, 640, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        int posted = 0;
        boolean done = false;
        while (!done) {
            // As VideoEncoder does: clear, let the app draw, post whatever the canvas holds.
            frame.eraseColor(Color.TRANSPARENT);
            done = frames.drawFrame(canvas);
            if (posted <= 12) {
                int filled = posted * 3 / 12;
                assertRed(filled > 0, cell(frame, 2, 1));
                assertRed(filled > 1, cell(frame, 3, 1));
                assertRed(filled > 2, cell(frame, 5, 5));
                assertColour(Color.WHITE, cell(frame, 0, 0));
            } else {
                assertColour(PINK, frame.getPixel(320, 320));
            }
            posted++;
            assertTrue(posted <= 13 + 24);
        }
        assertEquals(13 + 24, posted);
    }

    /** As on a device, the public folders lie under the external storage root (FileProvider's external-path). */
    @Before
    public void publicFoldersOnExternalStorage() throws Exception {
        AppTestSupport.newProcess();
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // FileProvider keeps its roots in a static cache, which would hold an earlier test's folders.
        java.lang.reflect.Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    private void install(String packageName) {
        PackageInfo app = new PackageInfo();
        app.packageName = packageName;
        shadowOf(art.getPackageManager()).installPackage(app);
    }

    /** Opens template 101 the way the home list does once it is downloaded. */
    private void open() throws IOException {
        File template = new File(TemplateStorage.getTemplateDir(), "101.bin");
        template.getParentFile().mkdirs();
        try (InputStream in = new URL(AppTestSupport.server().baseUrl() + "/files/template/101.bin").openStream()) {
            Files.copy(in, template.toPath());
        }
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        ArtActivity.startTemplateEdit(home, "101", template.getPath(), "0");
        art = Robolectric.buildActivity(ArtActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        pixelView = art.findViewById(R.id.jb);
        AppTestSupport.waitUntil(() -> pixelView.getPixels() != null);
        art.findViewById(R.id.aq).performClick();
        draw();
        AppTestSupport.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        // The first tap only zooms in, in a 400 ms animation.
        tap(6, 6);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Taps cells (column, row pairs) with the selected colour 1. */
    private void colour(int... cells) {
        for (int i = 0; i < cells.length; i += 2) {
            tap(cells[i], cells[i + 1]);
        }
    }

    /** A tap on a cell, placed as PixelView fits the work into the view less 60dp and zooms it about the centre. */
    private void tap(int col, int row) {
        int size = pixelView.getPixels().length;
        float width = pixelView.getWidth();
        float height = pixelView.getHeight();
        float margin = DensityUtil.dp2px(art, 60);
        float fit = Math.min((width - margin) / size, (height - margin) / size);
        float zoom = 1 + size / 45f * 6f / 4f;
        float x = zoom * ((width - fit * size) / 2 + fit * (col + 0.5f) - width / 2) + width / 2;
        float y = zoom * ((height - fit * size) / 2 + fit * (row + 0.5f) - height / 2) + height / 2;
        long now = SystemClock.uptimeMillis();
        pixelView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        pixelView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Presses the export button and waits for the share panel (it saves the work first). */
    private void export() {
        art.findViewById(R.id.af).performClick();
        share = (ShareFragment) art.getSupportFragmentManager().findFragmentByTag(ShareFragment.class.getName());
        AppTestSupport.waitUntil(() -> share.isVisible(), 50, 10000);
        draw();
    }

    /** Clicks the share target with this label. */
    private void click(String label) {
        RecyclerView targets = share.getView().findViewById(R.id.gc);
        for (int i = 0; i < targets.getChildCount(); i++) {
            View item = targets.getChildAt(i);
            if (label.equals(((TextView) item.findViewById(R.id.ir)).getText().toString())) {
                ShadowToast.reset();
                item.performClick();
                return;
            }
        }
        throw new AssertionError("no share target " + label);
    }

    /** Lays out and draws the window as a frame on screen would. */
    private void draw() {
        View root = art.getWindow().getDecorView();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        AppTestSupport.waitUntil(() -> true);
    }

    private File[] pictures() {
        File[] files = new File(PathUtil.getImageDir(art)).listFiles((dir, name) -> name.endsWith(".jpg"));
        Arrays.sort(files);
        return files;
    }

    /** Asserts that the provider behind the URI serves this file (its name and size). */
    private void assertServes(File file, Uri uri) {
        assertEquals("content", uri.getScheme());
        try (Cursor cursor = art.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(file.getName(), cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(file.length(), cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    private static Bitmap decode(File file) throws IOException {
        byte[] bytes = Files.readAllBytes(file.toPath());
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /** The colour at the middle of a cell of the 12×12 work drawn over the whole bitmap. */
    private static int cell(Bitmap bitmap, int col, int row) {
        return bitmap.getPixel((int) ((col + 0.5f) * bitmap.getWidth() / 12), (int) ((row + 0.5f) * bitmap.getHeight() / 12));
    }

    private static void assertColour(int expected, int actual) {
        int difference = Math.abs(Color.red(expected) - Color.red(actual)) + Math.abs(Color.green(expected) - Color.green(actual))
                + Math.abs(Color.blue(expected) - Color.blue(actual)) + Math.abs(Color.alpha(expected) - Color.alpha(actual));
        assertTrue(String.format("expected %08x, got %08x", expected, actual), difference < 48);
    }

    private static void assertNotRed(int actual) {
        assertFalse(String.format("red: %08x", actual), Color.red(actual) - Color.green(actual) > 100);
    }

    private static void assertRed(boolean red, int actual) {
        if (red) {
            assertColour(RED, actual);
        } else {
            assertNotRed(actual);
        }
    }
}
