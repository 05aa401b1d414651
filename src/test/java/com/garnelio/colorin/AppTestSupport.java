package com.garnelio.colorin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.garnelio.colorin.server.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Shared by the tests and the start command: the stand-in server, looper pumping, screen PNGs. */
public final class AppTestSupport {

    private static StubServer server;

    private AppTestSupport() {
    }

    /** Starts the stand-in server once per class loader and points the app's HTTP layer at it. */
    public static synchronized StubServer server() {
        if (server == null) {
            server = StubServer.start();
        }
        System.setProperty("pixelstar.server", server.baseUrl());
        return server;
    }

    /** Runs the main looper (advancing its clock by stepMs each round) until the condition holds. */
    public static void waitUntil(BooleanSupplier condition, long stepMs, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void waitUntil(BooleanSupplier condition) {
        waitUntil(condition, 0, 10000);
    }

    /** The number of categories the home tab's list shows (its two loading placeholders not counted). */
    public static int homeCategories(FragmentActivity main) {
        Fragment home = main.getSupportFragmentManager().findFragmentByTag(TemplateFragment.class.getName());
        if (home == null || home.getView() == null) {
            return 0;
        }
        RecyclerView list = home.getView().findViewById(R.id.gb);
        int count = 0;
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            if (((TemplateListAdapter) list.getAdapter()).getItem(i) != null) {
                count++;
            }
        }
        return count;
    }

    /** True once every template cell of the home list shows its preview (Glide loads them in the background). */
    public static boolean previewsShown(FragmentActivity main) {
        RecyclerView list = main.getSupportFragmentManager().findFragmentByTag(TemplateFragment.class.getName())
                .getView().findViewById(R.id.gb);
        return allShown(list);
    }

    private static boolean allShown(View view) {
        if (view instanceof android.widget.ImageView && view.getId() == R.id.d2) {
            return ((android.widget.ImageView) view).getDrawable() != null;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (!allShown(((android.view.ViewGroup) view).getChildAt(i))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Lays out the activity's window at 1080x1920 and writes what shows as a PNG, with the dialog
     * windows it shows drawn centred on top (behind a dim where the window asks for one).
     */
    public static File screenshot(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            View window = dialog.getWindow().getDecorView();
            android.content.Context owner = dialog.getContext();
            while (owner != activity && owner instanceof android.content.ContextWrapper) {
                owner = ((android.content.ContextWrapper) owner).getBaseContext();
            }
            if (dialog.isShowing() && owner == activity && window.getWidth() > 0) {
                android.view.WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
                if ((attributes.flags & android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                    canvas.drawColor(android.graphics.Color.argb((int) (attributes.dimAmount * 255), 0, 0, 0));
                }
                canvas.save();
                canvas.translate((1080 - window.getWidth()) / 2f, (1920 - window.getHeight()) / 2f);
                window.draw(canvas);
                canvas.restore();
            }
        }
        File dir = new File(System.getProperty("screens.dir", "target/screens"));
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Robolectric gives each test a new application but keeps the app's static fields: forgets the
     * cached preferences, the pay flags, the last update answer and the network receiver, as a new
     * process would.
     */
    public static void newProcess() {
        try {
            for (Class<?> c : new Class<?>[] {BindingPrefs.class, AppPrefs.class}) {
                java.lang.reflect.Field preferences = c.getDeclaredField("preferences");
                preferences.setAccessible(true);
                preferences.set(null, null);
            }
            java.lang.reflect.Field receiver = NetworkHelper.class.getDeclaredField("receiver");
            receiver.setAccessible(true);
            receiver.set(null, null);
            java.lang.reflect.Field listeners = NetworkHelper.class.getDeclaredField("listeners");
            listeners.setAccessible(true);
            ((java.util.List<?>) listeners.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        com.belribex.pixelstar.PixelStarApplication.isPayed = null;
        com.belribex.pixelstar.PixelStarApplication.isPayedAll = null;
        BindingPrefs.bindingRedirected = false;
        AppPrefs.updateResult = null;
    }

    /**
     * Starts the app from its launcher as a user who has seen the guide and returns the home
     * screen once its list shows.
     */
    public static org.robolectric.android.controller.ActivityController<com.belribex.pixelstar.ui.MainActivity> launch() {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        AppPrefs.getInstance(app);
        AppPrefs.putPreference("navigationShow", "false");
        android.content.Intent launcher = new android.content.Intent(android.content.Intent.ACTION_MAIN)
                .addCategory(android.content.Intent.CATEGORY_LAUNCHER)
                .setClassName(app, com.belribex.pixelstar.ui.WelcomeActivity.class.getName());
        final Activity welcome = org.robolectric.Robolectric.buildActivity(com.belribex.pixelstar.ui.WelcomeActivity.class, launcher).setup().get();
        final android.content.Intent[] next = new android.content.Intent[1];
        waitUntil(() -> (next[0] = shadowOf(welcome).getNextStartedActivity()) != null, 100, 20000);
        final org.robolectric.android.controller.ActivityController<com.belribex.pixelstar.ui.MainActivity> main =
                org.robolectric.Robolectric.buildActivity(com.belribex.pixelstar.ui.MainActivity.class, next[0]).setup();
        waitUntil(() -> homeCategories(main.get()) > 0, 100, 20000);
        return main;
    }
}
