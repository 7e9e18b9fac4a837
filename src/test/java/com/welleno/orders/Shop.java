package com.welleno.orders;

import android.app.Activity;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.mazenrashed.printooth.utilities.Printing;
import com.welleno.R;
import com.welleno.TestSupport;
import com.welleno.backend.Backend;
import com.welleno.data.Token;
import com.welleno.data.Viewer;
import com.welleno.helper.MooHelper;
import com.welleno.helper.StorePreferences;
import com.welleno.model.OrderItem;
import com.welleno.services.APIService;
import com.welleno.services.RestAPIClient;
import com.welleno.view.home.MainActivity;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import retrofit2.Call;

/** A signed-in store owner, its orders on the backend replacement, and its main screen. */
public final class Shop {
    private static final List<ActivityController<MainActivity>> MAIN = new ArrayList<>();

    private Shop() {
    }

    public static APIService api() {
        return RestAPIClient.getClient(RuntimeEnvironment.getApplication()).create(APIService.class);
    }

    /** Signs in as LoginActivity does and loads the viewer as the main screen does. */
    public static void signIn() throws Exception {
        Backend.addUser("owner@shop.test", "secret1", "Corner Shop");
        JsonObject token = api().login("owner@shop.test", null, "secret1").execute().body();
        Token.getInstance().set(new JSONObject(token.toString()));
        StorePreferences.getInstance().put("TOKEN", Token.getInstance().toJSON());
        Viewer.getInstance().set(new JSONObject(me().toString()));
    }

    /**
     * Sends, as the sync job does, an order of two teas at 2.50 less 0.50, at 4100 riel a dollar;
     * a web order (isEpos 0) is NEW and has a buyer.
     */
    public static void order(String id, String code, String payment, int isEpos, long secondsAgo) {
        JsonObject o = new Gson().fromJson("{sub_total:'4.5',total:'4.5',discount:'0.5',total_cash:'10',"
                + "exchange_rate:'4100',cashier:{id:1,name:'Dara',email:''},order_detail:[{price:'2.5',quantity:'2',"
                + "amount:'5.0',product:{id:1,title:'Tea'}}]}", JsonObject.class);
        String[] web = {"order_status", "NEW", "billing_name", "Sokha", "billing_phone", "012345678",
                "billing_address", "St 51, Phnom Penh"};
        for (int i = 0; isEpos == 0 && i < web.length; i += 2) {
            o.addProperty(web[i], web[i + 1]);
        }
        o.addProperty("id", id);
        o.addProperty("code", code);
        o.addProperty("payment_type", payment);
        o.addProperty("time", System.currentTimeMillis() / 1000 - secondsAgo);
        o.addProperty("is_epos", isEpos);
        o.addProperty("is_paid", "PayLater".equals(payment) ? 0 : 1);
        boolean[] saved = {false};
        MooHelper.getInstance().updateOrder(new Gson().fromJson(o, OrderItem.class), RuntimeEnvironment.getApplication(),
                ok -> saved[0] = true);
        TestSupport.waitUntil("order " + code + " saved", () -> saved[0]);
    }

    /** The order as the backend has it now. */
    public static JsonObject remote(String id) {
        return body(api().getOrder(Token.getInstance().getAccessToken(), id, MooHelper.getInstance().getDeviceKey()));
    }

    /** The profile as the backend answers it now. */
    public static JsonObject me() {
        return body(api().me(Token.getInstance().getAccessToken(), ""));
    }

    private static JsonObject body(Call<JsonObject> call) {
        try {
            return call.execute().body();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The main screen with a drawer entry chosen; close() shuts it and its sync jobs down. */
    public static MainActivity main(int item) {
        ActivityController<MainActivity> controller = TestSupport.startMain(null);
        MAIN.add(controller);
        MainActivity main = controller.get();
        main.<NavigationView>findViewById(R.id.navigationView).getMenu().performIdentifierAction(item, 0);
        TestSupport.waitUntil("screen", () -> main.getSupportFragmentManager().findFragmentById(R.id.content).getView() != null);
        return main;
    }

    public static void close() {
        for (ActivityController<MainActivity> controller : MAIN) controller.pause().stop().destroy();
        MAIN.clear();
    }

    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Runs the action and returns what it sent to the stand-in printer. */
    public static String printed(Runnable action) throws IOException {
        File out = new File(RuntimeEnvironment.getApplication().getFilesDir(), Printing.OUTPUT_FILE);
        out.delete();
        action.run();
        return out.exists() ? new String(Files.readAllBytes(out.toPath()), StandardCharsets.ISO_8859_1) : "";
    }
}
