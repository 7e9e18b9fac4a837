package com.welleno.view;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.welleno.R;
import com.welleno.data.Token;
import com.welleno.data.Viewer;
import com.welleno.helper.MooHelper;
import com.welleno.model.CouponItem;
import com.welleno.model.PackageItem;
import com.welleno.model.PackagePlanItem;
import com.welleno.services.APIService;
import com.welleno.services.RestAPIClient;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Pays the plan chosen on SubscriptionActivity through a gateway, or starts its trial. An unpaid
 * purchase at the payway gateway goes on to its QR code, which is checked on demand. Only a paid
 * answer goes on to SubscriptionSuccessfulActivity; any other shows the server's message.
 */
public class GatewayActivity extends BaseActivity {
    public static final String DATA_SELECT_PACKAGE = "data_select_package";
    public static final String DATA_SELECT_PLAN = "data_select_plan";
    public static final String DATA_TRIAL_PLAN = "data_trial_plan";
    public static final String DATA_COUPON = "data_coupon";

    private PackagePlanItem selectPlan, trialPlan;
    private CouponItem coupon;
    private RadioGroup gatewayList;
    private ImageView imgQrCode;
    private Button btnCheckStatus;
    private JSONArray gateways = new JSONArray();
    private String subscriptionId;
    private APIService apiService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gateway);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.checkout);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Gson gson = new Gson();
        PackageItem selectPackage = gson.fromJson(getIntent().getStringExtra(DATA_SELECT_PACKAGE), PackageItem.class);
        selectPlan = gson.fromJson(getIntent().getStringExtra(DATA_SELECT_PLAN), PackagePlanItem.class);
        trialPlan = gson.fromJson(getIntent().getStringExtra(DATA_TRIAL_PLAN), PackagePlanItem.class);
        coupon = gson.fromJson(getIntent().getStringExtra(DATA_COUPON), CouponItem.class);

        gatewayList = findViewById(R.id.gatewayList);
        imgQrCode = findViewById(R.id.imgQrCode);
        btnCheckStatus = findViewById(R.id.btnCheckStatus);
        Button btnPurchase = findViewById(R.id.btnPurchase);
        Button btnTrial = findViewById(R.id.btnTrial);
        apiService = RestAPIClient.getClient(getApplicationContext()).create(APIService.class);

        if (selectPackage != null && selectPlan != null) {
            ((TextView) findViewById(R.id.textPlan)).setText(selectPackage.getTitle() + " - " + selectPlan.getTitle()
                    + ": " + MooHelper.getInstance().formatMonney(selectPlan.getPrice()));
        } else {
            btnPurchase.setEnabled(false);
        }
        if (trialPlan != null) {
            btnTrial.setVisibility(View.VISIBLE);
        }

        Token.getInstance().makeSureNotExpires(getApplicationContext())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Throwable {
                        apiService.getGateways(Token.getInstance().getAccessToken(), MooHelper.getInstance().getISO3Country(getApplicationContext())).enqueue(new Callback<JsonArray>() {
                            @Override
                            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                                try {
                                    gateways = new JSONArray(response.body().toString());
                                    for (int i = 0; i < gateways.length(); i++) {
                                        RadioButton button = new RadioButton(GatewayActivity.this);
                                        button.setId(i + 1);
                                        button.setText(gateways.getJSONObject(i).getString("name"));
                                        gatewayList.addView(button);
                                    }
                                    gatewayList.check(1);
                                } catch (Exception e) {
                                    JsonAnswer.toast(GatewayActivity.this, getString(R.string.something_went_wrong));
                                }
                            }

                            @Override
                            public void onFailure(Call<JsonArray> call, Throwable t) {
                                JsonAnswer.toast(GatewayActivity.this, getString(R.string.something_went_wrong));
                            }
                        });
                    }
                });

        btnPurchase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                purchase();
            }
        });
        btnTrial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Token.getInstance().makeSureNotExpires(getApplicationContext())
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<String>() {
                            @Override
                            public void accept(String s) throws Throwable {
                                apiService.selectTrialPackage(Token.getInstance().getAccessToken(), trialPlan.getId()).enqueue(paid());
                            }
                        });
            }
        });
        btnCheckStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Token.getInstance().makeSureNotExpires(getApplicationContext())
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<String>() {
                            @Override
                            public void accept(String s) throws Throwable {
                                apiService.checkStatusSubscriptionId(Token.getInstance().getAccessToken(), "subscription", subscriptionId).enqueue(paid());
                            }
                        });
            }
        });
    }

    private void purchase() {
        JSONObject gateway = gateways.optJSONObject(gatewayList.getCheckedRadioButtonId() - 1);
        if (gateway == null) {
            JsonAnswer.toast(this, getString(R.string.signin_gateway_required));
            return;
        }
        Token.getInstance().makeSureNotExpires(getApplicationContext())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Throwable {
                        String couponId = coupon == null ? "" : String.valueOf(coupon.getId());
                        apiService.purchaseSubscriptionPackage(Token.getInstance().getAccessToken(), gateway.getString("id"), selectPlan.getId(), couponId).enqueue(new JsonAnswer(GatewayActivity.this) {
                            @Override
                            protected void onAnswer(JSONObject answer) throws Exception {
                                if (answer.optString("result").equals("1")) {
                                    success();
                                } else if (gateway.optString("type").equals("payway")) {
                                    payway(Token.getInstance().getAccessToken());
                                } else {
                                    toast(GatewayActivity.this, answer.optString("message"));
                                }
                            }
                        });
                    }
                });
    }

    /**
     * The payway gateway: the signed parameters of this subscription's payment, then the QR code
     * that the user pays with in the bank's app. A refusal shows its message.
     */
    private void payway(String token) {
        apiService.getParamsPayway(token, "subscription", selectPlan.getId(), "payway").enqueue(new JsonAnswer(this) {
            @Override
            protected void onAnswer(JSONObject params) {
                if (params.optString("result").equals("0")) {
                    toast(GatewayActivity.this, params.optString("message"));
                    return;
                }
                subscriptionId = params.optString("subscription_id", selectPlan.getId());
                apiService.getPaywayQrcode(token, params.optString("merchant_id"), params.optString("tran_id"), params.optString("amount"),
                        params.optString("payment_option"), params.optString("firstname"), params.optString("lastname"), params.optString("phone"),
                        params.optString("email"), params.optString("return_url"), params.optString("return_params"), params.optString("hash"))
                        .enqueue(new JsonAnswer(GatewayActivity.this) {
                            @Override
                            protected void onAnswer(JSONObject answer) {
                                byte[] png = Base64.decode(answer.optString("qr_image"), Base64.DEFAULT);
                                imgQrCode.setImageBitmap(BitmapFactory.decodeByteArray(png, 0, png.length));
                                imgQrCode.setVisibility(View.VISIBLE);
                                btnCheckStatus.setVisibility(View.VISIBLE);
                                toast(GatewayActivity.this, answer.optString("message"));
                            }
                        });
            }
        });
    }

    /**
     * The answer of a trial or a status check: paid goes on, anything else shows its message.
     */
    private JsonAnswer paid() {
        return new JsonAnswer(this) {
            @Override
            protected void onAnswer(JSONObject answer) {
                if (answer.optString("result").equals("1")) {
                    success();
                } else {
                    toast(GatewayActivity.this, answer.optString("message"));
                }
            }
        };
    }

    private void success() {
        // The plan changes the viewer (subscription, free member); the next screen shows its name.
        Token.getInstance().makeSureNotExpires(getApplicationContext())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Throwable {
                        apiService.me(Token.getInstance().getAccessToken(), MooHelper.getInstance().getSelectStoreId(getApplicationContext()))
                                .enqueue(new JsonAnswer(GatewayActivity.this) {
                                    @Override
                                    protected void onAnswer(JSONObject answer) {
                                        Viewer.getInstance().set(answer);
                                    }
                                });
                    }
                });
        startActivity(new Intent(getApplicationContext(), SubscriptionSuccessfulActivity.class));
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
