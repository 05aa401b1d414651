/*
 * Opens the store after the launcher splash has stored a token and the payment switches, then
 * checks the item list, the payment panel and the orders made through it. Each screen is built by
 * start(), or added to started by hand, and tearDown closes them all and resets the StubServer's
 * pay switches and order refusal. loaded() waits for the list's two rows, openPanel clicks a slot
 * in the first row and waits for panel eb, and assertSlot and assertOrder read back what the
 * screen and the server hold.
 */
package com.garnelio.colorin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belribex.payment.PaymentCallbackActivity;
import com.belribex.pixelstar.entity.ShopBean;
import com.belribex.pixelstar.entity.ShopBeanList;
import com.belribex.pixelstar.ui.MainActivity;
import com.belribex.pixelstar.ui.StoreActivity;
import com.belribex.pixelstar.ui.WelcomeActivity;
import com.garnelio.colorin.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The store, its payment panel and the order flow, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StoreActivityTest {

    private final StubServer server = AppTestSupport.server();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The recreate test adds its controller here by hand because it needs the controller itself.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void newProcess() {
        AppTestSupport.newProcess();
    }

    @After
    public void tearDown() {
        // Resets what the switched-off and refused-order tests change, so those settings do not
        // reach other tests.
        server.setPaySwitch(true, true, true);
        server.refuseOrders(null);
        // payment receivers live in a process-wide broadcast manager: close every screen
        for (ActivityController<?> controller : started) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void storeListsItemsWithPricesAndLockedBadges() throws Exception {
        // Waits until both pay switches are stored as on before opening anything.
        welcome(true, true);
        MainActivity main = start(MainActivity.class, null);
        // The store is reached from the main screen's cr button once the home list has categories;
        // the intent that button starts builds the store.
        AppTestSupport.waitUntil(() -> AppTestSupport.homeCategories(main) > 0, 100, 20000);
        main.findViewById(R.id.cr).performClick();
        StoreActivity store = start(StoreActivity.class, shadowOf(main).getNextStartedActivity());
        RecyclerView list = loaded(store);
        // The screenshot is taken only after each row's three preview images have a drawable.
        AppTestSupport.waitUntil(() -> previewsShown(list), 100, 20000);
        AppTestSupport.screenshot(store, "store");
        // Badge hj with a price marks an item that is for sale; hk with an empty price marks one
        // already owned, as after the paid order below.
        assertSlot(list, 0, R.id.cl, R.id.ce, "Locate", "¥ 1", R.drawable.hj);
        assertSlot(list, 0, R.id.cn, R.id.cg, "Magic wand", "¥ 1", R.drawable.hj);
        assertSlot(list, 1, R.id.cl, R.id.ce, "Cute", "", R.drawable.hk);
        assertSlot(list, 1, R.id.cn, R.id.cg, "Nature", "¥ 3", R.drawable.hj);
        assertEquals("98", ((TextView) store.findViewById(R.id.iu)).getText().toString());
        assertEquals(View.VISIBLE, store.findViewById(R.id.ix).getVisibility());
        // a locked item opens the payment panel with its name and price
        openPanel(store, R.id.as);
        assertEquals("Bomb", ((TextView) store.findViewById(R.id.io)).getText().toString());
        assertEquals("1", ((TextView) store.findViewById(R.id.in)).getText().toString());
        AppTestSupport.screenshot(store, "store-payment-panel");
    }

    @Test
    public void blankPaddingSlotsShowNothing() {
        welcome(true, true);
        RecyclerView list = loaded(start(StoreActivity.class, null));
        ShopAdapter adapter = (ShopAdapter) list.getAdapter();
        // a function row padded with blank beans, as StoreActivity pads four or five functions
        ShopBean blank = new ShopBean();
        blank.setType(1);
        // One row holding the first real item and two blanks; the real slot keeps its price and
        // both blank slots turn invisible.
        adapter.setItems(Arrays.asList(new ShopBeanList(Arrays.asList(adapter.getItem(0).getList().get(0), blank, blank))), true);
        AppTestSupport.waitUntil(() -> list.getChildCount() == 1);
        assertEquals("¥ 1", ((Button) list.getChildAt(0).findViewById(R.id.ce)).getText().toString());
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.as).getVisibility());
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.at).getVisibility());
    }

    @Test
    public void weChatAndQqCreateAnOrderAndEndInNotInstalled() {
        welcome(true, true);
        // Built here rather than through start() because the test needs the controller to recreate
        // the screen.
        ActivityController<StoreActivity> controller = Robolectric.buildActivity(StoreActivity.class).setup();
        started.add(controller);
        StoreActivity store = controller.get();
        loaded(store);
        int orders = server.orders().size();
        openPanel(store, R.id.as);
        // ds creates an order with pay type 2 and ends in toast dr, since no matching app is
        // installed.
        store.findViewById(R.id.ds).performClick();
        AppTestSupport.waitUntil(() -> app.getString(R.string.dr).equals(ShadowToast.getTextOfLatestToast()), 100, 10000);
        assertOrder(orders, "fn_bomb", "2");
        // the system may make the screen again while the pay app is open: still one PaymentLogic
        store = controller.recreate().get();
        loaded(store);
        openPanel(store, R.id.as);
        store.findViewById(R.id.dk).performClick();
        AppTestSupport.waitUntil(() -> app.getString(R.string.cc).equals(ShadowToast.getTextOfLatestToast()), 100, 10000);
        assertOrder(orders + 1, "fn_bomb", "3");
        assertEquals(1, store.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof PaymentLogic).count());
    }

    @Test
    public void refusedOrderShowsItsMessage() {
        welcome(true, true);
        StoreActivity store = start(StoreActivity.class, null);
        loaded(store);
        // Refused with a message: the toast shows it, after a short extra wait it is still the
        // latest toast, and no order was stored.
        server.refuseOrders("Sold out today");
        int orders = server.orders().size();
        openPanel(store, R.id.ar);
        store.findViewById(R.id.ds).performClick();
        AppTestSupport.waitUntil(() -> "Sold out today".equals(ShadowToast.getTextOfLatestToast()), 100, 10000);
        AppTestSupport.waitUntil(() -> true, 100, 500);
        assertEquals("Sold out today", ShadowToast.getTextOfLatestToast());
        assertEquals(orders, server.orders().size());
    }

    @Test
    public void switchedOffMethodsAreNotOffered() {
        // Only the third method is switched on; welcome waits until both stored switches read
        // false.
        server.setPaySwitch(false, false, true);
        welcome(false, false);
        StoreActivity store = start(StoreActivity.class, null);
        loaded(store);
        openPanel(store, R.id.ar);
        // The panel hides dv and ed and keeps em.
        assertEquals(View.GONE, store.findViewById(R.id.dv).getVisibility());
        assertEquals(View.GONE, store.findViewById(R.id.ed).getVisibility());
        assertEquals(View.VISIBLE, store.findViewById(R.id.em).getVisibility());
    }

    @Test
    public void paidOrderUnlocksTheItem() {
        welcome(true, true);
        // With this package installed, dk goes on to a wallet request instead of ending in the cc
        // toast.
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        shadowOf(app.getPackageManager()).installPackage(qq);
        StoreActivity store = start(StoreActivity.class, null);
        RecyclerView list = loaded(store);
        openPanel(store, R.id.as);
        store.findViewById(R.id.dk).performClick();
        AppTestSupport.waitUntil(() -> QWalletApi.getPendingRequest() != null, 100, 10000);
        // Paid on the server first; the callback activity then arrives through the callback
        // scheme.
        server.markPaid(BindingPrefs.getToken(app), "fn_bomb");
        // QQ answers by the app's callback scheme
        start(PaymentCallbackActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("qwalletdevqpay://pay"))
                .putExtra("resultCode", 0).putExtra("message", "paid"));
        // Waits until the bomb slot's price button is empty, then checks that it shows hk, that
        // the locate slot is still for sale and that the panel is hidden.
        AppTestSupport.waitUntil(() -> "".equals(((Button) list.getChildAt(0).findViewById(R.id.cf)).getText().toString()), 100, 10000);
        assertSlot(list, 0, R.id.cm, R.id.cf, "Bomb", "", R.drawable.hk);
        assertSlot(list, 0, R.id.cl, R.id.ce, "Locate", "¥ 1", R.drawable.hj);
        assertFalse(((ProPaymentFragment) store.getSupportFragmentManager().findFragmentByTag(ProPaymentFragment.class.getName())).panelVisible);
        // Back ends with result 257 and pixelPayTag "true", which tells the caller a payment was
        // made.
        store.onBackPressed();
        assertEquals(257, shadowOf(store).getResultCode());
        assertEquals("true", shadowOf(store).getResultIntent().getStringExtra("pixelPayTag"));
    }

    private <T extends Activity> T start(Class<T> activity, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        started.add(controller);
        return controller.get();
    }

    /** Starts the app from its launcher: the splash fetches the token and the pay switches. */
    private void welcome(boolean alipay, boolean qq) {
        start(WelcomeActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, WelcomeActivity.class.getName()));
        // Both switches must equal the expected values, so a test starts only after the splash has
        // stored what the server sent.
        AppTestSupport.waitUntil(() -> !BindingPrefs.getToken(app).isEmpty()
                && BindingPrefs.getAlipaySwitch(app) == alipay && BindingPrefs.getQpaySwitch(app) == qq, 100, 10000);
    }

    private static RecyclerView loaded(StoreActivity store) {
        RecyclerView list = store.findViewById(R.id.g5);
        // Two rows is the loaded size for the StubServer's items; every test reads rows 0 and 1
        // only.
        AppTestSupport.waitUntil(() -> list.getChildCount() == 2, 100, 10000);
        return list;
    }

    private static void openPanel(StoreActivity store, int slot) {
        ((RecyclerView) store.findViewById(R.id.g5)).getChildAt(0).findViewById(slot).performClick();
        AppTestSupport.waitUntil(() -> store.findViewById(R.id.eb).getVisibility() == View.VISIBLE, 100, 5000);
    }

    private void assertOrder(int index, String productId, String payType) {
        StubServer.Order order = server.orders().get(index);
        assertEquals(BindingPrefs.getToken(app), order.token);
        assertEquals(productId, order.productId);
        assertEquals(payType, order.payType);
    }

    private static boolean previewsShown(RecyclerView list) {
        // Returns true for a list with no rows, so callers wait on loaded first.
        for (int i = 0; i < list.getChildCount(); i++) {
            for (int id : new int[]{R.id.ci, R.id.cj, R.id.ck}) {
                if (((ImageView) list.getChildAt(i).findViewById(id)).getDrawable() == null) {
                    return false;
                }
            }
        }
        return true;
    }

    private static void assertSlot(RecyclerView list, int row, int nameId, int priceId, String name, String price, int badge) {
        View slot = list.getChildAt(row);
        assertEquals(name, ((TextView) slot.findViewById(nameId)).getText().toString());
        Button button = slot.findViewById(priceId);
        assertEquals(price, button.getText().toString());
        // Compared by ConstantState because getDrawable returns a new instance on each call, while
        // instances of one resource share their state.
        assertEquals(RuntimeEnvironment.getApplication().getDrawable(badge).getConstantState(), button.getBackground().getConstantState());
    }
}
