/*
 * Starts PixelStarApplication under Robolectric with a French system and checks what its onCreate
 * sets up. It fills DeviceInfo with the version, screen size and a uuid kept in preferences, falls
 * back to English as the locale, and configures the HTTP client so TemplateApi.getConfig reaches
 * StubServer. It also logs each activity lifecycle step to CrashLog.
 */
package com.garnelio.colorin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.util.DisplayMetrics;

import com.belribex.pixelstar.PixelStarApplication;
import com.belribex.pixelstar.entity.DeviceInfo;
import com.belribex.pixelstar.ui.NavigationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Locale;

/** The application's start, run from the manifest on a French system. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR")
public class AppStartTest {

    @Test
    public void startFillsDeviceInfoAppliesLocaleSetsHttpClientAndLogsLifecycle() {
        // Points the HTTP layer at StubServer before anything makes a request.
        AppTestSupport.server();
        PixelStarApplication app = (PixelStarApplication) RuntimeEnvironment.getApplication();
        DeviceInfo first = PixelStarApplication.getDeviceInfo();
        DisplayMetrics screen = app.getResources().getDisplayMetrics();
        assertEquals("1.0.0", first.getAppVersion());
        assertEquals(screen.widthPixels + "x" + screen.heightPixels, first.getWxH());
        // 36 is the length of a UUID in its standard hyphenated text form.
        assertEquals(36, first.getUuid().length());

        // A second start on the same preferences keeps the uuid and sets the HTTP client again.
        HttpClient.initClient(null);
        app.onCreate();
        assertNotSame(first, PixelStarApplication.getDeviceInfo());
        assertEquals(first.getUuid(), PixelStarApplication.getDeviceInfo().getUuid());

        // French is not supported: the first supported locale, English, is applied.
        assertEquals(Locale.ENGLISH, app.getResources().getConfiguration().locale);
        assertEquals("en", ActivityLifecycleHelper.getLocale(app).toString());

        final String[] config = new String[1];
        TemplateApi.getConfig(new HttpCallback() {
            @Override
            public void onSuccess(Object response) {
                config[0] = (String) response;
            }
        });
        AppTestSupport.waitUntil(() -> config[0] != null);
        assertTrue(config[0], config[0].contains("\"appCheck\":true"));

        long since = System.currentTimeMillis();
        Robolectric.buildActivity(NavigationActivity.class).setup().pause().stop().destroy();
        List<String> lines = CrashLog.lastLines(CrashLog.MAX_LINES);
        // Each CrashLog line starts with a millisecond time followed by a space. Dropping lines
        // older than since keeps events from earlier runs from satisfying the checks.
        lines.removeIf(l -> Long.parseLong(l.substring(0, l.indexOf(' '))) < since);
        for (String event : new String[]{"Created", "Started", "Resumed", "Paused", "Stopped", "Destroyed"}) {
            String line = "I/AppPageEvent: onActivity" + event + ": " + NavigationActivity.class.getName();
            assertTrue(line, lines.stream().anyMatch(l -> l.endsWith(line)));
        }
    }
}
