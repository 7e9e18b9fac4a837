/*
 * Shared fixture for the selling tests. open resets the app through TestSupport, registers a store
 * owner with the Backend replacement and logs in through the app's own APIService. The api client
 * and access token are kept in static fields that category, product, coupon, customer and orders
 * reuse to seed or read backend data. main then starts MainActivity as sign-in does, triggers a
 * sync and waits for the local product count; close ends that activity. Calls must go open, then
 * seeding, then main, then close: seeding needs the token, and main's sync only downloads what was
 * seeded before it.
 */
package com.welleno.sale;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welleno.R;
import com.welleno.TestSupport;
import com.welleno.backend.Backend;
import com.welleno.data.Token;
import com.welleno.db.DbHelper;
import com.welleno.services.APIService;
import com.welleno.services.RestAPIClient;
import com.welleno.view.home.MainActivity;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/**
 * A signed-in store owner (free plan) whose catalogue the selling tests fill through the backend
 * replacement, then the main screen synced from it.
 */
final class Shop {
    /**
     * Set by open; both fields are null until it has run.
     */
    static APIService api;
    static String token;
    /**
     * Last started main screen, kept so that close can end it.
     */
    private static ActivityController<MainActivity> main;

    private Shop() {
    }

    static void open() throws Exception {
        TestSupport.freshStart();
        Backend.addUser("seller@example.com", "secret1", "Corner Shop");
        api = RestAPIClient.getClient(RuntimeEnvironment.getApplication()).create(APIService.class);
        // The login body comes back as a Gson JsonObject and is handed to the Token singleton
        // through its string form, because Token takes an org.json JSONObject.
        JsonObject answer = api.login("seller@example.com", "", "secret1").execute().body();
        Token.getInstance().set(new JSONObject(answer.toString()));
        token = Token.getInstance().getAccessToken();
    }

    /** The id of the store's category with this title ("General", "Food", "Drinks"). */
    static int category(String title) throws Exception {
        // Linear search for an exact title match in the store's categories; a title that is not
        // found fails the test with an AssertionError carrying that title.
        for (JsonElement c : api.getCategory(token, "eng", "").execute().body()) {
            if (c.getAsJsonObject().get("title").getAsString().equals(title)) {
                return c.getAsJsonObject().get("id").getAsInt();
            }
        }
        throw new AssertionError(title);
    }

    static int product(String title, double price, String code, int stock, String category) throws Exception {
        JsonObject p = new JsonObject();
        p.addProperty("title", title);
        p.addProperty("price", price);
        p.addProperty("code", code);
        // The category id is looked up on the backend each time, so every product costs one extra
        // request.
        p.addProperty("category_id", category(category));
        p.addProperty("allow_inventory", true);
        // With inventory enabled, stock becomes the product's quantity.
        p.addProperty("quantity", stock);
        // The new product's id from the response body, which tests use as the key into Products
        // and Cart.
        return api.saveProduct(token, "eng", p.toString(), "").execute().body().get("id").getAsInt();
    }

    static void coupon(String name, double value, String type) throws Exception {
        JsonObject c = new JsonObject();
        c.addProperty("name", name);
        // The code is the upper-cased name, so "Promo" gives "PROMO".
        c.addProperty("code", name.toUpperCase());
        c.addProperty("value", value);
        c.addProperty("type", type);
        api.saveCoupon(token, c.toString()).execute();
    }

    static int customer(String firstName, String image) throws Exception {
        JsonObject c = new JsonObject();
        c.addProperty("first_name", firstName);
        c.addProperty("image", image);
        return api.saveCustomer(token, "eng", c.toString(), "").execute().body().get("id").getAsInt();
    }

    static JsonArray orders() throws Exception {
        // The backend's order list, which tests use to confirm that a local sale was uploaded.
        return api.getOrderList(token, "test", "").execute().body();
    }

    /** The main screen, as sign-in opens it, after its menu's sync brought this many products down. */
    static ActivityController<MainActivity> main(int products) {
        // The button_login extra makes the screen open as it does after sign-in, including the
        // wait dialog that SaleScreenTest watches.
        main = TestSupport.startMain(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("button_login", true));
        main.get().onOptionsItemSelected(new RoboMenuItem(R.id.sync_item));
        DbHelper db = DbHelper.getInstance(main.get());
        // Blocks until the local product table holds exactly `products` rows, for example 2 after
        // setUp.
        TestSupport.waitUntil("products", () -> db.getTotalProduct() == products);
        return main;
    }

    /** Lays a list out tall enough to show all its rows. */
    static RecyclerView laidOut(RecyclerView list) {
        // measure(0, 0) passes an unspecified size; the 1000 by 20000 layout gives every row room,
        // so findViewHolderForAdapterPosition finds a holder instead of null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 20000);
        return list;
    }

    static void tap(RecyclerView list, int row) {
        // Idling after the click lets work posted by the click finish before the caller asserts.
        laidOut(list).findViewHolderForAdapterPosition(row).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Ends the main screen, and with it the sync jobs' timers. */
    static void close() {
        // Skips when no main screen was started; clearing the field stops a second call from
        // tearing the same activity down again.
        if (main != null) {
            main.pause().stop().destroy();
            main = null;
        }
    }
}
