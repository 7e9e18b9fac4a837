/*
 * Refreshes the stored coupon list for the selected store on a timer, and reports once the first
 * load has landed. startCron runs getData on a single-thread executor. getData checks the
 * connection and refreshes the token on a new thread, then asks for the coupons on the main
 * thread. A readable answer replaces the whole table, fires the Coupons change stream when
 * anything was written, and runs onLoaded once. stopCron ends the schedule and relies on the
 * fields that startCron sets.
 */
package com.welleno.helper;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonArray;
import com.welleno.data.Coupons;
import com.welleno.data.Token;
import com.welleno.db.DbHelper;
import com.welleno.model.CouponItem;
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

/*
* This class will execute a job to continuously update coupon
* */
public class UpdateCouponJob {
    private Runnable runnable;
    private Context context;
    /**
     * Runs after the first answer that is read without error, then is cleared so later ticks skip
     * it. It may be null from the start.
     */
    private Callable<Boolean> onLoaded;
    /**
     * Seconds between ticks. With the 3 s initial delay, runs fall at 3, 123, 243 s and so on.
     */
    public static final int TIME_DELAY = 120;
    ScheduledFuture<?> scheduledFuture = null;
    ScheduledExecutorService executor = null;

    public UpdateCouponJob(Context context,Callable<Boolean> onLoaded) {
        this.context = context;
        this.onLoaded = onLoaded;
        runnable = new Runnable() {
            public void run() {
                getData();
            }
        };
    }

    public void getData(){
        if(MooHelper.getInstance().checkInternet(this.context) == false) return;
        // Stored coupons are deleted only once the answer has been read as a list. If the token,
        // the call or the parsing fails, they stay; an empty list leaves the table empty.
        Token.getInstance().makeSureNotExpires(this.context).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>(){
                    @Override
                    public void accept(String result) throws Throwable {
                        // Without a non-empty access token, no request is made.
                        if(Token.getInstance().getAccessToken() != null &&
                                !Token.getInstance().getAccessToken().isEmpty()){
                            APIService apiService = RestAPIClient.getClient(context).create(APIService.class);
                            Call<JsonArray> call = apiService.getCouponList(Token.getInstance().getAccessToken(),MooHelper.getInstance().getSelectStoreId(context));
                            call.enqueue(new Callback<JsonArray>() {
                                @Override
                                public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                                    try {
                                        // Retrofit gives a null body for an unsuccessful status.
                                        // Such a reply throws here and is handled like a parse
                                        // failure.
                                        JSONArray myResponse = new JSONArray(response.body().toString());
                                        // The delete comes before the items are built. If one
                                        // CouponItem cannot be made, the table is left empty and
                                        // onLoaded is skipped.
                                        DbHelper.getInstance(context).deleteAllCoupons();
                                        Log.wtf("dkmmmmmmmmmmmmmmmmmm",response.body().toString());
                                        // An empty list writes nothing and sends no change event,
                                        // but onLoaded still runs below.
                                        if(myResponse.length() > 0){
                                            HashMap<Integer, CouponItem> coupons = new HashMap<>();
                                            for(int i=0;i<myResponse.length();i++){
                                                JSONObject it = myResponse.getJSONObject(i);
                                                CouponItem coupon = new CouponItem(it);
                                                // A repeated id overwrites the earlier coupon in the
                                                // map, so the table gets one row per id.
                                                coupons.put(coupon.getId(),coupon);
                                            }
                                            DbHelper.getInstance(context).updateCoupons(coupons);
                                            // The event carries an empty string, so listeners only
                                            // learn that the table changed and must read it again.
                                            if(coupons.size() > 0)
                                                Coupons.getInstance().getOnChange().onNext("");
                                        }
                                        // If the body cannot be parsed, this is skipped, and
                                        // onLoaded stays pending for the next run.
                                        if(onLoaded != null){
                                            // If call throws, the field is not cleared. onLoaded
                                            // is then tried again after the next good answer.
                                            onLoaded.call();
                                            onLoaded = null;
                                        }
                                    }catch (Exception e){

                                    }
                                }
                                @Override
                                public void onFailure(Call<JsonArray> call, Throwable t) {
                                    // A failure is only logged. The table and onLoaded stay as
                                    // they were until the next tick.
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
        // A running tick finishes. Requests already enqueued may still complete and write to the
        // database.
        scheduledFuture.cancel(false);
        executor.shutdown();
    }
}
