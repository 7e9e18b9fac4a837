package com.welleno.view.customer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.JsonObject;
import com.welleno.R;
import com.welleno.data.Customers;
import com.welleno.data.Token;
import com.welleno.db.DbHelper;
import com.welleno.helper.MooHelper;
import com.welleno.model.Customer;
import com.welleno.services.APIService;
import com.welleno.services.RestAPIClient;
import com.welleno.view.BaseActivity;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.HashMap;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Creates a customer, or with EXTRA_CUSTOMER_ID edits or deletes one, on the server and in the
 * local customer table.
 */
public class CreateCustomerActivity extends BaseActivity {

    public static final String EXTRA_CUSTOMER_ID = "customer_id";

    private Integer customerId = null;
    private EditText eFirstName, eLastName, ePhone, eEmail, eAddress;
    /**
     * The loaded form; saving sends it back with the edited fields, so the ones this screen does
     * not show keep their values.
     */
    private JSONObject form = new JSONObject();
    private ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_customer);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (getIntent().hasExtra(EXTRA_CUSTOMER_ID)) {
            customerId = getIntent().getIntExtra(EXTRA_CUSTOMER_ID, 0);
        }
        getSupportActionBar().setTitle(customerId == null ? R.string.catalogue_new_customer : R.string.catalogue_edit_customer);

        eFirstName = findViewById(R.id.input_first_name);
        eLastName = findViewById(R.id.input_last_name);
        ePhone = findViewById(R.id.input_phone);
        eEmail = findViewById(R.id.input_email);
        eAddress = findViewById(R.id.input_address);
        findViewById(R.id.btnSave).setOnClickListener(v -> save());
        Button btnDelete = findViewById(R.id.btnDelete);
        btnDelete.setVisibility(customerId == null ? View.GONE : View.VISIBLE);
        btnDelete.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setMessage(R.string.catalogue_delete_confirm)
                .setPositiveButton(R.string.yes, (d, w) -> delete())
                .setNegativeButton(R.string.no, null)
                .show());

        if (customerId != null) {
            load();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void load() {
        showProgress(R.string.loading);
        Token.getInstance().makeSureNotExpires(this).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(s -> {
                    if (s.isEmpty()) return;
                    api().getCreateCustomer(Token.getInstance().getAccessToken(), MooHelper.getInstance().getISO3Country(this),
                            customerId.toString(), MooHelper.getInstance().getSelectStoreId(this))
                            .enqueue(new Callback<JsonObject>() {
                                @Override
                                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                    progress.dismiss();
                                    try {
                                        form = new JSONObject(response.body().toString());
                                        eFirstName.setText(form.optString("first_name"));
                                        eLastName.setText(form.optString("last_name"));
                                        ePhone.setText(form.optString("phone"));
                                        eEmail.setText(form.optString("email"));
                                        eAddress.setText(form.optString("address"));
                                    } catch (Exception e) {
                                        showError(response);
                                    }
                                }

                                @Override
                                public void onFailure(Call<JsonObject> call, Throwable t) {
                                    progress.dismiss();
                                    toast(getString(R.string.something_went_wrong));
                                }
                            });
                });
    }

    private void save() {
        String firstName = eFirstName.getText().toString().trim();
        if (firstName.isEmpty()) {
            eFirstName.setError(getString(R.string.catalogue_name_required));
            return;
        }
        JSONObject customer;
        try {
            customer = new JSONObject(form.toString());
            customer.remove("countries");
            customer.put("id", customerId);
            customer.put("first_name", firstName);
            customer.put("last_name", eLastName.getText().toString().trim());
            customer.put("phone", ePhone.getText().toString().trim());
            customer.put("email", eEmail.getText().toString().trim());
            customer.put("address", eAddress.getText().toString().trim());
        } catch (Exception e) {
            return;
        }
        showProgress(R.string.saving);
        Token.getInstance().makeSureNotExpires(this).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(s -> {
                    if (s.isEmpty()) return;
                    api().saveCustomer(Token.getInstance().getAccessToken(), MooHelper.getInstance().getISO3Country(this),
                            customer.toString(), MooHelper.getInstance().getSelectStoreId(this)).enqueue(new Done() {
                        @Override
                        void done(JSONObject body) throws Exception {
                            Customer saved = new Customer(body);
                            HashMap<Integer, Customer> customers = new HashMap<>();
                            customers.put(saved.getId(), saved);
                            DbHelper.getInstance(getApplicationContext()).updateCustomers(customers);
                        }
                    });
                });
    }

    private void delete() {
        showProgress(R.string.saving);
        Token.getInstance().makeSureNotExpires(this).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(s -> {
                    if (s.isEmpty()) return;
                    api().deleteCustomer(Token.getInstance().getAccessToken(), MooHelper.getInstance().getISO3Country(this),
                            customerId.toString()).enqueue(new Done() {
                        @Override
                        void done(JSONObject body) {
                            DbHelper.getInstance(getApplicationContext()).deleteCustomer(customerId.toString());
                        }
                    });
                });
    }

    /**
     * On a successful answer writes the local table, tells the customer lists and closes the
     * screen; otherwise shows the server's message.
     */
    private abstract class Done implements Callback<JsonObject> {
        abstract void done(JSONObject body) throws Exception;

        @Override
        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
            progress.dismiss();
            try {
                done(new JSONObject(response.body().toString()));
                Customers.getInstance().getOnChange().onNext("");
                finish();
            } catch (Exception e) {
                showError(response);
            }
        }

        @Override
        public void onFailure(Call<JsonObject> call, Throwable t) {
            progress.dismiss();
            toast(getString(R.string.something_went_wrong));
        }
    }

    private APIService api() {
        return RestAPIClient.getClient(getApplicationContext()).create(APIService.class);
    }

    private void showProgress(int title) {
        progress = new ProgressDialog(this);
        progress.setTitle(getString(title));
        progress.setMessage(getString(R.string.please_wait));
        progress.setCancelable(false);
        progress.show();
    }

    private void showError(Response<JsonObject> response) {
        String message = getString(R.string.something_went_wrong);
        try {
            message = new JSONObject(response.errorBody().string()).getString("message");
        } catch (Exception e) {
        }
        toast(message);
    }

    private void toast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }
}
