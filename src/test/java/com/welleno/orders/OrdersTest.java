package com.welleno.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mazenrashed.printooth.Printooth;
import com.welleno.R;
import com.welleno.TestSupport;
import com.welleno.data.Viewer;
import com.welleno.db.DbHelper;
import com.welleno.helper.MooHelper;
import com.welleno.view.home.MainActivity;
import com.welleno.view.order.OrderDetailActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The orders list and an order's detail: channels, days, totals, paying and status. */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshStart();
        Shop.signIn();
    }

    @After
    public void tearDown() {
        Shop.close();
    }

    /** Opens a drawer entry of the main screen and waits for its list to hold count rows. */
    static RecyclerView open(MainActivity main, int item, int count) {
        main.<com.google.android.material.navigation.NavigationView>findViewById(R.id.navigationView)
                .getMenu().performIdentifierAction(item, 0);
        TestSupport.waitUntil("screen shown", () -> main.findViewById(R.id.orders) != null);
        RecyclerView list = main.findViewById(R.id.orders);
        waitRows(list, count);
        return list;
    }

    static void waitRows(RecyclerView list, int count) {
        TestSupport.waitUntil(count + " rows", () -> list.getAdapter().getItemCount() == count);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
    }

    static String text(RecyclerView list, int row, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(row).itemView.findViewById(id)).getText().toString();
    }

    /** Opens the detail of a row as a tap does. */
    static OrderDetailActivity tap(MainActivity main, RecyclerView list, int row) {
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(OrderDetailActivity.class, intent).setup().get();
    }

    static String text(OrderDetailActivity detail, int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    @Test
    public void listGroupsByDayFiltersByChannelAndSearchesByCode() {
        Shop.order("e1", "1001", "Cash", 1, 2);
        Shop.order("e2", "1002", "Card", 1, 3);
        Shop.order("e3", "903", "PayLater", 1, 86400);
        Shop.order("w1", "2001", "Cash", 0, 0);
        MainActivity main = Shop.main();

        RecyclerView list = open(main, R.id.ordersFragment, 5);
        long now = System.currentTimeMillis() / 1000;
        assertEquals(MooHelper.getInstance().getDate(now, "E, MMMM d, yyyy"), text(list, 0, R.id.title));
        assertEquals("1001|1002", text(list, 1, R.id.code) + "|" + text(list, 2, R.id.code));
        assertEquals("$4.50", text(list, 1, R.id.price));
        assertEquals(MooHelper.getInstance().getDate(now - 86400, "E, MMMM d, yyyy"), text(list, 3, R.id.title));
        assertEquals("903", text(list, 4, R.id.code));

        main.<Spinner>findViewById(R.id.spinnerFilter).setSelection(1);
        waitRows(list, 2);
        assertEquals("2001", text(list, 1, R.id.code));

        main.<Spinner>findViewById(R.id.spinnerFilter).setSelection(0);
        waitRows(list, 5);
        main.<EditText>findViewById(R.id.search).setText("100");
        waitRows(list, 3);
        assertEquals("1002", text(list, 2, R.id.code));

        Viewer.getInstance().setCurrencySymbol("\u17DB");
        MooHelper.getInstance().getOrderChange().onNext("");
        waitRows(list, 3);
        assertEquals("18,450\u17DB", text(list, 1, R.id.price));
    }

    @Test
    public void eposDetailShowsTotalsInDollarsAndRielAndPrints() throws Exception {
        Shop.order("e1", "1001", "Cash", 1, 0);
        MainActivity main = Shop.main();
        OrderDetailActivity detail = tap(main, open(main, R.id.ordersFragment, 2), 1);

        assertEquals("$4.50", text(detail, R.id.total_price));
        assertEquals("18,450\u17DB", text(detail, R.id.total_price_khmer));
        assertEquals("$0.50 (2,050\u17DB)", text(detail, R.id.discount_price));
        assertEquals("$5.50 (22,550\u17DB)", text(detail, R.id.change_price));
        assertEquals("Cashier: Dara", text(detail, R.id.cashier));
        assertEquals("Cash|Yes", text(detail, R.id.type) + "|" + text(detail, R.id.isPaid));
        assertEquals(View.GONE, detail.findViewById(R.id.buyerInfo).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.layoutStatus).getVisibility());
        RecyclerView lines = detail.findViewById(R.id.items);
        waitRows(lines, 1);
        assertEquals("2 x 2.5", text(lines, 0, R.id.quantity));

        Printooth.INSTANCE.setPrinter("Counter printer");
        String printed = Shop.printed(() -> shadowOf(detail).clickMenuItem(R.id.action_print));
        assertTrue(printed, printed.contains("$2.50") && printed.contains("$5.00"));
    }

    @Test
    public void webOrderLoadsFromServerAndItsStatusIsKept() throws Exception {
        Shop.order("w1", "2001", "Cash", 0, 0);
        MainActivity main = Shop.main();
        open(main, R.id.ordersFragment, 0);
        main.<Spinner>findViewById(R.id.spinnerFilter).setSelection(1);
        RecyclerView list = main.findViewById(R.id.orders);
        waitRows(list, 2);
        OrderDetailActivity detail = tap(main, list, 1);
        TestSupport.waitUntil("detail loaded", () -> !text(detail, R.id.code).isEmpty());

        assertEquals("Buyer: Sokha", text(detail, R.id.textBuyerName));
        assertEquals("Shipping address: St 51, Phnom Penh", text(detail, R.id.textBuyerAddress));
        Spinner status = detail.findViewById(R.id.spinnerStatus);
        assertEquals("New", status.getSelectedItem().toString());

        status.setSelection(3);
        TestSupport.waitUntil("status saved", () -> "Order status changed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("SHIPPED_OUT", Shop.remote("w1").get("order_status").getAsString());
        assertEquals("SHIPPED_OUT", DbHelper.getInstance(detail).getOrderById("w1").getOrderStatus());
    }

    @Test
    public void payLaterOrderMarkedPaidLeavesTheCreditReport() throws Exception {
        Shop.order("p1", "3001", "PayLater", 1, 0);
        Shop.order("p2", "3002", "PayLater", 1, 0);
        Shop.order("c1", "3003", "Cash", 1, 0);
        MainActivity main = Shop.main();
        RecyclerView list = open(main, R.id.creditReportFragment, 3);
        main.<EditText>findViewById(R.id.search).setText("3001");
        waitRows(list, 2);
        OrderDetailActivity detail = tap(main, list, 1);
        assertEquals("Credit amount|No", text(detail, R.id.type) + "|" + text(detail, R.id.isPaid));

        detail.findViewById(R.id.btnPaid).performClick();
        TestSupport.waitUntil("paid", detail::isFinishing);
        assertEquals(1, Shop.remote("p1").get("is_paid").getAsInt());
        waitRows(list, 2);
        assertEquals("3002", text(list, 1, R.id.code));
    }

    @Test
    public void markPaidRefusedByTheServerKeepsTheOrderUnpaid() throws Exception {
        Shop.order("p1", "3001", "PayLater", 1, 0);
        MainActivity main = Shop.main();
        OrderDetailActivity detail = tap(main, open(main, R.id.creditReportFragment, 2), 1);
        Shop.api().markOrderAsPaid(com.welleno.data.Token.getInstance().getAccessToken(), "p1").execute();

        detail.findViewById(R.id.btnPaid).performClick();
        TestSupport.waitUntil("refused", () -> "This order is already paid".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(detail.isFinishing());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.btnPaid).getVisibility());
        assertEquals(0, (int) DbHelper.getInstance(detail).getOrderById("p1").getIsPaid());
    }
}
