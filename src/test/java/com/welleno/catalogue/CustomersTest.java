/*
 * Exercises the customer screens of a signed-in store against the backend replacement. A customer
 * is added from the drawer screen and another from the cart's customer picker, and both land in
 * the same list. The test then searches, edits and deletes them, checking the server at the end. A
 * pay-later checkout gives a customer a credit that shows as a button. Paying the order through
 * that button clears the credit in the list, in the cart's picker and after a reopen. Further
 * tests cover a failed download that must keep stored customers and a screen left early that must
 * drop its observer.
 */
package com.welleno.catalogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welleno.R;
import com.welleno.TestSupport;
import com.welleno.backend.Backend;
import com.welleno.data.Cart;
import com.welleno.data.Customers;
import com.welleno.data.Token;
import com.welleno.helper.MooHelper;
import com.welleno.view.cart.CheckoutActivity;
import com.welleno.view.cart.CustomerActivity;
import com.welleno.view.customer.CreateCustomerActivity;
import com.welleno.view.customer.CustomerOrderActivity;
import com.welleno.view.order.OrderDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CustomersTest extends CatalogueBase {

    /**
     * The displayed name is the first and last name joined with a space, as the assertions on it
     * show.
     */
    private static String name(View root, int position) {
        return ((TextView) row(root, position).findViewById(R.id.name)).getText().toString();
    }

    private static void fill(Activity form, String first, String last, String phone, String email) {
        ((EditText) form.findViewById(R.id.input_first_name)).setText(first);
        ((EditText) form.findViewById(R.id.input_last_name)).setText(last);
        ((EditText) form.findViewById(R.id.input_phone)).setText(phone);
        ((EditText) form.findViewById(R.id.input_email)).setText(email);
        form.findViewById(R.id.btnSave).performClick();
        // The form's finishing is the only signal awaited that the asynchronous save has
        // completed.
        TestSupport.waitUntil("the save", form::isFinishing);
    }

    /**
     * The form loads the tapped customer asynchronously, so it is returned only once the
     * first-name field has text.
     */
    private CreateCustomerActivity edit(View customers, int position) {
        row(customers, position).performClick();
        CreateCustomerActivity form = follow(main, CreateCustomerActivity.class);
        TestSupport.waitUntil("the customer", () -> ((EditText) form.findViewById(R.id.input_first_name)).length() > 0);
        return form;
    }

    @Test
    public void customerIsAddedSearchedEditedAndDeleted() throws Exception {
        signIn("owner");
        View customers = open(R.id.customersFragment);
        customers.findViewById(R.id.btnAdd).performClick();
        fill(follow(main, CreateCustomerActivity.class), "Dara", "Sok", "012345678", "dara@mail.test");
        TestSupport.waitUntil("the new customer", () -> rows(customers) == 1);
        assertEquals("Dara Sok", name(customers, 0));

        // The cart's customer picker, built on its own; a customer added there must also appear in
        // the drawer screen's list, which reaches two rows.
        ActivityController<CustomerActivity> picker = Robolectric.buildActivity(CustomerActivity.class).setup();
        picker.get().findViewById(R.id.btnAdd).performClick();
        fill(follow(picker.get(), CreateCustomerActivity.class), "Bopha", "", "099", "bopha@mail.test");
        TestSupport.waitUntil("the customer added from the cart", () -> rows(customers) == 2);
        // Destroyed here so the picker does not stay alive for the rest of the test.
        picker.pause().stop().destroy();

        EditText search = customers.findViewById(R.id.search);
        // A phone prefix, an email prefix and a last name each match exactly one of the two
        // customers; the first argument labels a failing assertion.
        for (String found : new String[]{"0123", "bopha@", "Sok"}) {
            search.setText(found);
            assertEquals(found, 1, rows(customers));
        }
        // An empty search shows every customer again.
        search.setText("");
        assertEquals(2, rows(customers));

        // Position 1 holds the customer added first, as the email check confirms.
        CreateCustomerActivity form = edit(customers, 1);
        assertEquals("dara@mail.test", ((EditText) form.findViewById(R.id.input_email)).getText().toString());
        fill(form, "Dara", "Chan", "012345678", "dara@mail.test");
        TestSupport.waitUntil("the edit", () -> name(customers, 1).equals("Dara Chan"));

        // After the edit, position 0 holds the customer added from the picker, and it is the one
        // deleted.
        CreateCustomerActivity delete = edit(customers, 0);
        delete.findViewById(R.id.btnDelete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil("the delete", delete::isFinishing);
        TestSupport.waitUntil("one customer left", () -> rows(customers) == 1);
        assertEquals("Dara Chan", name(customers, 0));
        // The server also keeps one customer, so the delete reached the backend.
        assertEquals(1, api().getCustomerList(Token.getInstance().getAccessToken(), "", 0, "").execute().body().size());
    }

    @Test
    public void creditButtonOpensTheUnpaidOrdersAndPayingOneClearsTheCredit() throws Exception {
        signIn("owner");
        // The customer exists only on the server; its id from the response is used to find it
        // locally after the sync.
        int dara = call(api().saveCustomer(Token.getInstance().getAccessToken(), "eng", "{\"first_name\":\"Dara\"}", "")).get("id").getAsInt();
        product("Tea", 12.5, false, 0);
        open(R.id.customersFragment);
        sync();
        TestSupport.waitUntil("the customer and the product", () -> db().getCustomerById(dara) != null && db().getTotalProduct() == 1);
        Cart.getInstance().add(db().getAllItems(1, "", 0, 0).get(0));
        Cart.getInstance().setCustomerId(dara);
        // Paying later records an unpaid order, which becomes the customer's credit.
        Robolectric.buildActivity(CheckoutActivity.class).setup().get().findViewById(R.id.payLater).performClick();
        sync();
        // Waits until no order is left awaiting upload, so the server knows the credit.
        TestSupport.waitUntil("the uploaded order", () -> db().getOrderSync(5).isEmpty());
        View withCredit = open(R.id.customersFragment);
        TestSupport.waitUntil("the customer's credit", () -> rows(withCredit) == 1
                && row(withCredit, 0).findViewById(R.id.btnCreditOrder).getVisibility() == View.VISIBLE);

        // Opened now so that its list can be seen dropping the credit later without being
        // reopened.
        CustomerActivity picker = Robolectric.buildActivity(CustomerActivity.class).setup().get();
        RecyclerView pickerList = picker.findViewById(R.id.customers);
        TestSupport.waitUntil("the cart's customer list", () -> pickerList.getAdapter().getItemCount() > 0);
        row(withCredit, 0).findViewById(R.id.btnCreditOrder).performClick();
        CustomerOrderActivity unpaid = follow(main, CustomerOrderActivity.class);
        RecyclerView orders = unpaid.findViewById(R.id.orders);
        // The unpaid-order screen shows two entries here, and the order opened next sits at
        // position 1.
        TestSupport.waitUntil("the unpaid order", () -> orders.getAdapter().getItemCount() == 2);

        row(orders, 1).performClick();
        OrderDetailActivity detail = follow(unpaid, OrderDetailActivity.class);
        detail.findViewById(R.id.btnPaid).performClick();
        TestSupport.waitUntil("the payment", detail::isFinishing);
        TestSupport.waitUntil("no unpaid order", () -> orders.getAdapter().getItemCount() == 0);
        // The expected text: the pay-later label, a colon and zero formatted as money.
        String noCredit = picker.getString(R.string.total_pay_later) + ": " + MooHelper.getInstance().decideFormatMoney("0.0", "0.0");
        TestSupport.waitUntil("the cart's list to drop the credit",
                () -> ((TextView) row(pickerList, 0).findViewById(R.id.totalPayLater)).getText().toString().equals(noCredit));

        // Leaving and reopening the screen binds fresh rows, so the hidden button is not left over
        // from an earlier binding.
        open(R.id.saleFragment);
        View reopened = open(R.id.customersFragment);
        TestSupport.waitUntil("the customers again", () -> rows(reopened) == 1);
        assertEquals(View.GONE, row(reopened, 0).findViewById(R.id.btnCreditOrder).getVisibility());
    }

    @Test
    public void aFailedCustomerDownloadKeepsTheStoredCustomers() throws Exception {
        signIn("owner");
        int dara = call(api().saveCustomer(Token.getInstance().getAccessToken(), "eng", "{\"first_name\":\"Dara\"}", "")).get("id").getAsInt();
        sync();
        TestSupport.waitUntil("the customer", () -> db().getCustomerById(dara) != null);

        // From here the backend fails the customer list request; the status is -1, where the
        // coupon test's refusal uses 500.
        Backend.fail("GET api/store_customers/customer_list", -1);
        sync();
        long asked = System.currentTimeMillis();
        // No callback signals the failure, so the looper runs for a fixed second while it is
        // handled.
        TestSupport.waitUntil("the dropped download", () -> System.currentTimeMillis() - asked > 1000);
        assertNotNull(db().getCustomerById(dara));
    }

    @Test
    public void screenLeftBeforeItsCustomersArriveStopsWatchingThem() throws Exception {
        signIn("owner");
        openAndLeave(R.id.customersFragment, R.id.itemsFragment);
        TestSupport.waitUntil("the customers' download", () -> !ShadowDialog.getLatestDialog().isShowing());
        shadowOf(Looper.getMainLooper()).idle();
        // No observer stays attached to the shared customer data once its screen has gone.
        assertFalse(Customers.getInstance().getOnChange().hasObservers());
    }
}
