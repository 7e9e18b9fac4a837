/*
 * Robolectric tests of the sale report: its totals over all days and over a picked date range, its
 * print, its link to the credit report, what it does when the report request fails, and the
 * wallet's profile credit. Each test signs in afresh, and Shop.close destroys the main screens it
 * opened. pickToday drives the date picker that a field opens, and two calls set both ends of the
 * range to today.
 */
package com.welleno.orders;

import static com.welleno.orders.Shop.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;

import com.google.android.material.navigation.NavigationView;
import com.mazenrashed.printooth.Printooth;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.welleno.R;
import com.welleno.TestSupport;
import com.welleno.backend.Backend;
import com.welleno.view.home.MainActivity;
import com.welleno.view.home.fragment.CreditReportFragment;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The sale report over a picked range, its print and its way to the credit report; the wallet. */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshStart();
        Shop.signIn();
    }

    @After
    public void tearDown() {
        Shop.close();
    }

    /** Picks today in the field's date picker and confirms it. */
    private static void pickToday(MainActivity main, int field, String tag) {
        main.findViewById(field).performClick();
        // The picker lives in the platform fragment manager, so its pending show has to run before
        // the picker can be found by its tag.
        main.getFragmentManager().executePendingTransactions();
        DatePickerDialog picker = (DatePickerDialog) main.getFragmentManager().findFragmentByTag(tag);
        Calendar today = Calendar.getInstance();
        picker.onDayOfMonthSelected(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        // Selecting a day alone does not fill the field; pressing OK confirms the pick.
        picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.ok).performClick();
    }

    /**
     * Orders a and b are 5 seconds old and c ten days old; all days give 3 orders, 3 × 4.50 =
     * $13.50, with the PayLater order b as the $4.50 credit, while today counts a and b for $9.00.
     */
    @Test
    public void saleReportForAllDaysThenForAPickedRangePrintsAndOpensCredit() throws Exception {
        Shop.order("a", "1", "Cash", 1, 5);
        Shop.order("b", "2", "PayLater", 1, 5);
        Shop.order("c", "3", "Cash", 1, 10 * 86400);
        MainActivity main = Shop.main(R.id.reportFragment);
        TestSupport.waitUntil("report", () -> text(main, R.id.total_orders).equals("3"));
        assertEquals("$13.50|$4.50", text(main, R.id.total_revenue) + "|" + text(main, R.id.total_revenue_credit));
        assertEquals("2|$9.00", text(main, R.id.today_orders) + "|" + text(main, R.id.today_revenue));

        pickToday(main, R.id.searchFrom, "searchFromPicker");
        pickToday(main, R.id.searchTo, "searchToPicker");
        Calendar today = Calendar.getInstance();
        // The field shows month/day/year without zero padding, with the month counted from 1.
        assertEquals((today.get(Calendar.MONTH) + 1) + "/" + today.get(Calendar.DAY_OF_MONTH) + "/" + today.get(Calendar.YEAR),
                text(main, R.id.searchTo));
        main.findViewById(R.id.btnSearch).performClick();
        // With the range set to today only a and b remain: 2 orders and $9.00.
        TestSupport.waitUntil("range report", () -> text(main, R.id.total_orders).equals("2"));
        assertEquals("$9.00", text(main, R.id.total_revenue));

        Printooth.INSTANCE.setPrinter("Counter printer");
        // The printout is checked only for a byte sequence that the report output contains.
        assertTrue(Shop.printed(() -> shadowOf(main).clickMenuItem(R.id.action_print_report)).contains("\u001Dv0"));

        main.findViewById(R.id.layoutTotalRevenueCredit).performClick();
        TestSupport.waitUntil("credit report", () ->
                main.getSupportFragmentManager().findFragmentById(R.id.content) instanceof CreditReportFragment);
    }

    @Test
    public void reportAnsweredWithAnErrorSaysSoAndKeepsTheLastReport() throws Exception {
        Shop.order("a", "1", "Cash", 1, 5);
        MainActivity main = Shop.main(R.id.reportFragment);
        TestSupport.waitUntil("report", () -> text(main, R.id.total_orders).equals("1"));
        // From here the report request fails with HTTP 500; the toast must appear while the last
        // good figures stay on screen and can still be printed.
        Backend.fail("GET api/store_orders/sale_report", 500);
        main.findViewById(R.id.btnSearch).performClick();
        TestSupport.waitUntil("the failure", () -> "Something went wrong".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1|$4.50", text(main, R.id.total_orders) + "|" + text(main, R.id.total_revenue));

        Printooth.INSTANCE.setPrinter("Counter printer");
        assertTrue(Shop.printed(() -> shadowOf(main).clickMenuItem(R.id.action_print_report)).contains("\u001Dv0"));
    }

    /**
     * The report request is set to fail before the screen opens and Sale is reopened at once, so
     * the failure arrives after the report screen is gone; the test passes if the toast shows
     * without a crash.
     */
    @Test
    public void reportFailingAfterTheUserLeftIsShownWithoutACrash() {
        MainActivity main = Shop.main(R.id.saleFragment);
        Menu drawer = main.<NavigationView>findViewById(R.id.navigationView).getMenu();
        Backend.fail("GET api/store_orders/sale_report", -1);
        drawer.performIdentifierAction(R.id.reportFragment, 0);
        main.getSupportFragmentManager().executePendingTransactions();
        drawer.performIdentifierAction(R.id.saleFragment, 0);
        main.getSupportFragmentManager().executePendingTransactions();
        TestSupport.waitUntil("the failure", () -> "Something went wrong".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Of the owner's three web orders, the completed 12.40 counts as credit, the new 7.00 as
     * pending, and the cancelled 3.00 as neither.
     */
    @Test
    public void walletShowsTheProfileCredit() {
        Backend.addWebOrder("owner@shop.test", 12.40, "COMPLETED");
        Backend.addWebOrder("owner@shop.test", 7.00, "NEW");
        Backend.addWebOrder("owner@shop.test", 3.00, "CANCELLED");
        Shop.order("e1", "1", "Cash", 1, 5);
        MainActivity main = Shop.main(R.id.walletFragment);
        assertEquals("12.40|7.00", text(main, R.id.credit) + "|" + text(main, R.id.pending_credit));
    }
}
