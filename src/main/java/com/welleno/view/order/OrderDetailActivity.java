/*
 * Shows the details of one order and lets the user change its status, mark it paid or print it.
 * The order arrives through the launching intent, either as a JSON-serialised OrderItem or as an
 * order id. An id is looked up in the local DbHelper first, and is fetched from the API when the
 * lookup finds nothing. The `order` field is shared by every method, so it must be set before
 * showOrderDetail runs, and the click and selection handlers read it later. A successful server
 * change updates the local database and then pushes an empty event on MooHelper's order and
 * customer change subjects so their subscribers can react.
 */
package com.welleno.view.order;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.welleno.R;
import com.welleno.data.Token;
import com.welleno.db.DbHelper;
import com.welleno.helper.Contain;
import com.welleno.helper.MooHelper;
import com.welleno.helper.OrderStatus;
import com.welleno.helper.PrintManager;
import com.welleno.model.OrderItem;
import com.welleno.services.APIService;
import com.welleno.services.RestAPIClient;
import com.welleno.view.BaseActivity;
import com.welleno.view.order.adapter.NewOrderDetailAdapter;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OrderDetailActivity extends BaseActivity {

    /**
     * Intent extra key carrying an order id string, used when no serialised order is passed;
     * onCreate checks it only if Contain.ORDER_ITEM_VIEW is absent.
     */
    public static String DATA_ORDER_ID = "data_order_id";
    private RecyclerView rItems;
    private NewOrderDetailAdapter rItemAdapter;
    /**
     * The order on screen. It is set in onCreate or in the getDataOrderDetail callback, and read
     * by showOrderDetail, the status spinner, the pay button and the print menu item.
     */
    private OrderItem order;
    private DbHelper orderReaderDbHelper;
    /**
     * isPaid and btnPaid are looked up in showOrderDetail and later changed by the markOrderAsPaid
     * callback, which can only be reached through btnPaid after showOrderDetail has assigned them.
     */
    private TextView isPaid;
    private Button btnPaid;
    private LinearLayout layoutStatus;
    private Spinner spinnerStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_detail);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);


        layoutStatus = findViewById(R.id.layoutStatus);
        spinnerStatus = findViewById(R.id.spinnerStatus);

        orderReaderDbHelper = DbHelper.getInstance(getApplicationContext());
        Intent intent = getIntent();
        Gson gson = new Gson();

        // A serialised order is shown directly only when it is an EPOS order (isEpos == 1). For
        // any other order only its id is used, and the full record is fetched from the API.
        if (intent.hasExtra(Contain.ORDER_ITEM_VIEW)) {
            order = gson.fromJson(intent.getStringExtra(Contain.ORDER_ITEM_VIEW), OrderItem.class);

            if (order.getIsEpos() == 1) {
                showOrderDetail();
            } else {
                getDataOrderDetail(order.getId());
            }
        } else if (intent.hasExtra(DATA_ORDER_ID)) {
            String order_id = intent.getStringExtra(DATA_ORDER_ID);
            OrderItem orderItem = orderReaderDbHelper.getOrderById(order_id);
            if (orderItem != null) {
                order = orderItem;
                showOrderDetail();
            } else {
                // `order` stays unset on this path until the fetch succeeds and assigns it.
                getDataOrderDetail(order_id);
            }
        }
    }

    /**
     * One spinner entry that pairs an OrderStatus key sent to the server with its localised label.
     * toString returns the label because ArrayAdapter displays each item through toString.
     */
    private static class OrderStatusItem {
        public String key, name;

        public OrderStatusItem(String key, String name) {
            this.key = key;
            this.name = name;
        }

        public String getKey() {
            return key;
        }

        public String getName() {
            return name;
        }

        @NonNull
        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Builds the status spinner from the six fixed statuses and preselects the order's current
     * one. For EPOS orders the status row is hidden, but the spinner is still filled and wired.
     */
    private void initSpinnerStatus() {

        if(order.getIsEpos()== 1){
            layoutStatus.setVisibility(View.GONE);
        }


        final List<OrderStatusItem> items = new ArrayList<>();
        items.add(new OrderStatusItem(OrderStatus.ORDER_STATUS_NEW, getResources().getString(R.string.order_status_new)));
        items.add(new OrderStatusItem(OrderStatus.ORDER_STATUS_PAID, getResources().getString(R.string.order_status_paid)));
        items.add(new OrderStatusItem(OrderStatus.ORDER_STATUS_PROCESSING, getResources().getString(R.string.order_status_processing)));
        items.add(new OrderStatusItem(OrderStatus.ORDER_STATUS_SHIPPED_OUT, getResources().getString(R.string.order_status_shipped_out)));
        items.add(new OrderStatusItem(OrderStatus.ORDER_STATUS_COMPLETED, getResources().getString(R.string.order_status_completed)));
        items.add(new OrderStatusItem(OrderStatus.ORDER_STATUS_CANCELLED, getResources().getString(R.string.order_status_cancelled)));

        // Stays at 0 (the "new" entry) when the order's status matches none of the six keys, for
        // example an unknown string or null, since equals(null) is false.
        Integer selectedIndex = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getKey().equals(order.getOrderStatus())) {
                selectedIndex = i;
                break;
            }
        }

        final ArrayAdapter<OrderStatusItem> adapter = new ArrayAdapter<OrderStatusItem>(this, R.layout.support_simple_spinner_dropdown_item, items);
        // set adapter to spinner and set selected index
        spinnerStatus.setAdapter(adapter);
        spinnerStatus.setSelection(selectedIndex, false);
        // The listener is attached only after the initial selection is set. From then on, each
        // selection posts the chosen key through changeOrderStatus.
        spinnerStatus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                changeOrderStatus(items.get(position).getKey());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Sends the new status to the server. Only an HTTP 200 updates the local row and fires the
     * change events. Any other code shows the "message" field from the error body. A body that
     * fails to parse, or an error body that cannot be read, shows the generic error toast.
     */
    private void changeOrderStatus(final String orderStatus) {
        RestAPIClient.getClient(getBaseContext()).create(APIService.class).changeOrderStatus(Token.getInstance().getAccessToken(), order.getId(), orderStatus).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                try {
                    if (response.code() == 200) {
                        // The body is parsed before the local update, so a malformed success body
                        // lands in the catch block and the local status is left unchanged.
                        JSONObject resultJson = new JSONObject(response.body().toString());
                        DbHelper.getInstance(getApplicationContext()).updateOrderStatus(order.getId(), orderStatus);
                        MooHelper.getInstance().getOrderChange().onNext("");
                        MooHelper.getInstance().getCustomerChange().onNext("");
                        Toast.makeText(getBaseContext(), R.string.order_status_changed, Toast.LENGTH_SHORT).show();
                    } else {
                        JSONObject resultJson = new JSONObject(response.errorBody().string());
                        Toast.makeText(getBaseContext(), resultJson.optString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException | IOException e) {
                    Toast.makeText(getBaseContext(), R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Toast.makeText(getBaseContext(), R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Loads one order from the API, passing the access token and device key. The request is
     * skipped with a toast when there is no connection. A non-cancelable dialog blocks the screen
     * until the callback dismisses it.
     */
    private void getDataOrderDetail(String id) {

        if (!MooHelper.getInstance().checkInternet(this)) {
            Toast.makeText(OrderDetailActivity.this, getResources().getString(R.string.internet_error), Toast.LENGTH_SHORT).show();
            return;
        }
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setTitle(getString(R.string.loading));
        progress.setMessage(getString(R.string.please_wait));
        progress.setCancelable(false);
        progress.show();
        RestAPIClient.getClient(getBaseContext()).create(APIService.class).getOrder(Token.getInstance().getAccessToken(), id, MooHelper.getInstance().getDeviceKey()).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                try {

                    JSONObject resultJson = new JSONObject(response.body().toString());
                    // A fresh OrderItem is filled from the JSON and then cached through
                    // createOrderFromApi, so a later open by id can find it in the local lookup in
                    // onCreate.
                    order = new OrderItem();
                    order.set(resultJson);
                    orderReaderDbHelper.createOrderFromApi(resultJson);
                    showOrderDetail();
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                }
                // The dialog is dismissed on success and on a failure (an error status has no body,
                // or the body does not parse). On a failure the detail views are left unpopulated.
                progress.dismiss();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // A transport failure only closes the dialog and shows no message, leaving the
                // screen empty.
                progress.dismiss();
            }
        });
    }

    /**
     * Fills every view from `order`, so it needs `order` set. Amounts are parsed with
     * Double.parseDouble. When this runs from the fetch callback, a parse exception is caught
     * there and shows the generic error toast.
     */
    private void showOrderDetail() {
        initSpinnerStatus();

        ((TextView) findViewById(R.id.total_price)).setText(MooHelper.getInstance().formatMonney(Double.parseDouble(order.getTotal())).toString());
        ((TextView) findViewById(R.id.total_price_khmer)).setText(MooHelper.getInstance().formatMonneyKhmer(order.getTotalKhmer()));
        ((TextView) findViewById(R.id.order_total)).setText(MooHelper.getInstance().formatMonney(Double.parseDouble(order.getTotal())) + " (" + MooHelper.getInstance().formatMonneyKhmer(order.getTotalKhmer()) + ")");
        // The bill (cash tendered) line is filled only when a cash amount is recorded; otherwise
        // the layout's default text remains.
        if (!order.getTotalCash().isEmpty()) {
            ((TextView) findViewById(R.id.bill_total)).setText(MooHelper.getInstance().formatMonney(Double.parseDouble(order.getTotalCash())) + " (" + MooHelper.getInstance().formatMonneyKhmer(order.getTotalCashKhmer()) + ")");
        }
        ((TextView) findViewById(R.id.code)).setText(order.getCode());
        ((TextView) findViewById(R.id.time)).setText(MooHelper.getInstance().getDate(order.getTime(), "MM/dd/yyyy hh:mm a"));

        // The cashier line is hidden when the cashier name is empty, so no bare "Cashier: " label
        // appears.
        if (!order.getCashier().getName().isEmpty()) {
            ((TextView) findViewById(R.id.cashier)).setText(getResources().getString(R.string.receipt_cashier) + ": " + order.getCashier().getName());
            ((TextView) findViewById(R.id.cashier)).setVisibility(View.VISIBLE);
        } else {
            ((TextView) findViewById(R.id.cashier)).setVisibility(View.GONE);
        }

        isPaid = findViewById(R.id.isPaid);
        isPaid.setText((order.getIsPaid() == 1) ? getResources().getString(R.string.yes) : getResources().getString(R.string.no));
        btnPaid = findViewById(R.id.btnPaid);

        // The customer line is only ever made visible here and never hidden, so its layout default
        // applies when the billing name is empty.
        if (!order.getBillingName().isEmpty()) {
            ((TextView) findViewById(R.id.customers)).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.customers)).setText(getResources().getString(R.string.customer) + ": " + order.getBillingName());
        }

        // The comparison is exact and case-sensitive: only "Cash" and "Card" get their own labels,
        // and any other value, including a different casing, is shown as credit amount.
        if (order.getPaymentType().equals("Cash")) {
            ((TextView) findViewById(R.id.type)).setText(getResources().getString(R.string.cash));
        } else if (order.getPaymentType().equals("Card")) {
            ((TextView) findViewById(R.id.type)).setText(getResources().getString(R.string.card));
        } else {
            ((TextView) findViewById(R.id.type)).setText(getResources().getString(R.string.credit_amount));
        }

        // show change
        if (!order.getTotalCash().isEmpty()) {
            // Change is cash tendered minus total, then converted with the order's exchange rate.
            // For example, cash 20 and total 12.5 give 7.5, and at a rate of 4000 that is 30000 in
            // Khmer currency.
            Double money = Double.valueOf(order.getTotalCash()) - Double.valueOf(order.getTotal());
            Double moneyKhmer = money * Double.valueOf(order.getExchangeRate());
            findViewById(R.id.change).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.change_price)).setText(MooHelper.getInstance().formatMonney(money)
                    .toString() + " (" + MooHelper.getInstance().formatMonneyKhmer(moneyKhmer.toString()) + ")");
        }

        if (!order.getDiscount().isEmpty()) {
            // The discount is shown in both currencies with the same exchange-rate conversion as
            // the change, for example 2 at a rate of 4000 gives 8000.
            Double money = Double.valueOf(order.getDiscount());
            Double moneyKhmer = money * Double.valueOf(order.getExchangeRate());

            findViewById(R.id.discount).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.discount_price)).setText(MooHelper.getInstance().formatMonney(money)
                    .toString() + " (" + MooHelper.getInstance().formatMonneyKhmer(moneyKhmer.toString()) + ")");
        }

        rItems = ((RecyclerView) findViewById(R.id.items));
        // Line items come from order.getOrderDetail() and are rendered by NewOrderDetailAdapter in
        // a vertical list.
        rItemAdapter = new NewOrderDetailAdapter(this, order.getOrderDetail());
        rItems.setAdapter(rItemAdapter);
        rItems.setLayoutManager(new LinearLayoutManager(this));

        // The pay button is hidden first and shown again only for an unpaid order (isPaid == 0),
        // so the button is never left visible for paid orders.
        btnPaid.setVisibility(View.GONE);
        if (order.getIsPaid() == 0) {
            btnPaid.setVisibility(View.VISIBLE);
        }

        // The click reads `order` when tapped, so it always marks whichever order is currently
        // assigned.
        btnPaid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                markOrderAsPaid(order.getId());
            }
        });

        // Buyer name, phone and shipping address are shown only for non-EPOS orders (isEpos == 0).
        // Any other value keeps the block hidden.
        findViewById(R.id.buyerInfo).setVisibility(View.GONE);

        if (order.getIsEpos() == 0) {
            findViewById(R.id.buyerInfo).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.textBuyerName)).setText(getResources().getString(R.string.buyer) + ": " + order.getBillingName());
            ((TextView) findViewById(R.id.textBuyerPhone)).setText(getResources().getString(R.string.phone_number) + ": " + order.getBillingPhone());
            ((TextView) findViewById(R.id.textBuyerAddress)).setText(getResources().getString(R.string.shipping_address) + ": " + order.getBillingAddress());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_order_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Print the receipt; any other item closes the screen.
        int id = item.getItemId();
        if (id == R.id.action_print) {
            PrintManager printManager = new PrintManager(this);
            // Prints the currently loaded order through PrintManager. This depends on `order`
            // having been set by one of the load paths.
            printManager.printReceipt(order);

        } else {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow behaves like the back button.
        onBackPressed();
        return true;
    }


    /**
     * Marks the order paid on the server. It checks the connection first, then makes sure the
     * access token is valid, and only then sends the request so the call carries a current token.
     */
    private void markOrderAsPaid(String order_id) {
        if (!MooHelper.getInstance().checkInternet(this)) {
            Toast.makeText(OrderDetailActivity.this, getResources().getString(R.string.internet_error), Toast.LENGTH_SHORT).show();
            return;
        }
        final ProgressDialog saveProgress = new ProgressDialog(OrderDetailActivity.this);
        saveProgress.setTitle(getString(R.string.saving));
        saveProgress.setMessage(getString(R.string.please_wait));
        saveProgress.setCancelable(false);
        saveProgress.show();
        // The token check runs on a new thread, and the result is observed on the main thread so
        // the callback can build the request and later touch views.
        Token.getInstance().makeSureNotExpires(this)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Throwable {
                        RestAPIClient.getClient(getApplicationContext()).create(APIService.class).markOrderAsPaid(Token.getInstance().getAccessToken(), order_id).enqueue(new Callback<JsonObject>() {
                            @Override
                            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                // The dialog is dismissed before parsing, so it closes on every
                                // response, whether it succeeds or fails.
                                saveProgress.dismiss();
                                try {
                                    JSONObject mainObject = new JSONObject(response.body().toString());
                                    // getString throws when "result" or "message" is missing. A
                                    // null body on an error status also throws. All of these reach
                                    // the catch block and show the generic toast.
                                    if (mainObject.getString("result").equals("1")) {
                                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.mark_as_paid_success), Toast.LENGTH_SHORT).show();
                                        btnPaid.setVisibility(View.GONE);
                                        isPaid.setText(getResources().getString(R.string.yes));
                                        // The local row is marked paid and both change subjects
                                        // are notified before the screen closes.
                                        DbHelper.getInstance(getApplicationContext()).updatePaid(order.getId());
                                        MooHelper.getInstance().getOrderChange().onNext("");
                                        MooHelper.getInstance().getCustomerChange().onNext("");
                                        finish();
                                    } else {
                                        Toast.makeText(getApplicationContext(), mainObject.getString("message"), Toast.LENGTH_SHORT).show();
                                    }
                                } catch (Exception e) {
                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onFailure(Call<JsonObject> call, Throwable t) {
                                saveProgress.dismiss();
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
    }


}
