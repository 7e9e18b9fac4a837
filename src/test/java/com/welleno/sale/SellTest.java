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
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.welleno.R;
import com.welleno.TestSupport;
import com.welleno.data.Cart;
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

/** Jobs 2 and 3: selling from the sale screen, by tap, search and scan. */
@RunWith(RobolectricTestRunner.class)
public class SellTest {
    private int tea;

    @Before
    public void setUp() throws Exception {
        Shop.open();
        tea = Shop.product("Tea", 1.5, "T1", 10, "Drinks");
        Shop.product("Rice", 2.0, "R1", 10, "Food");
    }

    @After
    public void tearDown() {
        Shop.close();
    }

    private static SaleFragment sale(MainActivity main) {
        return (SaleFragment) main.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private static void tap(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void categoriesSearchAndTapAddToTheCart() {
        MainActivity main = Shop.main(2).get();
        View root = sale(main).getView();
        RecyclerView items = root.findViewById(R.id.items);
        TestSupport.waitUntil("items", () -> items.getAdapter().getItemCount() == 2);
        assertTrue(items.getLayoutManager() instanceof GridLayoutManager);

        // All, Discounts, then the categories that have items, in their order.
        Spinner type = root.findViewById(R.id.type);
        TestSupport.waitUntil("categories", () -> type.getAdapter().getCount() == 4);
        String[] names = {"All", "Discounts", "Food", "Drinks"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], type.getAdapter().getItem(i).toString());
        }
        type.setSelection(3);
        TestSupport.waitUntil("drinks", () -> items.getAdapter().getItemCount() == 1);
        tap(items, 0);
        tap(items, 0);
        assertEquals(2, (int) Cart.getInstance().getCountItem());
        View checkout = root.findViewById(R.id.button_checkout);
        assertEquals("$3.00", ((TextView) checkout.findViewById(R.id.price)).getText().toString());
        assertEquals("2", ((TextView) main.findViewById(R.id.ticket_number)).getText().toString());

        // A search finds by code or name; its clear empties the field and brings the list back.
        root.findViewById(R.id.button_search).performClick();
        EditText search = root.findViewById(R.id.search);
        RecyclerView found = root.findViewById(R.id.items_search);
        search.setText("R1");
        TestSupport.waitUntil("by code", () -> found.getAdapter().getItemCount() == 1);
        tap(found, 0);
        search.setText("ric");
        TestSupport.waitUntil("by name", () -> found.getAdapter().getItemCount() == 1);
        assertEquals(3, (int) Cart.getInstance().getCountItem());
        assertEquals(5.0, Cart.getInstance().getPrice(), 0.001);

        root.findViewById(R.id.button_clear).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", search.getText().toString());
        assertEquals(View.VISIBLE, items.getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.search_content).getVisibility());

        // The main screen's cart opens the cart screen.
        main.findViewById(R.id.ticket_content).performClick();
        assertEquals("com.welleno.view.cart.CartActivity",
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "sw600dp-w960dp-h600dp")
    public void tabletShowsTheCartInlineAndASwipeRemovesALine() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("homeItemLayout", "list").commit();
        MainActivity main = Shop.main(2).get();
        assertEquals(View.GONE, main.findViewById(R.id.ticket_content).getVisibility());
        SaleFragment sale = sale(main);
        RecyclerView items = sale.getView().findViewById(R.id.items);
        TestSupport.waitUntil("items", () -> items.getAdapter().getItemCount() == 2);
        assertTrue(!(items.getLayoutManager() instanceof GridLayoutManager));

        tap(items, 0);
        tap(items, 1);
        RecyclerView cart = sale.getView().findViewById(R.id.items_cart);
        assertEquals(View.VISIBLE, sale.getView().findViewById(R.id.order_content).getVisibility());
        // Two lines and the total.
        assertEquals(3, cart.getAdapter().getItemCount());

        cart.measure(0, 0);
        cart.layout(0, 0, 600, 1000);
        sale.onSwiped(cart.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, (int) Cart.getInstance().getCountItem());
        assertEquals(2, cart.getAdapter().getItemCount());
    }

    @Test
    public void scannedCodeOfAKnownItemAddsItAndAnUnknownOneIsReported() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("enable_barcode", true).commit();
        MainActivity main = Shop.main(2).get();
        View scan = sale(main).getView().findViewById(R.id.button_scan);
        assertEquals(View.VISIBLE, scan.getVisibility());
        scan.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ScanActivity.class.getName(), intent.getComponent().getClassName());
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_qr_scanner));
        assertEquals(ScanActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShadowMediaPlayer.setMediaInfoProvider(beep -> new ShadowMediaPlayer.MediaInfo());
        ScanActivity scanner = Robolectric.buildActivity(ScanActivity.class, intent).setup().get();
        Field field = ScanActivity.class.getDeclaredField("callback");
        field.setAccessible(true);
        BarcodeCallback camera = (BarcodeCallback) field.get(scanner);

        camera.barcodeResult(new BarcodeResult(new Result("T1", null, null, BarcodeFormat.CODE_39), null));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, (int) Cart.getInstance().get(tea).getNumber());
        assertEquals("1", ((TextView) scanner.findViewById(R.id.ticket_number)).getText().toString());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        camera.barcodeResult(new BarcodeResult(new Result("NOPE", null, null, BarcodeFormat.QR_CODE), null));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("No item has the code NOPE.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(1, (int) Cart.getInstance().getCountItem());
    }
}
