/*
 * Loads the product catalogue for the selected store in batches and keeps it fresh on a timer.
 * startCron runs getData on a single-thread executor, first after 3 s and then every 120 s. Each
 * getData requests a batch with the access token, device key and store id. A non-empty batch is
 * saved through DbHelper, announced on the Products change stream, and followed at once by another
 * getData. onLoaded runs once, when a batch comes back empty.
 */
package com.welleno.helper;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonArray;
import com.welleno.data.Products;
import com.welleno.data.Token;
import com.welleno.db.DbHelper;
import com.welleno.model.Product;
import com.welleno.services.APIService;
import com.welleno.services.RestAPIClient;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UpdateItemJob {
    private Runnable runnable;
    private Context context;
    /**
     * Cleared after its first successful call. Later ticks also end with an empty batch, and this
     * stops them from running it again.
     */
    private Callable<Boolean> onLoaded;
    public static final int TIME_DELAY = 120;
    ScheduledFuture<?> scheduledFuture = null;
    ScheduledExecutorService executor = null;

    public UpdateItemJob(Context context, Callable<Boolean> onLoaded) {
        this.context = context;
        this.onLoaded = onLoaded;
        runnable = new Runnable() {
            public void run() {
                getData();
            }
        };
    }

    /**
     * Worked case: batches of 3, 2 and 0 products make three requests, two writes and two change
     * events, and onLoaded runs on the third.
     */
    public void getData(){
        // This check also applies to each follow-up batch. Going offline mid-paging ends the chain
        // until the next tick.
        if(MooHelper.getInstance().checkInternet(this.context) == false) return;

        Token.getInstance().makeSureNotExpires(this.context).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>(){
                    @Override
                    public void accept(String result) throws Throwable {
                        if(Token.getInstance().getAccessToken() != null &&
                            !Token.getInstance().getAccessToken().isEmpty()){
                            APIService apiService = RestAPIClient.getClient(context).create(APIService.class);
                            Call<JsonArray> call = apiService.getProductList(Token.getInstance().getAccessToken(),MooHelper.getInstance().getDeviceKey(),MooHelper.getInstance().getSelectStoreId(context));
                            call.enqueue(new Callback<JsonArray>() {
                                @Override
                                public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                                    try {
                                        // Retrofit leaves the body null on a failed status, so
                                        // that case throws here as well.
                                        JSONArray myResponse = new JSONArray(response.body().toString());
                                        // A non-empty batch does not run onLoaded. Only the closing
                                        // empty batch does.
                                        if(myResponse.length() > 0){
                                            HashMap<Integer, Product> products = new HashMap<>();
                                            for(int i=0;i<myResponse.length();i++){
                                                JSONObject it = myResponse.getJSONObject(i);
                                                Product product = new Product(it);
                                                // Products that share an id collapse to the last one
                                                // in the batch.
                                                products.put(product.getId(),product);
                                            }
                                            DbHelper.getInstance(context).updateItems(products);
                                            if(products.size() > 0 ){
                                                // The value is an empty string, a bare signal that
                                                // the stored products changed.
                                                Products.getInstance().getOnChange().onNext("");
                                                getData();// keep loading until an empty batch comes back
                                            }
                                        }
                                        // A failed call or a parse error ends paging without
                                        // running onLoaded, which stays pending for a later run.
                                        if(onLoaded != null && myResponse.length() == 0){
                                            // If call throws, the field is not cleared, and
                                            // onLoaded is tried again at the next empty batch.
                                            onLoaded.call();
                                            onLoaded = null;
                                        }
                                    } catch (Exception e){

                                    }
                                }
                                @Override
                                public void onFailure(Call<JsonArray> call, Throwable t) {
                                    // The failure is only logged. Paging stops, and the next tick
                                    // starts it over from the same request.
                                    Log.wtf("dkmmmmmmmmmm",t.getMessage());
                                }
                            });
                        }
                    }
                });
    }

    public void startCron() {
        executor = Executors.newSingleThreadScheduledExecutor();
        scheduledFuture = executor.
                scheduleAtFixedRate(runnable, 3, TIME_DELAY, TimeUnit.SECONDS);
    }

    public void stopCron(){
        // Ticks stop, but a paging chain already under way keeps calling getData through its
        // callbacks. It ends only on an empty batch, a failure or a lost connection.
        scheduledFuture.cancel(false);
        executor.shutdown();
    }
}
