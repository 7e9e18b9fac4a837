/*
 * Lists customers from the local database in pages, with an add button, a search box and an
 * empty-state layout. getData refreshes the token, fetches the store's customer list from the
 * server and replaces the stored customers with it; initSubscribe then listens for the
 * customer-change signal and reloads from page 1. getItems reads one page for the trimmed search
 * text. It appends the page and advances page, or sets stopLoad when the page is empty. Scrolling
 * to the last row and each search keystroke both lead to getItems. Tapping a row opens
 * CreateCustomerActivity with that customer's id; the add button opens it with none.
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
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.JsonArray;
import com.welleno.Application;
import com.welleno.R;
import com.welleno.data.Customers;
import com.welleno.data.Token;
import com.welleno.data.Viewer;
import com.welleno.db.DbHelper;
import com.welleno.helper.MooHelper;
import com.welleno.model.Customer;
import com.welleno.services.APIService;
import com.welleno.services.RestAPIClient;
import com.welleno.view.cart.adapter.CustomerAdapter;
import com.welleno.view.customer.CreateCustomerActivity;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CustomersFragment extends Fragment {

    /**
     * Subscription to the Customers change signal; initSubscribe makes it and onDestroyView
     * disposes it.
     */
    private Disposable subscribeItems = null;

    private Context mContext;

    private EditText eSearch;

    private View vClearText;

    /**
     * Next database page; getItems clears the list when it is 1 and raises it after each non-empty
     * page.
     */
    private Integer page = 1;

    private RecyclerView rItems;
    private CustomerAdapter customerAdapter;

    /**
     * Empty-state views; checkShowHideNoItemText sets their visibility after every page read.
     */
    protected FrameLayout noItemLayout;
    protected TextView noItemLayoutAdd;

    private Boolean isLoading = false;
    private Boolean stopLoad = false;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_customers, container, false);
        FloatingActionButton btnAdd = view.findViewById(R.id.btnAdd);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the create screen with no customer id, unlike the row click, which adds
                // one.
                Intent intent = new Intent(mContext.getApplicationContext(), CreateCustomerActivity.class);
                startActivity(intent);
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // getData runs before the adapter and empty-state views are looked up; rows are read only
        // when a change signal reaches the handler set up in initSubscribe, which runs on the main
        // thread.
        getData();
        // Binds eSearch, which getItems reads, so it is bound before any page can be read.
        initSearch(view);

        noItemLayout = view.findViewById(R.id.noItemLayout);
        noItemLayoutAdd = view.findViewById(R.id.noItemLayoutAdd);
        rItems = view.findViewById(R.id.items);

        customerAdapter = new CustomerAdapter(view.getContext(), new ArrayList<Customer>());

        rItems.setAdapter(customerAdapter);
        rItems.setLayoutManager(new LinearLayoutManager(view.getContext()));
        rItems.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // stopLoad is set after a page returns nothing. A text change or a reload from
                // page 1 clears it.
                if (stopLoad) return;

                // Loads more only when the last row is fully visible and no load is pending.
                // A non-empty page, a text change or a reload from page 1 clears isLoading.
                if (!isLoading && layoutManager != null
                        && layoutManager.findLastCompletelyVisibleItemPosition() == customerAdapter.getItemCount() - 1) {
                    isLoading = true;
                    getItems();
                }
            }
        });
        customerAdapter.setOnItemClickListener(new CustomerAdapter.ClickListener() {
            @Override
            public void onCustomerClick(Customer customer, int pos, View v) {
                Intent intent = new Intent(mContext.getApplicationContext(), CreateCustomerActivity.class);
                // The customer's id tells CreateCustomerActivity which customer to open.
                intent.putExtra(CreateCustomerActivity.EXTRA_CUSTOMER_ID, customer.getId());
                startActivity(intent);
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Disposing stops change signals from reaching getItems once the views are gone.
        destroySubscribe();
    }

    /**
     * With no connection, shows a toast and shows the stored customers. Otherwise stored customers
     * are replaced by the server's list once it has been read, keyed by id so a duplicate id keeps
     * its last entry. A failed or unparsable response keeps the stored customers.
     */
    public void getData() {
        if (!MooHelper.getInstance().checkInternet(mContext)) {
            Toast.makeText(mContext, getResources().getString(R.string.internet_error),
                    Toast.LENGTH_SHORT).show();
            initSubscribe();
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

                // Asks for the store's customers, passing an empty string and 0 as the second and
                // third arguments along with the selected store id.
                myAPI.getCustomerList(Token.getInstance().getAccessToken(), "", 0, MooHelper.getInstance().getSelectStoreId(mContext)).enqueue(new Callback<JsonArray>() {
                    @Override
                    public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                        try {
                            JSONArray jsonArray = new JSONArray(response.body().toString());
                            // Stored customers are deleted once the body has been read as a JSON
                            // array, so an empty array leaves the table empty and sends no signal.
                            DbHelper.getInstance(mContext).deleteAllCustomers();
                            if (jsonArray.length() > 0) {
                                HashMap<Integer, Customer> items = new HashMap<Integer, Customer>();

                                for (int i = 0; i < jsonArray.length(); i++) {
                                    Customer customer = new Customer(jsonArray.getJSONObject(i));
                                    items.put(customer.getId(), customer);
                                }

                                DbHelper.getInstance(mContext).updateCustomers(items);

                                // The change signal is sent only when at least one customer was
                                // stored.
                                if (items.size() > 0) {
                                    Customers.getInstance().getOnChange().onNext("");
                                }
                            }
                        } catch (Exception e) {

                        }

                        // The subscription is made after this response has been handled, whatever
                        // its outcome.
                        initSubscribe();
                        progress.dismiss();
                    }

                    @Override
                    public void onFailure(Call<JsonArray> call, Throwable t) {
                        initSubscribe();
                        progress.dismiss();
                    }
                });
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                initSubscribe();
                progress.dismiss();
            }
        });
    }

    /**
     * Each signal restarts at page 1. getItems clears the adapter when page is 1. Once the view is
     * gone nothing is subscribed, since onDestroyView has already disposed.
     */
    public void initSubscribe() {
        if (getView() == null) return;
        subscribeItems = Customers.getInstance().getOnChange().subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) {
                        // isLoading and stopLoad are reset so scrolling can load again after the
                        // reload.
                        page = 1;
                        isLoading = false;
                        stopLoad = false;
                        getItems();
                    }
                });
    }

    public void destroySubscribe() {
        if (subscribeItems != null) {
            subscribeItems.dispose();
            subscribeItems = null;
        }
    }

    /**
     * Shows the empty-state layout only when page is still 1 and page 1 of all customers, read
     * with an empty keyword, has no rows. It checks the unfiltered table, not the search result.
     * The add layout shows for store owners whatever the count. Example: a search with no match
     * leaves page at 1, but if any customers are stored the empty layout stays hidden.
     */
    private void checkShowHideNoItemText() {
        ArrayList<Customer> items = DbHelper.getInstance(Application.getInstance()).getAllCustomers(page, "");

        noItemLayout.setVisibility(View.GONE);
        noItemLayoutAdd.setVisibility(View.GONE);
        if (page == 1 && items.size() == 0) {
            noItemLayout.setVisibility(View.VISIBLE);
        }
        if (Viewer.getInstance().getIsStoreOwner()) {
            noItemLayoutAdd.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the page for the trimmed search text. At page 1 the adapter is cleared first, so a
     * reload replaces rows rather than adding to them. Example: 15 rows on page 1 set page to 2;
     * an empty page 2 sets stopLoad and leaves isLoading set.
     */
    public void getItems() {
        String search = eSearch.getText().toString().trim();

        ArrayList<Customer> items = DbHelper.getInstance(Application.getInstance()).getAllCustomers(page, search);
        if (page == 1) {
            customerAdapter.clear();
        }
        if (items.size() > 0) {
            customerAdapter.add(items);
            isLoading = false;
            page++;
        } else {
            stopLoad = true;
        }

        checkShowHideNoItemText();
    }

    /**
     * Binds the search box and the clear button. Each text change reloads from page 1 at once,
     * with no delay between keystrokes.
     */
    private void initSearch(View view) {
        eSearch = view.findViewById(R.id.search);
        eSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
                page = 1;
                isLoading = false;
                stopLoad = false;
                customerAdapter.clear();
                getItems();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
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
        vClearText = view.findViewById(R.id.clear_text);
        vClearText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires onTextChanged, which reloads the full list.
                eSearch.setText("");
                eSearch.clearFocus();
                // Hides the keyboard after clearing.
                InputMethodManager imm = (InputMethodManager)
                        getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        });
    }
}
