/*
 * Exercises the products screen of a signed-in store and the product form against the backend
 * replacement. One test creates a product with a picked picture, a wholesale tier and tracked
 * stock, edits its price and deletes it. It then checks the local database, the cart, the sale
 * screen, the row pictures and the server. Other tests cover the stock filter after syncs, paging
 * past twenty rows, a free member's cap of fifty products and the form's refusal of a missing
 * title or price. The last reads a variant row inserted straight into the database.
 */
package com.welleno.catalogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.welleno.R;
import com.welleno.TestSupport;
import com.welleno.data.Cart;
import com.welleno.data.Token;
import com.welleno.db.DbHelper;
import com.welleno.model.Product;
import com.welleno.model.Variable;
import com.welleno.view.product.CreateProductActivity;

import java.io.ByteArrayInputStream;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ItemsTest extends CatalogueBase {

    /**
     * Returns the first product that a title search finds, or null if there is none.
     */
    private static Product stored(String title) {
        for (Product p : db().getAllItems(1, title, 0, 0)) return p;
        return null;
    }

    private static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    /**
     * Null when the row shows no picture.
     */
    private static Drawable picture(View row) {
        return ((ImageView) row.findViewById(R.id.image)).getDrawable();
    }

    @Test
    public void productIsCreatedEditedAndDeletedThroughItsForm() throws Exception {
        signIn("owner");
        // A product without a picture, so the row check after the delete has a row that must show
        // no image.
        product("Water", 1, false, 0);
        View items = open(R.id.itemsFragment);
        sync();
        TestSupport.waitUntil("the product without a picture", () -> rows(items) == 1);
        items.findViewById(R.id.btnAddProduct).performClick();
        CreateProductActivity form = follow(main, CreateProductActivity.class);
        // The form loads its categories asynchronously; waiting for them keeps later steps from
        // racing that load.
        TestSupport.waitUntil("the categories", () -> ((Spinner) form.findViewById(R.id.spinnerCategory)).getCount() > 0);

        // The content resolver's shadow serves the given bytes for this URI, so the form can read
        // it as the picked picture.
        Uri picture = Uri.parse("content://gallery/tea");
        shadowOf(form.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGNgaGAAAAEEAIFw9selAAAAAElFTkSuQmCC")));
        form.findViewById(R.id.btnImage).performClick();
        // Answers the picker that the button started with RESULT_OK and the URI, as a gallery app
        // would.
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picture));
        type(form, R.id.input_title, "Green tea");
        type(form, R.id.input_price, "2.50");
        type(form, R.id.input_cost, "1");
        type(form, R.id.input_code, "880001");
        // Adds a wholesale tier row: from 10 units the price is 2.
        form.findViewById(R.id.btnAddWholesale).performClick();
        type(form, R.id.tier_from, "10");
        type(form, R.id.tier_price, "2");
        ((CheckBox) form.findViewById(R.id.checkInventory)).setChecked(true);
        type(form, R.id.input_quantity, "12");
        // The picked picture is uploaded while its dialog shows; saving starts only once it has
        // closed.
        TestSupport.waitUntil("the upload", () -> !ShadowDialog.getLatestDialog().isShowing());
        form.findViewById(R.id.btnSave).performClick();
        TestSupport.waitUntil("the save", form::isFinishing);

        Product tea = stored("Green tea");
        assertEquals(2.5, tea.getPrice(), 0);
        assertEquals("880001", tea.getCode());
        // The stored image is a server path, so the upload succeeded.
        assertTrue(tea.getImage().contains("/files/"));
        // At a quantity of 10 the tier applies, giving 2.0 in place of the base 2.5.
        assertEquals(2.0, tea.getPrice(10), 0);
        assertEquals(12, (int) tea.getInventoryQuantity());
        TestSupport.waitUntil("the items list", () -> rows(items) == 2);
        // The new product sorts first, and its row shows the tracked quantity followed by the
        // in-stock label.
        assertEquals("12 " + main.getString(R.string.in_stock), ((TextView) row(items, 0).findViewById(R.id.stock_quantity)).getText().toString());

        row(items, 0).performClick();
        CreateProductActivity edit = follow(main, CreateProductActivity.class);
        TestSupport.waitUntil("the product", () -> ((EditText) edit.findViewById(R.id.input_title)).length() > 0);
        // The tier price is shown with two decimals, so 2 appears as "2.00".
        assertEquals("2.00", ((EditText) edit.findViewById(R.id.tier_price)).getText().toString());
        type(edit, R.id.input_price, "3");
        edit.findViewById(R.id.btnSave).performClick();
        TestSupport.waitUntil("the edit", edit::isFinishing);
        assertEquals(3.0, stored("Green tea").getPrice(), 0);
        View sale = open(R.id.saleFragment);
        TestSupport.waitUntil("the sale screen", () -> rows(sale) == 2);
        // Both products are tapped into the cart; after the delete, the cart keeps one item.
        row(sale, 0).performClick();
        row(sale, 1).performClick();

        View list = open(R.id.itemsFragment);
        // Pictures load asynchronously, so the row's image is awaited before the product is
        // deleted.
        TestSupport.waitUntil("the picture", () -> picture(row(list, 0)) != null);
        row(list, 0).performClick();
        CreateProductActivity delete = follow(main, CreateProductActivity.class);
        TestSupport.waitUntil("the product", () -> ((EditText) delete.findViewById(R.id.input_title)).length() > 0);
        delete.findViewById(R.id.btnDelete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil("the delete", delete::isFinishing);
        // Gone from the local database.
        assertNull(stored("Green tea"));
        assertEquals(1, Cart.getInstance().getItems().size());
        TestSupport.waitUntil("one product left", () -> rows(list) == 1);
        // The remaining row, the product without a picture, must not show the deleted product's
        // image.
        assertNull(picture(row(list, 0)));
        View saleLeft = open(R.id.saleFragment);
        TestSupport.waitUntil("one product on the sale screen", () -> rows(saleLeft) == 1);
        // The server returns no body for the deleted id.
        assertNull(call(api().getCreateProduct(Token.getInstance().getAccessToken(), "eng", String.valueOf(tea.getId()), "")));
    }

    @Test
    public void stockFilterFollowsTheSync() throws Exception {
        signIn("owner");
        // Untracked stock; the next two are tracked with 40 and 2.
        product("Loose", 1, false, 0);
        product("Plenty", 1, true, 40);
        product("Scarce", 1, true, 2);
        View items = open(R.id.itemsFragment);
        sync();
        TestSupport.waitUntil("the products", () -> rows(items) == 3);
        Spinner filter = items.findViewById(R.id.spinnerFilter);

        // The first filter keeps tracked products that count as in stock, and only the one with 40
        // passes.
        filter.setSelection(1);
        TestSupport.waitUntil("the stocked filter", () -> rows(items) == 1);
        assertEquals("Plenty", ((TextView) row(items, 0).findViewById(R.id.name)).getText().toString());
        // The second filter keeps tracked products that count as out of stock, and 2 falls there;
        // the untracked product is in neither filter.
        filter.setSelection(2);
        TestSupport.waitUntil("the out-of-stock filter", () -> rows(items) == 1);
        assertEquals("Scarce", ((TextView) row(items, 0).findViewById(R.id.name)).getText().toString());

        int plenty = stored("Plenty").getId();
        // Saving with the existing id updates the product on the server, dropping its quantity to
        // 3.
        call(api().saveProduct(Token.getInstance().getAccessToken(), "eng",
                "{\"id\":" + plenty + ",\"title\":\"Plenty\",\"price\":1,\"allow_inventory\":true,\"quantity\":3}", ""));
        sync();
        // The out-of-stock filter is still selected, and after the sync it also lists the product
        // now at 3.
        TestSupport.waitUntil("the sold-out product", () -> rows(items) == 2);
        filter.setSelection(1);
        TestSupport.waitUntil("no stocked product", () -> rows(items) == 0);
    }

    @Test
    public void listPagesOnAfterTheSyncFillsAnEmptyList() throws Exception {
        signIn("owner");
        // The products exist only on the server, so the list is still empty when opened.
        for (int i = 0; i < 21; i++) product("Item " + i, 1, false, 0);
        View items = open(R.id.itemsFragment);
        assertEquals(View.VISIBLE, items.findViewById(R.id.noProduct).getVisibility());
        sync();
        TestSupport.waitUntil("the first page", () -> rows(items) == 20);
        // Binding the first page's last row, position 19, makes the list fetch the next page.
        row(items, 19);
        TestSupport.waitUntil("the second page", () -> rows(items) == 21);
    }

    @Test
    public void freeMemberLosesTheAddButtonAtFiftyProducts() throws Exception {
        signIn("free");
        // One under the cap: the add button stays and a warning naming the limit of 50 appears.
        for (int i = 0; i < 49; i++) product("Item " + i, 1, false, 0);
        View items = open(R.id.itemsFragment);
        sync();
        TestSupport.waitUntil("49 products", () -> db().getTotalProduct() == 49);
        assertEquals(View.VISIBLE, items.findViewById(R.id.btnAddProduct).getVisibility());
        assertEquals(View.VISIBLE, items.findViewById(R.id.warningMessage).getVisibility());
        assertTrue(((TextView) items.findViewById(R.id.warningMessageText)).getText().toString().contains("50"));

        // The fiftieth product reaches the app by the next sync and hides the add button.
        product("Item 49", 1, false, 0);
        sync();
        TestSupport.waitUntil("the cap", () -> items.findViewById(R.id.btnAddProduct).getVisibility() == View.GONE);
    }

    @Test
    public void emptyTitleOrPriceIsRefused() throws Exception {
        signIn("owner");
        open(R.id.itemsFragment).findViewById(R.id.btnAddProduct).performClick();
        CreateProductActivity form = follow(main, CreateProductActivity.class);
        EditText title = form.findViewById(R.id.input_title);
        EditText price = form.findViewById(R.id.input_price);

        // With a price but no title, saving sets the title's error.
        type(form, R.id.input_price, "2");
        form.findViewById(R.id.btnSave).performClick();
        assertEquals(form.getString(R.string.catalogue_title_required), String.valueOf(title.getError()));

        type(form, R.id.input_title, "Tea");
        // With a title but no price, saving sets the price's error.
        type(form, R.id.input_price, "");
        form.findViewById(R.id.btnSave).performClick();
        assertEquals(form.getString(R.string.catalogue_price_required), String.valueOf(price.getError()));
        // The form's asynchronous loading is let finish before checking that it did not close.
        TestSupport.waitUntil("the form's data", () -> ((Spinner) form.findViewById(R.id.spinnerCategory)).getCount() > 0);
        assertFalse(form.isFinishing());
        // Neither refused save stored a product.
        assertEquals(0, (int) db().getTotalProduct());
    }

    @Test
    public void variantsOfAnItemAreReadWithTheirTitlePriceAndCode() {
        // Inserted straight into the variant table for item id 7, with the price as the text
        // "3.5"; the read below must turn it into the number 3.5.
        ContentValues large = new ContentValues();
        large.put(DbHelper.VARIABLE_COLUMN_NAME_TITLE, "Large");
        large.put(DbHelper.VARIABLE_COLUMN_NAME_PRICE, "3.5");
        large.put(DbHelper.VARIABLE_COLUMN_NAME_IMAGE, "large.png");
        large.put(DbHelper.VARIABLE_COLUMN_NAME_ITEM_ID, 7);
        large.put(DbHelper.VARIABLE_COLUMN_NAME_CODE, "T1-L");
        db().getWritableDatabase().insert(DbHelper.VARIABLE_TABLE_NAME, null, large);

        Variable variant = db().getVariableByItemId(7).get(0);
        // The variant's fields are read by name through reflection.
        assertEquals("Large", ReflectionHelpers.getField(variant, "title"));
        assertEquals(3.5, ReflectionHelpers.<Double>getField(variant, "price"), 0);
        assertEquals("large.png", ReflectionHelpers.getField(variant, "image"));
        assertEquals("T1-L", ReflectionHelpers.getField(variant, "code"));
    }
}
