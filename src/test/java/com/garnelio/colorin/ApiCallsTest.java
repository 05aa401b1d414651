/*
 * Runs the app's own HTTP calls against StubServer under Robolectric and checks what comes back
 * once Gson parses it into the entity classes. Each call is asynchronous, so the helpers call,
 * requestToken and download pass in a callback that stores its outcome in a one-element array.
 * They then pump the main looper with AppTestSupport.waitUntil until that slot is filled. The
 * tests cover when a token is issued and reused, refusals for an unknown token (code -1) and a
 * wrong app secret (code -2), the parsed lists, store, editions, update and pay state, and a file
 * download checked by its MD5.
 */
package com.garnelio.colorin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.belribex.pixelstar.PixelStarApplication;
import com.belribex.pixelstar.entity.ApiResult;
import com.belribex.pixelstar.entity.ErrorResult;
import com.belribex.pixelstar.entity.FunctionResult;
import com.belribex.pixelstar.entity.PayVerificationResult;
import com.belribex.pixelstar.entity.ProEditionResult;
import com.belribex.pixelstar.entity.ShopResult;
import com.belribex.pixelstar.entity.TemplateDataResult;
import com.belribex.pixelstar.entity.TemplateListResult;
import com.belribex.pixelstar.entity.UpdateAppResult;
import com.garnelio.colorin.server.StubServer;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** The app's own API calls (TemplateApi, BindingPrefs.requestToken, HttpClient downloads) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ApiCallsTest {

    private StubServer server;
    private Application app;
    private TemplateApi api;

    @Before
    public void setUp() {
        // server() also sets the pixelstar.server system property to the server's base URL. The
        // server lives in a static field, so it is shared by every test in the class loader.
        server = AppTestSupport.server();
        app = RuntimeEnvironment.getApplication();
        api = new TemplateApi(app);
        // Clears the static state Robolectric keeps between tests: cached preferences, pay flags,
        // the last update answer and the network receiver. Each test therefore starts like a new
        // install with no token.
        AppTestSupport.newProcess();
    }

    @After
    public void tearDown() {
        // Undoes the publishUpdate("0") done in listsAndPayStateComeBackParsedIntoTheBeans, so
        // later tests on the shared server get no update answer.
        server.publishUpdate(null);
    }

    @Test
    public void tokenIsIssuedOnceAndCallsWithAnUnknownTokenOrWrongSignAreRefused() {
        // Without a token the call is answered for the device that sent it: unpaid until marked paid.
        assertEquals("0 0", payState());
        // No token exists yet, so the paid mark is keyed by the device uuid, the same key the
        // server uses for a tokenless call.
        server.markPaid(PixelStarApplication.getDeviceInfo().getUuid(), "fn_bomb");
        // payState joins isPayed and isPayedAll, so "1 0" means paid for one function but not for
        // everything.
        assertEquals("1 0", payState());

        // False because nothing was stored yet: onSuccess came only after the request returned,
        // not inside requestToken.
        assertFalse(requestToken());
        String token = BindingPrefs.getToken(app);
        // The server's token map is keyed by device uuid and must hold exactly the token the app
        // saved.
        assertEquals(token, server.tokens().get(PixelStarApplication.getDeviceInfo().getUuid()));
        // A stored token is reused: onSuccess comes at once, without a request.
        assertTrue(requestToken());
        assertEquals(token, BindingPrefs.getToken(app));
        assertEquals("1 0", payState());
        BindingPrefs.setToken(app, "never issued");
        // A refusal still reaches onSuccess as a body; call would throw on onFailure. So the error
        // code is read by parsing the body as ErrorResult.
        assertEquals("-1", new Gson().fromJson(call(api::getPayVerification), ErrorResult.class).getCode());
        BindingPrefs.setToken(app, token);

        // appSecret is a static field. The finally block puts it back so a failed assertion cannot
        // leave later tests signing with the wrong secret.
        String secret = ApiClient.appSecret;
        ApiClient.appSecret = "not the secret";
        try {
            ApiResult<?> refused = new Gson().fromJson(call(api::getMultiHome), new TypeToken<ApiResult<List<TemplateListResult>>>() {
            }.getType());
            // Joining code and data checks both in one assertion: a bad signature gives code -2
            // and no data at all.
            assertEquals("-2 null", refused.getCode() + " " + refused.getData());
        } finally {
            ApiClient.appSecret = secret;
        }
    }

    @Test
    public void listsAndPayStateComeBackParsedIntoTheBeans() {
        // Gets a token first so every call below is made as a known client.
        requestToken();
        ApiResult<List<TemplateListResult>> home = new Gson().fromJson(call(api::getMultiHome),
                new TypeToken<ApiResult<List<TemplateListResult>>>() {
                }.getType());
        List<String> names = new ArrayList<>();
        for (TemplateListResult category : home.getData()) {
            names.add(category.getName());
        }
        assertEquals("[Cute, Food, Nature]", names.toString());
        // The third template of the first category, Cute, which is checked field by field below.
        TemplateDataResult cat = home.getData().get(0).getTemplateList().get(2);
        assertEquals("2", home.getData().get(0).getCategoryType());
        assertEquals("103 tpl_103 2 0", cat.getTemplateId() + " " + cat.getProductId() + " " + cat.getUnlockType() + " " + cat.getIsUnlock());

        ApiResult<List<TemplateDataResult>> nature = new Gson().fromJson(call(c -> api.getMultiTemplates("3", c)),
                new TypeToken<ApiResult<List<TemplateDataResult>>>() {
                }.getType());
        assertEquals(3, nature.getData().size());
        assertEquals("302", nature.getData().get(1).getTemplateId());
        // Preview URLs are built on the server's own base URL, so the app can load them from the
        // same host.
        assertTrue(nature.getData().get(1).getPreview().startsWith(server.baseUrl()));

        ShopResult.ShopListInfo store = new Gson().fromJson(call(api::getStore), ShopResult.class).getData();
        assertEquals(3, store.getFunctionList().size());
        assertEquals("2", store.getCategoryList().get(2).getUnlockType());
        assertEquals("unlock_all 0", store.getProductInfo().getProductId() + " " + store.getProductInfo().getIsUnlock());

        List<ProEditionResult.ProEdition> editions = new Gson().fromJson(call(c -> api.getProEdition("1", "tpl_103", c)),
                ProEditionResult.class).getData();
        assertEquals(3, editions.size());
        assertEquals("vip_week", editions.get(0).getProductId());

        // After the server is given an update to publish, checkUpdate answers code 1 with version
        // 1.1.0.
        server.publishUpdate("0");
        ApiResult<UpdateAppResult> update = new Gson().fromJson(call(api::checkUpdate),
                new TypeToken<ApiResult<UpdateAppResult>>() {
                }.getType());
        assertEquals("1 1.1.0", update.getCode() + " " + update.getData().getVersion());

        // Unpaid until the server is told otherwise; then the pay state and the functions follow.
        assertEquals("0 0", payState());
        assertEquals("0", function("3").getIsUnlock());
        // This time the paid mark is keyed by the token, because the app now sends one. Paying for
        // fn_bomb turns function 3 unlocked and leaves function 2 locked.
        server.markPaid(BindingPrefs.getToken(app), "fn_bomb");
        assertEquals("1 0", payState());
        assertEquals("1", function("3").getIsUnlock());
        assertEquals("0", function("2").getIsUnlock());
    }

    @Test
    public void templateDownloadLandsOnDiskWithItsMd5AndAMissingFileFails() throws Exception {
        requestToken();
        ApiResult<List<TemplateDataResult>> cute = new Gson().fromJson(call(c -> api.getMultiTemplates("1", c)),
                new TypeToken<ApiResult<List<TemplateDataResult>>>() {
                }.getType());
        TemplateDataResult template = cute.getData().get(0);
        Object[] got = download(template.getUrl());
        File file = (File) got[0];
        // The name comes from TemplateStorage.getFileNameFromUrl applied to the template's URL,
        // which here gives 101.bin in the template directory.
        assertEquals(new File(TemplateStorage.getTemplateDir(), "101.bin"), file);
        byte[] md5 = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
        // BigInteger with signum 1 keeps a digest whose first byte is ≥ 0x80 positive. %032x pads
        // with leading zeros, so any digest prints as exactly 32 lowercase hex digits.
        assertEquals(template.getMd5(), String.format("%032x", new BigInteger(1, md5)));
        assertTrue(FileVerifier.verifyFileHash(file, template.getMd5()));
        // The last progress reported for a finished download is 1.
        assertEquals(1f, (Float) got[1], 0f);

        // The server has no 999.bin, so onFailure receives an exception instead of a File.
        Object[] missing = download(server.baseUrl() + "/files/template/999.bin");
        assertTrue(missing[0] instanceof Exception);
        // A failed download leaves no partial file behind under the requested name.
        assertFalse(new File(TemplateStorage.getTemplateDir(), "999.bin").exists());
    }

    /** Downloads as TemplateFragment does: {the File or the failure, the last progress}. */
    private static Object[] download(String url) {
        // Slot 0 holds the outcome (a File or an Exception) and slot 1 the last progress. An array
        // lets the anonymous callback write results the method can read.
        final Object[] got = new Object[2];
        HttpClient.get().url(url).build().execute(new FileCallback(TemplateStorage.getTemplateDir(),
                TemplateStorage.getFileNameFromUrl(url)) {
            @Override
            public void onProgress(float progress, long total, int id) {
                got[1] = progress;
            }

            @Override
            public void onSuccess(Object obj) {
                got[0] = obj;
            }

            @Override
            public void onFailure(Exception e) {
                got[0] = e;
            }
        });
        // Waits only on slot 0; progress callbacks may arrive any number of times before it.
        AppTestSupport.waitUntil(() -> got[0] != null);
        return got;
    }

    private String payState() {
        PayVerificationResult.PayBean pay = new Gson().fromJson(call(api::getPayVerification), PayVerificationResult.class).getData();
        return pay.getIsPayed() + " " + pay.getIsPayedAll();
    }

    /**
     * Linear search over the parsed function list; an absent id fails the test instead of
     * returning null.
     */
    private FunctionResult.FunctionBena function(String functionId) {
        for (FunctionResult.FunctionBena function : new Gson().fromJson(call(api::getFunctions), FunctionResult.class).getData()) {
            if (functionId.equals(function.getFunctionId())) {
                return function;
            }
        }
        throw new AssertionError("no function " + functionId);
    }

    /** Asks for a token as the splash does; true when it came at once, without a request. */
    private boolean requestToken() {
        final boolean[] done = new boolean[1];
        BindingPrefs.requestToken(app, new BindingPrefs.TokenCallback() {
            @Override
            public void onSuccess() {
                done[0] = true;
            }

            @Override
            public void onFailure() {
                throw new AssertionError("no token");
            }
        });
        // Read before pumping the looper: true only if a stored token made onSuccess run inside
        // requestToken itself.
        boolean atOnce = done[0];
        // If the callback was deferred, onSuccess runs while waitUntil idles the main looper.
        AppTestSupport.waitUntil(() -> done[0]);
        return atOnce;
    }

    /** Runs one of the app's calls and returns the body it was answered with. */
    private static String call(Consumer<HttpCallback> call) {
        // Holds the raw response body. A null slot means the call has not answered yet, so a body
        // of null would time out.
        final String[] body = new String[1];
        call.accept(new HttpCallback() {
            @Override
            public void onSuccess(Object response) {
                body[0] = (String) response;
            }

            @Override
            public void onFailure(Exception e) {
                throw new AssertionError(e);
            }
        });
        AppTestSupport.waitUntil(() -> body[0] != null);
        return body[0];
    }
}
