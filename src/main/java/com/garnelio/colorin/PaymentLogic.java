/*
 * A fragment with no view that carries out a purchase. startPaymentByType first requests a token
 * through BindingPrefs, then createOrder posts a signed order request, and when the JSON reply has
 * code 0 the raw reply is passed to PaymentManager.pay. PaymentManager reports back through
 * onPaymentResult, which shows a toast or sets the activity result and then forwards the code to
 * the callback. The host must add this fragment so that onCreate registers the processor, and it
 * must forward activity results through handleActivityResult. Order creation and reply handling
 * stop once the activity is null or finishing.
 */
package com.garnelio.colorin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.belribex.pixelstar.PixelStarApplication;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class PaymentLogic extends BaseFragment implements PaymentManager.PaymentListener {
    private PaymentManager paymentProcessor;
    /**
     * Package-visible so that the owning fragment can assign it; it may be null, and each use
     * checks for that.
     */
    PaymentLogicCallback callback;
    private String baseUrl = null;
    private String appId = null;
    private String appSecret = null;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs at onCreate, so the config is read and the processor is registered with the host
        // activity before any payment; onDestroy unregisters it from the same activity.
        this.initPayment();
    }

    private void initPayment() {
        this.baseUrl = "https://api.appvendor.example/";
        // appId and appSecret are read from string resources, and both go into the order request's
        // sign.
        this.appId = this.getContext().getResources().getString(R.string.a5);
        this.appSecret = this.getContext().getResources().getString(R.string.a7);
        this.paymentProcessor = new PaymentManager();
        this.paymentProcessor.register(this.getActivity(), this);
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final void onDestroy() {
        this.paymentProcessor.unregister(this.getActivity());
        super.onDestroy();
    }

    /**
     * Returns whether PaymentManager consumed this result; ProPaymentFragment shows its loading
     * indicator again when it did.
     */
    public final boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return this.paymentProcessor.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onPaymentResult(int type, int resultCode) {
        // Code 3 shows a toast picked by type (2 or 3, any other type shows nothing). Code 0 sets
        // the activity result to -1, which is Activity.RESULT_OK. Code 4 shows a single toast. Any
        // other code goes straight to the callback.
        if (resultCode == 3) {
            switch (type) {
                case 2:
                    Toast.makeText(this.getActivity(), R.string.cc, Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    Toast.makeText(this.getActivity(), R.string.dr, Toast.LENGTH_SHORT).show();
                    break;
            }
        } else if (resultCode == 0) {
            Activity activity = this.getActivity();
            if (activity != null && !activity.isFinishing()) {
                activity.setResult(-1);
            }
        } else if (resultCode == 4) {
            Toast.makeText(this.getActivity(), R.string.a4, Toast.LENGTH_SHORT).show();
        }

        // The result is forwarded only while the activity is active, so a result that arrives
        // after the activity starts finishing is dropped.
        if (this.callback != null && this.isActive()) {
            this.callback.onPayResult(resultCode);
        }

    }

    private void createOrder(int payType, String productId) {
        if (this.isActive()) {
            // createOrder is called only from requestToken's success callbacks, and this header
            // reads the token through BindingPrefs.getToken.
            Map<String, String> headers = new HashMap();
            headers.put("Authorization", "Bearer " + BindingPrefs.getToken(this.getActivity()));
            // A single value is used both as ts and inside the sign, so the two always agree.
            String timestamp = currentTimestamp();
            Map<String, String> params = new HashMap();
            PaymentUtils.addCommonParams(this.getActivity(), params);
            params.put("appId", this.appId);
            params.put("ts", timestamp);
            params.put("productId", productId);
            params.put("payType", String.valueOf(payType));
            params.put("version", PixelStarApplication.getAppVersion());
            params.put("device", PixelStarApplication.getDeviceInfo().getUuid());
            // The hash input is appId, productId, payType, app version, device UUID, ts and
            // appSecret joined in that order with no separators; changing the order or any part
            // changes the sign.
            params.put("sign", HashUtil.hash(this.appId + productId + payType + PixelStarApplication.getAppVersion() + PixelStarApplication.getDeviceInfo().getUuid() + timestamp + this.appSecret));
            params.put("chn", PixelStarApplication.getChannel());
            new StringBuilder("payment hash: ").append(params.toString());
            ApiClient.postWithHeadersAndParams("https://pay.appvendor.example/getMutilPay.php", headers, params,
                    new HttpCallback() {
                        @Override
                        public final void onSuccess(Object result) {
                            this.handleResponse((String)result);
                        }

                        @Override
                        public final void onFailure(Exception error) {
                            // A network failure ends the flow through onOrderFailed, which
                            // ProPaymentFragment reports to its listener as a cancellation.
                            Log.e("payment", "payment create order failed: " + error);
                            if (PaymentLogic.this.callback != null) {
                                PaymentLogic.this.callback.onOrderFailed();
                            }

                        }

                        private void handleResponse(String result) {
                            if (PaymentLogic.this.isActive()) {
                                // If the reply fails to parse or has no code, statusCode stays -1
                                // and no payment starts. If code is read but msg is missing, the
                                // exception still leaves the read code, so a code of 0 goes on to
                                // pay.
                                int statusCode = -1;

                                try {
                                    JSONObject json = new JSONObject(result);
                                    statusCode = json.getInt("code");
                                    String message = json.getString("msg");
                                    if (statusCode == 1 && message != null) {
                                        Log.e("payment", "createOrder failed: " + message);
                                        Toast.makeText(PaymentLogic.this.getActivity(), message, Toast.LENGTH_SHORT).show();
                                    }
                                } catch (Exception err) {
                                    Log.e("payment", "payment failed: " + err);
                                }

                                // Fires for any reply that arrives while the activity is active,
                                // whatever its code, and before pay is called.
                                if (PaymentLogic.this.callback != null) {
                                    PaymentLogic.this.callback.onOrderResponse();
                                }

                                // Maps the order type to the number passed to pay: 2 passes 3, 3
                                // passes 2, and 1 passes 1; the whole raw reply string goes along
                                // with it. Any other type starts nothing.
                                if (statusCode == 0) {
                                    switch (payType) {
                                        case 2:
                                            PaymentLogic.this.paymentProcessor.pay(PaymentLogic.this.getActivity(), 3, result);
                                            break;
                                        case 3:
                                            PaymentLogic.this.paymentProcessor.pay(PaymentLogic.this.getActivity(), 2, result);
                                            break;
                                        case 1:
                                            PaymentLogic.this.paymentProcessor.pay(PaymentLogic.this.getActivity(), 1, result);
                                            break;
                                    }
                                }

                            }
                        }
                    });
        }
    }

    /**
     * Each supported type waits for a token and then creates the order with that same type, and a
     * token failure reports onOrderFailed. Types other than 1, 2 and 3 do nothing and call no
     * callback.
     */
    public final void startPaymentByType(int payType, final String productId) {
        switch (payType) {
            case 2:
                BindingPrefs.requestToken(this.getActivity(), new BindingPrefs.TokenCallback() {
                    @Override
                    public final void onSuccess() {
                        PaymentLogic.this.createOrder(2, productId);
                    }

                    @Override
                    public final void onFailure() {
                        if (PaymentLogic.this.callback != null) {
                            PaymentLogic.this.callback.onOrderFailed();
                        }

                    }
                });
                break;
            case 3:
                BindingPrefs.requestToken(this.getActivity(), new BindingPrefs.TokenCallback() {
                    @Override
                    public final void onSuccess() {
                        PaymentLogic.this.createOrder(3, productId);
                    }

                    @Override
                    public final void onFailure() {
                        if (PaymentLogic.this.callback != null) {
                            PaymentLogic.this.callback.onOrderFailed();
                        }

                    }
                });
                break;
            case 1:
                BindingPrefs.requestToken(this.getActivity(), new BindingPrefs.TokenCallback() {
                    @Override
                    public final void onSuccess() {
                        PaymentLogic.this.createOrder(1, productId);
                    }

                    @Override
                    public final void onFailure() {
                        if (PaymentLogic.this.callback != null) {
                            PaymentLogic.this.callback.onOrderFailed();
                        }

                    }
                });
                break;
        }

    }

    /**
     * True while a host activity exists and is not finishing; getActivity returns null before
     * attach and after detach.
     */
    private boolean isActive() {
        return this.getActivity() != null && !this.getActivity().isFinishing();
    }

    private static String currentTimestamp() {
        // Drops the last three digits of the millisecond clock to give whole seconds as text; for
        // example 123456789 becomes 123456.
        String timestamp = "" + System.currentTimeMillis();
        return timestamp.substring(0, timestamp.length() - 3);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        // Returns no view; ProPaymentFragment adds this fragment by tag without a container.
        return null;
    }

    /**
     * onOrderResponse is called for any server reply, onOrderFailed for a token or network
     * failure, and onPayResult with PaymentManager's final code.
     */
    public interface PaymentLogicCallback {
        void onPayResult(int resultCode);
        void onOrderResponse();
        void onOrderFailed();
    }
}
