/*
 * Takes the printer settings screen through pairing with the Printooth ScanningActivity, a sample
 * receipt captured by Shop.printed, unpairing, and switching the print type to USB. pair clicks
 * the scanning screen's buttons, and the settings screen receives the scan result by hand using
 * the request's intent. After switching to USB, printing with no USB device only shows a toast.
 */
package com.welleno.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.preference.PreferenceManager;

import com.mazenrashed.printooth.ui.ScanningActivity;
import com.welleno.R;
import com.welleno.TestSupport;
import com.welleno.orders.Shop;
import com.welleno.view.settings.SettingPrinterActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Printer settings: pairing through the scanner, the sample receipt, unpairing, and USB. */
@RunWith(RobolectricTestRunner.class)
public class PrinterSettingsTest {

    @Before
    public void setUp() throws Exception {
        // The printer screen is used by a signed-in owner.
        TestSupport.freshStart();
        Shop.signIn();
    }

    /** Pairs the printer that the scanning screen offers, as a tap on it does. */
    private static void pair(ScanningActivity scanning) {
        // The first child of the content frame holds the scanning screen's views; each direct
        // child that is a Button is clicked and the rest are ignored.
        ViewGroup list = (ViewGroup) ((ViewGroup) scanning.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof Button) list.getChildAt(i).performClick();
        }
    }

    @Test
    public void pairPrintTheSampleUnpairAndSwitchToUsb() throws Exception {
        SettingPrinterActivity screen = Robolectric.buildActivity(SettingPrinterActivity.class).setup().get();
        EditText name = screen.findViewById(R.id.printer_name);
        assertEquals("No printer", name.getText().toString());

        screen.findViewById(R.id.btn_scan).performClick();
        // The scan request is captured, and the scanning activity is built from its intent.
        ShadowActivity.IntentForResult scan = shadowOf(screen).getNextStartedActivityForResult();
        ScanningActivity scanning = Robolectric.buildActivity(ScanningActivity.class, scan.intent).setup().get();
        pair(scanning);
        assertEquals(Activity.RESULT_OK, shadowOf(scanning).getResultCode());
        // The two activities were built separately, so the scanner's result is delivered to the
        // settings screen by hand.
        shadowOf(screen).receiveResult(scan.intent, Activity.RESULT_OK, null);
        assertEquals(ScanningActivity.PRINTER_NAME, name.getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_unpair).getVisibility());

        String printed = Shop.printed(() -> screen.findViewById(R.id.btn_print).performClick());
        // The printed text is the failure message, so a miss shows what was printed; the sample
        // receipt must contain both amounts.
        assertTrue(printed, printed.contains("$2.50") && printed.contains("$5.00"));

        screen.findViewById(R.id.btn_unpair).performClick();
        assertEquals("No printer", name.getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_scan).getVisibility());

        // Spinner index 1 is USB; idling lets the selection listener save "usb" under print_type
        // and hide the Bluetooth panel.
        screen.<Spinner>findViewById(R.id.type).setSelection(1);
        ShadowLooper.idleMainLooper();
        assertEquals("usb", PreferenceManager.getDefaultSharedPreferences(screen).getString("print_type", ""));
        assertEquals(View.GONE, screen.findViewById(R.id.content_bluetooth).getVisibility());
        screen.findViewById(R.id.btn_print).performClick();
        assertEquals("No USB printer is connected.", ShadowToast.getTextOfLatestToast());
    }
}
