/*
 * Pulls per-product stock quantities for the selected store on a timer and passes them to the
 * database and to a change stream. startCron runs getData on a single-thread executor. Each run
 * checks the connection and refreshes the token on a new thread. Then, on the main thread and only
 * with a non-empty access token, it requests the inventory list. Rows are grouped by product id
 * before DbHelper.updateInventories receives them, and the same grouping is sent as JSON through
 * MooHelper's inventory change stream.
 */
package com.welleno.helper;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.welleno.data.Token;
import com.welleno.db.DbHelper;
import com.welleno.model.ProductInventory;
import com.welleno.services.APIService;
import com.welleno.services.RestAPIClient;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UpdateInventoryJob {
    private Runnable runnable;
    private Context context;
    /**
     * Seconds between ticks. Runs fall at 20, 120, 220 s and so on after startCron.
     */
    public static final int TIME_DELAY = 100;
    ScheduledFuture<?> scheduledFuture = null;
    ScheduledExecutorService executor = null;

    public UpdateInventoryJob(Context context) {
        this.context = context;

        runnable = new Runnable() {
            public void run() {
                getData();
            }
        };
    }

    public void getData(){
        if(MooHelper.getInstance().checkInternet(this.context) == false) return;
        Token.getInstance().makeSureNotExpires(this.context).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>(){
                    @Override
                    public void accept(String result) throws Throwable {
                        // A null or empty access token skips the request for this tick.
                        if(Token.getInstance().getAccessToken() != null &&
                                !Token.getInstance().getAccessToken().isEmpty()){
                            APIService apiService = RestAPIClient.getClient(context).create(APIService.class);
                            Call<JsonArray> call = apiService.getInventoryList(Token.getInstance().getAccessToken(),MooHelper.getInstance().getSelectStoreId(context));
                            call.enqueue(new Callback<JsonArray>() {
                                @Override
                                public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                                    try {
                                        // A failed status gives a null body in Retrofit, which
                                        // throws here. Like any parse error, it leaves stored
                                        // stock untouched and sends no event.
                                        JSONArray myResponse = new JSONArray(response.body().toString());
                                        // An empty list writes nothing and emits nothing, so
                                        // stored inventory stays as it was.
                                        if(myResponse.length() > 0){
                                            // Maps each product id to every quantity row returned
                                            // for it, in response order.
                                            HashMap<Integer,ArrayList<ProductInventory>> _inventories = new HashMap<>();
                                            for(int i=0;i<myResponse.length();i++){
                                                JSONObject it = myResponse.getJSONObject(i);
                                                // A row without product_id or quantity throws. That
                                                // drops the whole batch, including rows already
                                                // grouped.
                                                Integer product_id = it.getInt("product_id");
                                                // Worked case: rows (4, 2), (4, 5), (9, 1) as
                                                // (product_id, quantity) give {4: [2, 5], 9: [1]}.
                                                if(_inventories.containsKey(product_id)) {
                                                    ArrayList<ProductInventory> inv = _inventories.get(product_id);
                                                    inv.add(new ProductInventory(product_id, it.getInt("quantity")));
                                                }
                                                else{
                                                    ArrayList<ProductInventory> inv = new ArrayList<>();
                                                    inv.add(new ProductInventory(product_id, it.getInt("quantity")));
                                                    _inventories.put(product_id,inv);
                                                }
                                            }
                                            DbHelper.getInstance(context).updateInventories(_inventories);
                                            // Gson writes the map as a JSON object keyed by
                                            // product id as a string, each key holding its
                                            // serialized list.
                                            MooHelper.getInstance().getInventoryChange().onNext(new Gson().toJson(_inventories));

                                        }
                                    }catch (Exception e){

                                    }
                                }
                                @Override
                                public void onFailure(Call<JsonArray> call, Throwable t) {

                                }
                            });
                        }
                    }
                });
    }

    public void startCron() {
        executor = Executors.newSingleThreadScheduledExecutor();
        scheduledFuture = executor.
                scheduleAtFixedRate(runnable, 20, TIME_DELAY, TimeUnit.SECONDS);
    }

    public void stopCron(){
        // Stops further ticks. A request already in flight can still write and emit afterwards.
        scheduledFuture.cancel(false);
        executor.shutdown();
    }
}
