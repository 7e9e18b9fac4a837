package com.welleno.orders;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.mazenrashed.printooth.utilities.Printing;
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
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import retrofit2.Call;

/** A signed-in store owner, and orders sent to the backend replacement as the sync job sends them. */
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
     * One order of two teas at 2.50 less a 0.50 discount, at 4100 riel a dollar; a web order
     * (isEpos 0) is NEW and has a buyer.
     */
    public static OrderItem order(String id, String code, String payment, int isEpos, long secondsAgo) {
        JsonObject o = new Gson().fromJson("{sub_total:'4.5',total:'4.5',discount:'0.5',total_cash:'10',"
                + "exchange_rate:'4100',cashier:{id:1,name:'Dara',email:''},order_detail:[{price:'2.5',"
                + "quantity:'2',amount:'5.0',product:{id:1,title:'Tea'}}]}", JsonObject.class);
        o.addProperty("id", id);
        o.addProperty("code", code);
        o.addProperty("payment_type", payment);
        o.addProperty("time", System.currentTimeMillis() / 1000 - secondsAgo);
        o.addProperty("is_epos", isEpos);
        o.addProperty("is_paid", "PayLater".equals(payment) ? 0 : 1);
        o.addProperty("order_status", isEpos == 1 ? "COMPLETED" : "NEW");
        o.addProperty("billing_name", isEpos == 1 ? "" : "Sokha");
        o.addProperty("billing_phone", isEpos == 1 ? "" : "012345678");
        o.addProperty("billing_address", isEpos == 1 ? "" : "St 51, Phnom Penh");
        OrderItem order = new Gson().fromJson(o, OrderItem.class);
        boolean[] saved = {false};
        MooHelper.getInstance().updateOrder(order, RuntimeEnvironment.getApplication(), ok -> saved[0] = true);
        TestSupport.waitUntil("order " + code + " saved", () -> saved[0]);
        return order;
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

    /** The main screen, as the launcher opens it for a signed-in user. */
    public static MainActivity main() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MAIN.add(controller);
        return controller.get();
    }

    /** Closes the main screens, which stops their sync jobs before the next test. */
    public static void close() {
        for (ActivityController<MainActivity> controller : MAIN) controller.pause().stop().destroy();
        MAIN.clear();
    }

    /** Runs the action and returns what it sent to the stand-in printer. */
    public static String printed(Runnable action) throws Exception {
        File out = new File(RuntimeEnvironment.getApplication().getFilesDir(), Printing.OUTPUT_FILE);
        out.delete();
        action.run();
        return out.exists() ? new String(Files.readAllBytes(out.toPath()), StandardCharsets.ISO_8859_1) : "";
    }
}
