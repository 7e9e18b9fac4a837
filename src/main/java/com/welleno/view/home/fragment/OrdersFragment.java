/*
 * Shows the store's orders in a scrolling list read page by page from the local database, with a
 * debounced text search and a spinner that chooses the order source. getData refreshes the access
 * token, fetches the order list from the server and stores it in the database, then signals the
 * order change stream. The subscription made in initSubscribe answers that signal by rebuilding
 * the list from page 1 through getOrder. The page, isLoading and stopLoad fields are shared by the
 * scroll listener, the search, the spinner and the reload handler. The subscription and any
 * pending search timer are cancelled when the view is destroyed.
 */
package com.welleno.view.home.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.welleno.R;
import com.welleno.data.Token;
import com.welleno.db.DbHelper;
import com.welleno.helper.Contain;
import com.welleno.helper.MooHelper;
import com.welleno.model.OrderItem;
import com.welleno.services.APIService;
import com.welleno.services.RestAPIClient;
import com.welleno.view.home.adapter.OrderAdapter;
import com.welleno.view.order.OrderDetailActivity;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OrdersFragment extends Fragment {
    private Disposable subscribeItems = null;
    private RecyclerView rOrders;
    private OrderAdapter oOrderAdapter;
    private ArrayAdapter filterAdapter;
    private Spinner spinnerFilter;
    private EditText eSearch;
    private Context mContext;
    private DbHelper orderReaderDbHelper;
    /**
     * Replaced on each keystroke; cancelling the old timer drops its pending search.
     */
    private Timer timer = new Timer();
    /**
     * Debounce delay in milliseconds: a search runs one second after the last text change.
     */
    private final long DELAY = 1000;
    private Integer page = 1;
    private Boolean isLoading = false;
    private Boolean stopLoad = false;
    /**
     * 0 for the first spinner entry and 1 for the second; getOrder turns it into its query flag.
     */
    private Integer selectFilter = 0;

    private View vClearText; // for clear text

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_orders, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        spinnerFilter = view.findViewById(R.id.spinnerFilter);
        rOrders = view.findViewById(R.id.orders);
        oOrderAdapter = new OrderAdapter(view.getContext(), new ArrayList<>());
        rOrders.setAdapter(oOrderAdapter);
        rOrders.setLayoutManager(new LinearLayoutManager(view.getContext()));
        rOrders.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // After an empty page, no more scroll loads happen until a reset.
                if (stopLoad) {
                    return;
                }
                if (!isLoading) {
                    // Fires when the last row is fully visible (row 9 of 10, for example) and
                    // reads the next page for the current search text.
                    if (linearLayoutManager != null && linearLayoutManager.findLastCompletelyVisibleItemPosition() == oOrderAdapter.getItemCount() - 1) {
                        isLoading = true;
                        getOrder(eSearch.getText().toString());
                    }
                }
            }
        });
        oOrderAdapter.setOnItemClickListener(new OrderAdapter.ClickListener() {
            @Override
            public void onItemClick(OrderItem item, int position, View v) {
                // Only orders with an empty title open the detail screen; the whole item is handed
                // over as JSON under Contain.ORDER_ITEM_VIEW.
                if (item.getTitle().isEmpty()) {
                    Gson gson = new Gson();
                    Intent goToOrderDetail = new Intent(getContext(), OrderDetailActivity.class);
                    goToOrderDetail.putExtra(Contain.ORDER_ITEM_VIEW, gson.toJson(item));
                    startActivity(goToOrderDetail);
                }
            }
        });
        eSearch = view.findViewById(R.id.search);
        eSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // user is typing: reset already started timer (if existing)
                if (timer != null) {
                    timer.cancel();
                }
            }

            @Override
            public void onTextChanged(final CharSequence s, int i, int i1, int i2) {
                // user typed: start the timer
                timer = new Timer();
                // The task runs on the Timer's own thread, so the list work is sent to the UI
                // thread. Typing a then b within a second cancels the first task, and one search
                // runs a second after b.
                timer.schedule(
                        new TimerTask() {
                            @Override
                            public void run() {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Resets paging and empties the list, because getOrder
                                        // only appends.
                                        page = 1;
                                        isLoading = false;
                                        stopLoad = false;
                                        oOrderAdapter.clear();
                                        getOrder(s.toString());
                                    }
                                });
                            }
                        },
                        DELAY);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        eSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // The clear button is shown only while the field has focus.
                    vClearText.setVisibility(View.VISIBLE);
                } else {
                    vClearText.setVisibility(View.GONE);
                }
            }
        });

        vClearText = view.findViewById(R.id.clear_text);
        vClearText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text fires the watcher above, so the list is reloaded without a
                // search term after the delay.
                eSearch.setText("");
                // Dropping focus also hides the clear button through the focus listener.
                eSearch.clearFocus();
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard using the clicked view's window token.
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        });

        orderReaderDbHelper = DbHelper.getInstance(getContext());
        // Blocks scroll loading until getOrder adds the first page after the server refresh.
        isLoading = true;
        // Setting the spinner adapter also leads to onItemSelected for the first entry, which
        // calls getData as well.
        initFilter();
        getData();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        destroySubscribe();
        // A search still waiting for its delay would run after the fragment is detached.
        timer.cancel();
    }

    private void initFilter() {
        filterAdapter = new ArrayAdapter(getContext(), R.layout.support_simple_spinner_dropdown_item, new ArrayList<>());
        // The entry order sets selectFilter: 0 for the first entry, 1 for the second.
        filterAdapter.add(getResources().getString(R.string.filter_order_epos));
        filterAdapter.add(getResources().getString(R.string.filter_order_web));

        spinnerFilter.setAdapter(filterAdapter);
        spinnerFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                selectFilter = i;
                // Each change refetches from the server, and the reload that follows uses the new
                // filter.
                isLoading = true;
                getData();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    public void getData() {
        // Without a connection only a toast is shown and no subscription is made, so the list is
        // not reloaded.
        if (!MooHelper.getInstance().checkInternet(mContext)) {
            Toast.makeText(mContext, getResources().getString(R.string.internet_error), Toast.LENGTH_SHORT).show();
            return;
        } else {
            ProgressDialog progress = new ProgressDialog(mContext);
            progress.setTitle(mContext.getString(R.string.loading));
            progress.setMessage(mContext.getString(R.string.please_wait));
            // The user cannot cancel the dialog; each of the three completion paths below
            // dismisses it.
            progress.setCancelable(false);
            progress.show();
            // The token is refreshed first when needed, and the request uses the access token read
            // after that.
            Token.getInstance().makeSureNotExpires(mContext)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<String>() {
                        @Override
                        public void accept(@io.reactivex.rxjava3.annotations.NonNull String s) throws Throwable {
                            APIService apiService = RestAPIClient.getClient(mContext).create(APIService.class);
                            // Retrofit's enqueue runs the call off the main thread and, on
                            // Android, delivers the callbacks on the main thread.
                            apiService.getOrderList(Token.getInstance().getAccessToken(), MooHelper.getInstance().getDeviceKey(), MooHelper.getInstance().getSelectStoreId(mContext)).enqueue(new Callback<JsonArray>() {
                                @Override
                                public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                                    // The reload subscription is set up before the change signal
                                    // below is sent.
                                    initSubscribe();
                                    try {
                                        // A missing body throws here and, like any parse error, is
                                        // caught, leaving the database as it was.
                                        JSONArray data = new JSONArray(response.body().toString());
                                        Gson gson = new Gson();
                                        if (data.length() > 0) {
                                            // Keyed by order id, so a repeated id in the response
                                            // keeps its last entry.
                                            HashMap<String, OrderItem> lstOrders = new HashMap<>();
                                            for (int i = 0; i < data.length(); i++) {
                                                OrderItem orderItem = gson.fromJson(data.getJSONObject(i).toString(), OrderItem.class);
                                                lstOrders.put(orderItem.getId(), orderItem);
                                            }
                                            // Only a non-empty response writes to the database; an
                                            // empty array still triggers the reload below.
                                            DbHelper.getInstance(mContext).updateOrders(lstOrders);
                                        }
                                    } catch (Exception ignored) {
                                    }

                                    // The empty string is only a signal; subscribers rebuild the
                                    // list from the database.
                                    MooHelper.getInstance().getOrderChange().onNext("");
                                    progress.dismiss();
                                }

                                @Override
                                public void onFailure(Call<JsonArray> call, Throwable t) {
                                    // A failed request still reloads whatever the database already
                                    // holds.
                                    initSubscribe();
                                    MooHelper.getInstance().getOrderChange().onNext("");
                                    progress.dismiss();
                                }
                            });
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            // As when the request fails.
                            initSubscribe();
                            MooHelper.getInstance().getOrderChange().onNext("");
                            progress.dismiss();
                        }
                    });
        }
    }

    public void getOrder(String search) {
        // The query reads the search field's current text, trimmed. Filter 0 is sent as 1 and
        // filter 1 as 0, and the third argument is always true.
        ArrayList<OrderItem> items = orderReaderDbHelper.getOrder(page, eSearch.getText().toString().trim(), true, (selectFilter == 0 ? 1 : 0));

        if (items.size() > 0) {
            oOrderAdapter.add(items);
            // isLoading is cleared only after rows arrive, so an empty read started by the scroll
            // listener leaves it set while stopLoad ends loading.
            isLoading = false;
            // For example, page 1 with rows moves page to 2 for the next scroll.
            page++;
        } else {
            stopLoad = true;
        }
    }

    public void initSubscribe() {
        // drop any earlier subscription so only one stays active; none once the view is gone
        destroySubscribe();
        // Without a view there is no list to refresh, so no subscription is made.
        if (getView() == null) return;
        subscribeItems = MooHelper.getInstance().getOrderChange()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(@io.reactivex.rxjava3.annotations.NonNull String s) throws Throwable {
                        // Rebuild from page 1, because getOrder appends, and page on again.
                        oOrderAdapter.clear();
                        // isLoading is not reset here; getOrder clears it when rows come back.
                        page = 1;
                        stopLoad = false;
                        getOrder("");
                    }
                });
    }

    public void destroySubscribe() {
        if (subscribeItems != null) {
            // Nulling the field after dispose makes repeated calls do nothing, including the one
            // at the start of initSubscribe.
            subscribeItems.dispose();
            subscribeItems = null;
        }
    }
}
