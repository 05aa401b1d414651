/*
 * Drives the pro offer screen and the editor's pay wall through Robolectric against a StubServer.
 * Each flow starts from the launcher splash, so a token and the pay state exist before any screen
 * opens. Every screen is opened through start(), which records its controller so tearDown can
 * pause, stop and destroy it. answerEmpty swaps in a local HTTP server that returns empty bodies,
 * and tearDown stops it and calls AppTestSupport.server() again. The tests check tier prices and
 * highlight colours, that empty answers neither crash nor create orders, that the wall opens when
 * the locate counter is spent, and that a paid order reported through the payment callback unlocks
 * the tool.
 */
package com.garnelio.colorin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.belribex.payment.PaymentCallbackActivity;
import com.belribex.pixelstar.PixelStarApplication;
import com.belribex.pixelstar.ui.ArtActivity;
import com.belribex.pixelstar.ui.ProIntroActivity;
import com.belribex.pixelstar.ui.SettingActivity;
import com.belribex.pixelstar.ui.WelcomeActivity;
import com.garnelio.colorin.server.StubServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/** The pro offer (ProIntroActivity) and the editor's pay wall (ProEditionFragment). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProOfferTest {

    /**
     * JUnit builds a new instance for each test, so this is taken again every time; its orders
     * list is read before and after a click to show whether an order arrived.
     */
    private final StubServer server = AppTestSupport.server();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every controller built by start() is added here, so tearDown can close all screens a test
     * opened, in the order they were started.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();
    /**
     * Set only by answerEmpty; null means the test never switched to the empty-answer server, and
     * tearDown then leaves the server setting alone.
     */
    private HttpServer empty;

    @Before
    public void newProcess() {
        AppTestSupport.newProcess();
    }

    @After
    public void tearDown() {
        // stop(0) closes the empty server without waiting for open exchanges, and
        // AppTestSupport.server() is called again so the next test talks to the StubServer instead
        // of a closed port.
        if (empty != null) {
            empty.stop(0);
            AppTestSupport.server();
        }
        for (ActivityController<?> controller : started) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void proOfferShowsThreeTiersAndMovesTheHighlight() throws Exception {
        // openOffer returns only once the fs tier shows something other than price_unknown, so the
        // three prices below come from the server answer.
        ProIntroActivity offer = openOffer();
        assertEquals("¥6", text(offer, R.id.fx));
        assertEquals("¥12", text(offer, R.id.fj));
        assertEquals("¥68", text(offer, R.id.fs));
        // The middle tier fj starts selected: its text takes colour bp while fx and fs take bo.
        assertHighlight(offer, R.id.fj, R.id.fx, R.id.fs);
        AppTestSupport.screenshot(offer, "pro-offer");
        // Clicking fd moves the selection to fs and swaps fd's background to drawable gt.
        // Drawables are compared by ConstantState because getDrawable returns a new instance on
        // each call.
        offer.findViewById(R.id.fd).performClick();
        assertHighlight(offer, R.id.fs, R.id.fx, R.id.fj);
        assertEquals(app.getDrawable(R.drawable.gt).getConstantState(), offer.findViewById(R.id.fd).getBackground().getConstantState());
        // ae opens the payment panel eb, which then names the selected one-year tier and gives its
        // price without the currency sign.
        offer.findViewById(R.id.ae).performClick();
        AppTestSupport.waitUntil(() -> offer.findViewById(R.id.eb).getVisibility() == View.VISIBLE, 100, 5000);
        assertEquals("Pro, one year", text(offer, R.id.io));
        assertEquals("68", text(offer, R.id.in));
        AppTestSupport.screenshot(offer, "pro-offer-payment-panel");
    }

    @Test
    public void emptyAnswersStartNoPaymentAndNoCrash() throws Exception {
        ProIntroActivity offer = openOffer();
        offer.findViewById(R.id.ae).performClick();
        AppTestSupport.waitUntil(() -> offer.findViewById(R.id.eb).getVisibility() == View.VISIBLE, 100, 5000);
        // Switched only after the offer loaded its prices, so only the order request below meets
        // an empty body.
        answerEmpty();
        // Counted before the click; since every request now goes to the empty server, the
        // StubServer's count must stay the same.
        int orders = server.orders().size();
        offer.findViewById(R.id.ds).performClick();
        // an order answer that is no JSON is no order: nothing goes to WeChat
        AppTestSupport.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 100, 10000);
        // A short extra wait that checks nothing, giving any late toast or follow-up request time
        // to appear before the two assertions.
        AppTestSupport.waitUntil(() -> true, 100, 500);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(orders, server.orders().size());
        // an empty tier answer leaves the offer with its layout prices
        ProIntroActivity second = start(ProIntroActivity.class, new Intent(app, ProIntroActivity.class).putExtra("actionType", 2));
        AppTestSupport.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 100, 10000);
        assertFalse(second.isFinishing());
        assertEquals(app.getString(R.string.price_unknown), text(second, R.id.fj));
    }

    @Test
    public void payWallShowsWhenACounterIsSpentAndReopensWithItsPanel() throws Exception {
        // openEditor leaves the locate counter at 0, so a click on the dd tool meets the pay wall.
        ArtActivity art = openEditor();
        // Switched after the editor loaded, so only the wall's tier request gets the empty body.
        answerEmpty();
        art.findViewById(R.id.dd).performClick();
        AppTestSupport.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 100, 10000);
        // an empty tier answer leaves the cards with their layout prices
        assertTrue(BaseActivity.isFragmentShowing(wall(art)));
        assertEquals(app.getString(R.string.price_unknown), text(art, R.id.g0));
        // c6 closes the wall. The server setting is then restored, so the next opening fetches
        // real tiers and g0 turns to ¥12.
        art.findViewById(R.id.c6).performClick();
        assertFalse(BaseActivity.isFragmentShowing(wall(art)));
        AppTestSupport.server();
        art.findViewById(R.id.dd).performClick();
        assertTrue(BaseActivity.isFragmentShowing(wall(art)));
        AppTestSupport.waitUntil(() -> "¥12".equals(text(art, R.id.g0)), 100, 10000);
        assertEquals("¥1", text(art, R.id.fj));
        assertEquals("¥68", text(art, R.id.fs));
        AppTestSupport.screenshot(art, "pay-wall");
        art.findViewById(R.id.ae).performClick();
        // The panel is looked up inside the view of the ProPaymentFragment, found by its
        // class-name tag. Waiting on isShown rather than on visibility also requires every parent
        // of the panel to be visible.
        View panel = art.getSupportFragmentManager().findFragmentByTag(ProPaymentFragment.class.getName()).getView().findViewById(R.id.eb);
        AppTestSupport.waitUntil(panel::isShown, 100, 5000);
        // The panel names the locate tool as the item this wall sells.
        assertEquals("Locate tool", ((TextView) panel.findViewById(R.id.io)).getText().toString());
        AppTestSupport.screenshot(art, "pay-wall-payment-panel");
    }

    @Test
    public void paidPayWallMakesTheToolFree() throws Exception {
        // A package installed under this name lets the dk route go on to a wallet request;
        // StoreActivityTest shows the same click ending in a not-installed toast without it.
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        shadowOf(app.getPackageManager()).installPackage(qq);
        ArtActivity art = openEditor();
        art.findViewById(R.id.dd).performClick();
        // Waits for the wall's fj card to read ¥1 before opening the panel, so the tiers have
        // loaded.
        AppTestSupport.waitUntil(() -> "¥1".equals(text(art, R.id.fj)), 100, 10000);
        art.findViewById(R.id.ae).performClick();
        AppTestSupport.waitUntil(() -> art.findViewById(R.id.eb).getVisibility() == View.VISIBLE, 100, 5000);
        art.findViewById(R.id.dk).performClick();
        // A pending QWalletApi request shows that the order was placed and the wallet was called.
        AppTestSupport.waitUntil(() -> QWalletApi.getPendingRequest() != null, 100, 10000);
        // Marked paid before the callback activity starts, so whatever the app checks after the
        // callback already sees the locate function as paid.
        server.markPaid(BindingPrefs.getToken(app), "fn_locate");
        // The callback arrives as a VIEW intent on the qwalletdevqpay scheme, with result code 0.
        start(PaymentCallbackActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("qwalletdevqpay://pay"))
                .putExtra("resultCode", 0).putExtra("message", "paid"));
        // isFunction2Unlocked is read by reflection because it is the test's only handle on the
        // unlock.
        AppTestSupport.waitUntil(() -> ReflectionHelpers.<Boolean>getField(art, "isFunction2Unlocked"), 100, 10000);
        assertFalse(BaseActivity.isFragmentShowing(wall(art)));
        // After the unlock, a dd click opens no wall even though the locate counter is still 0.
        art.findViewById(R.id.dd).performClick();
        assertFalse(BaseActivity.isFragmentShowing(wall(art)));
        assertEquals(0, AppPrefs.getLcValue());
    }

    /**
     * Goes from the launcher to settings and clicks the ah button. The intent that click starts is
     * passed to start(), so the offer is built exactly as settings asked for it.
     */
    private ProIntroActivity openOffer() {
        welcome();
        SettingActivity settings = start(SettingActivity.class, null);
        settings.findViewById(R.id.ah).performClick();
        ProIntroActivity offer = start(ProIntroActivity.class, shadowOf(settings).getNextStartedActivity());
        // Loaded once fs no longer shows price_unknown. The empty-answer test relies on this wait
        // so that only its later requests meet the empty server.
        AppTestSupport.waitUntil(() -> !app.getString(R.string.price_unknown).equals(text(offer, R.id.fs)), 100, 10000);
        return offer;
    }

    /** A template downloaded from the home list, opened in the editor with the locate counter spent. */
    private ArtActivity openEditor() throws IOException {
        // welcome comes first, so the download below and the editor run with a token.
        welcome();
        // The template is fetched from the StubServer and written where TemplateStorage looks,
        // replacing any copy an earlier test left.
        File file = new File(TemplateStorage.getTemplateDir(), "101.bin");
        file.getParentFile().mkdirs();
        try (InputStream in = new URL(server.baseUrl() + "/files/template/101.bin").openStream()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // AppPrefs is set up before its counter is written; with the counter at 0, the locate tool
        // counts as spent.
        AppPrefs.getInstance(app);
        AppPrefs.setLcValue(0);
        // editType 1, templateId 101 and the file path open the downloaded template; isSpacer is
        // passed as the string "0".
        ArtActivity art = start(ArtActivity.class, new Intent(app, ArtActivity.class).putExtra("editType", 1)
                .putExtra("templateId", "101").putExtra("templateFilePath", file.getPath()).putExtra("isSpacer", "0"));
        // functionBeans is read by reflection: the editor counts as ready once its tool list is
        // not empty.
        AppTestSupport.waitUntil(() -> !ReflectionHelpers.<List<?>>getField(art, "functionBeans").isEmpty(), 100, 10000);
        return art;
    }

    /**
     * Finds the wall by its class-name tag; the result is null if the editor never added it.
     */
    private static ProEditionFragment wall(ArtActivity art) {
        return (ProEditionFragment) art.getSupportFragmentManager().findFragmentByTag(ProEditionFragment.class.getName());
    }

    /** Starts the app from its launcher: the splash fetches the token and the pay state. */
    private void welcome() {
        // Started the way the launcher would start it, with MAIN and LAUNCHER, then held until a
        // token is stored and isPayedAll is no longer null.
        start(WelcomeActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, WelcomeActivity.class.getName()));
        AppTestSupport.waitUntil(() -> !BindingPrefs.getToken(app).isEmpty() && PixelStarApplication.isPayedAll != null, 100, 10000);
    }

    /** Points the app at a server that answers every request with an empty body. */
    private void answerEmpty() throws IOException {
        // Bound to loopback on port 0, so the system picks a free port; that port is read back
        // below for the server setting.
        empty = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        empty.createContext("/", exchange -> {
            // Status 200 with length -1 sends no body at all, and the exchange is then closed.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        empty.start();
        // The app's later requests go to this server through the pixelstar.server property, which
        // the other tests set in the same way.
        System.setProperty("pixelstar.server", "http://127.0.0.1:" + empty.getAddress().getPort());
    }

    private <T extends Activity> T start(Class<T> activity, Intent intent) {
        // setup() takes the activity through create, start, resume and visible before it is
        // returned.
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        started.add(controller);
        return controller.get();
    }

    private void assertHighlight(Activity offer, int selected, int... others) {
        // Colour bp marks the selected tier and bo marks every other one; each id in others is
        // checked.
        assertEquals(app.getColor(R.color.bp), ((TextView) offer.findViewById(selected)).getCurrentTextColor());
        for (int other : others) {
            assertEquals(app.getColor(R.color.bo), ((TextView) offer.findViewById(other)).getCurrentTextColor());
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
