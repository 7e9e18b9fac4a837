package com.welleno.view;

import android.content.Intent;
import android.os.Bundle;

import com.google.gson.JsonObject;
import com.welleno.R;
import com.welleno.data.Token;
import com.welleno.helper.MooHelper;
import com.welleno.helper.StorePreferences;
import com.welleno.services.APIService;
import com.welleno.services.RestAPIClient;
import com.welleno.view.home.MainActivity;
import com.welleno.view.order.OrderDetailActivity;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The launcher. Without a token it opens the login form. With one it first asks the server
 * whether the account may use the app (check_allow_epos, the login answer's routing fields): an
 * account that it lets in routes as a stored login does (store picker for staff without a store,
 * else the main screen) with a saved push payload opened on top, and any other routes as
 * LoginActivity routes that login answer. Without such an answer (no network, a server error) it
 * goes on as for an account let in.
 */
public class SplashActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        String tokenString = StorePreferences.getInstance().get("TOKEN", "");
        if (tokenString.isEmpty()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        try {
            Token.getInstance().set(new JSONObject(tokenString));
        } catch (JSONException e) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }

        Token.getInstance().makeSureNotExpires(getApplicationContext())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Throwable {
                        APIService apiService = RestAPIClient.getClient(getApplicationContext()).create(APIService.class);
                        apiService.checkAllowEpos(Token.getInstance().getAccessToken()).enqueue(new Callback<JsonObject>() {
                            @Override
                            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                // A refused token has already logged out (RestAPIClient), which
                                // opens the login form.
                                if (response.code() == 401) {
                                    finish();
                                    return;
                                }
                                try {
                                    if (ConfirmAccountActivity.routeLockedOut(SplashActivity.this, new JSONObject(response.body().toString()))) {
                                        return;
                                    }
                                } catch (Exception e) {
                                }
                                start();
                            }

                            @Override
                            public void onFailure(Call<JsonObject> call, Throwable t) {
                                start();
                            }
                        });
                    }
                });
    }

    /**
     * The start of an account let in, with the saved push payload opened on top.
     */
    private void start() {
        if (MooHelper.getInstance().getIsStaff(this) && MooHelper.getInstance().getSelectStore(this) == null) {
            startActivity(new Intent(this, SelectStoreActivity.class));
        } else {
            startActivity(new Intent(this, MainActivity.class));
        }

        // The payload saved by the push service while no screen could open it. Reading it removes
        // it, so it opens at this start only.
        Map<String, String> data = MooHelper.getInstance().getPushNotificationData(this);
        if (data != null) {
            Intent intent;
            if ("create_order".equals(data.get("notification_action"))) {
                intent = new Intent(this, OrderDetailActivity.class);
                intent.putExtra(OrderDetailActivity.DATA_ORDER_ID, data.get("notification_param"));
            } else {
                intent = new Intent(this, WebViewActivity.class);
                intent.putExtra(WebViewActivity.DATA_TITLE, getString(R.string.message));
                intent.putExtra(WebViewActivity.DATA_URL, data.get("notification_url"));
            }
            startActivity(intent);
        }
        finish();
    }
}
