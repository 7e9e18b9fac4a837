package com.welleno.view.customer;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.welleno.R;
import com.welleno.data.Customers;
import com.welleno.db.DbHelper;
import com.welleno.helper.MooHelper;
import com.welleno.model.Customer;
import com.welleno.view.helper.FormActivity;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Creates a customer, or with EXTRA_CUSTOMER_ID edits or deletes one, on the server and in the
 * local customer table.
 */
public class CreateCustomerActivity extends FormActivity {

    public static final String EXTRA_CUSTOMER_ID = "customer_id";

    private Integer customerId = null;
    private EditText eFirstName, eLastName, ePhone, eEmail, eAddress;
    /**
     * The loaded form; saving sends it back with the edited fields, so the ones this screen does
     * not show keep their values.
     */
    private JSONObject form = new JSONObject();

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
        withToken(token -> api().getCreateCustomer(token, MooHelper.getInstance().getISO3Country(this),
                customerId.toString(), MooHelper.getInstance().getSelectStoreId(this)).enqueue(new Answer(true) {
                    @Override
                    protected void done(JSONObject body) {
                        form = body;
                        eFirstName.setText(form.optString("first_name"));
                        eLastName.setText(form.optString("last_name"));
                        ePhone.setText(form.optString("phone"));
                        eEmail.setText(form.optString("email"));
                        eAddress.setText(form.optString("address"));
                    }
                }));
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
        withToken(token -> api().saveCustomer(token, MooHelper.getInstance().getISO3Country(this), customer.toString(),
                MooHelper.getInstance().getSelectStoreId(this)).enqueue(new Answer(true) {
            @Override
            protected void done(JSONObject body) throws Exception {
                Customer saved = new Customer(body);
                HashMap<Integer, Customer> customers = new HashMap<>();
                customers.put(saved.getId(), saved);
                DbHelper.getInstance(getApplicationContext()).updateCustomers(customers);
                changed();
            }
        }));
    }

    private void delete() {
        showProgress(R.string.saving);
        withToken(token -> api().deleteCustomer(token, MooHelper.getInstance().getISO3Country(this),
                customerId.toString()).enqueue(new Answer(true) {
            @Override
            protected void done(JSONObject body) {
                DbHelper.getInstance(getApplicationContext()).deleteCustomer(customerId.toString());
                changed();
            }
        }));
    }

    /** Tells the customer lists and closes the screen. */
    private void changed() {
        Customers.getInstance().getOnChange().onNext("");
        finish();
    }
}
