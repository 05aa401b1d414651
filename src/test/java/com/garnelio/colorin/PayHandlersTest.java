/*
 * Runs each pay handler through PaymentManager.pay and records every answer through a listener as
 * platform * 10 + code. WeChat answers are sent through the WeChat SDK and then delivered to
 * PaymentCallbackActivity, while QQ answers arrive there as a qwallet VIEW intent. Tests compare
 * the whole ordered list of results. From the asserted values, code 0 means paid, 2 means
 * cancelled and 3 means the pay app is missing, and any other failure gives 1.
 */
package com.garnelio.colorin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.belribex.payment.PaymentCallbackActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Each pay handler, run from PaymentManager.pay, and how it maps its pay app's answer to the result codes. */
@RunWith(RobolectricTestRunner.class)
public class PayHandlersTest {

    /**
     * An order whose appId devqpay also forms the callback scheme qwalletdevqpay in qqAnswers;
     * renaming tokenId makes the order one without a token.
     */
    private static final String QQ_ORDER = "{\"code\":0,\"appId\":\"devqpay\",\"bargainorId\":\"b\",\"nonce\":\"n\",\"pubAcc\":\"\",\"tokenId\":\"t\",\"sign\":\"s\"}";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Integer> results = new ArrayList<>();
    private final PaymentManager manager = new PaymentManager();
    private Activity activity;

    @Before
    public void setUp() {
        // A plain activity to pay from; the listener appends each result in arrival order.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // each result as platform * 10 + code: 3x WeChat, 2x QQ, 1x Alipay
        manager.register(activity, (platform, code) -> results.add(platform * 10 + code));
    }

    @After
    public void tearDown() {
        manager.unregister(activity);
    }

    @Test
    public void weChatIsNotInstalledAndItsAnswersMapToResults() {
        // With no WeChat app, pay answers 33 once the main looper runs.
        manager.pay(activity, 3, "{\"code\":0,\"appid\":\"dev_wechat_app_id\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(33), results);
        // WeChat's answers come to the app's WXPayEntryActivity
        for (int errCode : new int[]{BaseResp.ErrCode.ERR_OK, BaseResp.ErrCode.ERR_USER_CANCEL, BaseResp.ErrCode.ERR_COMM,
                BaseResp.ErrCode.ERR_UNSUPPORT}) {
            weChatAnswers(errCode);
        }
        // OK gives 0, user cancel gives 2, and both the communication error and unsupported give
        // 1, after the first 33.
        assertEquals(Arrays.asList(33, 30, 32, 31, 31), results);
    }

    @Test
    public void qqIsNotInstalledAndItsAnswersMapToResults() {
        manager.pay(activity, 2, QQ_ORDER);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(23), results);
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        // With QQ's package installed, the orders below get past the install check to the callback
        // answers.
        shadowOf(app.getPackageManager()).installPackage(qq);
        qqAnswers(0, false);
        qqAnswers(0, true);
        qqAnswers(-1, false);
        qqAnswers(4, false);
        // an order without its token is not sent to QQ
        manager.pay(activity, 2, QQ_ORDER.replace("tokenId", "token"));
        shadowOf(Looper.getMainLooper()).idle();
        // Only resultCode 0 not paid by WeChat gives 20; paid by WeChat gives 21, -1 gives 22, 4
        // gives 21, and the tokenless order also gives 21.
        assertEquals(Arrays.asList(23, 20, 21, 22, 21, 21), results);
    }

    @Test
    public void aliPayAnswersMapToResults() {
        // without the Alipay app the real SDK answers a status that is neither paid, cancelled nor pending
        manager.pay(activity, 1, "{\"code\":0,\"orderInfo\":\"app_id=dev_alipay_app_id&biz_content=%7B%7D&sign=s\"}");
        // The Alipay answer comes from the SDK off the main looper, so the test waits up to 30 s
        // for it.
        AppTestSupport.waitUntil(() -> !results.isEmpty(), 100, 30000);
        // A body that is not order JSON also ends with code 1.
        manager.pay(activity, 1, "no order");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(11, 11), results);
    }

    private void weChatAnswers(int errCode) {
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = app.getPackageName() + ".wxapi.WXPayEntryActivity";
        args.bundle = bundle;
        args.content = "weixin://sendresp?appid=dev_wechat_app_id";
        MMessageActV2.send(app, args);
        // The intent the SDK starts is redirected to PaymentCallbackActivity with the token extra;
        // building and destroying that activity delivers the answer.
        Intent answer = shadowOf(app).getNextStartedActivity().setClass(app, PaymentCallbackActivity.class)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token");
        Robolectric.buildActivity(PaymentCallbackActivity.class, answer).setup().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void qqAnswers(int resultCode, boolean paidByWeChat) {
        // The order is placed first so the manager has a pending QQ payment when the callback
        // arrives.
        manager.pay(activity, 2, QQ_ORDER);
        Robolectric.buildActivity(PaymentCallbackActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("qwalletdevqpay://pay"))
                .putExtra("resultCode", resultCode).putExtra("message", "m").putExtra("paidByWeChat", paidByWeChat)).setup().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
