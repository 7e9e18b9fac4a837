/*
 * Runs full checkouts under Robolectric. setUp seeds one tea, opens MainActivity, waits for the
 * viewer's exchange rate of 4000 and puts three teas (7.50) in the cart. Each test then builds
 * CheckoutActivity, pays through pay, and either follows the started intent to
 * CartCompleteActivity or reads the saved order from DbHelper by its code. Results are checked in
 * the database, in what Shop records as sent to the backend, and in the bytes written to the
 * customer display's serial port.
 */
package com.welleno.sale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.hdx.lib.serial.SerialPortOperaion;
import com.welleno.Application;
import com.welleno.R;
import com.welleno.TestSupport;
import com.welleno.data.Cart;
import com.welleno.data.Products;
import com.welleno.data.Viewer;
import com.welleno.db.DbHelper;
import com.welleno.model.CartItem;
import com.welleno.model.OrderItem;
import com.welleno.view.cart.CartCompleteActivity;
import com.welleno.view.cart.CheckoutActivity;
import com.welleno.view.home.MainActivity;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/**
 * Checkout by cash (USD or riel), card or pay later, the order's way to the backend,
 * and the customer display.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {
    private MainActivity main;
    private DbHelper db;
    /**
     * This is the seeded tea's id, used to add it to the cart and to read its remaining stock.
     */
    private int tea;

    @Before
    public void setUp() throws Exception {
        Shop.open();
        tea = Shop.product("Tea", 2.5, "T1", 10, "Drinks");
        main = Shop.main(1).get();
        db = DbHelper.getInstance(main);
        // The riel amounts below rely on this rate: 7.50 × 4000 = 30000.
        TestSupport.waitUntil("viewer", () -> Viewer.getInstance().getExchangeRate() == 4000);
        for (int i = 0; i < 3; i++) {
            Cart.getInstance().add(Products.getInstance().get(tea));
        }
    }

    @After
    public void tearDown() {
        Shop.close();
    }

    /** The next screen's intent, or null when refused; each sale in its own second, its code. */
    private static Intent pay(CheckoutActivity checkout, int method, String amount) throws Exception {
        long second = System.currentTimeMillis() / 1000;
        // Sleeps in 20 ms steps until the wall-clock second changes, so each call can take up to a
        // second.
        while (System.currentTimeMillis() / 1000 == second) {
            Thread.sleep(20);
        }
        // A null amount keeps the total the screen prefilled, which is how card and pay-later are
        // paid.
        if (amount != null) {
            ((EditText) checkout.findViewById(R.id.price)).setText(amount);
        }
        checkout.findViewById(method).performClick();
        // Null means the screen refused the payment and started nothing.
        return shadowOf(checkout).getNextStartedActivity();
    }

    @Test
    public void cashSaleIsSavedSentAndANewSaleStartsEmpty() throws Exception {
        // The checkout bar on the sale screen is what starts CheckoutActivity.
        main.getSupportFragmentManager().findFragmentById(R.id.content).getView()
                .findViewById(R.id.button_checkout).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(CheckoutActivity.class.getName(), next.getComponent().getClassName());
        CheckoutActivity checkout = Robolectric.buildActivity(CheckoutActivity.class, next).setup().get();
        // Three teas at 2.5 give the prefilled 7.5.
        assertEquals("7.5", ((EditText) checkout.findViewById(R.id.price)).getText().toString());

        // 7.4 is short of 7.5, so nothing starts. 10 goes through, leaving 2.5 in change.
        assertNull(pay(checkout, R.id.cash, "7.4"));
        next = pay(checkout, R.id.cash, "10");
        OrderItem order = db.getOrderByCode(next.getStringExtra("code"));
        assertEquals(7.5, Double.parseDouble(order.getTotal()), 0.001);
        assertEquals("Cash", order.getPaymentType());
        // Selling three teas leaves 7 in the tea's first inventory.
        assertEquals(7, (int) db.getProductById(tea).getInventories().get(0).getQuantity());

        CartCompleteActivity complete = Robolectric.buildActivity(CartCompleteActivity.class, next).setup().get();
        assertEquals("7.5", ((TextView) complete.findViewById(R.id.total_price_cash)).getText().toString());
        assertEquals("2.5", ((TextView) complete.findViewById(R.id.change_price_cash)).getText().toString());

        // Two seconds of looper time let the upload start. Polling then runs until the pending
        // orders read through getOrderSync(5) are gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TestSupport.waitUntil("upload", () -> db.getOrderSync(5).isEmpty());
        // The first order Shop captured as sent must be this one, with the same id and a total of
        // 7.5.
        JsonObject sent = Shop.orders().get(0).getAsJsonObject();
        assertEquals(order.getId(), sent.get("id").getAsString());
        assertEquals(7.5, sent.get("total").getAsDouble(), 0.001);

        complete.findViewById(R.id.new_sale).performClick();
        next = shadowOf(complete).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The new-sale intent returns to MainActivity with CLEAR_TOP. After idling, the cart is
        // empty and the bar shows $0.00.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, (int) Cart.getInstance().getCountItem());
        View bar = main.getSupportFragmentManager().findFragmentById(R.id.content).getView()
                .findViewById(R.id.button_checkout);
        assertEquals("$0.00", ((TextView) bar.findViewById(R.id.price)).getText().toString());
    }

    @Test
    public void rielCashCardAndPayLaterFollowTheirRules() throws Exception {
        int dara = Shop.customer("Dara", "");
        // Syncing brings the customer seeded through Shop into the local database, which pay later
        // needs.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.sync_item));
        TestSupport.waitUntil("customer", () -> db.getCustomerById(dara) != null);

        // Riel: the total at the store's rate, 7.5 x 4000; the order keeps the USD amount.
        CheckoutActivity checkout = Robolectric.buildActivity(CheckoutActivity.class).setup().get();
        ((RadioGroup) checkout.findViewById(R.id.radio)).check(R.id.radio_riel);
        assertEquals(30000, Double.parseDouble(((EditText) checkout.findViewById(R.id.price)).getText().toString()), 0.001);
        // 29000 is short of 30000 and is refused. 40000 is taken, and 40000 / 4000 = 10.0 USD is
        // stored as the cash given.
        assertNull(pay(checkout, R.id.cash, "29000"));
        Intent next = pay(checkout, R.id.cash, "40000");
        assertEquals("riel", next.getStringExtra("price_type"));
        assertEquals(10.0, Double.parseDouble(db.getOrderByCode(next.getStringExtra("code")).getTotalCash()), 0.001);

        checkout = Robolectric.buildActivity(CheckoutActivity.class).setup().get();
        next = pay(checkout, R.id.card, null);
        assertEquals("Card", db.getOrderByCode(next.getStringExtra("code")).getPaymentType());
        // A card sale carries no cart_change extra.
        assertTrue(!next.hasExtra("cart_change"));

        // Pay later needs a customer.
        checkout = Robolectric.buildActivity(CheckoutActivity.class).setup().get();
        // With no customer in the cart, pay later is refused and a toast names the missing
        // customer.
        assertNull(pay(checkout, R.id.payLater, null));
        assertEquals(checkout.getString(R.string.error_checkout_missing_customer), ShadowToast.getTextOfLatestToast());
        Cart.getInstance().setCustomerId(dara);
        // A new screen is built after the customer is set, so it starts with that customer in the
        // cart.
        checkout = Robolectric.buildActivity(CheckoutActivity.class).setup().get();
        OrderItem later = db.getOrderByCode(pay(checkout, R.id.payLater, null).getStringExtra("code"));
        assertEquals("PayLater", later.getPaymentType());
        // A pay-later order is stored unpaid, with isPaid 0.
        assertEquals(0, (int) later.getIsPaid());
        // The order as it is sent to the backend names the customer.
        assertEquals(dara, new Gson().toJsonTree(later).getAsJsonObject().get("customer_id").getAsInt());
    }

    @Test
    public void customerDisplayShowsThePriceThenTheTotalThenClears() throws Exception {
        // The serial build targets SDK 22; the app opens the display's port as it starts.
        Application app = (Application) RuntimeEnvironment.getApplication();
        // onCreate is run again after this change, so the display's port is opened on this pass.
        // display.written then collects every byte sent to it.
        app.getApplicationInfo().targetSdkVersion = 22;
        app.onCreate();
        SerialPortOperaion display = app.mSerialPortOperaion;
        RecyclerView items = main.getSupportFragmentManager().findFragmentById(R.id.content).getView()
                .findViewById(R.id.items);
        TestSupport.waitUntil("items", () -> items.getAdapter().getItemCount() == 1);
        // Tapping the only product adds a fourth tea, so the later total is 4 × 2.5 = 10.0. The
        // price "2.5" is padded to eight characters with five spaces.
        Shop.tap(items, 0);
        // Clear, "ESC Q A", eight characters, CR, then the lamp: s1 a price, s2 the total, s0 off.
        assertEquals("\f\u001bQA2.5     \r\u001bs1", display.written.toString());

        // The buffer is emptied before each step so each assertion sees only that step's output.
        display.written.setLength(0);
        Intent done = pay(Robolectric.buildActivity(CheckoutActivity.class).setup().get(), R.id.cash, "10");
        // Paying shows the total 10.0, padded to eight characters with four spaces, followed by
        // lamp s2.
        assertEquals("\f\u001bQA10.0    \r\u001bs2", display.written.toString());
        CartCompleteActivity complete = Robolectric.buildActivity(CartCompleteActivity.class, done).setup().get();
        display.written.setLength(0);
        complete.findViewById(R.id.new_sale).performClick();
        assertEquals("\f\u001bs0", display.written.toString());
    }

    @Test
    public void aProductDeletedSinceItWasAddedLeavesTheOtherLinesInTheOrder() throws Exception {
        // The cart is emptied so the unknown line and the teas are its only contents.
        Cart.getInstance().clear();
        // A line whose product is no longer stored, then three teas.
        Cart.getInstance().getItems().put(999, new CartItem(999, 1));
        for (int i = 0; i < 3; i++) {
            Cart.getInstance().add(Products.getInstance().get(tea));
        }
        Intent next = pay(Robolectric.buildActivity(CheckoutActivity.class).setup().get(), R.id.cash, "10");
        OrderItem order = db.getOrderByCode(next.getStringExtra("code"));
        // Only the tea becomes an order detail, with quantity 3, and its stock still drops from
        // the three sold to 7.
        assertEquals(1, order.getOrderDetail().size());
        assertEquals("3", order.getOrderDetail().get(0).getQuantity());
        assertEquals(7, (int) db.getProductById(tea).getInventories().get(0).getQuantity());
    }
}
