/*
 * Base for the payment handlers: a subclass names its platform in getPlatform, reads its settings
 * with getParam, runs pay, and reports outcomes through sendPayResult. sendPayResult sends a local
 * broadcast, which the receiver in PaymentManager turns into a listener call. Settings come from
 * assets/Pay.xml, which is parsed on the first getParam call and then kept in configMap.
 * onActivityResult and onDestroy are empty hooks for subclasses to override.
 */
package com.garnelio.colorin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public abstract class AbstractPayment {

    private Context context;
    private Map<String, String> configMap;

    public AbstractPayment(Context context) {
        this.context = context;
    }

    /**
     * Returning false tells PaymentManager.onActivityResult that this handler did not consume the
     * result, so it goes on to the next handler.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void onDestroy() {
    }

    protected final void sendPayResult(int result, String msg) {
        Intent intent = new Intent();
        // The action and extra keys must match the filter and the hasExtra checks in
        // PaymentManager.PaymentReceiver, or the result is ignored or rejected there.
        intent.setAction("app.intent.action.PAYMENT");
        intent.putExtra("extra_platform", getPlatform());
        intent.putExtra("extra_result_code", result);
        intent.putExtra("extra_result_msg", msg);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    protected final String getParam(String key) {
        if (configMap == null) {
            // parse Pay.xml
            try {
                configMap = parseConfig();
                if (configMap == null) {
                    throw new RuntimeException("Can not parse assets/Pay.xml");
                }
                // An empty map means Pay.xml parsed but had no element named after getPlatform().
                // These exceptions are also caught below and wrapped once more.
                if (configMap.isEmpty()) {
                    throw new RuntimeException("Can not find platform: " + getPlatform());
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        // A key absent from the element and an attribute with an empty value both throw, so a
        // missing setting fails at its first read.
        String ret = configMap.get(key);
        if (ret == null) {
            throw new RuntimeException("Can not find param: " + key);
        }
        if ("".equals(ret)) {
            throw new RuntimeException("Can not use empty param: " + key);
        }
        return ret;
    }

    private Map<String, String> parseConfig() throws Exception {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        InputStream is = context.getAssets().open("Pay.xml");
        parser.setInput(is, "UTF-8");
        Map<String, String> ret = null;
        int eventType = parser.getEventType();
        // Each element whose name equals getPlatform() has all its attributes copied into the map,
        // wherever it sits in the tree. A repeated attribute name overwrites the earlier value,
        // and other elements add nothing.
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    // START_DOCUMENT is the parser's first event, so the map exists before any
                    // START_TAG calls put on it.
                    ret = new HashMap<>();
                    break;
                case XmlPullParser.START_TAG:
                    String name = parser.getName();
                    if (getPlatform().equals(name)) {
                        int attrCount = parser.getAttributeCount();
                        for (int i = 0; i < attrCount; i++) {
                            String attrName = parser.getAttributeName(i);
                            String value = parser.getAttributeValue(i);
                            ret.put(attrName, value);
                        }
                    }
                    break;
            }
            eventType = parser.next();
        }
        is.close();
        return ret;
    }

    public abstract String getPlatform();

    public abstract void pay(Activity activity, String orderInfo);

    // current time followed by six random digits, without the first three characters
    protected static String generateOrderId() {
        long now = System.currentTimeMillis();
        int r = new Random().nextInt(1000000);
        String rand = String.format(Locale.getDefault(), "%06d", r);
        // Example: now 1234567890123 and r 42 give "1234567890123000042", and dropping three
        // characters leaves "4567890123000042".
        return (now + rand).substring(3);
    }
}
