/*
 * Robolectric tests drive the orders list, the credit report, a customer's orders screen and an
 * order's detail for a signed-in shop whose orders are seeded first through Shop.order or
 * creditOrders. Each test starts from TestSupport.freshStart and Shop.signIn, and Shop.close
 * destroys every main screen opened through Shop.main. The helpers rows, cell, tap and scrollToEnd
 * lay the RecyclerView out by hand so view holders exist, read a row's cells by view id, and turn
 * a row click into a running OrderDetailActivity. Row counts include one title row per day, so N
 * orders on one day give N + 1 rows.
 */
package com.welleno.orders;

import static com.welleno.orders.Shop.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.mazenrashed.printooth.Printooth;
import com.welleno.R;
import com.welleno.TestSupport;
import com.welleno.backend.Backend;
import com.welleno.data.Cart;
import com.welleno.data.Token;
import com.welleno.data.Viewer;
import com.welleno.db.DbHelper;
import com.welleno.helper.MooHelper;
import com.welleno.model.OrderItem;
import com.welleno.view.cart.CartCompleteActivity;
import com.welleno.view.cart.CheckoutActivity;
import com.welleno.view.customer.CustomerOrderActivity;
import com.welleno.view.home.MainActivity;
import com.welleno.view.home.adapter.OrderAdapter;
import com.welleno.view.order.OrderDetailActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The orders list and an order's detail: channels, days, totals, paying and status. */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshStart();
        // Runs after freshStart so the token and viewer it stores are the ones the screens in each
        // test read.
        Shop.signIn();
    }

    @After
    public void tearDown() {
        // Destroys the main screens this test opened, so none keeps reacting to the next test's
        // data.
        Shop.close();
    }

    /** The orders list of the screen once it holds count rows (day titles included). */
    static RecyclerView rows(MainActivity main, int count) {
        RecyclerView list = main.findViewById(R.id.orders);
        // Waits on the adapter count rather than a fixed delay, since the list fills
        // asynchronously; for example, two orders of one day need count 3.
        TestSupport.waitUntil(count + " rows", () -> list.getAdapter().getItemCount() == count);
        // RecyclerView creates view holders only after a measure and layout; the 2000-pixel height
        // lets findViewHolderForAdapterPosition find each row these tests read.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list;
    }

    static String cell(RecyclerView list, int row, int id) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so asking
        // for such a row throws NullPointerException.
        return ((TextView) list.findViewHolderForAdapterPosition(row).itemView.findViewById(id)).getText().toString();
    }

    static OrderDetailActivity tap(MainActivity main, RecyclerView list, int row) {
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        // Robolectric records the Intent the click starts instead of launching it, so the detail
        // screen is built from that Intent and taken through setup.
        return Robolectric.buildActivity(OrderDetailActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** Swipes the list to its end, as a user does to see more; returns its row count then. */
    static int scrollToEnd(RecyclerView list) {
        list.measure(0, 0);
        // A 400-pixel height keeps the list shorter than its content so scrollBy really moves it;
        // 100,000 pixels overshoots to the last row.
        list.layout(0, 0, 480, 400);
        list.scrollBy(0, 100_000);
        // Runs the work the scroll posted to the main thread, such as loading the next page,
        // before the count is read.
        shadowOf(Looper.getMainLooper()).idle();
        return list.getAdapter().getItemCount();
    }

    /**
     * The list holds page 1 of 21 credit orders and has reached its end; one order more and a
     * reload, and scrolling to the end loads both pages again.
     */
    static void pagesOnAfterAReload(RecyclerView list) throws Exception {
        // 21 rows are one day title plus the first 20 orders, as all the orders fall on the same
        // day.
        TestSupport.waitUntil("page 1", () -> list.getAdapter().getItemCount() == 21);
        // Reaching the end loads the rest: the title plus 21 orders is 22 rows.
        assertEquals(22, scrollToEnd(list));
        // A second swipe must neither load again nor repeat rows, so the count stays 22.
        assertEquals(22, scrollToEnd(list));

        creditOrders(22, 22);
        // Adds p22, one second older than p21, then signals an order change so the list is rebuilt
        // from its first page.
        MooHelper.getInstance().getOrderChange().onNext("");
        // After the rebuild, paging must work again: scrolling on reaches 23 rows, the title plus
        // all 22 orders, and waitUntil keeps scrolling until it does.
        TestSupport.waitUntil("both pages again", () -> scrollToEnd(list) == 23);
    }

    /** Stores unpaid pay-later orders p{first} to p{last} of customer 7 as an order download does. */
    static void creditOrders(int first, int last) throws Exception {
        // Order p{i} is dated i seconds before now, so p1 is the newest; its code is 3000 + i, so
        // p22 has code 3022.
        for (int i = first; i <= last; i++) {
            // PayLater with is_paid 0 and customer_id 7 makes each order an open credit of the
            // customer that customerOrders opens.
            JSONObject o = new JSONObject("{cashier:{id:1,name:'Dara',email:''},payment_type:'PayLater',total:'4.5',"
                    + "sub_total:'4.5',billing_name:'',billing_phone:'',billing_address:'',order_detail:[],total_cash:'4.5',"
                    + "exchange_rate:'4100',discount:'0.00',is_paid:0,customer_id:7,is_epos:1}");
            // The date is a string of epoch seconds, unlike the numeric time Shop.order sends.
            o.put("id", "p" + i).put("code", String.valueOf(3000 + i)).put("date", String.valueOf(System.currentTimeMillis() / 1000 - i));
            DbHelper.getInstance(RuntimeEnvironment.getApplication()).createOrderFromApi(o);
        }
    }

    static ActivityController<CustomerOrderActivity> customerOrders() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CustomerOrderActivity.class)
                .putExtra(CustomerOrderActivity.EXTRA_CUSTOMER_ID, 7);
        return Robolectric.buildActivity(CustomerOrderActivity.class, intent).setup();
    }

    /**
     * Seeds three ePOS orders, two of them 2 and 3 seconds old and one a day old, plus the web
     * order w1; channel 0 leaves w1 out, so the list is 2 day titles plus 3 orders, 5 rows, newest
     * day first.
     */
    @Test
    public void listGroupsByDayFiltersByChannelSearchesByCodeAndFollowsTheCurrency() {
        Shop.order("e1", "1001", "Cash", 1, 2);
        Shop.order("e2", "1002", "Card", 1, 3);
        Shop.order("e3", "903", "PayLater", 1, 86400);
        Shop.order("w1", "2001", "Cash", 0, 0);
        MainActivity main = Shop.main(R.id.ordersFragment);
        RecyclerView list = rows(main, 5);
        long now = System.currentTimeMillis() / 1000;
        assertEquals(MooHelper.getInstance().getDate(now, "E, MMMM d, yyyy"), cell(list, 0, R.id.title));
        // Every seeded order totals 4.5, shown as $4.50 while the currency symbol is the dollar.
        assertEquals("1001|1002|$4.50", cell(list, 1, R.id.code) + "|" + cell(list, 2, R.id.code) + "|" + cell(list, 1, R.id.price));
        assertEquals(MooHelper.getInstance().getDate(now - 86400, "E, MMMM d, yyyy"), cell(list, 3, R.id.title));
        assertEquals("903", cell(list, 4, R.id.code));

        Spinner channel = main.findViewById(R.id.spinnerFilter);
        // Channel 1 shows only the web order w1: one title and one order row.
        channel.setSelection(1);
        assertEquals("2001", cell(rows(main, 2), 1, R.id.code));
        channel.setSelection(0);
        rows(main, 5);
        // The search matches codes containing 100, so 1001 and 1002 stay and 903 drops out: one
        // title plus two orders, 3 rows.
        main.<EditText>findViewById(R.id.search).setText("100");
        assertEquals("1002", cell(rows(main, 3), 2, R.id.code));

        Viewer.getInstance().setCurrencySymbol("\u17DB");
        // The order-change signal rebuilds the list, which then shows 4.5 at 4100 a dollar,
        // 18,450, followed by the new symbol.
        MooHelper.getInstance().getOrderChange().onNext("");
        assertEquals("18,450\u17DB", cell(rows(main, 3), 1, R.id.price));
    }

    @Test
    public void listPagesOnAfterItIsRebuilt() throws Exception {
        creditOrders(1, 21);
        MainActivity main = Shop.main(R.id.ordersFragment);
        RecyclerView list = main.findViewById(R.id.orders);
        pagesOnAfterAReload(list);
    }

    /**
     * Binds one holder twice, as RecyclerView does when it reuses a row; if the label set for the
     * unsynced order (sync 0) survived the rebind for the synced one (sync 1), the status would
     * still read Unsynced.
     */
    @Test
    public void rowReusedForASyncedOrderDropsTheUnsyncedLabel() {
        OrderItem unsynced = new Gson().fromJson("{payment_type:'Cash',total:'1',time:100,sync:0}", OrderItem.class);
        OrderItem synced = new Gson().fromJson("{payment_type:'Cash',total:'1',time:100,sync:1}", OrderItem.class);
        // Wrapping the application in the app theme lets the row layout resolve its theme
        // attributes without an activity.
        Context themed = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        OrderAdapter adapter = new OrderAdapter(themed, new ArrayList<>(Arrays.asList(unsynced, synced)));
        RecyclerView.ViewHolder row = adapter.createViewHolder(new FrameLayout(themed), 0);
        adapter.bindViewHolder(row, 0);
        assertEquals("Unsynced", ((TextView) row.itemView.findViewById(R.id.status)).getText().toString());
        adapter.bindViewHolder(row, 1);
        assertEquals("", ((TextView) row.itemView.findViewById(R.id.status)).getText().toString());
    }

    @Test
    public void leavingWhileASearchWaitsStopsIt() throws Exception {
        List<Throwable> died = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // A crash on another thread does not fail the test by itself, so each one is collected
        // here and the list is asserted empty at the end.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> died.add(e));
        try {
            MainActivity main = Shop.main(R.id.ordersFragment);
            Menu drawer = main.<NavigationView>findViewById(R.id.navigationView).getMenu();
            main.<EditText>findViewById(R.id.search).setText("100");
            drawer.performIdentifierAction(R.id.creditReportFragment, 0);
            TestSupport.waitUntil("credit report", () -> main.getSupportFragmentManager().findFragmentById(R.id.content).getView() != null);
            // The credit report gets the same typed search, and then Sale is opened, so both
            // screens are left while a search may be pending.
            main.<EditText>findViewById(R.id.search).setText("100");
            drawer.performIdentifierAction(R.id.saleFragment, 0);
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep outlasts a delayed search and the second idle runs whatever it posted, so
            // a search that still fires after its screen is gone shows up in died.
            Thread.sleep(1500);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("[]", died.toString());
        } finally {
            // Restored in finally so that a failing assertion does not leave the collecting
            // handler in place for later tests.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    /**
     * Every figure follows from Shop.order: total 4.5 at 4100 is 18,450; discount 0.5 is 2,050;
     * change is cash 10 less 4.5, which is 5.50 or 22,550.
     */
    @Test
    public void eposDetailShowsTotalsInDollarsAndRielAndPrints() throws Exception {
        Shop.order("e1", "1001", "Cash", 1, 0);
        MainActivity main = Shop.main(R.id.ordersFragment);
        OrderDetailActivity detail = tap(main, rows(main, 2), 1);
        assertEquals("$4.50|18,450\u17DB", text(detail, R.id.total_price) + "|" + text(detail, R.id.total_price_khmer));
        assertEquals("$0.50 (2,050\u17DB)", text(detail, R.id.discount_price));
        assertEquals("$5.50 (22,550\u17DB)", text(detail, R.id.change_price));
        assertEquals("Cashier: Dara|Cash|Yes", text(detail, R.id.cashier) + "|" + text(detail, R.id.type) + "|" + text(detail, R.id.isPaid));
        // An ePOS order has no buyer and no order status, so both sections are hidden.
        assertEquals(View.GONE, detail.findViewById(R.id.buyerInfo).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.layoutStatus).getVisibility());
        RecyclerView lines = detail.findViewById(R.id.items);
        lines.measure(0, 0);
        lines.layout(0, 0, 480, 400);
        // The single line is 2 teas at 2.5, so its subtotal is 2 × 2.5 = $5.00.
        assertEquals("2 x 2.5|$5.00", cell(lines, 0, R.id.quantity) + "|" + cell(lines, 0, R.id.subtotal));

        Printooth.INSTANCE.setPrinter("Counter printer");
        // printed returns the bytes sent once a printer is set; the receipt must carry the unit
        // price and the line subtotal.
        String printed = Shop.printed(() -> shadowOf(detail).clickMenuItem(R.id.action_print));
        assertTrue(printed, printed.contains("$2.50") && printed.contains("$5.00"));
    }

    /**
     * A web order's detail is fetched from the server, so the test waits for its code to appear;
     * the buyer name and address are the billing fields Shop.order adds when isEpos is 0.
     */
    @Test
    public void webOrderLoadsFromTheServerAndItsStatusIsKept() {
        Shop.order("w1", "2001", "Cash", 0, 0);
        MainActivity main = Shop.main(R.id.ordersFragment);
        main.<Spinner>findViewById(R.id.spinnerFilter).setSelection(1);
        OrderDetailActivity detail = tap(main, rows(main, 2), 1);
        TestSupport.waitUntil("detail", () -> !text(detail, R.id.code).isEmpty());
        assertEquals("Buyer: Sokha", text(detail, R.id.textBuyerName));
        assertEquals("Shipping address: St 51, Phnom Penh", text(detail, R.id.textBuyerAddress));
        Spinner status = detail.findViewById(R.id.spinnerStatus);
        assertEquals("New", status.getSelectedItem().toString());

        // Choosing the fourth status must save SHIPPED_OUT both on the server and in the local
        // database, after a confirming toast.
        status.setSelection(3);
        TestSupport.waitUntil("status saved", () -> "Order status changed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("SHIPPED_OUT", Shop.remote("w1").get("order_status").getAsString());
        assertEquals("SHIPPED_OUT", DbHelper.getInstance(detail).getOrderById("w1").getOrderStatus());
    }

    @Test
    public void webOrderAnsweredWithAnErrorClosesTheProgress() {
        Shop.order("w1", "2001", "Cash", 0, 0);
        MainActivity main = Shop.main(R.id.ordersFragment);
        main.<Spinner>findViewById(R.id.spinnerFilter).setSelection(1);
        RecyclerView list = rows(main, 2);
        // Only the detail request fails with HTTP 500, and only after the list has loaded, so the
        // row is still there to tap.
        Backend.fail("GET api/store_orders/get_order", 500);
        OrderDetailActivity detail = tap(main, list, 1);
        // The latest dialog is the progress shown while the detail loads; it must close on the
        // error while the screen stays open.
        Dialog progress = ShadowDialog.getLatestDialog();
        TestSupport.waitUntil("progress closed", () -> !progress.isShowing());
        assertFalse(detail.isFinishing());
    }

    @Test
    public void orderWithNoCashAmountOpens() {
        // An empty total_cash must not stop the screen from opening; with no cash there is no
        // change, so the change row is hidden.
        OrderItem order = new Gson().fromJson("{id:'e1',code:'1001',payment_type:'Card',total:'4.5',total_cash:'',time:100,"
                + "exchange_rate:'4100',cashier:{id:1,name:'Dara',email:''},is_paid:1,is_epos:1}", OrderItem.class);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderDetailActivity.class)
                .putExtra("order_item_view", new Gson().toJson(order));
        OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class, intent).setup().get();
        assertEquals("1001|$4.50", text(detail, R.id.code) + "|" + text(detail, R.id.total_price));
        assertEquals(View.GONE, detail.findViewById(R.id.change).getVisibility());
    }

    @Test
    public void customerOrdersPageOnAfterAReload() throws Exception {
        // Runs the same paging checks on the customer's own orders screen, which lists customer
        // 7's credit orders.
        creditOrders(1, 21);
        RecyclerView list = customerOrders().get().findViewById(R.id.orders);
        pagesOnAfterAReload(list);
    }

    /**
     * After the screen is destroyed, marking p1 paid and signalling a change must leave the old
     * list at title plus one order, 2 rows; a screen still listening would reload and drop the
     * paid order.
     */
    @Test
    public void closedCustomerOrdersAreNoLongerReloaded() throws Exception {
        creditOrders(1, 1);
        ActivityController<CustomerOrderActivity> screen = customerOrders();
        RecyclerView list = screen.get().findViewById(R.id.orders);
        TestSupport.waitUntil("the order", () -> list.getAdapter().getItemCount() == 2);
        screen.pause().stop().destroy();

        DbHelper.getInstance(RuntimeEnvironment.getApplication()).updatePaid("p1");
        MooHelper.getInstance().getOrderChange().onNext("");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getAdapter().getItemCount());
    }

    /**
     * The credit report lists only unpaid PayLater orders: p1 and p2 under one title make 3 rows,
     * and the cash order c1 is left out.
     */
    @Test
    public void payLaterOrderMarkedPaidLeavesTheCreditReport() throws Exception {
        String token = Token.getInstance().getAccessToken();
        // Dara is saved as a customer and Tea as a product, so the later pay-later checkout has a
        // customer and an item to sell.
        int dara = Shop.api().saveCustomer(token, "eng", "{\"first_name\":\"Dara\"}", "").execute().body().get("id").getAsInt();
        Shop.api().saveProduct(token, "eng", "{\"title\":\"Tea\",\"price\":2.5}", "").execute();
        Shop.order("p1", "3001", "PayLater", 1, 0);
        Shop.order("p2", "3002", "PayLater", 1, 0);
        Shop.order("c1", "3003", "Cash", 1, 0);
        MainActivity main = Shop.main(R.id.creditReportFragment);
        rows(main, 3);
        main.<EditText>findViewById(R.id.search).setText("3001");
        // Searching 3001 leaves one title and p1.
        OrderDetailActivity detail = tap(main, rows(main, 2), 1);
        assertEquals("Credit amount|No", text(detail, R.id.type) + "|" + text(detail, R.id.isPaid));

        detail.findViewById(R.id.btnPaid).performClick();
        // The detail closes only once the server has accepted the payment; the server then has
        // is_paid 1 and the report keeps only p2.
        TestSupport.waitUntil("paid", detail::isFinishing);
        assertEquals(1, Shop.remote("p1").get("is_paid").getAsInt());
        assertEquals("3002", cell(rows(main, 2), 1, R.id.code));

        // A customer's cart, then the credit report and the orders from the drawer, back to Sale, pay later.
        Cart.getInstance().add(DbHelper.getInstance(main).getAllItems(1, "", 0, 0).get(0));
        Cart.getInstance().setCustomerId(dara);
        Menu drawer = main.<NavigationView>findViewById(R.id.navigationView).getMenu();
        drawer.performIdentifierAction(R.id.creditReportFragment, 0);
        shadowOf(Looper.getMainLooper()).idle();
        rows(main, 2);
        drawer.performIdentifierAction(R.id.ordersFragment, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The orders list shows all three seeded orders under one title: 4 rows.
        rows(main, 4);
        drawer.performIdentifierAction(R.id.saleFragment, 0);
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.button_checkout).performClick();
        CheckoutActivity checkout = Robolectric.buildActivity(CheckoutActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        checkout.findViewById(R.id.payLater).performClick();
        // Paying later with a customer set completes the sale and starts the completion screen.
        assertEquals(CartCompleteActivity.class.getName(), shadowOf(checkout).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The order is marked paid on the server before the button is pressed, so the server refuses;
     * the screen must stay open with the button visible and the local order still unpaid.
     */
    @Test
    public void markPaidRefusedByTheServerKeepsTheOrderUnpaid() throws Exception {
        Shop.order("p1", "3001", "PayLater", 1, 0);
        MainActivity main = Shop.main(R.id.creditReportFragment);
        OrderDetailActivity detail = tap(main, rows(main, 2), 1);
        Shop.api().markOrderAsPaid(Token.getInstance().getAccessToken(), "p1").execute();

        detail.findViewById(R.id.btnPaid).performClick();
        TestSupport.waitUntil("refused", () -> "This order is already paid".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(detail.isFinishing());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.btnPaid).getVisibility());
        assertEquals(0, (int) DbHelper.getInstance(detail).getOrderById("p1").getIsPaid());
    }

    @Test
    public void serverOrderWithNoCustomerOrCouponLoadsWholeAndIsStored() throws Exception {
        Shop.order("w1", "2001", "Cash", 0, 0);
        // As a server may send an order without a customer or a coupon.
        JSONObject json = new JSONObject(Shop.remote("w1").toString()).put("customer_id", JSONObject.NULL)
                .put("discount", JSONObject.NULL).put("coupon_code", JSONObject.NULL);
        OrderItem order = new OrderItem();
        order.set(json);
        assertEquals("10", order.getTotalCash());
        assertEquals("", order.getDiscount());
        assertEquals("", order.getCouponCode());
        assertEquals(1, (int) order.getIsPaid());

        DbHelper db = DbHelper.getInstance(RuntimeEnvironment.getApplication());
        db.createOrderFromApi(json);
        assertEquals("10", db.getOrderById("w1").getTotalCash());
    }
}
