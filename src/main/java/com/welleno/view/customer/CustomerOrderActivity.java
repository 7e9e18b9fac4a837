/*
 * Shows one customer's credit orders from the local database as a paged list, with a search box
 * that waits for typing to pause before searching. Pages come through getOrder, which is reached
 * by three paths: the order-change subscription, the delayed search timer, and the scroll listener
 * when the last row is fully visible. These paths share page, isLoading and stopLoad. Reloads
 * reset page to 1 and clear the adapter, each non-empty page advances page, and an empty page sets
 * stopLoad. onCreate subscribes first and then emits on the shared subject, and that emission
 * triggers the first load.
 */
package com.welleno.view.customer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.welleno.R;
import com.welleno.db.DbHelper;
import com.welleno.helper.Contain;
import com.welleno.helper.MooHelper;
import com.welleno.model.OrderItem;
import com.welleno.view.BaseActivity;
import com.welleno.view.home.adapter.OrderAdapter;
import com.welleno.view.order.OrderDetailActivity;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class CustomerOrderActivity extends BaseActivity {

    /**
     * Intent extra key for the customer whose orders are listed; when it is absent, customerId
     * stays 0.
     */
    public static String EXTRA_CUSTOMER_ID = "customer_id";
    private RecyclerView rOrders;
    private OrderAdapter oOrderAdapter;
    private DbHelper orderReaderDbHelper;
    private EditText eSearch;
    private View vClearText;
    /**
     * Passed to every database query as the customer filter.
     */
    private Integer customerId = 0;
    /**
     * Kept so destroySubscribe can dispose the subscription to the shared order-change subject.
     */
    private Disposable subscribeItems = null;
    /**
     * Replaced on every text change. Cancelling the old timer first means only the search for the
     * latest text runs.
     */
    private Timer timer = new Timer();
    /**
     * Example: typing "a" then "b" quickly cancels the "a" search, and "ab" is searched 1000 ms
     * after the last key.
     */
    private final long DELAY = 1000; // milliseconds
    
    
    /**
     * page is the next page to request, starting at 1. isLoading blocks a second scroll-triggered
     * load while one is pending. stopLoad ends paging after an empty page until a new search or a
     * reload resets it.
     */
    private Integer page = 1;
    private Boolean isLoading = false;
    private Boolean stopLoad = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_order);
        Toolbar toolbar =  findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        getSupportActionBar().setTitle(R.string.customer_order);

        if(getIntent().hasExtra(EXTRA_CUSTOMER_ID)){
            customerId = getIntent().getExtras().getInt(EXTRA_CUSTOMER_ID, 0);
        }

        rOrders = findViewById(R.id.orders);
        oOrderAdapter = new OrderAdapter(this, new ArrayList<>());
        rOrders.setAdapter(oOrderAdapter);
        rOrders.setLayoutManager(new LinearLayoutManager(this));
        // Loads the next page with the current search text when the last row becomes fully
        // visible. Example: with 3 rows, reaching position 2 (count - 1) triggers a load. With an
        // empty adapter both sides are -1, so a scroll callback there also counts as reaching the
        // end.
        rOrders.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

                // Checked before isLoading, so once an empty page has been seen no further query
                // runs until a search or reload resets the flag.
                if(stopLoad){
                    return;
                }

                if(!isLoading) {
                    if (layoutManager != null && layoutManager.findLastCompletelyVisibleItemPosition() == oOrderAdapter.getItemCount() - 1) {
                        // Set before the call so that repeated onScrolled callbacks during the
                        // same scroll cannot request the same page twice.
                        isLoading = true;
                        getOrder(eSearch.getText().toString());
                    }
                }
            }
        });

        // Only rows with an empty title open the detail screen. The whole item travels as a Gson
        // JSON string under Contain.ORDER_ITEM_VIEW; rows with a title do nothing on click.
        oOrderAdapter.setOnItemClickListener(new OrderAdapter.ClickListener() {
            @Override
            public void onItemClick(OrderItem item, int position, View v) {
                if(item.getTitle().isEmpty()) {
                    Gson gson = new Gson();
                    Intent intent = new Intent(getApplicationContext(), OrderDetailActivity.class);
                    intent.putExtra(Contain.ORDER_ITEM_VIEW, gson.toJson(item));
                    startActivity(intent);
                }
            }
        });

        eSearch = findViewById(R.id.search);
        eSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // user is typing: cancel the pending search (if existing)
                if (timer != null) {
                    timer.cancel();
                }
            }

            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
                // search once typing has paused for DELAY
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Timer tasks run on the timer's own thread, so the reset and load are
                        // moved to the main thread, where the adapter is changed.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A new search starts from page 1 on an empty list, so results
                                // replace the earlier ones instead of being appended.
                                page = 1;
                                isLoading = false;
                                stopLoad = false;
                                oOrderAdapter.clear();
                                getOrder(s.toString());
                            }
                        });
                    }
                }, DELAY);
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        // Keeps the clear button visible only while the search box has focus.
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

        vClearText = findViewById(R.id.clear_text);
        vClearText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Emptying the text goes through the text watcher, so a search for "" runs after
                // DELAY. Clearing focus hides this button, and the keyboard is then closed.
                eSearch.setText("");
                eSearch.clearFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        });

        orderReaderDbHelper = DbHelper.getInstance(this);

        // Blocks scroll-triggered loads until the first load has run; getOrder clears the flag
        // only when that load returns rows.
        isLoading = true;

        initSubscribe();

        // The subscriber above reacts to this emission by loading page 1 with an empty query.
        MooHelper.getInstance().getOrderChange().onNext("");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including home, closes the screen.
        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Reads page number `page` for the query and customer. Rows are appended, isLoading is cleared
     * and page advances, e.g. from 1 to 2 for the next scroll. An empty result sets stopLoad and
     * leaves isLoading unchanged, which ends paging until a reset. The query runs on the caller's
     * thread.
     */
    public void getOrder(String query) {
        ArrayList<OrderItem> orders = orderReaderDbHelper.getCustomerCreditOrder(page, query, customerId);
        if(orders.size() > 0) {
            oOrderAdapter.add(orders);
            isLoading = false;
            page = page +1;
            return;
        }
        stopLoad = true;
    }
    
    /**
     * Each emission is handled on the main thread. The emitted string is ignored: the list is
     * cleared and reloaded from page 1 with an empty query, not with the current search text.
     */
    public void initSubscribe() {
        subscribeItems = MooHelper.getInstance().getOrderChange().subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) {
                        oOrderAdapter.clear();
                        page = 1;
                        stopLoad = false;
                        getOrder("");
                    }
                });
    }

    public void destroySubscribe() {
        if(subscribeItems != null){
            // Nulling the field makes a second call do nothing.
            subscribeItems.dispose();
            subscribeItems = null;
        }
    }

    @Override
    protected void onDestroy() {
        // The order-change subject outlives this screen, so its reloads stop here.
        destroySubscribe();
        super.onDestroy();
    }
}
