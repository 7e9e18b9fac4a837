/*
 * Keeps the stored categories in step with the server on a timer. startCron schedules the runnable
 * built in the constructor on a single-thread executor, and each tick calls updateData. updateData
 * checks the connection and refreshes the token on a new thread. Then, on the main thread, it asks
 * for the category list for the selected store and country. The parsed categories go first to
 * DbHelper and then to the Categories store. stopCron ends the schedule and must follow startCron,
 * because it uses the executor and future that startCron sets.
 */
package com.welleno.helper;

import android.content.Context;

import com.google.gson.JsonArray;
import com.welleno.data.Categories;
import com.welleno.data.Token;
import com.welleno.db.DbHelper;
import com.welleno.model.CategoryItem;
import com.welleno.services.APIService;
import com.welleno.services.RestAPIClient;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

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

/*
* This class will execute a job to continuously update Category
* */
public class UpdateCategoryJob {
    private Runnable runnable;
    private Context context;
    /**
     * Seconds between ticks: 3600 s, so one refresh an hour after the first.
     */
    public static final int TIME_DELAY = 3600;
    private Boolean checkFirst  = true;
    ScheduledFuture<?> scheduledFuture = null;
    ScheduledExecutorService executor = null;

    public UpdateCategoryJob(Context context) {
        this.context = context;

        runnable = new Runnable() {
            public void run() {
                updateData();
            }
        };
    }

    /**
     * Returns as soon as the token chain is subscribed, and the request and its answer come later.
     * A slow call can still be open when the next tick runs.
     */
    public void updateData(){
        // An offline tick is skipped rather than queued, and the schedule carries on.
        if(MooHelper.getInstance().checkInternet(this.context) == false) return;
        Token.getInstance().makeSureNotExpires(this.context).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>(){
                    @Override
                    public void accept(String result) throws Throwable {
                        APIService apiService = RestAPIClient.getClient(context).create(APIService.class);
                        Call<JsonArray> call = apiService.getCategory(Token.getInstance().getAccessToken(),MooHelper.getInstance().getISO3Country(context),MooHelper.getInstance().getSelectStoreId(context));
                        call.enqueue(new Callback<JsonArray>() {
                            @Override
                            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                                try {
                                    JSONArray myResponse = new JSONArray(response.body().toString());
                                    // An empty list changes nothing. Nothing here deletes stored
                                    // categories, so they are kept.
                                    if(myResponse.length() > 0){
                                        HashMap<Integer, CategoryItem> categories = new HashMap<>();
                                        for(int i=0;i<myResponse.length();i++){
                                            JSONObject it = myResponse.getJSONObject(i);
                                            CategoryItem cat = new CategoryItem(it);
                                            // Keyed by id, so a repeated id keeps only the last
                                            // object read. For example, ids 3, 5, 3 give a map of
                                            // two.
                                            categories.put(cat.getId(),cat);
                                        }
                                        DbHelper.getInstance(context).updateCategories(categories);
                                        Categories.getInstance().add(categories);
                                    }
                                }catch (Exception e){

                                }
                            }
                            @Override
                            public void onFailure(Call<JsonArray> call, Throwable t) {

                            }
                        });
                    }
                });
    }

    public void startCron() {
        executor = Executors.newSingleThreadScheduledExecutor();
        // The first run comes 5 s after start, then one every TIME_DELAY seconds counted from each
        // start. Ticks never overlap on the single thread.
        scheduledFuture = executor.
                scheduleAtFixedRate(runnable, 5, TIME_DELAY, TimeUnit.SECONDS);
    }

    public void stopCron(){
        // cancel(false) lets a tick that is already running finish. Network calls it has already
        // enqueued are not cancelled by this.
        scheduledFuture.cancel(false);
        executor.shutdown();
    }
}
