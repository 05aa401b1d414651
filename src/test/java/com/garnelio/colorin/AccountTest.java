/*
 * Robolectric tests of the account flow across MainActivity, its mine page and BindingActivity,
 * run against a StubServer that records binding requests and issues tokens. Each test launches the
 * main screen through AppTestSupport and often clears the daily offer that the first start opens.
 * It then drives clicks and checks both the stored BindingPrefs values and what the server saw.
 * Sign-in results come from test accounts set per platform on UMShareAPI. Results between
 * activities are handed over by hand with receiveResult, since each activity is built separately.
 */
package com.garnelio.colorin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belribex.binding.BindingActivity;
import com.belribex.pixelstar.PixelStarApplication;
import com.belribex.pixelstar.ui.MainActivity;
import com.garnelio.colorin.server.StubServer;
import com.umeng.socialize.UMShareAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** Binding a QQ or WeChat account, the account banner, logging out. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private StubServer server;

    @Before
    public void setUp() {
        server = AppTestSupport.server();
        AppTestSupport.newProcess();
    }

    /**
     * Clears the WEIXIN test account so a later test's sign-in cannot succeed with it, then resets
     * again through AppTestSupport.
     */
    @After
    public void tearDown() {
        UMShareAPI.setTestAccount(SharePlatform.WEIXIN, null);
        AppTestSupport.newProcess();
    }

    @Test
    public void bindPromotionSignsInWithWeChatShowsTheBannerAndLogOutSignsOut() {
        ActivityController<MainActivity> main = AppTestSupport.launch();
        dailyOffer(main);
        // Captured before sign-in, to check that the binding request carries this device's uuid.
        String device = PixelStarApplication.getDeviceInfo().getUuid();
        MyArtworkFragment mine = openMine(main);
        View promotion = mine.getView().findViewById(R.id.ih);
        assertEquals(View.VISIBLE, promotion.getVisibility());

        // The avatar URL points at the stub server, so the image load after binding can finish.
        String avatar = server.baseUrl() + "/files/preview/heart.png";
        UMShareAPI.setTestAccount(SharePlatform.WEIXIN, account("wx-1001", "Mia", avatar));
        promotion.performClick();
        ShadowActivity.IntentForResult prompt = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(BindingActivity.requestCode, prompt.requestCode);
        // Paused by hand to match the binding screen covering it, since the test builds each
        // activity separately.
        main.pause();
        ActivityController<BindingActivity> binding = Robolectric.buildActivity(BindingActivity.class, prompt.intent).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof TipDialog && dialog.isShowing());
        dialog.findViewById(R.id.dr).performClick();
        AppTestSupport.waitUntil(() -> binding.get().isFinishing(), 10, 10000);

        // The newest recorded binding is the one this sign-in sent.
        StubServer.Binding bound = server.bindings().get(server.bindings().size() - 1);
        assertEquals("3", bound.pid);
        assertEquals("wx-1001", bound.puid);
        assertEquals(device, bound.device);
        // The token the server returned with the binding replaces the stored one, and the bound
        // state is saved as the string "true".
        assertEquals(bound.token, BindingPrefs.getToken(binding.get()));
        assertEquals("true", BindingPrefs.getBindingState(binding.get()));
        ShadowActivity shadowBinding = shadowOf(binding.get());
        assertEquals(Activity.RESULT_OK, shadowBinding.getResultCode());
        // the bound notice follows
        assertEquals(3, shadowBinding.getNextStartedActivity().getIntExtra(BindingActivity.typeExtraKey, 0));

        // The binding screen's result is not routed back on its own, so it is delivered to main
        // here before resuming.
        shadowOf(main.get()).receiveResult(prompt.intent, shadowBinding.getResultCode(), shadowBinding.getResultIntent());
        main.resume();
        ImageView avatarView = mine.getView().findViewById(R.id.cu);
        // The avatar loads asynchronously, so the check waits for a drawable instead of asserting
        // at once.
        AppTestSupport.waitUntil(() -> avatarView.getDrawable() != null, 100, 10000);
        assertEquals(View.VISIBLE, mine.getView().findViewById(R.id.dy).getVisibility());
        assertEquals("Mia", ((TextView) mine.getView().findViewById(R.id.it)).getText().toString());
        assertEquals(View.GONE, promotion.getVisibility());

        // a later start (the day's pro offer already shown) does not ask again
        main.pause().stop().destroy();
        main = AppTestSupport.launch();
        // Gives the main looper a second of time, so a prompt posted with a delay would still be
        // seen.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(main.get()).getNextStartedActivity());

        // log out: the avatar, then OK
        mine = openMine(main);
        // Held in a final local because main is reassigned above, and the lambda below cannot
        // capture it.
        final MainActivity home = main.get();
        // Emptied here, the home list can only come back through the reload that logging out starts.
        RecyclerView homeList = home.getSupportFragmentManager().findFragmentByTag(TemplateFragment.class.getName())
                .getView().findViewById(R.id.gb);
        ((TemplateListAdapter) homeList.getAdapter()).setItems(new java.util.ArrayList<>(), true);
        mine.getView().findViewById(R.id.cu).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ad).performClick();
        // Logging out clears the bound state at once, and the mine page switches back to the
        // promotion.
        assertEquals("", BindingPrefs.getBindingState(main.get()));
        assertEquals(View.VISIBLE, mine.getView().findViewById(R.id.ih).getVisibility());
        assertEquals(View.GONE, mine.getView().findViewById(R.id.dy).getVisibility());
        AppTestSupport.waitUntil(() -> AppTestSupport.homeCategories(home) > 0, 10, 10000);
        // The new token must be the one the server issued for this device, not the token from the
        // binding.
        assertEquals(server.tokens().get(device), BindingPrefs.getToken(home));
        assertNotEquals(bound.token, BindingPrefs.getToken(home));
    }

    @Test
    public void logOutEndsWhenTheScreenClosesBeforeTheNewToken() {
        ActivityController<MainActivity> main = AppTestSupport.launch();
        dailyOffer(main);
        openMine(main).getView().findViewById(R.id.cu).performClick();
        // The server handles a request holding its own lock: held here, the new token comes after the screen is gone.
        synchronized (server) {
            ShadowDialog.getLatestDialog().findViewById(R.id.ad).performClick();
            // The old token is already cleared before the new one arrives.
            assertEquals("", BindingPrefs.getToken(main.get()));
            main.pause().stop().destroy();
        }
        // The destroyed activity still serves as the preferences context; the wait passes once the
        // late reply has been stored.
        AppTestSupport.waitUntil(() -> !"".equals(BindingPrefs.getToken(main.get())), 10, 10000);
    }

    @Test
    public void laterStartAsksAnUnboundUserToSignIn() {
        // A first launch is run and closed, so this is a later start. Unlike the bound case in the
        // first test, it opens BindingActivity for a result.
        AppTestSupport.launch().pause().stop().destroy();
        ActivityController<MainActivity> main = AppTestSupport.launch();
        ShadowActivity.IntentForResult prompt = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(BindingActivity.class.getName(), prompt.intent.getComponent().getClassName());
        assertEquals(1, prompt.intent.getIntExtra(BindingActivity.typeExtraKey, 0));
        assertEquals(BindingActivity.requestCode, prompt.requestCode);
    }

    @Test
    public void failedSignInAndRefusedBindStoreNothing() {
        ActivityController<MainActivity> main = AppTestSupport.launch();
        dailyOffer(main);
        // Kept to show that neither failure replaces the token.
        String token = BindingPrefs.getToken(main.get());
        openMine(main).getView().findViewById(R.id.ih).performClick();
        Intent prompt = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        BindingActivity binding = Robolectric.buildActivity(BindingActivity.class, prompt).setup().get();
        Dialog tip = ShadowDialog.getLatestDialog();
        // The binding count before the attempts; a failed sign-in must not add to it.
        int bindings = server.bindings().size();

        // no WeChat account on this device: the sign-in SDK reports an error
        tip.findViewById(R.id.dr).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        // The latest dialog after the click is taken as the progress dialog, and its closing marks
        // the attempt as over.
        AppTestSupport.waitUntil(() -> !loading.isShowing(), 10, 10000);
        assertEquals(bindings, server.bindings().size());
        assertEquals("", BindingPrefs.getBindingState(binding));
        assertEquals(token, BindingPrefs.getToken(binding));
        // The tip dialog stays open after the failure.
        assertTrue(tip.isShowing());

        // the server refuses (code not 0): a token it does not know
        UMShareAPI.setTestAccount(SharePlatform.WEIXIN, account("wx-2002", "Leo", ""));
        BindingPrefs.setToken(binding, "expired");
        tip.findViewById(R.id.dr).performClick();
        AppTestSupport.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10, 10000);
        // The toast shows the server's message text.
        assertEquals("token missing or unknown", ShadowToast.getTextOfLatestToast());
        assertEquals(bindings, server.bindings().size());
        assertEquals("", BindingPrefs.getBindingState(binding));
        assertEquals("expired", BindingPrefs.getToken(binding));
        // After a refusal the binding screen stays open.
        assertFalse(binding.isFinishing());
    }

    @Test
    public void paymentShowsTheBindNoticeOnce() {
        ActivityController<MainActivity> main = AppTestSupport.launch();
        Intent offer = dailyOffer(main);
        // The offer's result: code 259, with the pay tag set to "true" in the data.
        Intent paid = new Intent().putExtra("pixelPayTag", "true");
        shadowOf(main.get()).receiveResult(offer, 259, paid);
        Intent notice = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(2, notice.getIntExtra(BindingActivity.typeExtraKey, 0));
        BindingActivity binding = Robolectric.buildActivity(BindingActivity.class, notice).setup().get();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // The same result a second time starts nothing, so the notice appears only once.
        shadowOf(main.get()).receiveResult(offer, 259, paid);
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        // The notice screen finishes on its own, without any click.
        AppTestSupport.waitUntil(() -> binding.isFinishing(), 100, 5000);
    }

    /** The first start of the day shows an unpaid user the pro offer (for a result): takes it. */
    private static Intent dailyOffer(ActivityController<MainActivity> main) {
        AppTestSupport.waitUntil(() -> shadowOf(main.get()).peekNextStartedActivity() != null, 100, 5000);
        return shadowOf(main.get()).getNextStartedActivity();
    }

    private static MyArtworkFragment openMine(ActivityController<MainActivity> main) {
        // Opens the mine page through the e7 view, then calls waitUntil with a condition that is
        // already true before looking up the fragment by its class-name tag.
        main.get().findViewById(R.id.e7).performClick();
        AppTestSupport.waitUntil(() -> true);
        return (MyArtworkFragment) main.get().getSupportFragmentManager().findFragmentByTag(MyArtworkFragment.class.getName());
    }

    private static Map<String, String> account(String uid, String name, String icon) {
        // Builds the account map given to UMShareAPI.setTestAccount, keyed uid, name and iconurl.
        Map<String, String> account = new HashMap<>();
        account.put("uid", uid);
        account.put("name", name);
        account.put("iconurl", icon);
        return account;
    }
}
