/*
 * Shows a searchable, paged list of customers fetched from the server and opens a detail screen
 * for the customer tapped. Typing restarts a one-second timer, and when it fires with non-empty
 * text the paging state is reset and getCustomer loads page 1. Scrolling until the last row is
 * fully visible calls getCustomer for the next page. That call is guarded by isLoading and
 * stopLoad, which getCustomer's callbacks clear or set. A non-empty Cart change message closes the
 * screen, and any Customers change reloads page 1 with no filter.
 */
package com.welleno.view.cart;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.welleno.R;
import com.welleno.data.Cart;
import com.welleno.data.Customers;
import com.welleno.data.Token;
import com.welleno.db.DbHelper;
import com.welleno.helper.MooHelper;
import com.welleno.model.Customer;
import com.welleno.services.APIService;
import com.welleno.services.RestAPIClient;
import com.welleno.view.BaseActivity;
import com.welleno.view.cart.adapter.CustomerAdapter;
import com.welleno.view.customer.CreateCustomerActivity;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CustomerActivity extends BaseActivity {
    private View vClearText;
    private View vNoResult;
    private RecyclerView rCustomers;
    private EditText eSearch;
    /**
     * Holds the most recent debounce timer, so that beforeTextChanged and onDestroy can cancel
     * whichever one is pending.
     */
    private Timer timer = new Timer();
    /**
     * Quiet period in milliseconds that must pass after the last keystroke before a typed search
     * is sent.
     */
    private final long DELAY = 1000L;
    private CustomerAdapter cCustomerAdapter;

    /**
     * Set when a scroll starts a request. Cleared when a non-empty page arrives or the request
     * fails, so scrolling cannot start a second request while one is pending.
     */
    boolean isLoading = false;
    /**
     * Next page number to request; getCustomer advances it only after a non-empty answer, and
     * every fresh search resets it to 1.
     */
    private Integer page = 1;
    /**
     * Set once the server returns an empty page, so scrolling stops asking for more until a new
     * search resets it.
     */
    private Boolean stopLoad = false;

    /**
     * Both subscriptions are kept so onDestroy can dispose them; otherwise the singletons' streams
     * would keep calling into this finished activity.
     */
    private Disposable subscribeCart = null;
    private Disposable subscribeItems = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer);
        findViewById(R.id.btnAdd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), CreateCustomerActivity.class);
                startActivity(intent);
            }
        });
        // Loads the unfiltered first page. Its answer comes back through the main thread after the
        // token check and network call, so by then onCreate has already created the adapter below.
        getCustomer("");

        findViewById(R.id.button_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        rCustomers = findViewById(R.id.customers);
        cCustomerAdapter = new CustomerAdapter(this, new ArrayList<Customer>());
        cCustomerAdapter.setAllowButtonOrder(false);
        rCustomers.setAdapter(cCustomerAdapter);
        rCustomers.setLayoutManager(new LinearLayoutManager(this));
        cCustomerAdapter.setOnItemClickListener(new CustomerAdapter.ClickListener() {
            @Override
            public void onCustomerClick(Customer customer, int position, View v) {
                Intent intent = new Intent(CustomerActivity.this, CustomerSelectActivity.class);
                // CustomerSelectActivity treats a missing or zero id as "show the cart's
                // customer", so only real ids are passed here.
                intent.putExtra("customer_id", customer.getId());
                startActivity(intent);
            }
        });

        vClearText  = findViewById(R.id.clear_text);
        vNoResult   = findViewById(R.id.no_result);

        eSearch = findViewById(R.id.search);
        eSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
                // user is typing: reset already started timer (if existing)
                if (timer != null) {
                    // A cancelled java.util.Timer cannot schedule again, which is why
                    // onTextChanged always builds a new one.
                    timer.cancel();
                }
            }

            @Override
            public void onTextChanged(final CharSequence s, int start,
                                      int before, int count) {
                // Each keystroke cancels the previous timer and starts a new one, so only the last
                // edit fires. For example, typing "ab" half a second apart cancels the timer for
                // "a", and "ab" is searched one second after "b".
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // user didn't type for DELAY milliseconds; update UI
                        // timer thread differs from ui thread, so we need to execute in runOnUiThread
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // Clearing the text only hides the no-result view and does not
                                // reload the list; the clear button does its own reload.
                                if(s.toString().isEmpty()){
                                    vNoResult.setVisibility(View.GONE);
                                }
                                else{
                                    // Resets paging so the new search starts again from page 1,
                                    // and that first answer is passed to the adapter as page 1.
                                    page = 1;
                                    isLoading = false;
                                    stopLoad = false;
                                    getCustomer(s.toString());
                                }
                            }
                        });
                    }
                }, DELAY);
            }
        });
        // The clear-text button is shown only while the search box has focus.
        eSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    vClearText.setVisibility(View.VISIBLE);
                } else {
                    vClearText.setVisibility(View.GONE);
                }
            }
        });

        vClearText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting empty text also triggers the text watcher, which will only hide the
                // no-result view. The reload is done directly below with page reset to 1.
                eSearch.setText("");
                eSearch.clearFocus();
                cCustomerAdapter.clear();
                page = 1;
                stopLoad = false;

                getCustomer("");

                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        });
        rCustomers.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = ((LinearLayoutManager)recyclerView.getLayoutManager());
                // After an empty page, nothing more is requested until a search, the clear button
                // or a Customers change resets stopLoad.
                if(stopLoad){
                    return;
                }

                if (!isLoading) {
                    // Fires when the bottom row is fully visible. For example, with 20 rows,
                    // reaching index 19 requests the next page. With an empty list, both sides are
                    // -1, because RecyclerView reports NO_POSITION. isLoading is set immediately
                    // so repeated scroll events do not send duplicate requests.
                    if (layoutManager != null && layoutManager.findLastCompletelyVisibleItemPosition() == cCustomerAdapter.getItemCount()-1) {
                        getCustomer(eSearch.getText().toString());
                        isLoading = true;
                    }
                }
            }
        });

        // Any non-empty cart change message closes this screen; empty messages are ignored.
        subscribeCart = Cart.getInstance().getOnChange() .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String message) {
                        if(!message.isEmpty()){
                            finish();
                        }
                    }
                });

        // Any customer data change reloads page 1 without a filter, whatever text is in the search
        // box.
        subscribeItems = Customers.getInstance().getOnChange() .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String message) {
                        page = 1;
                        stopLoad = false;

                        getCustomer("");
                    }
                });
    }

    /**
     * Refreshes the token if needed, then requests the current page for search in the selected
     * store. page is read when this is called, and its answer is placed as that page.
     */
    public void getCustomer(String search){
        // This local copy is what the callbacks compare with 1 and advance from, even if the field
        // is reset while the request is pending.
        final int page = this.page;
        Token.getInstance().makeSureNotExpires(getApplicationContext()).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String message) throws Throwable {
                        // The request is built inside the token callback so it carries the access
                        // token after any refresh, plus the selected store id.
                        Call<JsonArray> callGetCustomers = RestAPIClient.getClient(getApplicationContext()).create(APIService.class).getCustomerList(Token.getInstance().getAccessToken(), search, page, MooHelper.getInstance().getSelectStoreId(getApplicationContext()));
                        callGetCustomers.enqueue(new Callback<JsonArray>() {
                            @Override
                            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                                try {
                                    // A missing body or a malformed item ends in the catch below,
                                    // leaving the list and page as they were; a scroll may retry.
                                    JSONArray jsCustomer = new JSONArray(response.body().toString());
                                    // A non-empty page shows the list, clears isLoading and is
                                    // appended; an empty one ends paging.
                                    if(jsCustomer.length() > 0){
                                        rCustomers.setVisibility(View.VISIBLE);
                                        vNoResult.setVisibility(View.GONE);
                                        isLoading = false;

                                        ArrayList<Customer> customers = new ArrayList<>();
                                        HashMap<Integer, Customer> customersHashMap = new HashMap<>();

                                        for (int i = 0; i < jsCustomer.length(); i++) {
                                            JSONObject jsonObject = jsCustomer.getJSONObject(i);
                                            Customer customer = new Customer(jsonObject);

                                            // The map is keyed by id, so a duplicate id keeps only
                                            // its last object for the database, while the list
                                            // keeps every row.
                                            customersHashMap.put(customer.getId(), customer);
                                            customers.add(customer);
                                        }

                                        // Caches the page locally; CustomerSelectActivity later
                                        // reads the tapped customer from this database by id.
                                        DbHelper.getInstance(getApplicationContext()).updateCustomers(customersHashMap);
                                        // The flag is true only for page 1. For example, a page-2
                                        // answer of 20 rows is passed with false and leaves page
                                        // at 3.
                                        cCustomerAdapter.add(customers, (page == 1 ? true : false));
                                        CustomerActivity.this.page = page + 1;
                                    }
                                    else{
                                        // An empty first page empties the list and shows the
                                        // no-result view; an empty later page keeps the rows
                                        // already shown.
                                        if (page == 1) {
                                            cCustomerAdapter.clear();

                                            rCustomers.setVisibility(View.GONE);
                                            vNoResult.setVisibility(View.VISIBLE);
                                        }
                                        stopLoad = true;
                                    }
                                } catch (Exception e) {
                                    isLoading = false;
                                }
                            }

                            @Override
                            public void onFailure(Call<JsonArray> call, Throwable t) {
                                // Network failure clears isLoading so the next scroll to the
                                // bottom retries the same page.
                                isLoading = false;
                            }
                        });
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // A failed token check also clears isLoading, since no request was sent.
                        isLoading = false;
                    }
                });
    }

    @Override
    protected void onDestroy() {
        if (subscribeCart != null) {
            subscribeCart.dispose();
            subscribeCart = null;
        }

        if (subscribeItems != null) {
            subscribeItems.dispose();
            subscribeItems = null;
        }

        // A search still waiting for its delay is dropped with the screen.
        timer.cancel();

        super.onDestroy();
    }
}
