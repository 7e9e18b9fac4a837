/*
 * Runs the main screen under Robolectric. A sync fills the local database from the backend that
 * Shop seeds, and the navigation drawer swaps the fragment held in R.id.content. The sale fragment
 * then adds products to the Cart singleton by grid tap, search, a tablet list and a barcode scan.
 * Each test starts from setUp's two products, Tea in Drinks at 1.5 and Rice in Food at 2.0, both
 * stocked 10. tearDown ends the activity through Shop.close so the sync timers stop between tests.
 * Loading and syncing finish asynchronously, so the steps idle the main looper or poll with
 * TestSupport.waitUntil.
 */
package com.welleno.sale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.welleno.R;
import com.welleno.TestSupport;
import com.welleno.data.Cart;
import com.welleno.data.Products;
import com.welleno.data.Viewer;
import com.welleno.db.DbHelper;
import com.welleno.view.cart.ScanActivity;
import com.welleno.view.home.MainActivity;
import com.welleno.view.home.fragment.SaleFragment;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The main screen and its sync, selling from the sale screen by tap, search and scan. */
@RunWith(RobolectricTestRunner.class)
public class SaleScreenTest {
    /**
     * Backend id of Tea as returned by Shop.product, used as the key into Products and Cart.
     */
    private int tea;

    @Before
    public void setUp() throws Exception {
        // Must run first: it resets state and signs in, and product() needs the api client and
        // token that it sets.
        Shop.open();
        // Rice's id is not kept; the tests reach Rice by list position or by its code R1.
        tea = Shop.product("Tea", 1.5, "T1", 10, "Drinks");
        Shop.product("Rice", 2.0, "R1", 10, "Food");
    }

    @After
    public void tearDown() {
        Shop.close();
    }

    /**
     * Root view of whichever fragment currently fills R.id.content; right after Shop.main this is
     * the sale screen.
     */
    private static View sale(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content).getView();
    }

    @Test
    public void syncFillsTheLocalTablesAndTheDrawerSwitchesScreens() throws Exception {
        // Seeded before the main screen starts so that the first sync downloads them; the
        // catalogue wait below checks exactly these.
        Shop.coupon("Promo", 10, "percent");
        // Second argument is the customer's image, left empty here.
        int dara = Shop.customer("Dara", "");
        MainActivity main = Shop.main(2).get();
        DbHelper db = DbHelper.getInstance(main);
        // Polls until the sync has filled every table it covers: one coupon, the seeded customer,
        // three categories (General plus the two setUp uses), the faq entry and the signed-in
        // viewer's name.
        TestSupport.waitUntil("catalogue", () -> db.getAllCoupons().size() == 1 && db.getCustomerById(dara) != null
                && db.getAllCategories().size() == 3 && db.getDataByKey("faq") != null
                && "seller".equals(Viewer.getInstance().getName()));
        // The wait shown after sign-in ends with the first full download.
        TestSupport.waitUntil("first download", () -> !ShadowDialog.getLatestDialog().isShowing());

        // A sale that has not reached the backend yet goes up with the next sync.
        Cart.getInstance().add(Products.getInstance().get(tea));
        // Records the cart locally as a Cash order for 1.5, Tea's price, so that it is pending
        // upload.
        db.createOrder(Cart.getInstance(), Viewer.getInstance(), null, "Cash", "1.5");
        main.onOptionsItemSelected(new RoboMenuItem(R.id.sync_item));
        // The upload is done once getOrderSync(5) reports nothing pending; the backend then lists
        // exactly this one order.
        TestSupport.waitUntil("upload", () -> db.getOrderSync(5).isEmpty());
        assertEquals(1, Shop.orders().size());

        NavigationView drawer = main.findViewById(R.id.navigationView);
        // ids and screens are parallel arrays, so ids[i] must land on a fragment whose simple name
        // is screens[i] + "Fragment", for example itemsFragment giving ItemsFragment. Ending on
        // saleFragment leaves the drawer back on the sale screen.
        int[] ids = {R.id.itemsFragment, R.id.ordersFragment, R.id.customersFragment, R.id.couponsFragment,
                R.id.reportFragment, R.id.creditReportFragment, R.id.profileFragment, R.id.settingFragment,
                R.id.walletFragment, R.id.saleFragment};
        String[] screens = {"Items", "Orders", "Customers", "Coupons", "Report", "CreditReport", "Profile",
                "Setting", "Wallet", "Sale"};
        for (int i = 0; i < ids.length; i++) {
            drawer.getMenu().performIdentifierAction(ids[i], 0);
            // Lets the fragment transaction commit before R.id.content is looked up.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(screens[i] + "Fragment", main.getSupportFragmentManager().findFragmentById(R.id.content)
                    .getClass().getSimpleName());
        }
    }

    @Test
    public void categoriesSearchAndTapAddToTheCart() {
        MainActivity main = Shop.main(2).get();
        View root = sale(main);
        RecyclerView items = root.findViewById(R.id.items);
        // Both setUp products are listed, and without a layout preference the phone grid is used.
        TestSupport.waitUntil("items", () -> items.getAdapter().getItemCount() == 2);
        assertTrue(items.getLayoutManager() instanceof GridLayoutManager);

        // All, Discounts, then the categories that have items, in their order.
        Spinner type = root.findViewById(R.id.type);
        // Four entries: All, Discounts, Food, Drinks, so index 2 is Food and index 3 is Drinks.
        TestSupport.waitUntil("categories", () -> type.getAdapter().getCount() == 4);
        assertEquals("Food", type.getAdapter().getItem(2).toString());
        // Filtering to Drinks leaves only Tea, so row 0 below is Tea.
        type.setSelection(3);
        TestSupport.waitUntil("drinks", () -> items.getAdapter().getItemCount() == 1);
        // Two taps on Tea at 1.5 each give $3.00, and the ticket badge counts 2.
        Shop.tap(items, 0);
        Shop.tap(items, 0);
        TextView total = root.findViewById(R.id.button_checkout).findViewById(R.id.price);
        assertEquals("$3.00", total.getText().toString());
        assertEquals("2", ((TextView) main.findViewById(R.id.ticket_number)).getText().toString());

        // A search finds by code or name; its clear empties the field and brings the list back.
        root.findViewById(R.id.button_search).performClick();
        EditText search = root.findViewById(R.id.search);
        RecyclerView found = root.findViewById(R.id.items_search);
        // R1 is Rice's code; tapping the single hit adds 2.00, taking the total from 3.00 to 5.00.
        search.setText("R1");
        TestSupport.waitUntil("by code", () -> found.getAdapter().getItemCount() == 1);
        Shop.tap(found, 0);
        // Lowercase "ric" still finds Rice by name; nothing is tapped, so the total stays $5.00.
        search.setText("ric");
        TestSupport.waitUntil("by name", () -> found.getAdapter().getItemCount() == 1);
        assertEquals("$5.00", total.getText().toString());
        root.findViewById(R.id.button_clear).performClick();
        // Lets the clear button's posted updates run before the field and the list are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", search.getText().toString());
        assertEquals(View.VISIBLE, items.getVisibility());

        // On a phone, the ticket bar opens the cart screen, compared here by class name.
        main.findViewById(R.id.ticket_content).performClick();
        assertEquals("com.welleno.view.cart.CartActivity",
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "sw600dp-w960dp-h600dp")
    public void tabletShowsTheCartInlineAndASwipeRemovesALine() {
        // Committed synchronously before the activity starts, so the sale list reads "list" and
        // does not use a grid.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("homeItemLayout", "list").commit();
        MainActivity main = Shop.main(2).get();
        assertEquals(View.GONE, main.findViewById(R.id.ticket_content).getVisibility());
        SaleFragment sale = (SaleFragment) main.getSupportFragmentManager().findFragmentById(R.id.content);
        RecyclerView items = sale.getView().findViewById(R.id.items);
        TestSupport.waitUntil("items", () -> items.getAdapter().getItemCount() == 2);
        assertTrue(!(items.getLayoutManager() instanceof GridLayoutManager));

        // Two taps on different rows make two cart lines.
        Shop.tap(items, 0);
        Shop.tap(items, 1);
        RecyclerView cart = sale.getView().findViewById(R.id.items_cart);
        assertEquals(View.VISIBLE, sale.getView().findViewById(R.id.order_content).getVisibility());
        // Two lines and the total.
        assertEquals(3, cart.getAdapter().getItemCount());
        // Calls the fragment's swipe handler directly on the first cart line's holder; laidOut
        // makes sure that holder exists.
        sale.onSwiped(Shop.laidOut(cart).findViewHolderForAdapterPosition(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // One line remains, and the cart list drops from 3 rows to 2: one line plus the total.
        assertEquals(1, (int) Cart.getInstance().getCountItem());
        assertEquals(2, cart.getAdapter().getItemCount());
    }

    @Test
    public void scannedCodeOfAKnownItemAddsItAndAnUnknownOneIsReported() throws Exception {
        // Turns on barcode entry so that the sale screen offers the scan button.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("enable_barcode", true).commit();
        MainActivity main = Shop.main(2).get();
        // Both the sale screen's button and the toolbar action start ScanActivity; the button's
        // intent is reused to build the scanner.
        sale(main).findViewById(R.id.button_scan).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ScanActivity.class.getName(), intent.getComponent().getClassName());
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_qr_scanner));
        assertEquals(ScanActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Grants the camera permission and gives ShadowMediaPlayer media info for any source, so
        // the scanner can be set up without a device.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShadowMediaPlayer.setMediaInfoProvider(beep -> new ShadowMediaPlayer.MediaInfo());
        ScanActivity scanner = Robolectric.buildActivity(ScanActivity.class, intent).setup().get();
        // Reads the private callback field so that results can be fed straight to it, without a
        // camera.
        Field field = ScanActivity.class.getDeclaredField("callback");
        field.setAccessible(true);
        BarcodeCallback camera = (BarcodeCallback) field.get(scanner);

        // T1 is Tea's code: one Tea goes into the cart, and the scanner's own ticket badge shows
        // 1.
        camera.barcodeResult(new BarcodeResult(new Result("T1", null, null, BarcodeFormat.CODE_39), null));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, (int) Cart.getInstance().get(tea).getNumber());
        assertEquals("1", ((TextView) scanner.findViewById(R.id.ticket_number)).getText().toString());

        // Advances the main looper five seconds, running anything the first scan posted for that
        // window before the next result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // No product has the code NOPE: a dialog names the code, and the cart still holds one
        // item.
        camera.barcodeResult(new BarcodeResult(new Result("NOPE", null, null, BarcodeFormat.QR_CODE), null));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("No item has the code NOPE.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(1, (int) Cart.getInstance().getCountItem());
    }
}
