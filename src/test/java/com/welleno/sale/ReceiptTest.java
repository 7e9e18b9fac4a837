/*
 * Checks printed receipts under Robolectric with native graphics, so text lines render to real
 * bitmaps. setUp fills the cart with two teas and a 10 percent coupon: 5.00 less 0.50 leaves 4.50
 * due, 18,000 riel at the rate of 4000. Each test chooses the printer through the print_type
 * preference, then either sells or prints the pre-bill. Bluetooth output is read from the file
 * Printing writes in the app's files directory and USB output from what the UsbPrinter shadow
 * collects; assertReceipt searches either byte stream for the expected pictures and text.
 */
package com.welleno.sale;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;
import android.text.Layout;
import android.widget.EditText;

import androidx.preference.PreferenceManager;

import com.mazenrashed.printooth.Printooth;
import com.mazenrashed.printooth.utilities.Printing;
import com.welleno.R;
import com.welleno.TestSupport;
import com.welleno.data.Cart;
import com.welleno.data.Products;
import com.welleno.data.Viewer;
import com.welleno.db.DbHelper;
import com.welleno.helper.ReceiptTemplate;
import com.welleno.helper.Utils;
import com.welleno.view.cart.CartActivity;
import com.welleno.view.cart.CartCompleteActivity;
import com.welleno.view.cart.CheckoutActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * Receipts after a sale on the Bluetooth or USB printer, and the cart's pre-bill. The text
 * lines of a receipt go out as pictures, compared with the same line drawn by the receipt itself.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ReceiptTest.UsbPrinter.class)
public class ReceiptTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** The USB printer at the cable's other end: keeps what the app sends it. */
    @Implements(UsbDeviceConnection.class)
    public static class UsbPrinter extends ShadowUsbDeviceConnection {
        /**
         * The buffer is static so the shadow the framework creates and the test share it. setUp
         * resets it because it outlives each test.
         */
        static final ByteArrayOutputStream RECEIVED = new ByteArrayOutputStream();

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            // Reporting the whole length as sent makes every transfer look complete to the caller.
            RECEIVED.write(buffer, 0, length);
            return length;
        }
    }

    @Before
    public void setUp() throws Exception {
        Shop.open();
        UsbPrinter.RECEIVED.reset();
        int tea = Shop.product("Tea", 2.5, "T1", 10, "Drinks");
        Shop.coupon("Promo", 10, "percent");
        DbHelper db = DbHelper.getInstance(Shop.main(1).get());
        // The riel totals asserted below rely on this rate: 4.50 × 4000 = 18,000.
        TestSupport.waitUntil("viewer and coupon", () -> Viewer.getInstance().getExchangeRate() == 4000
                && db.getAllCoupons().size() == 1);
        Cart.getInstance().add(Products.getInstance().get(tea));
        Cart.getInstance().add(Products.getInstance().get(tea));
        // Only one coupon exists, so index 0 is Promo.
        Cart.getInstance().setCouponItem(db.getAllCoupons().get(0));
    }

    @After
    public void tearDown() {
        Shop.close();
    }

    private void printTo(String type) {
        // commit writes synchronously, so the setting is in place before the sale reads it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("print_type", type).commit();
    }

    /** Takes 10.00 in cash for the 4.50 due; the receipt prints as the last screen opens. */
    private void sell() {
        CheckoutActivity checkout = Robolectric.buildActivity(CheckoutActivity.class).setup().get();
        ((EditText) checkout.findViewById(R.id.price)).setText("10");
        checkout.findViewById(R.id.cash).performClick();
        Intent done = shadowOf(checkout).getNextStartedActivity();
        Robolectric.buildActivity(CartCompleteActivity.class, done).setup();
        // Half a second of main-looper time lets delayed work run, so the receipt is out before
        // the test reads it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private byte[] bluetoothOutput() throws Exception {
        return Files.readAllBytes(new File(context.getFilesDir(), Printing.OUTPUT_FILE).toPath());
    }

    private byte[] line(String text, boolean bold, Layout.Alignment alignment) {
        ReceiptTemplate template = new ReceiptTemplate();
        template.init(context);
        // The expected picture is drawn by the same ReceiptTemplate and encoded by the same
        // Utils.decodeBitmap as the receipt. It therefore matches byte for byte only when the
        // text, boldness and alignment all match.
        return Utils.decodeBitmap(template.drawMultilineTextToBitmap(text, bold, alignment));
    }

    private static void assertHolds(byte[] out, byte[] part, String what) {
        // A plain substring search: each start i is tried, and the labelled continue moves on at
        // the first mismatch. Output shorter than the part skips the loop and fails at once.
        search:
        for (int i = 0; i + part.length <= out.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (out[i + j] != part[j]) {
                    continue search;
                }
            }
            return;
        }
        throw new AssertionError("receipt lacks " + what);
    }

    private void assertReceipt(byte[] out, String... totals) {
        assertHolds(out, line("Corner Shop", true, Layout.Alignment.ALIGN_CENTER), "the store's name");
        assertHolds(out, line("Cashier: seller", false, Layout.Alignment.ALIGN_NORMAL), "the cashier");
        ReceiptTemplate t = new ReceiptTemplate();
        // The item line is plain text, not a picture. The price is padRight to 14, the quantity
        // padRight to 5, and the line total 2 × 2.50 = 5.00 padLeft to 12, 31 characters in all.
        assertHolds(out, (t.padRight("$2.50", 14) + t.padRight("2", 5) + t.padLeft("$5.00", 12))
                .getBytes(StandardCharsets.UTF_8), "the tea line");
        for (String total : totals) {
            assertHolds(out, line(total, true, Layout.Alignment.ALIGN_OPPOSITE), total);
        }
    }

    @Test
    public void saleReceiptGoesToTheBluetoothPrinter() throws Exception {
        printTo("bluetooth");
        Printooth.INSTANCE.setPrinter("Counter printer");
        sell();
        // Cash of 10.00 × 4000 is 40,000 riel, and change of 10.00 − 4.50 = 5.50 is 22,000 riel.
        // The 10% discount on 5.00 is 0.50, or 2,000 riel.
        assertReceipt(bluetoothOutput(), "Discount: $0.50 (2,000៛)", "Total: $4.50 (18,000៛)",
                "Cash: $10.00 (40,000៛)", "Change: $5.50 (22,000៛)");
    }

    @Test
    public void saleReceiptGoesToTheUsbPrinterOnceItsUseIsAllowed() {
        printTo("usb");
        // The device has one configuration holding one printer-class interface, which has a single
        // bulk OUT endpoint with 64-byte packets.
        UsbEndpoint out = new UsbEndpoint(UsbConstants.USB_DIR_OUT | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface port = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        port.setEndpoints(new Parcelable[]{out});
        UsbConfiguration configuration = new UsbConfiguration(1, "default", 0, 0);
        configuration.setInterfaces(new Parcelable[]{port});
        UsbDevice printer = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0416, 0x5011, 0, 0, 0, "Maker",
                "Receipt printer", "1.0", new UsbConfiguration[]{configuration}, "1", false, false, false, false,
                false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        // Registers the printer with the USB manager's shadow so the app finds it among the
        // attached devices.
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(printer, true);

        sell();
        // The person at the till allows the app to use the printer.
        context.sendBroadcast(new Intent("com.android.example.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, printer).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        // Idling delivers the permission broadcast, after which the receipt bytes reach
        // bulkTransfer and land in RECEIVED.
        shadowOf(Looper.getMainLooper()).idle();
        // Only the total and change lines are checked on the USB path.
        assertReceipt(UsbPrinter.RECEIVED.toByteArray(), "Total: $4.50 (18,000៛)", "Change: $5.50 (22,000៛)");
    }

    @Test
    public void cartPreBillShowsTheAmountDue() throws Exception {
        printTo("bluetooth");
        Printooth.INSTANCE.setPrinter("Counter printer");
        CartActivity cart = Robolectric.buildActivity(CartActivity.class).setup().get();
        // The print item on the cart prints a pre-bill to Bluetooth without a sale. The credit
        // amount equals the full 4.50 total because nothing has been paid.
        cart.onOptionsItemSelected(new RoboMenuItem(R.id.action_print));
        assertReceipt(bluetoothOutput(), "Total: $4.50 (18,000៛)", "Credit amount: $4.50 (18,000៛)");
    }
}
