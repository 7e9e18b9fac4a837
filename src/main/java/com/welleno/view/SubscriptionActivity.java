/*
 * Loads subscription packages for the user's access token and ISO3 country, takes any trial plan
 * out of each package's plan list into trialPlan, and fills a package spinner. Picking a package
 * fills the plan spinner, and picking a plan recalculates the coupon summary. A coupon code is
 * checked by a second request; the returned coupon is kept in couponItem and priced against the
 * chosen plan in showUseCouponDetail. Next sends the chosen package, plan, trial plan and coupon
 * as JSON strings to GatewayActivity. A renew flag read from MooHelper controls up navigation, the
 * logout menu and the free-store button.
 */
package com.welleno.view;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.welleno.R;
import com.welleno.data.Token;
import com.welleno.helper.MooHelper;
import com.welleno.model.CouponItem;
import com.welleno.model.PackageItem;
import com.welleno.model.PackagePlanItem;
import com.welleno.services.APIService;
import com.welleno.services.RestAPIClient;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SubscriptionActivity  extends BaseActivity {
    private Spinner inputPackage;
    private Spinner inputPlan;
    private LinearLayout planContent;
    private Button btnNext;
    private Button btnApplyCoupon;
    private EditText inputCoupon;
    private LinearLayout groupCouponDetail;
    private TextView textPackageDetail;
    private TextView textPackageValue;
    private TextView textDiscountValue;
    private TextView textFinalValue;
    private ArrayList<PackageItem> packages;
    private ArrayList<PackagePlanItem> plans;
    private PackageItem selectPackage;
    private PackagePlanItem selectPlan;
    /**
     * Plan flagged as trial, taken out of its package's plan list so the plan spinner never offers
     * it, and sent on to the gateway separately; it stays null when no package has one.
     */
    private PackagePlanItem trialPlan;
    /**
     * A null value means no coupon is applied, and showUseCouponDetail then hides the summary
     * group.
     */
    private CouponItem couponItem;
    private TextView btnRemoveCoupon;
    private Button btnFree;
    /**
     * Read once in onCreate; in renew mode it shows the up arrow, skips the logout menu and lets
     * any menu item other than logout close the screen.
     */
    private Boolean isReNew = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.select_package);
        isReNew = MooHelper.getInstance().getRenewProcess(getApplicationContext());

        if(isReNew) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        inputPackage = findViewById(R.id.inputPackage);
        inputPlan = findViewById(R.id.inputPlan);
        planContent = findViewById(R.id.planContent);
        btnNext = findViewById(R.id.btnNext);
        btnApplyCoupon = findViewById(R.id.btnApplyCoupon);
        inputCoupon = findViewById(R.id.inputCoupon);
        groupCouponDetail = findViewById(R.id.groupCouponDetail);
        textPackageDetail = findViewById(R.id.textPackageDetail);
        textPackageValue = findViewById(R.id.textPackageValue);
        textDiscountValue = findViewById(R.id.textDiscountValue);
        textFinalValue = findViewById(R.id.textFinalValue);
        btnRemoveCoupon = findViewById(R.id.btnRemoveCoupon);
        btnFree = findViewById(R.id.btnFree);


        // The request is asynchronous, so the spinners fill only after its callback runs, which
        // can be after the listeners below are attached.
        getData();

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Gson gson = new Gson();
                // Selections travel as JSON strings so GatewayActivity can rebuild the model
                // objects from plain string extras.
                Intent intent = new Intent(getApplicationContext(), GatewayActivity.class);
                intent.putExtra(GatewayActivity.DATA_SELECT_PACKAGE, gson.toJson(selectPackage));
                intent.putExtra(GatewayActivity.DATA_SELECT_PLAN, gson.toJson(selectPlan));
                intent.putExtra(GatewayActivity.DATA_TRIAL_PLAN, gson.toJson(trialPlan));
                intent.putExtra(GatewayActivity.DATA_COUPON, gson.toJson(couponItem));
                if(couponItem != null) {
                    intent.putExtra(GatewayActivity.DATA_COUPON, gson.toJson(couponItem));
                }

                startActivity(intent);
            }
        });

        btnApplyCoupon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blank or whitespace-only codes are rejected here and no request is made.
                if (inputCoupon.getText().toString().trim().isEmpty()) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.coupon_is_required), Toast.LENGTH_SHORT).show();
                    return;
                }

                getCouponData();
            }
        });

        btnRemoveCoupon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dropping the coupon and redrawing hides the discount summary.
                couponItem = null;
                showUseCouponDetail();
            }
        });

        btnFree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToCreateStore();
            }
        });

        // The free option stays visible only when neither renew flag is set.
        if(MooHelper.getInstance().getRenewProcess(getApplicationContext()) || MooHelper.getInstance().getRenewExpiredProcess(getApplicationContext())) {
            btnFree.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // In renew mode nothing is inflated, so there is no logout item, yet returning true still
        // lets the menu be shown.
        if(!isReNew) {
            getMenuInflater().inflate(R.menu.menu_non_store, menu);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_logout) {
            MooHelper.getInstance().logout(getApplicationContext(), false);
        } else {
            // This catches the home/up arrow enabled in renew mode; outside renew mode non-logout
            // items just fall through to the superclass.
            if (isReNew) {
                this.finish();
            }

        }

        return super.onOptionsItemSelected(item);
    }

    private void goToCreateStore() {
        Intent intent = new Intent(getApplicationContext(), CreateStoreActivity.class);
        // Tells the store screen that going back is allowed; this activity is not finished, so it
        // stays below on the back stack.
        intent.putExtra(CreateStoreActivity.DATA_ALLOW_BACK, true);
        startActivity(intent);
    }

    private void getData() {
        // Without a connection the user gets a toast and nothing is retried, so the spinners stay
        // empty.
        if(!MooHelper.getInstance().checkInternet(this)) {
            Toast.makeText(this, getResources().getString(R.string.internet_error), Toast.LENGTH_SHORT).show();
            return;
        }

        ProgressDialog progress = new ProgressDialog(this);
        progress.setTitle(getString(R.string.loading));
        progress.setMessage(getString(R.string.please_wait));
        // The dialog cannot be dismissed by the user; only the success or failure callback closes
        // it.
        progress.setCancelable(false);
        progress.show();

        APIService apiService = RestAPIClient.getClient(getBaseContext()).create(APIService.class);
        Call call = apiService.getSubscriptionPackages(Token.getInstance().getAccessToken(), MooHelper.getInstance().getISO3Country(getApplicationContext()));

        call.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                Gson gson = new Gson();
                Type listType = new TypeToken<ArrayList<PackageItem>>() {
                }.getType();
                // The body is turned back into a string and parsed as a list of PackageItem.
                packages = gson.fromJson(response.body().toString(), listType);
                // Pull trial plans out of the selectable plans
                for (PackageItem packageItem : packages) {
                    // Iterator.remove is needed because removing from the list inside a for-each
                    // loop would throw ConcurrentModificationException; if several trial plans
                    // exist, the last one met is kept.
                    Iterator<PackagePlanItem> planIterator = packageItem.getPlans().iterator();
                    while (planIterator.hasNext()) {
                        PackagePlanItem plan = planIterator.next();
                        if (plan.getIsTrial()) {
                            trialPlan = plan;
                            planIterator.remove();
                        }
                    }
                }

                // Called only after the trial plans are removed, so neither spinner lists them.
                initPackage();
                progress.dismiss();
            }

            @Override
            public void onFailure(Call<JsonArray> call, Throwable e) {
                // On failure the dialog is closed and nothing else happens: packages stays unset
                // and the spinners stay empty.
                progress.dismiss();
            }
        });
    }

    private void getCouponData() {
        if(!MooHelper.getInstance().checkInternet(this)) {
            Toast.makeText(this, getResources().getString(R.string.internet_error), Toast.LENGTH_SHORT).show();
            return;
        }

        ProgressDialog progress = new ProgressDialog(this);
        progress.setTitle(getString(R.string.loading));
        progress.setMessage(getString(R.string.please_wait));
        progress.setCancelable(false);
        progress.show();

        // Trimmed the same way as the emptiness check in the click listener.
        String couponCode = inputCoupon.getText().toString().trim();

        APIService apiService = RestAPIClient.getClient(getBaseContext()).create(APIService.class);
        Call call = apiService.getCouponDetail(Token.getInstance().getAccessToken(), MooHelper.getInstance().getISO3Country(getApplicationContext()), couponCode);

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                progress.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(response.body().toString());
                    // A "result" of "0" is treated as a rejection and its message is shown; any
                    // other body, even one with no "result" key, is parsed as a coupon.
                    if (jsonObject.has("result") && jsonObject.getString("result").equals("0")) {
                        //error
                        Toast.makeText(getApplicationContext(), jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                    } else {
                        Gson gson = new Gson();

                        couponItem = new CouponItem();
                        couponItem = gson.fromJson(jsonObject.toString(), CouponItem.class);
                        // The new coupon replaces any earlier one, so at most one coupon applies
                        // at a time.
                        inputCoupon.setText("");

                        showUseCouponDetail();
                    }
                } catch (final Exception e) {
                    // Any exception in the block, whether from JSON parsing, Gson or the summary
                    // redraw, ends in this generic toast.
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable e) {
                progress.dismiss();
            }
        });
    }

    private void initPackage() {
        // The spinner shows each PackageItem through its toString.
        ArrayAdapter<PackageItem> adapter = new ArrayAdapter<>(this, R.layout.support_simple_spinner_dropdown_item, packages);
        inputPackage.setAdapter(adapter);

        inputPackage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Setting an adapter makes the spinner report its first item as selected, so the
                // first package and its plans load without user action.
                selectPackage = (PackageItem)parent.getSelectedItem();
                plans = selectPackage.getPlans();
                initPlan();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void initPlan() {
        // A new plan adapter is built on every package change, and the plan section becomes
        // visible only once a package has been picked.
        ArrayAdapter<PackagePlanItem> adapter = new ArrayAdapter(this,  R.layout.support_simple_spinner_dropdown_item, plans);
        planContent.setVisibility(View.VISIBLE);
        inputPlan.setAdapter(adapter);

        inputPlan.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each plan change redraws the summary so an applied coupon is priced against the
                // new plan's price.
                selectPlan = (PackagePlanItem)parent.getSelectedItem();
                showUseCouponDetail();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void showUseCouponDetail() {
        if(couponItem == null) {
            groupCouponDetail.setVisibility(View.GONE);
            return;
        }

        groupCouponDetail.setVisibility(View.VISIBLE);
        Double discountValue = 0.0;
        // Example with price 50: a "percent" coupon of 10 gives 50 * (10 / 100) = 5.0, passed to
        // round with 2 decimal places; any other type takes the coupon value as a fixed amount.
        if(couponItem.getType().equals("percent")) {
            Double percentDiscount = selectPlan.getPrice() * (couponItem.getValue() / 100);
            discountValue = MooHelper.getInstance().round(percentDiscount, 2);
        } else {
            discountValue = couponItem.getValue();
        }

        Double finalAmount = selectPlan.getPrice() - discountValue;
        // Keeps the total from going negative: a fixed coupon of 60 on a price of 50 gives -10,
        // shown as 0.
        if(finalAmount < 0.0) {
            finalAmount = 0.0;
        }

        textPackageDetail.setText(selectPackage.getTitle() + " " + getResources().getString(R.string.business) + " - " + selectPlan.getTitle());
        textPackageValue.setText(MooHelper.getInstance().formatMonney(String.valueOf(selectPlan.getPrice())));
        textDiscountValue.setText(MooHelper.getInstance().formatMonney(String.valueOf(discountValue)));
        textFinalValue.setText(MooHelper.getInstance().formatMonney(String.valueOf(finalAmount)));
    }
}
