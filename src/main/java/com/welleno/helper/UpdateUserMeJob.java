/*
 * Refreshes the signed-in user's profile once an hour in the background. Each run of updateData
 * returns early when offline, makes sure the token is current on a new thread, then on the main
 * thread calls the me endpoint with the access token and the selected store id. A successful
 * response replaces the Viewer singleton's data and is saved under the "viewer" key. startCron
 * creates the scheduler that calls updateData, and stopCron cancels it, so startCron must run
 * before stopCron.
 */
package com.welleno.helper;

import android.content.Context;

import com.google.gson.JsonObject;
import com.welleno.data.Token;
import com.welleno.data.Viewer;
import com.welleno.db.DbHelper;
import com.welleno.services.APIService;
import com.welleno.services.RestAPIClient;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UpdateUserMeJob {
    /**
     * Seconds: 60*60 = 3600, so there is one hour before the first run and one hour between runs.
     */
    public static final int TIME_DELAY = 60*60;

    /**
     * Both scheduler fields stay null until startCron assigns them.
     */
    ScheduledFuture<?> scheduledFuture = null;
    ScheduledExecutorService executor = null;
    private Runnable runnable;
    private Context context;

    public UpdateUserMeJob(Context context) {
        this.context = context;

        // A single Runnable is kept so that every scheduled tick calls the same updateData.
        this.runnable = new Runnable() {
            @Override
            public void run() {
                updateData();
            }
        };
    }

    public void updateData() {
        final boolean isInternet = MooHelper.getInstance().checkInternet(context);
        // An offline tick does nothing, and the next chance is the following tick.
        if(!isInternet) return;


        // The emitted String is ignored; only the token refresh finishing matters, after which the
        // token is read from the singleton.
        Token.getInstance().makeSureNotExpires(context).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String o) throws Throwable {
                        // When there is no usable token, no request is sent.
                        if(Token.getInstance().getAccessToken() == null || Token.getInstance().getAccessToken().isEmpty()) return ;
                        APIService apiService =
                                RestAPIClient.getClient(context).create(APIService.class);

                        Call<JsonObject> call = apiService.me(
                                        Token.getInstance().getAccessToken(),
                                        MooHelper.getInstance().getSelectStoreId(context));

                        call.enqueue(new Callback<JsonObject>() {
                            @Override
                            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                // A response that fails to parse is dropped silently, so Viewer
                                // and the stored copy keep their earlier values.
                                try {
                                    JSONObject jsonObject = new JSONObject(response.body().toString());
                                    Viewer.getInstance().set(jsonObject);
                                    // The database copy is written from Viewer after set, so the
                                    // stored JSON matches what is in memory.
                                    DbHelper.getInstance(context)
                                            .updateKey("viewer", Viewer.getInstance().toJSON());

                                } catch (Exception e) {
                                }
                            }

                            // Network failures are ignored; the next hourly tick is the only
                            // retry.
                            @Override
                            public void onFailure(Call<JsonObject> call, Throwable t) {
                            }
                        });
                    }
                });

    }

    public void startCron() {
        this.executor = Executors.newSingleThreadScheduledExecutor();
        // With fixed-rate scheduling on one thread, runs never overlap, and each run returns
        // quickly because the network work is asynchronous.
        this.scheduledFuture =
                this.executor.scheduleAtFixedRate(
                        runnable, TIME_DELAY, TIME_DELAY, TimeUnit.SECONDS);
    }

    public void stopCron() {
        // cancel(false) lets a run already in progress finish. After shutdown the executor cannot
        // be reused, so a restart needs startCron to build a new one.
        this.scheduledFuture.cancel(false);
        this.executor.shutdown();
    }
}
