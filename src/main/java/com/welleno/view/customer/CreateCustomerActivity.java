/*
 * Customer form built on FormActivity: initForm decides from EXTRA_CUSTOMER_ID whether this is a
 * new customer or an edit, and only an edit loads the record. Loading keeps the whole server form.
 * Saving sends a copy of that form with the five shown fields overwritten, so it round-trips
 * fields this screen does not show. Every call waits for withToken and shows a progress dialog
 * that JsonAnswer closes. Results go into the local customer table, and Customers' change stream
 * is told before the screen closes.
 */
package com.welleno.view.customer;

import android.os.Bundle;
import android.widget.EditText;

import com.welleno.R;
import com.welleno.data.Customers;
import com.welleno.data.Token;
import com.welleno.db.DbHelper;
import com.welleno.helper.MooHelper;
import com.welleno.model.Customer;
import com.welleno.view.JsonAnswer;
import com.welleno.view.helper.FormActivity;

import io.reactivex.rxjava3.functions.Consumer;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Creates a customer, or with EXTRA_CUSTOMER_ID edits or deletes one, on the server and in the
 * local customer table.
 */
public class CreateCustomerActivity extends FormActivity {

    public static final String EXTRA_CUSTOMER_ID = "customer_id";

    /**
     * Null for a new customer. It is set once in onCreate and used by load, save and delete.
     */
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
        customerId = initForm(R.layout.activity_create_customer, EXTRA_CUSTOMER_ID, R.string.catalogue_new_customer, R.string.catalogue_edit_customer);

        eFirstName = findViewById(R.id.input_first_name);
        eLastName = findViewById(R.id.input_last_name);
        ePhone = findViewById(R.id.input_phone);
        eEmail = findViewById(R.id.input_email);
        eAddress = findViewById(R.id.input_address);

        if (customerId != null) {
            load();
        }
    }

    private void load() {
        showProgress(R.string.loading);
        withToken(new Consumer<String>() {
            @Override
            public void accept(String s) throws Throwable {
                // The selected store's id goes with the load and with the save, so both name the
                // same store.
                api().getCreateCustomer(Token.getInstance().getAccessToken(), MooHelper.getInstance().getISO3Country(getApplicationContext()),
                        customerId.toString(), MooHelper.getInstance().getSelectStoreId(getApplicationContext())).enqueue(new JsonAnswer(getApplicationContext(), progress, false) {
                            @Override
                            protected void onAnswer(JSONObject body) {
                                // The whole answer is kept, not just the five shown fields, so
                                // save can send back the rest unchanged.
                                form = body;
                                // optString gives an empty string for a missing key, so absent
                                // fields show empty instead of throwing.
                                eFirstName.setText(form.optString("first_name"));
                                eLastName.setText(form.optString("last_name"));
                                ePhone.setText(form.optString("phone"));
                                eEmail.setText(form.optString("email"));
                                eAddress.setText(form.optString("address"));
                            }
                        });
            }
        });
    }

    @Override
    protected void save() {
        String firstName = eFirstName.getText().toString().trim();
        // Only the first name is required; the other fields may be saved empty.
        if (firstName.isEmpty()) {
            eFirstName.setError(getString(R.string.catalogue_name_required));
            return;
        }
        JSONObject customer;
        try {
            // Copying through a string leaves form itself untouched, so a refused save can be
            // retried from the loaded values.
            customer = new JSONObject(form.toString());
            // The "countries" entry of the loaded form is left out of what is sent.
            customer.remove("countries");
            // A null id removes the key under org.json's put, so a new customer is sent without an
            // id.
            customer.put("id", customerId);
            customer.put("first_name", firstName);
            customer.put("last_name", eLastName.getText().toString().trim());
            customer.put("phone", ePhone.getText().toString().trim());
            customer.put("email", eEmail.getText().toString().trim());
            customer.put("address", eAddress.getText().toString().trim());
        } catch (Exception e) {
            // A failure while building the JSON stops the save without a message or a call.
            return;
        }
        showProgress(R.string.saving);
        withToken(new Consumer<String>() {
            @Override
            public void accept(String s) throws Throwable {
                api().saveCustomer(Token.getInstance().getAccessToken(), MooHelper.getInstance().getISO3Country(getApplicationContext()), customer.toString(),
                        MooHelper.getInstance().getSelectStoreId(getApplicationContext())).enqueue(new JsonAnswer(getApplicationContext(), progress, false) {
                    @Override
                    protected void onAnswer(JSONObject body) throws Exception {
                        // The server's answer is stored rather than the form, so the local row
                        // carries the id the server returned.
                        Customer saved = new Customer(body);
                        HashMap<Integer, Customer> customers = new HashMap<>();
                        customers.put(saved.getId(), saved);
                        DbHelper.getInstance(getApplicationContext()).updateCustomers(customers);
                        changed();
                    }
                });
            }
        });
    }

    @Override
    protected void delete() {
        showProgress(R.string.saving);
        withToken(new Consumer<String>() {
            @Override
            public void accept(String s) throws Throwable {
                api().deleteCustomer(Token.getInstance().getAccessToken(), MooHelper.getInstance().getISO3Country(getApplicationContext()),
                        customerId.toString()).enqueue(new JsonAnswer(getApplicationContext(), progress, false) {
                    @Override
                    protected void onAnswer(JSONObject body) {
                        // The local row is removed only after the server accepts the delete; a
                        // refusal keeps it and shows the message.
                        DbHelper.getInstance(getApplicationContext()).deleteCustomer(customerId.toString());
                        changed();
                    }
                });
            }
        });
    }

    /** Tells the customer lists and closes the screen. */
    private void changed() {
        // The empty string carries no data; the emission itself is the signal.
        Customers.getInstance().getOnChange().onNext("");
        finish();
    }
}
