package com.welleno.view;

import android.content.Intent;
import android.os.Bundle;

import com.welleno.R;
import com.welleno.data.Token;
import com.welleno.helper.MooHelper;
import com.welleno.helper.StorePreferences;
import com.welleno.view.home.MainActivity;
import com.welleno.view.order.OrderDetailActivity;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher. Routes as a stored login does (store picker for staff without a store, else the
 * main screen; without a token the login form), then opens a saved push payload on top.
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

        if (MooHelper.getInstance().getIsStaff(this) && MooHelper.getInstance().getSelectStore(this) == null) {
            startActivity(new Intent(this, SelectStoreActivity.class));
        } else {
            startActivity(new Intent(this, MainActivity.class));
        }

        // The payload saved by the push service while no screen could open it.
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
