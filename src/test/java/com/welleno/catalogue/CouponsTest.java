/*
 * Exercises the coupon screens of a signed-in store against the backend replacement. An owner
 * creates a coupon, edits it, applies it from the sale screen's discount list and then deletes it,
 * and the test checks the local database, the cart price and the server along the way. A staff
 * member sees no add buttons and cannot open a coupon. Further tests cover a failed download that
 * must keep stored coupons, a double tap during a list rebuild, paging past twenty rows after a
 * sync, and a screen left early that must drop its observer.
 */
package com.welleno.catalogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welleno.R;
import com.welleno.TestSupport;
import com.welleno.backend.Backend;
import com.welleno.data.Cart;
import com.welleno.data.Coupons;
import com.welleno.data.Token;
import com.welleno.view.coupon.CreateCouponActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CouponsTest extends CatalogueBase {

    /**
     * type is the id of the radio button to check. The form finishing is the only sign awaited
     * that its save has completed.
     */
    private static void fill(Activity form, String name, String code, String value, int type) {
        ((EditText) form.findViewById(R.id.input_name)).setText(name);
        ((EditText) form.findViewById(R.id.input_code)).setText(code);
        ((EditText) form.findViewById(R.id.input_value)).setText(value);
        ((RadioButton) form.findViewById(type)).setChecked(true);
        form.findViewById(R.id.btnSave).performClick();
        // Polls the main looper because the save finishes through an asynchronous server call.
        TestSupport.waitUntil("the save", form::isFinishing);
    }

    /**
     * Opens the first coupon in the list. The form fills its fields asynchronously, so it is
     * returned only once the name field has text.
     */
    private CreateCouponActivity edit(View coupons) {
        row(coupons, 0).performClick();
        CreateCouponActivity form = follow(main, CreateCouponActivity.class);
        TestSupport.waitUntil("the coupon", () -> ((EditText) form.findViewById(R.id.input_name)).length() > 0);
        return form;
    }

    @Test
    public void ownerMakesACouponThatTheSaleScreenApplies() throws Exception {
        signIn("owner");
        // The product exists only on the server until a sync brings it into the app.
        product("Tea", 40, false, 0);
        View coupons = open(R.id.couponsFragment);
        coupons.findViewById(R.id.btnAdd).performClick();
        fill(follow(main, CreateCouponActivity.class), "New year", "NY10", "10", R.id.radioPercent);
        // The saved coupon reaches the list without a sync.
        TestSupport.waitUntil("the new coupon", () -> rows(coupons) == 1);
        assertEquals("New year", ((TextView) row(coupons, 0).findViewById(R.id.name)).getText().toString());

        CreateCouponActivity form = edit(coupons);
        assertEquals(true, ((RadioButton) form.findViewById(R.id.radioPercent)).isChecked());
        // The type is switched from 10 percent to a fixed amount of 3 under a new code.
        fill(form, "New year", "NY3", "3", R.id.radioFixed);
        TestSupport.waitUntil("the edit", () -> "NY3".equals(db().getAllCoupons().get(0).getCode()));

        View sale = open(R.id.saleFragment);
        sync();
        Spinner type = sale.findViewById(R.id.type);
        // A spinner count above 1 guarantees that index 1, selected below, exists; the product
        // must also be stored locally before it can be put in the cart.
        TestSupport.waitUntil("the categories", () -> type.getCount() > 1 && db().getTotalProduct() == 1);
        Cart.getInstance().add(db().getAllItems(1, "", 0, 0).get(0));
        // The test relies on the spinner's second entry listing the coupons, shown as one row.
        type.setSelection(1);
        TestSupport.waitUntil("the discounts", () -> rows(sale) == 1);
        row(sale, 0).performClick();
        assertEquals("NY3", Cart.getInstance().getCouponItem().getCode());
        // A fixed 3 off the 40 gives 37; had the first 10 percent coupon been kept, the price
        // would be 36.
        assertEquals(37.0, Cart.getInstance().getPrice(), 0);

        View list = open(R.id.couponsFragment);
        TestSupport.waitUntil("the coupons again", () -> rows(list) == 1);
        CreateCouponActivity delete = edit(list);
        delete.findViewById(R.id.btnDelete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil("the delete", delete::isFinishing);
        TestSupport.waitUntil("the empty list", () -> rows(list) == 0);
        // The server's coupon list is empty too, so the delete reached the backend.
        assertEquals(0, api().getCouponList(Token.getInstance().getAccessToken(), "").execute().body().size());
    }

    @Test
    public void onlyTheOwnerGetsAddButtons() throws Exception {
        signIn("staff");
        // The coupon is saved with the staff member's own token, so the staff list has a row to
        // tap.
        call(api().saveCoupon(Token.getInstance().getAccessToken(), "{\"name\":\"Staff day\",\"code\":\"S5\",\"value\":5,\"type\":\"percent\"}"));
        assertEquals(View.GONE, open(R.id.itemsFragment).findViewById(R.id.btnAddProduct).getVisibility());

        View coupons = open(R.id.couponsFragment);
        assertEquals(View.GONE, coupons.findViewById(R.id.btnAdd).getVisibility());
        TestSupport.waitUntil("the coupon", () -> rows(coupons) == 1);
        row(coupons, 0).performClick();
        // For staff, tapping a coupon starts no activity.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aFailedCouponDownloadKeepsTheStoredCoupons() throws Exception {
        signIn("owner");
        call(api().saveCoupon(Token.getInstance().getAccessToken(), "{\"name\":\"Promo\",\"code\":\"P10\",\"value\":10,\"type\":\"percent\"}"));
        sync();
        TestSupport.waitUntil("the coupon", () -> db().getAllCoupons().size() == 1);

        // From here the backend answers the coupon list request with status 500.
        Backend.fail("GET api/store_products/coupon_list", 500);
        sync();
        long asked = System.currentTimeMillis();
        // No callback signals the refusal, so the looper runs for a fixed second while it is
        // handled.
        TestSupport.waitUntil("the refused download", () -> System.currentTimeMillis() - asked > 1000);
        assertEquals(1, db().getAllCoupons().size());
    }

    @Test
    public void couponTappedAgainWhileTheSaleListIsRebuiltIsAppliedOnce() throws Exception {
        signIn("owner");
        product("Tea", 40, false, 0);
        call(api().saveCoupon(Token.getInstance().getAccessToken(), "{\"name\":\"Happy hour\",\"code\":\"HH5\",\"value\":5,\"type\":\"percent\"}"));
        View sale = open(R.id.saleFragment);
        sync();
        Spinner type = sale.findViewById(R.id.type);
        TestSupport.waitUntil("the categories", () -> type.getCount() > 1 && db().getTotalProduct() == 1);
        type.setSelection(1);
        TestSupport.waitUntil("the discounts", () -> rows(sale) == 1);
        RecyclerView list = sale.findViewById(R.id.items);
        View coupon = row(list, 0);
        coupon.performClick();
        // The tap comes again while the list that greys the applied coupon is rebuilt, before its next layout.
        for (int i = 0; i < 10 && !list.hasPendingAdapterUpdates(); i++) shadowOf(Looper.getMainLooper()).runOneTask();
        coupon.performClick();
        // The coupon applied by the first tap must still be the cart's coupon after the second.
        assertEquals("HH5", Cart.getInstance().getCouponItem().getCode());
    }

    @Test
    public void listPagesOnAfterTheSyncFillsAnEmptyList() throws Exception {
        signIn("owner");
        View coupons = open(R.id.couponsFragment);
        // The list must already be empty, with its loading dialog closed, before the sync fills
        // it.
        TestSupport.waitUntil("the empty list", () -> !ShadowDialog.getLatestDialog().isShowing()
                && coupons.findViewById(R.id.noDiscount).getVisibility() == View.VISIBLE);
        for (int i = 0; i < 21; i++) {
            call(api().saveCoupon(Token.getInstance().getAccessToken(), "{\"name\":\"Day " + i + "\",\"code\":\"D" + i + "\",\"value\":1,\"type\":\"percent\"}"));
        }
        sync();
        // Twenty coupons make the first page; the 21st is left for the next.
        TestSupport.waitUntil("the first page", () -> rows(coupons) == 20);
        // Binding the page's last row, position 19, makes the list ask for the next page.
        row(coupons, 19);
        TestSupport.waitUntil("the second page", () -> rows(coupons) == 21);
    }

    @Test
    public void screenLeftBeforeItsCouponsArriveStopsWatchingThem() throws Exception {
        signIn("owner");
        openAndLeave(R.id.couponsFragment, R.id.itemsFragment);
        // Waits for the download that the left screen started to end, and idles so its result is
        // delivered.
        TestSupport.waitUntil("the coupons' download", () -> !ShadowDialog.getLatestDialog().isShowing());
        shadowOf(Looper.getMainLooper()).idle();
        // No observer stays attached to the shared coupon data once its screen has gone.
        assertFalse(Coupons.getInstance().getOnChange().hasObservers());
    }
}
