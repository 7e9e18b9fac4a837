package com.welleno.sale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.hdx.lib.serial.SerialPortOperaion;
import com.welleno.Application;
import com.welleno.R;
import com.welleno.TestSupport;
import com.welleno.view.cart.CartCompleteActivity;
import com.welleno.view.cart.CheckoutActivity;
import com.welleno.view.home.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 8: the serial build's customer display shows the price, then the total, then clears. */
@RunWith(RobolectricTestRunner.class)
public class CustomerDisplayTest {

    @Before
    public void setUp() throws Exception {
        Shop.open();
        // The serial build targets SDK 22; the app opens the display's port as it starts.
        Application app = (Application) RuntimeEnvironment.getApplication();
        app.getApplicationInfo().targetSdkVersion = 22;
        app.onCreate();
    }

    @After
    public void tearDown() {
        Shop.close();
    }

    @Test
    public void displayShowsPriceAndTotalWhileSellingAndClearsAfter() throws Exception {
        Shop.product("Tea", 2.5, "T1", 10, "Drinks");
        SerialPortOperaion display = Application.getInstance().mSerialPortOperaion;
        assertNotNull(display);
        MainActivity main = Shop.main(1).get();
        RecyclerView items = main.getSupportFragmentManager().findFragmentById(R.id.content).getView()
                .findViewById(R.id.items);
        TestSupport.waitUntil("items", () -> items.getAdapter().getItemCount() == 1);
        items.measure(0, 0);
        items.layout(0, 0, 1000, 2000);
        items.findViewHolderForAdapterPosition(0).itemView.performClick();
        items.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Clear, "ESC Q A", eight characters, CR, then the price lamp.
        assertEquals("\f\u001bQA2.5     \r\u001bs1\f\u001bQA2.5     \r\u001bs1", display.written.toString());

        display.written.setLength(0);
        CheckoutActivity checkout = Robolectric.buildActivity(CheckoutActivity.class).setup().get();
        assertEquals("\f\u001bQA5.0     \r\u001bs2", display.written.toString());

        ((EditText) checkout.findViewById(R.id.price)).setText("5");
        checkout.findViewById(R.id.cash).performClick();
        Intent done = shadowOf(checkout).getNextStartedActivity();
        CartCompleteActivity complete = Robolectric.buildActivity(CartCompleteActivity.class, done).setup().get();
        display.written.setLength(0);
        complete.findViewById(R.id.new_sale).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("\f\u001bs0", display.written.toString());
    }
}
