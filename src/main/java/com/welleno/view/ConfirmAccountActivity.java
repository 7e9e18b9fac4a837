/*
 * Runs the account confirmation screen: the user asks for a code by SMS or e-mail, types it, and
 * sends it to the matching confirm endpoint. Every request first waits on Token.makeSureNotExpires
 * on a new thread, then starts its Retrofit call on the main thread with the refreshed access
 * token. A confirm answer goes to routeLockedOut; when that sends the user nowhere, the staff
 * store list picks between SelectStoreActivity and MainActivity. The activity finishes once the
 * user is routed on.
 */
package com.welleno.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;
import com.welleno.R;
import com.welleno.data.Token;
import com.welleno.helper.MooHelper;
import com.welleno.model.StoreItem;
import com.welleno.services.APIService;
import com.welleno.services.RestAPIClient;
import com.welleno.view.home.MainActivity;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Confirms a new account with a code that the server sends by SMS or e-mail. The confirm answer
 * carries the login answer's routing fields, and routes the user as LoginActivity does.
 */
public class ConfirmAccountActivity extends BaseActivity {
    private EditText inputCode;
    private APIService apiService;
    /**
     * Which code was sent last, and so which confirm call checks the typed one.
     */
    private boolean byEmail = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_account);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.signin_confirm_account);
        setSupportActionBar(toolbar);

        inputCode = findViewById(R.id.input_code);
        // Built on the application context, so the client does not hold this activity.
        apiService = RestAPIClient.getClient(getApplicationContext()).create(APIService.class);

        findViewById(R.id.btnSendSms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Token.getInstance().makeSureNotExpires(getApplicationContext())
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<String>() {
                            @Override
                            public void accept(String s) throws Throwable {
                                // The SMS is sent in two steps: the first call returns a key, and
                                // the second sends that key back with its security token.
                                apiService.getSmsKey(Token.getInstance().getAccessToken()).enqueue(new JsonAnswer(ConfirmAccountActivity.this) {
                                    @Override
                                    protected void onAnswer(JSONObject answer) throws Exception {
                                        String key = answer.getString("key");
                                        Map<String, String> params = new HashMap<>();
                                        params.put("key", key);
                                        // The token is the md5 of the app key followed by the
                                        // server key.
                                        params.put("security_token", MooHelper.md5(MooHelper.getInstance().getApiKey() + key));
                                        // false marks the code as sent by phone for the later
                                        // confirm.
                                        apiService.sendSms(Token.getInstance().getAccessToken(), params).enqueue(sent(false));
                                    }
                                });
                            }
                        });
            }
        });
        findViewById(R.id.btnSendEmail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Token.getInstance().makeSureNotExpires(getApplicationContext())
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<String>() {
                            @Override
                            public void accept(String s) throws Throwable {
                                apiService.sendEmailCode(Token.getInstance().getAccessToken(), "1").enqueue(sent(true));
                            }
                        });
            }
        });
        findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });
    }

    private JsonAnswer sent(boolean email) {
        return new JsonAnswer(this) {
            @Override
            protected void onAnswer(JSONObject answer) {
                // byEmail changes only when the answer to a send is handled, so the latest send
                // handled decides the confirm endpoint.
                byEmail = email;
                toast(ConfirmAccountActivity.this, getString(R.string.signin_code_sent));
            }
        };
    }

    private void confirm() {
        String code = inputCode.getText().toString().trim();
        // An empty or blank code shows an error on the field and sends nothing.
        if (code.isEmpty()) {
            inputCode.setError(getString(R.string.signin_code_required));
            return;
        }
        Token.getInstance().makeSureNotExpires(getApplicationContext())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Throwable {
                        String token = Token.getInstance().getAccessToken();
                        (byEmail ? apiService.confirmEmail(token, code) : apiService.confirmPhone(token, code)).enqueue(new JsonAnswer(ConfirmAccountActivity.this) {
                            @Override
                            protected void onAnswer(JSONObject answer) {
                                // true means routeLockedOut has already started the next screen
                                // and finished this one.
                                if (!routeLockedOut(ConfirmAccountActivity.this, answer)) staffStores();
                            }
                        });
                    }
                });
    }

    /**
     * The routing of LoginActivity's login answer for an account that the answer (with the login
     * answer's routing fields) does not let in: ConfirmAccountActivity while confirmed_account is
     * "0", SubscriptionActivity for a "user" (with the renew flag when allow_epos is "true"), else
     * CreateStoreActivity; the task is cleared and from closes. Returns false, and does nothing,
     * for an account that it lets in: allow_epos "true", and not a "user" without an own store.
     */
    static boolean routeLockedOut(Activity from, JSONObject answer) {
        boolean user = answer.optString("user_type").equals("user");
        boolean epos = answer.optString("allow_epos").equals("true");
        // optString gives "" for a missing key, so an answer without allow_epos is always routed
        // away; a "user" with has_own_store "0" is routed away even with allow_epos "true".
        if (epos && !(user && answer.optString("has_own_store").equals("0"))) {
            return false;
        }
        // For example, user_type "staff" with allow_epos "false" and confirmed_account "1" goes to
        // CreateStoreActivity without the renew flag.
        Class<?> next = user ? SubscriptionActivity.class : CreateStoreActivity.class;
        // A missing confirmed_account is not "0", so it does not lead back to this screen.
        if (answer.optString("confirmed_account").equals("0")) {
            next = ConfirmAccountActivity.class;
        } else if (epos) {
            // allow_epos "true" can only reach this line for a "user" without an own store, so the
            // flag always goes with SubscriptionActivity.
            MooHelper.getInstance().setRenewExpiredProcess(from.getApplicationContext(), true);
        }
        Intent intent = new Intent(from.getApplicationContext(), next);
        // Clearing the task leaves the next screen alone on the back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        from.startActivity(intent);
        from.finish();
        return true;
    }

    private void staffStores() {
        apiService.getStaffStore(Token.getInstance().getAccessToken()).enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                // A null body, such as Retrofit gives for an unsuccessful response, keeps the user
                // on this screen.
                if (response.body() == null) return;
                ArrayList<StoreItem> list = new Gson().fromJson(response.body(), new TypeToken<ArrayList<StoreItem>>() {}.getType());
                // Two or more stores save the list and open SelectStoreActivity; exactly one is
                // saved as the selected store; none saves nothing. Both of the last two open
                // MainActivity.
                Intent intent = new Intent(getApplicationContext(), list.size() > 1 ? SelectStoreActivity.class : MainActivity.class);
                if (list.size() > 1) {
                    MooHelper.getInstance().setStaffStore(getApplicationContext(), list);
                } else if (list.size() == 1) {
                    MooHelper.getInstance().setSelectStore(getApplicationContext(), list.get(0));
                }
                // is_staff is true when the list has at least one store.
                MooHelper.getInstance().setIsStaff(getApplicationContext(), !list.isEmpty());
                intent.putExtra("button_login", true);
                startActivity(intent);
                finish();
            }

            @Override
            public void onFailure(Call<JsonArray> call, Throwable t) {
            }
        });
    }
}
