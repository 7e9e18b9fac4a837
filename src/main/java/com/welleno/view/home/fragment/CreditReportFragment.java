/*
 * Lists orders from the local database in pages, with a search box and a hidden two-entry filter.
 * On view creation, getData refreshes the token, fetches the store's orders from the server,
 * writes them to the database and sends an order-change signal. initSubscribe is set up once that
 * request ends, and it answers each signal by clearing the list and reading page 1 again.
 * Scrolling to the last fully visible row reads the next page through getOrder. That read is
 * guarded by isLoading and stopLoad, which together with page form the shared paging state. Search
 * text waits on a Timer and then restarts paging from page 1.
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
import androidx.annotation.Nullable;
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

public class CreditReportFragment extends Fragment {
    private Context mContext;
    /**
     * Subscription to the order-change signal; initSubscribe replaces it and onDestroyView
     * disposes it.
     */
    private Disposable subscribeItems = null;
    private DbHelper orderReaderDbHelper;
    private RecyclerView rOrders;
    private OrderAdapter oOrderAdapter;
    /**
     * Starts as a live Timer so onDestroyView can cancel it even if nothing was typed; each
     * keystroke cancels it and makes a new one.
     */
    private Timer timer = new Timer();
    /**
     * Typing "ab" quickly schedules a search for "a", cancels it on "b", and searches once, one
     * second after "b".
     */
    private final long DELAY = 1000; // milliseconds

    /**
     * Next database page to read; starts at 1 and goes up by one after each non-empty page.
     */
    private Integer page = 1;
    /**
     * True while a page read is pending or before the first load, so the scroll listener does not
     * ask twice.
     */
    private Boolean isLoading = false;
    private Boolean stopLoad = false;
    private EditText eSearch;
    private View vClearText;
    private Spinner spinnerFilter;
    private ArrayAdapter filterAdapter;
    /**
     * Spinner position; getOrder passes 1 to the database for position 0 and 0 for any other
     * position.
     */
    private Integer selectFilter = 0;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_orders, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        spinnerFilter = view.findViewById(R.id.spinnerFilter);
        rOrders = view.findViewById(R.id.orders);
        // The adapter starts empty; rows are added only by getOrder.
        oOrderAdapter = new OrderAdapter(view.getContext(), new ArrayList<OrderItem>());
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

                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // stopLoad is set when a page comes back empty, and it stays set until the search
                // text changes or the list is rebuilt. Until then, scrolling asks for nothing more.
                if (stopLoad) return;

                // With 20 rows this fires when position 19 is fully visible. On an empty list both
                // sides are -1 (RecyclerView.NO_POSITION), so a scroll callback then also asks for
                // a page.
                if (!isLoading && layoutManager != null
                        && layoutManager.findLastCompletelyVisibleItemPosition() == oOrderAdapter.getItemCount() - 1) {
                    isLoading = true;
                    // Uses the search box's current text, so later pages keep the same keyword as
                    // page 1.
                    getOrder(eSearch.getText().toString());
                }
            }
        });
        oOrderAdapter.setOnItemClickListener(new OrderAdapter.ClickListener() {
            @Override
            public void onItemClick(OrderItem order, int pos, View v) {
                // Only orders with an empty title open the detail screen; taps on other rows do
                // nothing.
                if (order.getTitle().isEmpty()) {
                    Gson gson = new Gson();
                    Intent intent = new Intent(getContext(), OrderDetailActivity.class);
                    // The whole order is passed as Gson JSON under Contain.ORDER_ITEM_VIEW.
                    intent.putExtra(Contain.ORDER_ITEM_VIEW, gson.toJson(order));
                    startActivity(intent);
                }
            }
        });

        eSearch = view.findViewById(R.id.search);
        eSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Cancels the search scheduled by the previous keystroke; a cancelled Timer cannot
                // schedule again, so onTextChanged builds a new one.
                if (timer != null)
                    timer.cancel();
            }

            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
                // wait for typing to pause before searching
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // The TimerTask runs on the timer's own thread, so the adapter and paging
                        // fields are touched only after posting to the UI thread.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Resets paging state and empties the list so results for the new
                                // text start from page 1.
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
            public void afterTextChanged(Editable s) {
            }
        });
        eSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // The clear button shows only while the search box has focus.
                    vClearText.setVisibility(View.VISIBLE);
                } else {
                    vClearText.setVisibility(View.GONE);
                }
            }
        });
        vClearText = view.findViewById(R.id.clear_text);
        vClearText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text fires the TextWatcher, so a search for the empty keyword runs
                // after the delay and brings back the full list.
                eSearch.setText("");
                eSearch.clearFocus();
                InputMethodManager imm = (InputMethodManager)
                        getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        });

        orderReaderDbHelper = DbHelper.getInstance(getContext());

        // Blocks scroll-triggered loads until the first page arrives; getOrder clears this flag
        // only on a non-empty page.
        isLoading = true;

        initFilter();
        // With no connection getData only shows a toast and returns, so no subscription is made
        // and no page is read.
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
        // The spinner is kept hidden; its two entries still map to selectFilter 0 and 1.
        spinnerFilter.setVisibility(View.GONE);
        ArrayList<String> items = new ArrayList<String>();
        filterAdapter = new ArrayAdapter<String>(getContext(), R.layout.support_simple_spinner_dropdown_item, items);
        filterAdapter.add(getResources().getString(R.string.filter_order_epos));
        filterAdapter.add(getResources().getString(R.string.filter_order_web));

        spinnerFilter.setAdapter(filterAdapter);
        spinnerFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // A new selection sets the filter and runs the full server refresh, which reloads
                // page 1 through the change signal.
                selectFilter = i;
                isLoading = true;
                getData();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Reads one page from the database for the keyword and filter. A non-empty page is appended,
     * clears isLoading and advances page. An empty page sets stopLoad and leaves isLoading set, so
     * no further page is asked for until a reset. Example: page 1 returns rows, so page becomes 2;
     * page 2 is empty, so stopLoad becomes true.
     */
    public void getOrder(String keyword) {
        ArrayList<OrderItem> orders = orderReaderDbHelper.getOrderPayLater(page, keyword,
                (selectFilter == 0) ? 1 : 0);
        if (orders.size() > 0) {
            oOrderAdapter.add(orders);
            isLoading = false;
            page++;
        } else {
            stopLoad = true;
        }
    }

    /**
     * A progress dialog that cannot be cancelled stays up until either Retrofit callback dismisses
     * it. makeSureNotExpires is subscribed on a new thread and handled on the main thread, where
     * the order request is queued.
     */
    public void getData() {
        if (!MooHelper.getInstance().checkInternet(mContext)) {
            Toast.makeText(mContext, getResources().getString(R.string.internet_error),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        ProgressDialog progress = new ProgressDialog(mContext);
        progress.setTitle(mContext.getString(R.string.loading));
        progress.setMessage(mContext.getString(R.string.please_wait));
        progress.setCancelable(false);
        progress.show();
        Token tk = Token.getInstance();
        tk.makeSureNotExpires(mContext).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<String>() {
            @Override
            public void accept(String s) throws Throwable {
                APIService myAPI = RestAPIClient.getClient(mContext).create(APIService.class);

                // Sends the access token, the device key and the selected store id.
                myAPI.getOrderList(Token.getInstance().getAccessToken(),
                        MooHelper.getInstance().getDeviceKey(), MooHelper.getInstance().getSelectStoreId(mContext)).enqueue(new Callback<JsonArray>() {
                    @Override
                    public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                        // The subscription is made before the change signal below is sent; that
                        // signal is what makes it clear the list and read page 1.
                        initSubscribe();

                        try {
                            // A null body or bad JSON throws here and is caught below, leaving the
                            // database as it was; the signal and dismiss still run.
                            JSONArray jsonArray = new JSONArray(response.body().toString());
                            Gson gson = new Gson();
                            if (jsonArray.length() > 0) {
                                // Keyed by order id, so an id that appears twice keeps its last
                                // entry.
                                HashMap<String, OrderItem> items = new HashMap<String, OrderItem>();

                                for (int i = 0; i < jsonArray.length(); i++) {
                                    OrderItem orderItem = gson.fromJson(jsonArray.getJSONObject(i).toString(), OrderItem.class);
                                    items.put(orderItem.getId(), orderItem);
                                }

                                // Only a non-empty array reaches the database; an empty one leaves
                                // stored orders unchanged.
                                DbHelper.getInstance(mContext).updateOrders(items);
                            }
                        } catch (Exception e) {

                        }
                        MooHelper.getInstance().getOrderChange().onNext("");
                        progress.dismiss();
                    }

                    @Override
                    public void onFailure(Call<JsonArray> call, Throwable t) {
                        initSubscribe();
                        // On a network failure the list is still rebuilt from what the database
                        // already holds.
                        MooHelper.getInstance().getOrderChange().onNext("");
                        progress.dismiss();
                    }
                });
            }
        });
    }

    /**
     * Each change signal clears the list and reloads page 1 with an empty keyword, whatever the
     * search box holds. An earlier subscription is dropped first; none is made once the view is
     * gone.
     */
    public void initSubscribe() {
        destroySubscribe();
        if (getView() == null) return;
        subscribeItems = MooHelper.getInstance().getOrderChange().subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) {
                        // isLoading is not touched here; getOrder clears it when page 1 has rows.
                        oOrderAdapter.clear();
                        page = 1;
                        stopLoad = false;
                        getOrder("");
                    }
                });
    }

    /**
     * Disposes and nulls the subscription, so a second call does nothing.
     */
    public void destroySubscribe() {
        if (subscribeItems != null) {
            subscribeItems.dispose();
            subscribeItems = null;
        }
    }
}
