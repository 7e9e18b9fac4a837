/*
 * Robolectric tests of the rules that selling rests on: cart totals with coupons, the order stored
 * in the local database and the stock it takes off, money, number and date formats, token reuse,
 * and the Viewer profile. Each test starts after TestSupport.freshStart, and the first two share
 * fillCart, which puts two products into both the item table and the cart.
 */
package com.welleno;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.welleno.data.Cart;
import com.welleno.data.Token;
import com.welleno.data.Viewer;
import com.welleno.db.DbHelper;
import com.welleno.helper.MooHelper;
import com.welleno.model.CouponItem;
import com.welleno.model.OrderItem;
import com.welleno.model.Product;
import com.welleno.model.ProductInventory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the selling jobs rest on: cart totals, coupons, the stored order, formats. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    private Context context;

    @Before
    public void setUp() {
        TestSupport.freshStart();
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Builds a product with a single inventory row holding stock, so tests can read the stock back
     * through getInventories().get(0).
     */
    private static Product product(int id, double price, int stock) {
        ArrayList<ProductInventory> inventories = new ArrayList<>();
        inventories.add(new ProductInventory(id, stock));
        Product product = new Product();
        product.set(id, "Item " + id, price, "", "C" + id, new ArrayList<>(), new ArrayList<>(), 1,
                inventories, true, 0.0, price, stock);
        return product;
    }

    private static CouponItem coupon(String type, double value) throws Exception {
        return new CouponItem(new JSONObject().put("id", 1).put("name", "Promo").put("code", "P1")
                .put("value", value).put("type", type));
    }

    /** Adds three at 2.50 and one at 10.00: 17.50 before any coupon. */
    private void fillCart() {
        HashMap<Integer, Product> items = new HashMap<>();
        items.put(1, product(1, 2.5, 10));
        items.put(2, product(2, 10.0, 5));
        // The products are stored before they are added to the cart, so createOrder has stock rows
        // to reduce.
        DbHelper.getInstance(context).updateItems(items);
        for (int i = 0; i < 3; i++) {
            Cart.getInstance().add(items.get(1));
        }
        Cart.getInstance().add(items.get(2));
    }

    @Test
    public void cartTotalAndCouponDiscountAgree() throws Exception {
        fillCart();
        Cart cart = Cart.getInstance();
        assertEquals(4, (int) cart.getCountItem());
        assertEquals(17.5, cart.getPrice(), 0.001);

        // Worked cases on 17.50: ten percent takes off 1.75 and leaves 15.75, a fixed 5 leaves
        // 12.50, and a fixed 50 that exceeds the total leaves 0, not a negative amount.
        String[][] cases = {{"percent", "10", "15.75"}, {"fixed", "5", "12.5"}, {"fixed", "50", "0.0"}};
        for (String[] c : cases) {
            CouponItem item = coupon(c[0], Double.parseDouble(c[1]));
            cart.setCouponItem(item);
            assertEquals(c[0] + " " + c[1], Double.parseDouble(c[2]), cart.getPrice(), 0.001);
            // The discount printed on receipts is what the cart took off.
            assertEquals(17.5 - cart.getPrice(), Double.parseDouble(item.getPrice(17.5)), 0.001);
        }
    }

    @Test
    public void createdOrderIsStoredAndTakesStockOff() throws Exception {
        fillCart();
        Cart.getInstance().setCouponItem(coupon("percent", 10));
        Viewer.getInstance().setExchangeRate(4100.0);
        DbHelper db = DbHelper.getInstance(context);

        String code = db.createOrder(Cart.getInstance(), Viewer.getInstance(), null, "Cash", "20");

        OrderItem order = db.getOrderByCode(code);
        // The total and discount match the ten percent case in the cart test: 17.50 minus 1.75
        // leaves 15.75.
        assertEquals(15.75, Double.parseDouble(order.getTotal()), 0.001);
        assertEquals(1.75, Double.parseDouble(order.getDiscount()), 0.001);
        assertEquals("P1", order.getCouponCode());
        assertEquals("Cash", order.getPaymentType());
        assertEquals(1, (int) order.getIsPaid());
        assertEquals(2, order.getOrderDetail().size());
        // Stock drops by the quantities sold: 10 minus 3 leaves 7 for product 1, and 5 minus 1
        // leaves 4 for product 2.
        assertEquals(7, (int) db.getProductById(1).getInventories().get(0).getQuantity());
        assertEquals(4, (int) db.getProductById(2).getInventories().get(0).getQuantity());
        // The single stored order is the only one returned by getOrderSync.
        assertEquals(1, db.getOrderSync(10).size());
    }

    @Test
    public void moneyNumbersAndDates() {
        MooHelper moo = MooHelper.getInstance();
        assertEquals("$1,234.50", moo.formatMonney("1234.5"));
        assertEquals("10,250៛", moo.formatMonneyKhmer("10250"));
        // formatNumber is read back with Double.parseDouble by the checkout.
        assertEquals(1234.57, Double.parseDouble(moo.formatNumber(1234.567)), 0.0001);
        // Zero tolerance: the double nearest 2.675 lies just below it, so rounding the raw binary
        // value times 100 would give 2.67, and this test requires 2.68.
        assertEquals(2.68, moo.round(2.675, 2), 0.0);

        Viewer.getInstance().setCurrencySymbol("៛");
        // The currency symbol picks the argument: with the riel sign the second amount is
        // formatted, with a dollar sign the first.
        assertEquals("10,250៛", moo.decideFormatMoney("2.5", "10250"));
        Viewer.getInstance().setCurrencySymbol("$");
        assertEquals("$2.50", moo.decideFormatMoney("2.5", "10250"));

        // The default time zone is set to UTC so the expected text for this timestamp in seconds
        // holds on any machine.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        assertEquals("14/11/2023 22:13", moo.getDate(1700000000L, "dd/MM/yyyy HH:mm"));
    }

    @Test
    public void tokenIsRefreshedOnlyWhenExpired() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        Token token = Token.getInstance();
        // Created now with an hour of validity, the token is still good, so makeSureNotExpires
        // must emit the stored access token rather than a refreshed one.
        token.set(new JSONObject().put("access_token", "valid").put("expires_in", 3600)
                .put("refresh_token", "r1").put("created", now));
        assertEquals("valid", token.makeSureNotExpires(context).blockingLast());
    }

    /** The profile as the server sends it, with a store; extra keys may be added. */
    private static JSONObject me() throws Exception {
        return new JSONObject().put("id", 3).put("name", "Ann").put("email", "ann@shop.test").put("phone", "")
                .put("credit", "0").put("pending_credit", "0")
                .put("select_store", new JSONObject().put("id", 9).put("name", "Corner Shop"));
    }

    @Test
    public void savedViewerRestoresItsStockSettings() throws Exception {
        Viewer viewer = Viewer.getInstance();
        // The stock settings are set on a profile, written out with toJSON, cleared, and read
        // back, so each assertion checks a value that came through the saved JSON.
        viewer.set(me().put("setting_stock_highlight", false).put("setting_stock_alert", 5));
        String saved = viewer.toJSON();
        viewer.clear();

        viewer.set(new JSONObject(saved));
        assertEquals(false, viewer.getSettingStockHighlight());
        assertEquals(5, (int) viewer.getSettingStockAlert());
        assertEquals("Corner Shop", viewer.getSelectStore().getName());
    }

    @Test
    public void signingOutForgetsTheReceiptQrCodeAndBank() throws Exception {
        Viewer viewer = Viewer.getInstance();
        viewer.set(me().put("receipt_qrcode", "qr.png").put("receipt_bank_name", "ABA"));
        viewer.clear();

        // A different user with no receipt keys signs in after clear; the earlier user's receipt
        // QR code and bank name must read back as empty strings.
        viewer.set(me().put("id", 4).put("name", "Bo"));
        assertEquals("", viewer.getReceiptQrcode());
        assertEquals("", viewer.getReceiptBankName());
    }
}
