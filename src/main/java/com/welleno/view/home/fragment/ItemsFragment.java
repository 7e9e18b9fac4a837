/*
 * Lists the store's products from the local database in pages, loading the next page as the user
 * scrolls to the end and filtering by a stock spinner. Each reload goes through getItems, which
 * reads one page using the shared page, isLoading and stopLoad fields, appends it and advances
 * page. The spinner and the product change stream reset those fields to page 1 first, while the
 * inventory change stream patches stock figures into the adapter. Free members see a product-limit
 * warning and lose the add button once the stored total reaches the limit. Both subscriptions are
 * disposed when the view is destroyed.
 */
package com.welleno.view.home.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welleno.Application;
import com.welleno.R;
import com.welleno.data.Products;
import com.welleno.data.Viewer;
import com.welleno.db.DbHelper;
import com.welleno.helper.MooHelper;
import com.welleno.model.Product;
import com.welleno.model.ProductInventory;
import com.welleno.view.SubscriptionActivity;
import com.welleno.view.home.adapter.ItemAdapter;
import com.welleno.view.product.CreateProductActivity;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

public class ItemsFragment extends Fragment {

    private RecyclerView mItems;
    private ItemAdapter itemAdapter;
    private ArrayAdapter filterAdapter;
    private Button btnBackOffice;
    private Button btnLaunchWeb;
    private Spinner spinnerFilter;
    protected FrameLayout noProduct;
    protected TextView noProductAdd;
    private Context mContext;
    private Disposable subscribeItems = null;
    private Disposable subscribeInventory = null;
    /**
     * Next page number to read; starts at 1 and only moves forward after a read returns rows.
     */
    private Integer page = 1;
    /**
     * Set when the scroll listener starts a load, so repeated onScrolled calls at the end of the
     * list don't request the same page twice; cleared after a non-empty page.
     */
    private Boolean isLoading = false;
    /**
     * Set once a page comes back empty, which ends scroll-driven loading until a filter change or
     * a product change resets it.
     */
    private Boolean stopLoad = false;
    /**
     * Spinner position, passed unchanged to the database query as its stock filter.
     */
    private Integer selectFilterStock = 0;
    private LinearLayout warningMessage;
    private TextView warningMessageText;
    /**
     * Product limit for free members: at 49 stored products the add button stays, at 50 it is
     * hidden. The value also appears in the warning text.
     */
    private Integer maxProductCanCreate = 50;
    private TextView btnSubscription;
    private FloatingActionButton btnAddProduct;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Kept for the click handlers, which build their intents from its application context.
        mContext = context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_items, container, false);
        warningMessage = rootView.findViewById(R.id.warningMessage);
        warningMessageText = rootView.findViewById(R.id.warningMessageText);
        btnSubscription = rootView.findViewById(R.id.btnSubscription);
        btnAddProduct = rootView.findViewById(R.id.btnAddProduct);
        btnAddProduct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent goToProductCreate = new Intent(mContext.getApplicationContext(), CreateProductActivity.class);
                startActivity(goToProductCreate);
            }
        });
        // Initial visibility by store ownership; initFreeMemberLayout on the next line may
        // override it for free members.
        if (Viewer.getInstance().getIsStoreOwner()) {
            btnAddProduct.setVisibility(View.VISIBLE);
        } else {
            btnAddProduct.setVisibility(View.GONE);
        }
        initFreeMemberLayout();
        MooHelper.getInstance().initPartnerReminderMessage(rootView, getActivity());
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both streams subscribe on a new thread and deliver by posting to the main thread, so
        // neither handler runs before this method returns, and itemAdapter below exists by the
        // time they do.
        initSubscribe();

        btnBackOffice = view.findViewById(R.id.btnBackOffice);
        btnLaunchWeb = view.findViewById(R.id.btnLaunchWeb);
        spinnerFilter = view.findViewById(R.id.spinnerFilter);
        noProduct = view.findViewById(R.id.noProduct);
        noProductAdd = view.findViewById(R.id.noProductAdd);
        mItems = view.findViewById(R.id.items);
        itemAdapter = new ItemAdapter(view.getContext(), new ArrayList<Product>());
        mItems.setAdapter(itemAdapter);
        mItems.setLayoutManager(new LinearLayoutManager(view.getContext()));
        mItems.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // After an empty page nothing more is requested.
                if (stopLoad) {
                    return;
                }
                if (!isLoading) {
                    // Loads when the last row is fully visible; with 20 rows that is index 19.
                    // With an empty adapter both sides are -1 (NO_POSITION), so a scroll callback
                    // then also triggers a load.
                    if (linearLayoutManager != null && linearLayoutManager.findLastCompletelyVisibleItemPosition() == itemAdapter.getItemCount() - 1) {
                        isLoading = true;
                        getItems();
                    }
                }
            }
        });
        itemAdapter.setOnItemClickListener(new ItemAdapter.ClickListener() {
            @Override
            public void onItemClick(Product item, int position, View v) {
                Intent goToProductCreate = new Intent(mContext.getApplicationContext(), CreateProductActivity.class);
                // The id extra distinguishes this from the add button, which starts the same
                // activity without it.
                goToProductCreate.putExtra(CreateProductActivity.EXTRA_PRODUCT_ID, item.getId());
                startActivity(goToProductCreate);
            }
        });
        filterAdapter = new ArrayAdapter(view.getContext(), R.layout.support_simple_spinner_dropdown_item, new ArrayList<>());
        // The order of these three adds fixes the values sent as the filter: 0 for all items, 1
        // for available stock, 2 for out of stock.
        filterAdapter.add(getResources().getString(R.string.filter_all_items));
        filterAdapter.add(getResources().getString(R.string.filter_available_stock));
        filterAdapter.add(getResources().getString(R.string.filter_out_of_stock));

        spinnerFilter.setAdapter(filterAdapter);
        spinnerFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Any change restarts from page 1 with loading re-enabled. Android also reports
                // the initial selection once the spinner is laid out, and that is what loads the
                // first page.
                selectFilterStock = i;
                isLoading = false;
                stopLoad = false;
                page = 1;
                getItems();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        btnBackOffice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MooHelper.getInstance().openAppSeller(view.getContext());
            }
        });
        btnLaunchWeb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the site URL from resources in whichever app handles ACTION_VIEW.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(view.getContext().getString(R.string.url_site)));
                startActivity(browserIntent);
            }
        });
    }

    public void initSubscribe() {
        // Any product change signal discards the paging state and reloads from page 1; the emitted
        // string is ignored.
        subscribeItems = Products.getInstance().getOnChange()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(@io.reactivex.rxjava3.annotations.NonNull String s) throws Throwable {
                        page = 1;
                        isLoading = false;
                        stopLoad = false;
                        getItems();
                    }
                });

        subscribeInventory = MooHelper.getInstance().getInventoryChange()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(@io.reactivex.rxjava3.annotations.NonNull String s) throws Throwable {
                        // An empty string carries no inventory and is skipped.
                        if (!s.isEmpty()) {
                            Gson gson = new Gson();
                            // TypeToken keeps the generic map type, so Gson builds Integer keys
                            // and ProductInventory lists instead of raw maps.
                            Type type = new TypeToken<HashMap<Integer, ArrayList<ProductInventory>>>() {
                            }.getType();
                            HashMap<Integer, ArrayList<ProductInventory>> inventory = gson.fromJson(s, type);

                            itemAdapter.updateInventory(inventory);
                        }
                    }
                });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Disposing here stops both streams from calling into the views and the adapter of a
        // destroyed view.
        destroySubscribe();
    }

    public void getItems() {
        DbHelper db = DbHelper.getInstance(Application.getInstance());
        // Reads one page at the current page number. The empty string and 0 are fixed arguments;
        // the stock filter comes from the spinner.
        ArrayList<Product> items = db.getAllItems(page, "", 0, selectFilterStock);

        // Page 1 means a fresh list, so old rows are cleared before appending.
        if (page == 1) {
            itemAdapter.clear();
        }
        if (items.size() > 0) {
            itemAdapter.add(items);
            isLoading = false;
            // For example, after page 1 returns rows, page becomes 2 and the next scroll reads
            // page 2.
            page++;
        } else {
            // isLoading keeps its value here; stopLoad alone blocks further loads.
            stopLoad = true;
        }
        checkShowHideNoProductText();
        // Re-evaluated after each load so the add button tracks the stored product total.
        initFreeMemberLayout();
    }

    public void destroySubscribe() {
        if (subscribeItems != null) {
            subscribeItems.dispose();
            subscribeItems = null;
        }
        if (subscribeInventory != null) {
            subscribeInventory.dispose();
            subscribeInventory = null;
        }
    }

    private void checkShowHideNoProductText() {
        DbHelper db = DbHelper.getInstance(Application.getInstance());
        // Queries without the stock filter, so the empty-state view depends on whether there are
        // any products at all, not on the current filter.
        ArrayList<Product> items = db.getAllItems(page, "", 0, 0);

        noProduct.setVisibility(View.GONE);
        noProductAdd.setVisibility(View.GONE);
        // page is still 1 only if the first read in getItems returned nothing; once a page has
        // loaded, page has already been advanced to 2 or more.
        if (page == 1 && items.size() == 0) {
            noProduct.setVisibility(View.VISIBLE);
        }
        // The add prompt is shown to store owners whether or not the list is empty.
        if (Viewer.getInstance().getIsStoreOwner()) {
            noProductAdd.setVisibility(View.VISIBLE);
        }
    }

    private void initFreeMemberLayout() {
        if (MooHelper.getInstance().isFreeMember()) {
            if (DbHelper.getInstance(Application.getInstance()).getTotalProduct() >= maxProductCanCreate) {
                btnAddProduct.setVisibility(View.GONE);
            } else {
                btnAddProduct.setVisibility(View.VISIBLE);
            }
            warningMessage.setVisibility(View.VISIBLE);
            warningMessageText.setText(String.format(getString(R.string.warning_product1), String.valueOf(maxProductCanCreate)));
            // The listener is reassigned on each call, replacing the previous one.
            btnSubscription.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Flags a renewal before SubscriptionActivity opens.
                    MooHelper.getInstance().setRenewProcess(view.getContext(), true);
                    Intent goto_subscription = new Intent(view.getContext(), SubscriptionActivity.class);
                    startActivity(goto_subscription);
                }
            });
        } else {
            // For other members only the warning is hidden; the add button keeps the visibility
            // set in onCreateView.
            warningMessage.setVisibility(View.GONE);
        }
    }
}
