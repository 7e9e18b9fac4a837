package com.welleno.catalogue;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;
import com.welleno.R;
import com.welleno.TestSupport;
import com.welleno.backend.Backend;
import com.welleno.data.Token;
import com.welleno.data.Viewer;
import com.welleno.db.DbHelper;
import com.welleno.helper.StorePreferences;
import com.welleno.services.APIService;
import com.welleno.services.RestAPIClient;
import com.welleno.view.home.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import retrofit2.Call;

/**
 * A signed-in store: the main screen with its sync jobs running against the backend replacement,
 * opened on one of its drawer's screens.
 */
abstract class CatalogueBase {
    static final String PASSWORD = "secret1";
    ActivityController<MainActivity> controller;
    MainActivity main;

    @Before
    public void setUp() {
        TestSupport.freshStart();
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
    }

    /** An owner of a paid store, a free one, or a staff member signs in and the main screen opens. */
    void signIn(String who) throws Exception {
        String email = who + "@shop.test";
        if (who.equals("staff")) {
            Backend.addStaff(email, PASSWORD, "Shop");
        } else {
            Backend.addUser(email, PASSWORD, "Shop");
            Backend.setPaid(email, who.equals("owner"));
        }
        Token.getInstance().set(new JSONObject(call(api().login(email, null, PASSWORD)).toString()));
        StorePreferences.getInstance().put("TOKEN", Token.getInstance().toJSON());
        controller = TestSupport.startMain(null);
        main = controller.get();
        TestSupport.waitUntil("the viewer", () -> Viewer.getInstance().getId() != null);
    }

    View open(int screen) {
        ((NavigationView) main.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(screen, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment fragment = main.getSupportFragmentManager().findFragmentById(R.id.content);
        return fragment.getView();
    }

    /** Opens a screen and leaves it for the next one before anything the first asked for can answer. */
    void openAndLeave(int screen, int next) {
        Menu menu = ((NavigationView) main.findViewById(R.id.navigationView)).getMenu();
        menu.performIdentifierAction(screen, 0);
        main.getSupportFragmentManager().executePendingTransactions();
        menu.performIdentifierAction(next, 0);
        main.getSupportFragmentManager().executePendingTransactions();
    }

    void sync() {
        main.onOptionsItemSelected(new RoboMenuItem(R.id.sync_item));
    }

    static DbHelper db() {
        return DbHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    static APIService api() {
        return RestAPIClient.getClient(RuntimeEnvironment.getApplication()).create(APIService.class);
    }

    static JsonObject call(Call<JsonObject> call) throws Exception {
        return call.execute().body();
    }

    /** A product saved on the server, as the back office would; it reaches the app by the sync. */
    static void product(String title, double price, boolean tracked, int quantity) throws Exception {
        call(api().saveProduct(Token.getInstance().getAccessToken(), "eng", new JSONObject().put("title", title)
                .put("price", price).put("allow_inventory", tracked).put("quantity", quantity).toString(), ""));
    }

    /** The screen that the last start of an activity from this one opens, which must be of this type. */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    static int rows(View root) {
        return ((RecyclerView) root.findViewById(R.id.items)).getAdapter().getItemCount();
    }

    static View row(View root, int position) {
        return row((RecyclerView) root.findViewById(R.id.items), position);
    }

    /** The row at this position, laid out and bound. */
    static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
