/*
 * Drives the cart screens under Robolectric. Shop seeds products, coupons and customers, the sale
 * screen on MainActivity picks coupons, and CartActivity, CartItemActivity, CustomerActivity and
 * CustomerSelectActivity are each built from the intent the screen before them started. The object
 * from Cart.getInstance() is shared by these screens, so each test reads and changes it directly
 * alongside the UI and checks totals as formatted text. Many steps idle the main looper or poll
 * with TestSupport.waitUntil, because lists and totals only update after queued work or background
 * loads finish.
 */
package com.welleno.sale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.text.Editable;
import android.text.Selection;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.welleno.R;
import com.welleno.TestSupport;
import com.welleno.data.Cart;
import com.welleno.data.Products;
import com.welleno.db.DbHelper;
import com.welleno.view.cart.CartActivity;
import com.welleno.view.cart.CartItemActivity;
import com.welleno.view.cart.CustomerActivity;
import com.welleno.view.cart.CustomerSelectActivity;
import com.welleno.view.home.MainActivity;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** The cart's lines, coupon and total, and a customer for the cart. */
@RunWith(RobolectricTestRunner.class)
public class CartTest {

    @Before
    public void setUp() throws Exception {
        Shop.open();
    }

    @After
    public void tearDown() {
        Shop.close();
    }

    /** Picks a coupon under "Discounts", where the newest comes first. */
    private static void pickCoupon(MainActivity main, int row) {
        // The sale screen is the fragment in R.id.content. Selecting spinner entry 1 switches its
        // list to coupons, and the wait for two rows matches the two coupons the caller seeds, so
        // row 0 is the newer coupon and row 1 the older.
        View sale = main.getSupportFragmentManager().findFragmentById(R.id.content).getView();
        ((Spinner) sale.findViewById(R.id.type)).setSelection(1);
        RecyclerView items = sale.findViewById(R.id.items);
        TestSupport.waitUntil("coupons", () -> items.getAdapter().getItemCount() == 2);
        Shop.tap(items, row);
    }

    private static void editQuantity(CartActivity cart, int row, int clicksOnPlus, String typed) {
        // Tapping a line starts CartItemActivity. Its intent is taken from the shadow and the
        // editor is built from it, standing in for the system launching the screen.
        Shop.laidOut(cart.findViewById(R.id.items)).findViewHolderForAdapterPosition(row).itemView.performClick();
        Intent intent = shadowOf(cart).getNextStartedActivity();
        CartItemActivity edit = Robolectric.buildActivity(CartItemActivity.class, intent).setup().get();
        // Each plus click raises the quantity by one, so two clicks take a quantity of 1 to 3.
        for (int i = 0; i < clicksOnPlus; i++) {
            edit.findViewById(R.id.plus).performClick();
        }
        // Typed text, when given, replaces the field after the clicks and before save, so "0"
        // overrides any plus clicks.
        if (typed != null) {
            ((EditText) edit.findViewById(R.id.quantity)).setText(typed);
        }
        edit.findViewById(R.id.save).performClick();
        // Idling lets the cart screen redraw its lines and total after the save.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cartEditsLinesAppliesCouponsAndClears() throws Exception {
        // Tea at 1.50 and rice at 2.00 give 3.50 before any discount. Promo takes 10 percent and
        // Five takes a fixed 1.
        int tea = Shop.product("Tea", 1.5, "T1", 10, "Drinks");
        int rice = Shop.product("Rice", 2.0, "R1", 10, "Food");
        Shop.coupon("Promo", 10, "percent");
        Shop.coupon("Five", 1, "fixed");
        MainActivity main = Shop.main(2).get();
        // The test waits until both coupons are in the database before the sale screen is asked to
        // list them.
        TestSupport.waitUntil("coupons", () -> DbHelper.getInstance(main).getAllCoupons().size() == 2);
        Cart.getInstance().add(Products.getInstance().get(tea));
        Cart.getInstance().add(Products.getInstance().get(rice));
        // Row 1 is Promo, the older coupon, because the newest is listed first.
        pickCoupon(main, 1);

        CartActivity cart = Robolectric.buildActivity(CartActivity.class).setup().get();
        RecyclerView lines = cart.findViewById(R.id.items);
        TextView total = cart.findViewById(R.id.order_total);
        // Tea, rice and the discount row; 3.50 less 10%.
        assertEquals(3, lines.getAdapter().getItemCount());
        assertEquals("$3.15", total.getText().toString());

        // Two plus clicks on tea take it from 1 to 3: 3 × 1.50 + 2.00 = 6.50, and 6.50 less 10% is
        // 5.85.
        editQuantity(cart, 0, 2, null);
        assertEquals(3, (int) Cart.getInstance().get(tea).getNumber());
        assertEquals("$5.85", total.getText().toString());
        // Saving rice with 0 removes its line, so the cart lookup returns null. Tea alone is 4.50,
        // and 4.50 less 10% is 4.05.
        editQuantity(cart, 1, 0, "0");
        assertEquals(null, Cart.getInstance().get(rice));
        assertEquals("$4.05", total.getText().toString());

        // A swipe on the discount row drops the coupon; a fixed one then applies.
        cart.onSwiped(Shop.laidOut(lines).findViewHolderForAdapterPosition(1), 0, 1);
        // With rice gone, row 1 is the discount row. Idling lets the coupon's removal reach the
        // total, which is then the full 4.50.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("$4.50", total.getText().toString());
        // Row 0 is now Five, the newest coupon: 4.50 less the fixed 1 is 3.50.
        pickCoupon(main, 0);
        assertEquals("$3.50", total.getText().toString());
        // Row 0 is tea, the only product line left. Its holder is kept so its view can still be
        // tapped after the row leaves the list.
        RecyclerView.ViewHolder last = Shop.laidOut(lines).findViewHolderForAdapterPosition(0);
        cart.onSwiped(last, 0, 0);
        assertEquals(0, (int) Cart.getInstance().getCountItem());
        // The emptied cart shows no rows, and a tap on the row going away opens nothing.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, lines.getAdapter().getItemCount());
        last.itemView.performClick();
        assertNull(shadowOf(cart).getNextStartedActivity());

        // Clear ticket empties the cart once confirmed.
        Cart.getInstance().add(Products.getInstance().get(rice));
        // The clear-ticket menu item only opens a confirmation dialog. The count stays at 1 until
        // the positive button is clicked.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.clear_ticket));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, (int) Cart.getInstance().getCountItem());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, (int) Cart.getInstance().getCountItem());
    }

    @Test
    public void aDigitTypedIntoTheEmptiedQuantityIsTheNewQuantity() throws Exception {
        int tea = Shop.product("Tea", 1.5, "T1", 10, "Drinks");
        // The editor is started directly with an item_id extra rather than through a tap on a cart
        // line.
        Shop.main(1);
        Cart.getInstance().add(Products.getInstance().get(tea));
        CartItemActivity edit = Robolectric.buildActivity(CartItemActivity.class,
                new Intent().putExtra("item_id", tea)).setup().get();
        Editable quantity = ((EditText) edit.findViewById(R.id.quantity)).getText();
        quantity.clear();
        // The field shows 0 again; the keyboard puts a digit where the cursor is.
        quantity = ((EditText) edit.findViewById(R.id.quantity)).getText();
        // Inserting at the selection mirrors a keystroke rather than setText, so the test covers
        // how the field handles the restored 0 and its cursor. The saved quantity must be 5.
        quantity.replace(Selection.getSelectionStart(quantity), Selection.getSelectionEnd(quantity), "5");
        edit.findViewById(R.id.save).performClick();
        assertEquals(5, (int) Cart.getInstance().get(tea).getNumber());
    }

    @Test
    public void customerIsFoundAddedToTheCartAndRemoved() throws Exception {
        // Dara plus twenty guests make 21 customers, one more than a page of 20, so the list needs
        // a second page.
        int dara = Shop.customer("Dara", "");
        for (int i = 1; i <= 20; i++) {
            Shop.customer("Guest " + i, "");
        }
        MainActivity main = Shop.main(0).get();
        // With no customer in the cart, this menu item opens the customer list.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_customer));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(CustomerActivity.class.getName(), intent.getComponent().getClassName());
        CustomerActivity list = Robolectric.buildActivity(CustomerActivity.class, intent).setup().get();
        RecyclerView customers = list.findViewById(R.id.customers);
        // Pages of 20; the next one loads when the list's end shows. The screen asks for page 1
        // twice (at its start and for the customers' last change), so it is laid out again as a
        // frame would be, and a late page 1 is followed by page 2 again.
        TestSupport.waitUntil("page 1", () -> customers.getAdapter().getItemCount() == 20);
        // Shop.laidOut lays the list out so its end shows, and the second page brings the count
        // from 20 to 21.
        TestSupport.waitUntil("page 2", () -> Shop.laidOut(customers).getAdapter().getItemCount() == 21);

        ((EditText) list.findViewById(R.id.search)).setText("dara");
        // Lowercase "dara" still finds "Dara", and no guest matches.
        TestSupport.waitUntil("search", () -> customers.getAdapter().getItemCount() == 1);
        Shop.laidOut(customers).findViewHolderForAdapterPosition(0).itemView.performClick();
        intent = shadowOf(list).getNextStartedActivity();
        // The select screen is started with the chosen customer's id in the customer_id extra.
        assertEquals(dara, intent.getIntExtra("customer_id", 0));

        // A customer without a photo.
        CustomerSelectActivity select = Robolectric.buildActivity(CustomerSelectActivity.class, intent).setup().get();
        assertEquals("Dara", ((TextView) select.findViewById(R.id.title)).getText().toString());
        // Adding to the cart stores the id in Cart and also finishes the list screen behind it.
        select.findViewById(R.id.add_cart).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(dara, (int) Cart.getInstance().getCustomerId());
        assertTrue(list.isFinishing());

        // Now that the cart has a customer, the same menu item goes straight to the select screen.
        // There, add is hidden and remove resets the cart's customer id to 0.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_customer));
        intent = shadowOf(main).getNextStartedActivity();
        assertEquals(CustomerSelectActivity.class.getName(), intent.getComponent().getClassName());
        select = Robolectric.buildActivity(CustomerSelectActivity.class, intent).setup().get();
        assertEquals(View.GONE, select.findViewById(R.id.add_cart).getVisibility());
        select.findViewById(R.id.remove).performClick();
        assertEquals(0, (int) Cart.getInstance().getCustomerId());
    }

    @Test
    public void aReusedCustomerRowShowsNoPictureForACustomerWithout() throws Exception {
        // The content resolver's shadow serves these bytes for the photo URI, so Ann has a picture
        // and Bob has none.
        Uri photo = Uri.parse("content://gallery/ann");
        byte[] png = Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGNgaGAAAAEEAIFw9selAAAAAElFTkSuQmCC");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(png));
        Shop.customer("Bob", "");
        Shop.customer("Ann", photo.toString());
        Shop.main(0);
        // Two customers are listed, and the wait below expects Ann's picture on row 0.
        CustomerActivity list = Robolectric.buildActivity(CustomerActivity.class).setup().get();
        RecyclerView customers = list.findViewById(R.id.customers);
        TestSupport.waitUntil("the customers", () -> customers.getAdapter().getItemCount() == 2);
        // Picasso hands its results over after a delay on Robolectric's clock.
        TestSupport.waitUntil("Ann's picture", () -> {
            // Each poll moves the main looper's clock 250 ms forward, and polling stops once row 0
            // has a drawable.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return picture(customers, 0) != null;
        });

        ((EditText) list.findViewById(R.id.search)).setText("bob");
        // The search puts Bob on row 0, the row that just showed Ann's picture. It must have no
        // drawable rather than the one left from Ann.
        TestSupport.waitUntil("the search", () -> customers.getAdapter().getItemCount() == 1);
        assertNull(picture(customers, 0));
    }

    private static Drawable picture(RecyclerView list, int row) {
        // The list is laid out first so a holder exists for the row. The result is null when the
        // ImageView holds no drawable.
        return ((ImageView) Shop.laidOut(list).findViewHolderForAdapterPosition(row).itemView
                .findViewById(R.id.image)).getDrawable();
    }
}
