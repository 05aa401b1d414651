/*
 * Covers the settings screen, sending feedback, the app update flow, event statistics, the daily
 * pro offer and what happens when the network comes back. Each test runs on a fresh process from
 * AppTestSupport.newProcess. setUp takes the StubServer first and the application after the new
 * process. tearDown clears any published update and broken answer, points the app at the
 * StubServer again and starts another process, so every test begins with the same server state.
 * Helpers drain started intents, run the download IntentService by hand, find the install intent,
 * look up server events and toggle connectivity through the ConnectivityManager shadow.
 */
package com.garnelio.colorin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belribex.pixelstar.PixelStarApplication;
import com.belribex.pixelstar.entity.CommConfig;
import com.belribex.pixelstar.service.DownLoadService;
import com.belribex.pixelstar.ui.FeedbackActivity;
import com.belribex.pixelstar.ui.MainActivity;
import com.belribex.pixelstar.ui.ProIntroActivity;
import com.belribex.pixelstar.ui.SettingActivity;
import com.garnelio.colorin.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

/** Settings, feedback, app update, event statistics, the daily pro offer, network changes. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private StubServer server;
    private Application app;

    @Before
    public void setUp() {
        server = AppTestSupport.server();
        AppTestSupport.newProcess();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Undoes what the tests set on the StubServer, so a published update or a broken answer
        // does not carry into another test.
        server.publishUpdate(null);
        server.breakAnswer(null);
        AppTestSupport.server();
        AppTestSupport.newProcess();
    }

    @Test
    public void settingsShowVersionAndOpenUpdateCheckFeedbackAndProOffer() {
        ActivityController<MainActivity> main = AppTestSupport.launch();
        // The launch opens the day's pro offer by itself; taking that intent first keeps it from
        // being read as the settings screen below.
        nextStarted(main.get()); // the day's pro offer
        main.get().findViewById(R.id.e7).performClick();
        // A single wait on a condition that is always true, letting the click's queued work run.
        AppTestSupport.waitUntil(() -> true);
        main.get().findViewById(R.id.dp).performClick();
        ShadowActivity.IntentForResult open = shadowOf(main.get()).getNextStartedActivityForResult();
        // Settings is opened for a result, with request code 2.
        assertEquals(2, open.requestCode);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, open.intent).setup().get();
        assertEquals("Version 1.0.0", ((TextView) settings.findViewById(R.id.h0)).getText().toString());
        // The c_ marker stays hidden while no update is published; the update test below sees it
        // visible.
        assertEquals(View.GONE, settings.findViewById(R.id.c_).getVisibility());

        // With no update published, ai only shows the d3 toast and opens no UpdateDialog.
        settings.findViewById(R.id.ai).performClick();
        assertEquals(app.getString(R.string.d3), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog() instanceof UpdateDialog);

        settings.findViewById(R.id.ag).performClick();
        assertEquals(FeedbackActivity.class.getName(), nextStarted(settings).getComponent().getClassName());

        View pro = settings.findViewById(R.id.ah);
        assertEquals(View.VISIBLE, pro.getVisibility());
        // Clicking ah starts the offer for a result.
        pro.performClick();
        ShadowActivity.IntentForResult offer = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(ProIntroActivity.class.getName(), offer.intent.getComponent().getClassName());
        // the pro offer answers a payment: the button hides and the caller hears of it
        shadowOf(settings).receiveResult(offer.intent, 259, new Intent().putExtra("pixelPayTag", "true"));
        assertEquals(View.GONE, pro.getVisibility());
        // The settings screen reacts to result 259 carrying pixelPayTag "true" by hiding ah and
        // passing result 258 on to its own caller.
        assertEquals(258, shadowOf(settings).getResultCode());

        // a5 finishes the settings screen.
        settings.findViewById(R.id.a5).performClick();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void proButtonFollowsTheServerBeforeThePayStatusIsKnown() {
        // Marked paid before settings opens. The ah button is checked only once isPayedAll reads
        // "1", so it shows the server's answer rather than a default.
        server.markAllPaid(PixelStarApplication.getDeviceInfo().getUuid());
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        AppTestSupport.waitUntil(() -> "1".equals(PixelStarApplication.isPayedAll), 10, 10000);
        assertEquals(View.GONE, settings.findViewById(R.id.ah).getVisibility());
    }

    @Test
    public void feedbackSendsTheTextAndCloses() {
        AppTestSupport.launch();
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        EditText text = feedback.findViewById(R.id.bn);
        Button send = feedback.findViewById(R.id.ac);
        // Kept so the final checks can show that failed and refused sends left nothing on the
        // server.
        int kept = server.feedback().size();

        // Validation traced in order: empty text shows toast aq, blank text shows ar, and valid
        // text while offline shows br.
        send.performClick();
        assertEquals(app.getString(R.string.aq), ShadowToast.getTextOfLatestToast());
        text.setText("   ");
        send.performClick();
        assertEquals(app.getString(R.string.ar), ShadowToast.getTextOfLatestToast());
        // Latin and Chinese letters, a plus and an ampersand, compared in full at the end, so the
        // request body must carry the text unchanged.
        text.setText("Lovely colours, 谢谢! +1 & more");
        online(false);
        send.performClick();
        assertEquals(app.getString(R.string.br), ShadowToast.getTextOfLatestToast());
        online(true);
        assertTrue(send.isEnabled());

        // the request fails: the button comes back
        System.setProperty("pixelstar.server", "http://127.0.0.1:1");
        send.performClick();
        // The button is disabled at once and only enabled again when the request ends, here with
        // the at toast.
        assertFalse(send.isEnabled());
        AppTestSupport.waitUntil(send::isEnabled, 10, 10000);
        assertEquals(app.getString(R.string.at), ShadowToast.getTextOfLatestToast());
        assertEquals(kept, server.feedback().size());

        // the server refuses it (a token it never issued), or answers no JSON: the button comes back with the message
        AppTestSupport.server();
        // The token is saved so it can be put back after the first round.
        String token = BindingPrefs.getToken(feedback);
        BindingPrefs.setToken(feedback, "never-issued");
        // Round one uses normal answers but a token the server never issued, so the server refuses
        // it. The token is then restored, so round two uses the valid token with the feedback.php
        // answer broken; null breaks no answer.
        for (String broken : new String[] {null, "/cameraSeries/feedback.php"}) {
            server.breakAnswer(broken);
            int toasts = ShadowToast.shownToastCount();
            send.performClick();
            AppTestSupport.waitUntil(send::isEnabled, 10, 10000);
            // Exactly one new toast appears for each failed send.
            assertEquals(toasts + 1, ShadowToast.shownToastCount());
            assertEquals(app.getString(R.string.at), ShadowToast.getTextOfLatestToast());
            BindingPrefs.setToken(feedback, token);
        }
        server.breakAnswer(null);
        assertEquals(kept, server.feedback().size());

        // With a real token and normal answers the send succeeds and the screen finishes; the last
        // stored feedback carries the exact text and the current token.
        send.performClick();
        AppTestSupport.waitUntil(feedback::isFinishing, 10, 10000);
        assertEquals("Thank you for your feedback", ShadowToast.getTextOfLatestToast());
        StubServer.Feedback sent = server.feedback().get(server.feedback().size() - 1);
        assertEquals("Lovely colours, 谢谢! +1 & more", sent.content);
        assertEquals(BindingPrefs.getToken(feedback), sent.token);
    }

    @Test
    public void newerVersionDownloadsChecksAndInstallsTheApk() {
        // Published as "0", unlike the "1" of the forced-update test, so the dialog shown at
        // launch can be put off.
        server.publishUpdate("0");
        AppTestSupport.launch();
        // the start shows the update; later
        ShadowDialog.getLatestDialog().findViewById(R.id.umeng_update_id_cancel).performClick();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.c_).getVisibility());
        settings.findViewById(R.id.ai).performClick();
        AppTestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof UpdateDialog && ShadowDialog.getLatestDialog().isShowing(), 10, 10000);
        UpdateDialog dialog = (UpdateDialog) ShadowDialog.getLatestDialog();
        String text = ((TextView) dialog.findViewById(R.id.umeng_update_content)).getText().toString();
        // The dialog text names the new version, a size in MB and the change note.
        assertTrue(text, text.contains("1.1.0") && text.contains("MB") && text.contains("Smoother colouring"));
        // The published hash, kept to check the downloaded file.
        String md5 = AppPrefs.updateResult.getData().getMd5();

        // ok starts DownLoadService; runDownload runs it and returns the install intent it asked
        // for.
        dialog.findViewById(R.id.umeng_update_id_ok).performClick();
        Intent install = runDownload();
        File apk = new File(CommConfig.getDir(), "update.apk");
        // The file on disk hashes to the published value.
        assertEquals(md5, CryptoUtil.fileMd5(apk));
        assertInstalls(install, apk);

        // once downloaded, the same update installs from the disk, with the server out of reach
        settings.findViewById(R.id.ai).performClick();
        AppTestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof UpdateDialog && ShadowDialog.getLatestDialog() != dialog, 10, 10000);
        System.setProperty("pixelstar.server", "http://127.0.0.1:1");
        ShadowDialog.getLatestDialog().findViewById(R.id.umeng_update_id_ok).performClick();
        // Run without the wait that runDownload uses; the install intent is still found straight
        // away.
        Robolectric.buildIntentService(DownLoadService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
        assertInstalls(installRequest(), apk);
    }

    @Test
    public void wrongMd5StopsTheInstall() {
        server.publishUpdate("0");
        AppTestSupport.launch();
        String url = AppPrefs.updateResult.getData().getUrl();
        // Started by hand with a hash that does not match the file, so no install intent may
        // follow.
        DownLoadService.download(app, url, "0123456789abcdef0123456789abcdef");
        assertNull(runDownload());
        // The file itself still matches the published hash: the download finished and only the
        // install was held back.
        assertEquals(AppPrefs.updateResult.getData().getMd5(), CryptoUtil.fileMd5(new File(CommConfig.getDir(), "update.apk")));
    }

    @Test
    public void forcedUpdateCannotBeDismissedAndCancelClosesTheApp() {
        // Published as "1": back leaves the dialog showing, its cancel button reads dm, and cancel
        // finishes the main screen.
        server.publishUpdate("1");
        MainActivity main = AppTestSupport.launch().get();
        UpdateDialog dialog = (UpdateDialog) ShadowDialog.getLatestDialog();
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        Button cancel = dialog.findViewById(R.id.umeng_update_id_cancel);
        assertEquals(app.getString(R.string.dm), cancel.getText().toString());
        cancel.performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void eventsReachTheServerAndOfflineOnesAreKept() {
        ActivityController<MainActivity> main = AppTestSupport.launch();
        String device = PixelStarApplication.getDeviceInfo().getUuid();
        // the day's pro offer records its showing
        Robolectric.buildActivity(ProIntroActivity.class, nextStarted(main.get())).setup();
        AppTestSupport.waitUntil(() -> event(device, "pro_introduction") != null, 10, 10000);
        assertEquals("从首页自动弹出", event(device, "pro_introduction").get("source"));

        // Events that cannot be sent are queued in this file in the app's files directory.
        File queue = new File(app.getFilesDir(), "eventStat.json");
        // Recorded while offline, so both events go to the queue, the first one with its sku.
        online(false);
        StatisticsStore.recordEventWithSku(app, "pro_buy_click", "offline", "pro_all");
        StatisticsStore.recordEvent(app, "pro_introduction", "offline");
        online(true);
        // an upload that fails is kept too
        System.setProperty("pixelstar.server", "http://127.0.0.1:1");
        StatisticsStore.recordEvent(app, "pro_introduction", "unreachable");
        // Waits until the failed event has been written. The queue then holds the sku, network "0"
        // and the offline source, and the server has no pro_buy_click event.
        AppTestSupport.waitUntil(() -> new String(read(queue), StandardCharsets.UTF_8).contains("unreachable"), 10, 10000);
        String kept = new String(read(queue), StandardCharsets.UTF_8);
        assertTrue(kept, kept.contains("\"sku\":\"pro_all\"") && kept.contains("\"network\":\"0\"") && kept.contains("\"source\":\"offline\""));
        assertNull(event(device, "pro_buy_click"));
        // the next event sent online takes the queued ones along and empties the queue
        AppTestSupport.server();
        StatisticsStore.recordEvent(app, "pro_introduction", "online");
        AppTestSupport.waitUntil(() -> event(device, "pro_buy_click") != null, 10, 10000);
        assertEquals("[]", new String(read(queue), StandardCharsets.UTF_8));
    }

    @Test
    public void dailyProOfferOpensOnceADay() {
        ActivityController<MainActivity> main = AppTestSupport.launch();
        // The first launch of the day starts the offer with this actionFrom string.
        Intent offer = nextStarted(main.get());
        assertEquals(ProIntroActivity.class.getName(), offer.getComponent().getClassName());
        assertEquals("从首页自动弹出", offer.getStringExtra("actionFrom"));
        // Destroyed before the second launch, which happens on the same day.
        main.pause().stop().destroy();

        main = AppTestSupport.launch();
        // One second of main-looper time lets any delayed start happen. Every started intent is
        // then drained, and none of them may be the offer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (Intent started; (started = shadowOf(main.get()).getNextStartedActivity()) != null; ) {
            assertFalse(ProIntroActivity.class.getName().equals(started.getComponent().getClassName()));
        }
    }

    @Test
    public void connectionBackLoadsTheHomeListOfAFirstStartOffline() {
        // Offline from the first start: no categories and no token.
        online(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, AppTestSupport.homeCategories(main));
        assertEquals("", BindingPrefs.getToken(app));
        online(true);
        // The connectivity broadcast is sent by hand; the home list then loads its three
        // categories.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppTestSupport.waitUntil(() -> AppTestSupport.homeCategories(main) == 3, 10, 10000);
        RecyclerView home = main.findViewById(R.id.e1).findViewById(R.id.gb);
        assertEquals("0", ((TemplateListAdapter) home.getAdapter()).getItem(0).getTemplateList().get(2).getIsUnlock());
    }

    private static Intent nextStarted(Activity activity) {
        // Peeking does not consume the intent, so it is taken only once it exists.
        AppTestSupport.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 100, 5000);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Runs the download service the update started; returns the install it asks for, if any. */
    private Intent runDownload() {
        File apk = new File(CommConfig.getDir(), "update.apk");
        // The service is created and its intent handled on the calling thread; the wait below
        // covers any writing that goes on after handleIntent returns.
        Robolectric.buildIntentService(DownLoadService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
        // The update answer gives the size as a string.
        int size = Integer.parseInt(AppPrefs.updateResult.getData().getSize());
        int[] rounds = {0};
        // && short-circuits, so rounds only counts polls in which the file already has its full
        // size. The condition becomes true on the 21st such poll: a file complete at poll 5 passes
        // at poll 25, which leaves time for the hash check and the install request.
        AppTestSupport.waitUntil(() -> apk.length() == size && ++rounds[0] > 20, 10, 10000);
        return installRequest();
    }

    /** The package installer's intent among the activities started, or null. */
    private Intent installRequest() {
        // Drains the started activities and returns the first VIEW intent; the intents before it
        // are consumed.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_VIEW.equals(started.getAction())) {
                return started;
            }
        }
        return null;
    }

    /**
     * The install must point at the apk through the app's file provider as a content URI, with
     * read permission granted.
     */
    private static void assertInstalls(Intent install, File apk) {
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        Uri uri = install.getData();
        assertEquals("content", uri.getScheme());
        assertEquals("com.garnelio.colorin.fileprovider", uri.getAuthority());
        assertEquals(apk.getName(), uri.getLastPathSegment());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    /**
     * Returns the first event from this device with this name, or null.
     */
    private Map<String, String> event(String device, String name) {
        for (Map<String, String> event : server.events()) {
            if (device.equals(event.get("device")) && name.equals(event.get("event"))) {
                return event;
            }
        }
        return null;
    }

    private static byte[] read(File file) {
        try {
            // A missing file reads as empty, so a queue not yet written counts as having no
            // content.
            return file.exists() ? Files.readAllBytes(file.toPath()) : new byte[0];
        } catch (java.io.IOException e) {
            // Wrapping in AssertionError fails the test and keeps the lambda callers free of
            // checked exceptions.
            throw new AssertionError(e);
        }
    }

    private void online(boolean on) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Online means a connected Wi-Fi network info; offline means no active network at all.
        shadowOf(manager).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }
}
