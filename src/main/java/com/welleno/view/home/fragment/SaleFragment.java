/*
 * Builds the sale screen: a catalogue of products read page by page from the local database, a
 * search view with a one-second typing pause, a category spinner and a cart summary that becomes a
 * full swipeable cart panel on tablets. Most updates travel through change streams on shared
 * singletons (Products, Cart, Categories, Coupons, MooHelper): code anywhere calls onNext, and the
 * handlers set up in initSubscribe reload lists or redraw the price on the main thread. The paging
 * fields are shared between the scroll listeners, the loaders and those handlers. Coupons are
 * fetched from the server, stored in the database and shown as products in the discount category.
 */
package com.welleno.view.home.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;
import com.welleno.Application;
import com.welleno.R;
import com.welleno.data.Cart;
import com.welleno.data.Categories;
import com.welleno.data.Coupons;
import com.welleno.data.Products;
import com.welleno.data.Token;
import com.welleno.db.DbHelper;
import com.welleno.helper.Contain;
import com.welleno.helper.MooHelper;
import com.welleno.model.CartItem;
import com.welleno.model.CategoryItem;
import com.welleno.model.CouponItem;
import com.welleno.model.Product;
import com.welleno.model.ProductInventory;
import com.welleno.services.APIService;
import com.welleno.services.RestAPIClient;
import com.welleno.view.cart.CartItemActivity;
import com.welleno.view.cart.CheckoutActivity;
import com.welleno.view.cart.ScanActivity;
import com.welleno.view.cart.adapter.CartItemAdapter;
import com.welleno.view.cart.adapter.RecyclerItemTouchHelper;
import com.welleno.view.home.MainActivity;
import com.welleno.view.home.adapter.ItemAdapter;
import com.welleno.view.home.adapter.ItemSearchAdapter;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Besides being the sale screen, it receives left swipes on tablet cart rows through onSwiped.
 */
public class SaleFragment extends Fragment implements RecyclerItemTouchHelper.RecyclerItemTouchHelperListener {

    private DbHelper itemReaderDbHelper;
    private ArrayAdapter spinnerAdapter;
    /**
     * Each handle is kept so destroySubscribe can end its stream; null means that stream is not
     * subscribed.
     */
    private Disposable subscribeItems = null;
    private Disposable subscribeCart = null;
    private Disposable subscribeCategory = null;
    private Disposable subscribeClearSearch = null;
    private Disposable subscribeInventory = null;
    private Disposable subscribeCouponAdd = null;
    private Disposable subscribeCoupon = null;
    private Disposable subscribeSync = null;

    private EditText eSearch;
    private View vNoItems;
    private View vButtonCheckout;
    private View vNoItemsSearch;
    private TextView tPrice;
    private TextView tPriceText;
    private RecyclerView rItemsCart;
    private RecyclerView rItemsSearch;
    private RecyclerView rItems;
    private CartItemAdapter rItemCartAdapter;
    private ItemAdapter iItemAdapter;
    private ItemSearchAdapter iItemSearchAdapter;
    private ImageView iScan;
    private NestedScrollView nestedScrollView;

    /**
     * Replaced by a new Timer on every text change, because a cancelled java.util.Timer cannot
     * schedule tasks again.
     */
    private Timer timer = new Timer();
    /**
     * Quiet period in milliseconds that the search waits after the last keystroke before it
     * queries.
     */
    private final long DELAY = 1000;

    /**
     * True while the search panel is open; the product-change handler then leaves the main list
     * alone.
     */
    private Boolean isSearch = false;
    /**
     * Id of the selected spinner entry; 0 is the "All items" entry, and Contain.CATEGORY_DISCOUNT
     * makes the main list show coupons instead of products.
     */
    private Integer categoryId = 0;
    /**
     * Next page of the main list to load; reset to 1 on each reload and raised only after a
     * non-empty page.
     */
    private Integer page = 1;
    private Integer page_search = 1;
    /**
     * isLoading blocks a second page request while one is pending; stopLoad is set once a page
     * comes back empty and stays set until the list is reloaded. The two Search fields do the same
     * for the search list.
     */
    private Boolean isLoading = false;
    private Boolean stopLoad = false;
    private Boolean isLoadingSearch = false;
    private Boolean stopLoadSearch = false;
    /**
     * Consumed by the first spinner selection event, then false.
     */
    private Boolean check = true;
    /**
     * Read from a resource that can differ per screen size; it picks the layout and whether the
     * cart panel exists.
     */
    private Boolean isTablet = false;

    private View vOrderContent;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The tablet layout adds views such as items_cart, order_content, scroll_view and
        // button_delete, which are looked up only when isTablet is true.
        isTablet = getResources().getBoolean(R.bool.is_tablet);
        if (isTablet) {
            return inflater.inflate(R.layout.fragment_sale_tablet, container, false);
        } else {
            return inflater.inflate(R.layout.fragment_sale, container, false);
        }
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter starts empty; the category handler fills it with the two fixed entries and
        // the used categories.
        Spinner spinner = view.findViewById(R.id.type);
        spinnerAdapter = new ArrayAdapter(view.getContext(), R.layout.support_simple_spinner_dropdown_item, new ArrayList());
        spinner.setAdapter(spinnerAdapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {

                // The first selection event comes from the initial setup and is ignored
                if (SaleFragment.this.check) {
                    SaleFragment.this.check = false;
                    return;
                }
                // Picking a product category reloads the product list through the Products stream,
                // while picking the discount entry makes the coupon handler swap the list for
                // coupons.
                CategoryItem item = (CategoryItem) parent.getSelectedItem();
                categoryId = item.getId();

                if (categoryId != Contain.CATEGORY_DISCOUNT) {
                    Products.getInstance().getOnChange().onNext("");
                } else {
                    MooHelper.getInstance().getCouponAddChange().onNext("");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });

        eSearch = view.findViewById(R.id.search);

        view.findViewById(R.id.button_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Search mode hides the normal list and its empty view; the search list stays
                // hidden until a query returns results.
                isSearch = true;
                view.findViewById(R.id.search_content).setVisibility(View.VISIBLE);
                view.findViewById(R.id.normal_content).setVisibility(View.GONE);
                rItems.setVisibility(View.GONE);
                vNoItems.setVisibility(View.GONE);

                // The keyboard is asked for only when some view holds focus, so a failed focus
                // request just leaves it closed.
                eSearch.requestFocus();

                View focusedView = getActivity().getCurrentFocus();
                if (focusedView != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(focusedView, 0);
                }
            }
        });

        view.findViewById(R.id.button_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Leaving search mode shows the normal list again.
                isSearch = false;
                view.findViewById(R.id.search_content).setVisibility(View.GONE);
                view.findViewById(R.id.normal_content).setVisibility(View.VISIBLE);
                rItems.setVisibility(View.VISIBLE);

                // Clearing the text fires the TextWatcher, so one second later
                // getProductSearch("") resets the search list and hides its views.
                eSearch.setText("");

                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                // Other listeners of the clear-text stream learn that the search was cleared.
                MooHelper.getInstance().getClearTextChange().onNext("");
            }
        });

        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Any value other than "grid" gives a one-column list; the same value is handed to both
        // item adapters.
        String layout = sPref.getString("homeItemLayout", "grid");

        vNoItems = view.findViewById(R.id.no_items);
        rItems = view.findViewById(R.id.items);
        iItemAdapter = new ItemAdapter(view.getContext(), new ArrayList<Product>(), layout);
        rItems.setAdapter(iItemAdapter);

        if (layout.equals("grid")) {
            rItems.setLayoutManager(new GridLayoutManager(view.getContext(), getResources().getInteger(R.integer.gallery_columns)));
        } else {
            rItems.setLayoutManager(new LinearLayoutManager(view.getContext()));
        }

        // Tapping a product or a coupon shown as a product goes through addToCart.
        iItemAdapter.setOnItemClickListener(new ItemAdapter.ClickListener() {
            @Override
            public void onItemClick(Product item, int position, View v) {
                addToCart(item);
            }
        });

        // Handlers are set up before the onNext calls below, which feed them.
        initSubscribe();
        // The coupon fetch runs asynchronously; its result arrives later through the Coupons
        // stream.
        getCouponData();

        DbHelper dbHelper = DbHelper.getInstance(view.getContext());
        // The category store is filled from the database before the first product reload, whose
        // handler then emits a category change to build the spinner.
        Categories.getInstance().add(dbHelper.getAllCategories());

        itemReaderDbHelper = DbHelper.getInstance(view.getContext());
        // Loads the first page of products through the product-change handler.
        Products.getInstance().getOnChange().onNext("");

        // Goes through the coupon handler to the coupon-add handler, which shows stored coupons if
        // the discount category is selected.
        Coupons.getInstance().getOnChange().onNext("");

        tPrice = view.findViewById(R.id.price);
        tPriceText = view.findViewById(R.id.price_text);

        rItemsSearch = view.findViewById(R.id.items_search);
        iItemSearchAdapter = new ItemSearchAdapter(view.getContext(), new ArrayList<Product>(), layout);
        rItemsSearch.setAdapter(iItemSearchAdapter);

        if (layout.equals("grid")) {
            rItemsSearch.setLayoutManager(new GridLayoutManager(view.getContext(), getResources().getInteger(R.integer.gallery_columns)));
        } else {
            rItemsSearch.setLayoutManager(new LinearLayoutManager(view.getContext()));
        }

        iItemSearchAdapter.setOnItemClickListener(new ItemAdapter.ClickListener() {
            @Override
            public void onItemClick(Product item, int position, View v) {
                addToCart(item);
            }
        });

        vNoItemsSearch = view.findViewById(R.id.no_items_search);

        // Same view as eSearch, looked up again as a TextView.
        TextView tSearch = view.findViewById(R.id.search);
        tSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Each keystroke cancels the pending query, so only the last one within DELAY
                // runs; typing "abc" quickly gives one query for "abc".
                if(timer != null){
                    timer.cancel();
                }
            }

            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
                // Timer tasks run on a background thread, hence the switch to the UI thread before
                // the adapter and the views are touched.
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if(getActivity() != null){
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    // A new query always starts again at page 1 with paging
                                    // unblocked and an emptied list.
                                    SaleFragment.this.page_search = 1;
                                    SaleFragment.this.isLoadingSearch = SaleFragment.this.stopLoadSearch = false;
                                    iItemSearchAdapter.clear();
                                    getProductSearch(s.toString());
                                }
                            });
                        }
                    }
                }, DELAY);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        rItemsSearch.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // GridLayoutManager extends LinearLayoutManager, so this cast works for both
                // layout choices.
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

                if (stopLoadSearch) {
                    return;
                }

                // The next page is requested when the last item is fully in view; for example,
                // with 20 items loaded, position 19 being visible asks for page 2.
                if (!isLoadingSearch && linearLayoutManager != null
                        && linearLayoutManager.findLastCompletelyVisibleItemPosition() == iItemSearchAdapter.getItemCount() - 1) {
                    isLoadingSearch = true;
                    getProductSearch(eSearch.getText().toString());
                }
            }
        });

        rItems.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

                if (stopLoad) {
                    return;
                }

                // No paging in the discount category, since that list holds coupons rather than
                // product pages.
                if (!isLoading && linearLayoutManager != null
                        && linearLayoutManager.findLastCompletelyVisibleItemPosition() == iItemAdapter.getItemCount() - 1
                        && categoryId != Contain.CATEGORY_DISCOUNT) {
                    isLoading = true;
                    getProduct();
                }
            }
        });

        // On a tablet this listener is set again below on the view with the same id.
        vButtonCheckout = view.findViewById(R.id.button_checkout);

        vButtonCheckout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Checkout opens only when the cart holds at least one item.
                if (Cart.getInstance().getCountItem() > 0) {
                    Intent intent = new Intent(getActivity(), CheckoutActivity.class);
                    startActivity(intent);
                }
            }
        });

        iScan = view.findViewById(R.id.button_scan);

        // The scan button keeps its layout visibility unless the "enable_barcode" preference is
        // on.
        Boolean isEnableBarcode = sPref.getBoolean("enable_barcode", false);
        if (isEnableBarcode) {

            iScan.setVisibility(View.VISIBLE);
            iScan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(getActivity(), ScanActivity.class);
                    startActivity(intent);
                }
            });
        }

        // The cart panel below exists only in the tablet layout.
        if (isTablet) {

            rItemsCart = view.findViewById(R.id.items_cart);
            rItemCartAdapter = new CartItemAdapter(getContext(), new ArrayList<CartItem>());
            rItemsCart.setAdapter(rItemCartAdapter);
            rItemsCart.setLayoutManager(new LinearLayoutManager(view.getContext()));

            rItemCartAdapter.setOnItemClickListener(new CartItemAdapter.ClickListener() {
                @Override
                public void onItemClick(CartItem item, int position, View v) {

                    Intent intent = new Intent(getActivity(), CartItemActivity.class);
                    intent.putExtra("item_id", item.getItemId());
                    startActivity(intent);
                }
            });

            vOrderContent = view.findViewById(R.id.order_content);

            vButtonCheckout = view.findViewById(R.id.button_checkout);

            vButtonCheckout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (Cart.getInstance().getCountItem() > 0) {
                        Intent intent = new Intent(getActivity(), CheckoutActivity.class);
                        startActivity(intent);
                    }
                }
            });

            // No drag directions (0) and only left swipes, which reach onSwiped.
            RecyclerItemTouchHelper itemTouchHelperCallback = new RecyclerItemTouchHelper(0, ItemTouchHelper.LEFT, this);
            new ItemTouchHelper(itemTouchHelperCallback).attachToRecyclerView(rItemsCart);

            // Fills the cart panel with whatever the cart already holds.
            Cart.getInstance().getOnChange().onNext("");

            nestedScrollView = view.findViewById(R.id.scroll_view);

            // Clears the search text and announces it on the clear-text stream, like button_clear
            // but without leaving search mode.
            view.findViewById(R.id.button_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    eSearch.requestFocus();
                    eSearch.setText("");
                    MooHelper.getInstance().getClearTextChange().onNext("");
                }
            });
        }
    }

    /**
     * A plain product is added to the cart and the value returned by Cart.add goes to the host
     * activity's LED display; a product that wraps a coupon instead becomes the cart's coupon, and
     * both the coupon list and the cart view are told to refresh.
     */
    public void addToCart(Product item) {
        if(item.getCouponItem() == null){
            Double price = Cart.getInstance().add(item);
            ((MainActivity) getActivity()).showLed(price.toString());
        } else {
            Cart.getInstance().setCouponItem(item.getCouponItem());
            MooHelper.getInstance().getCouponAddChange().onNext("");
            Cart.getInstance().getOnChange().onNext("");
        }
    }

    /**
     * Reads one page of the selected category synchronously on the calling thread and appends it
     * to the main list. The empty view is decided only for page 1, so a later empty page just
     * stops the paging. For example, with pages of 20 and 25 products, page 2 returns 5 and page
     * becomes 3, and page 3 returns nothing and sets stopLoad. isLoading stays true after an empty
     * page; both flags are cleared only by a reload.
     */
    public void getProduct() {

        DbHelper dbHelper = DbHelper.getInstance(Application.getInstance());
        ArrayList<Product> items = dbHelper.getAllItems(page, "", categoryId, 0);

        if (page == 1) {
            if (items.size() == 0) {
                vNoItems.setVisibility(View.VISIBLE);
                rItems.setVisibility(View.GONE);
            } else {
                vNoItems.setVisibility(View.GONE);
                rItems.setVisibility(View.VISIBLE);
            }
        }

        if (items.size() > 0) {
            iItemAdapter.add(items);
            isLoading = false;
            page++;
        } else {
            stopLoad = true;
        }
    }

    /**
     * Works like getProduct for the search list, but by name across all categories (category 0)
     * whatever the spinner shows.
     */
    public void getProductSearch(String name) {

        DbHelper dbHelper = DbHelper.getInstance(Application.getInstance());
        ArrayList<Product> items = dbHelper.getAllItems(page_search, name, 0, 0);

        if (page_search == 1) {

            // An empty query hides the search list and its empty view and adds nothing, so
            // page_search stays 1.
            if (name.isEmpty()) {
                vNoItemsSearch.setVisibility(View.GONE);
                rItemsSearch.setVisibility(View.GONE);
                return;
            }

            if (items.size() == 0) {
                vNoItemsSearch.setVisibility(View.VISIBLE);
                rItemsSearch.setVisibility(View.GONE);
            } else {
                vNoItemsSearch.setVisibility(View.GONE);
                rItemsSearch.setVisibility(View.VISIBLE);
            }
        }

        if (items.size() > 0) {
            iItemSearchAdapter.add(items);
            isLoadingSearch = false;
            page_search++;
        } else {
            stopLoadSearch = true;
        }
    }

    /**
     * Subscribes every change stream used by this screen. Each handler is delivered on the main
     * thread, so it can touch views, and each keeps its Disposable for destroySubscribe. Several
     * handlers trigger one another: a product change emits a category change, and a coupon change
     * emits a coupon-add change.
     */
    public void initSubscribe() {

        subscribeItems = Products.getInstance().getOnChange().subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String str) {

                        // While searching, product changes are ignored; the main list is reloaded
                        // at the next change after search mode ends.
                        if (isSearch) return;

                        // In the discount category the list holds coupons, which the coupon-add
                        // handler manages.
                        if (categoryId != Contain.CATEGORY_DISCOUNT) {
                            page = 1;
                            isLoading = stopLoad = false;
                            iItemAdapter.clear();
                            getProduct();
                            Categories.getInstance().getOnChange().onNext("");
                        }
                    }
                });

        subscribeCart = Cart.getInstance().getOnChange().subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String str) {

                        // On a phone only the total and the colours change: inactive colours are
                        // set first and switched to active when the cart has items.
                        if (!isTablet) {
                            tPrice.setText(MooHelper.getInstance().formatMonney(Cart.getInstance().getPrice().toString(), getContext()));
                            tPrice.setTextColor(getResources().getColor(R.color.colorUnActiveCharge));
                            tPriceText.setTextColor(getResources().getColor(R.color.colorUnActiveCharge));
                            vButtonCheckout.setBackgroundColor(getResources().getColor(R.color.colorBackgroundCarUnActive));

                            if (Cart.getInstance().getCountItem() > 0) {
                                tPrice.setTextColor(getResources().getColor(R.color.colorActiveCharge));
                                tPriceText.setTextColor(getResources().getColor(R.color.colorActiveCharge));
                                vButtonCheckout.setBackgroundColor(getResources().getColor(R.color.colorBackgroundCarActive));
                            }
                        } else {

                            if (Cart.getInstance().getCountItem() > 0) {

                                vOrderContent.setVisibility(View.VISIBLE);

                                // The LinkedHashMap keeps the order in which items were added, so
                                // the panel lists them in that order.
                                LinkedHashMap<Integer, CartItem> items = Cart.getInstance().getItems();
                                ArrayList<CartItem> listItems = new ArrayList<>();

                                Iterator<Map.Entry<Integer, CartItem>> iterator = items.entrySet().iterator();
                                while (iterator.hasNext()) {
                                    Map.Entry<Integer, CartItem> entry = iterator.next();
                                    listItems.add(entry.getValue());
                                }

                                // The discount row is priced from the total without the coupon; it
                                // carries a name, which onSwiped uses to tell it apart from item
                                // rows.
                                if (Cart.getInstance().getCouponItem() != null) {
                                    Double price = Cart.getInstance().getPriceNoCoupon();
                                    listItems.add(new CartItem(getResources().getString(R.string.receipt_discount),
                                            Cart.getInstance().getCouponItem().getPrice(price)));
                                }

                                // With an empty cart the adapter is not refilled; the whole order
                                // panel is hidden instead.
                                rItemCartAdapter.add(listItems, true);
                            } else {

                                vOrderContent.setVisibility(View.GONE);
                            }

                            tPriceText.setTextColor(getResources().getColor(R.color.colorUnActiveCharge));
                            vButtonCheckout.setBackgroundColor(getResources().getColor(R.color.colorBackgroundCarUnActive));

                            if (Cart.getInstance().getCountItem() > 0) {

                                tPriceText.setTextColor(getResources().getColor(R.color.colorActiveCharge));
                                vButtonCheckout.setBackgroundColor(getResources().getColor(R.color.colorBackgroundCarActive));
                            }

                            // The scroll waits 5 ms so it runs after the new rows are laid out,
                            // keeping the last row in view.
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    nestedScrollView.fullScroll(View.FOCUS_DOWN);
                                }
                            }, 5);

                        }
                    }
                });


        // Rebuilds the spinner: "All items" (id 0) and "Discounts" first, then the stored
        // categories that have products, sorted by their order value.
        subscribeCategory = Categories.getInstance().getOnChange().subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String str) {

                        spinnerAdapter.clear();

                        List<CategoryItem> cates = new ArrayList<>();

                        // These two entries are added before the sort, so their order values (-1
                        // and 0) do not affect where they appear.
                        cates.add(new CategoryItem(0,
                                getResources().getString(R.string.all_items),
                                -1));
                        cates.add(new CategoryItem(Contain.CATEGORY_DISCOUNT,
                                getResources().getString(R.string.discounts),
                                0));

                        spinnerAdapter.addAll(cates);

                        ArrayList<CategoryItem> list = new ArrayList<>();

                        DbHelper dbHelper = DbHelper.getInstance(getContext());

                        for (Map.Entry<Integer, CategoryItem> item : Categories.getInstance().getItems().entrySet()) {
                            // A category with no products in the database is left out of the
                            // spinner.
                            long count = dbHelper.getCountProductByCategory(item.getValue().getId());

                            if (count > 0) {
                                list.add(item.getValue());
                            }
                        }

                        Collections.sort(list, new CategoryComparator());

                        spinnerAdapter.addAll(list);
                        spinnerAdapter.notifyDataSetChanged();
                    }
                });

        subscribeClearSearch = MooHelper.getInstance().getClearSearchChange().subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String str) {
                        eSearch.setText("");
                    }
                });

        subscribeInventory = MooHelper.getInstance().getInventoryChange().subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String inventoryJson) {

                        // Inventory updates do not apply to the coupon list, and an empty string
                        // carries no data.
                        if (inventoryJson.isEmpty() || categoryId == Contain.CATEGORY_DISCOUNT) {
                            return;
                        }

                        Gson gson = new Gson();
                        // The JSON is an object whose keys are read as integers and whose values
                        // are lists of ProductInventory; both lists get the same map.
                        Type type = new TypeToken<HashMap<Integer, ArrayList<ProductInventory>>>() {
                        }.getType();
                        HashMap<Integer, ArrayList<ProductInventory>> products = gson.fromJson(inventoryJson, type);

                        iItemAdapter.updateInventory(products);
                        iItemSearchAdapter.updateInventory(products);
                    }
                });

        subscribeCouponAdd = MooHelper.getInstance().getCouponAddChange().subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String str) {

                        // Only the discount category shows coupons; each coupon is wrapped in a
                        // Product so the item adapter can show it and addToCart can spot it.
                        if (categoryId == Contain.CATEGORY_DISCOUNT) {

                            DbHelper dbHelper = DbHelper.getInstance(getContext());
                            ArrayList<CouponItem> coupons = dbHelper.getAllCoupons();
                            ArrayList<Product> products = new ArrayList<>();

                            for(CouponItem item : coupons){
                                products.add(new Product(item));
                            }

                            iItemAdapter.clear();
                            iItemAdapter.add(products);
                            // An empty product category may have hidden the list before.
                            if (!isSearch) {
                                vNoItems.setVisibility(View.GONE);
                                rItems.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });

        // A change in stored coupons refreshes the coupon list through the coupon-add handler.
        subscribeCoupon = Coupons.getInstance().getOnChange().subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String str) {

                        MooHelper.getInstance().getCouponAddChange().onNext("");
                    }
                });

        // Each sync fetches the coupon list again.
        subscribeSync = MooHelper.getInstance().getOnSyncChange().subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String str) {

                        getCouponData();
                    }
                });
    }

    /**
     * Ends every subscription and resets its handle to null, so a later initSubscribe starts clean
     * and no handler touches views of a destroyed view.
     */
    public void destroySubscribe() {

        if (subscribeItems != null) {
            subscribeItems.dispose();
            subscribeItems = null;
        }

        if (subscribeCart != null) {
            subscribeCart.dispose();
            subscribeCart = null;
        }

        if (subscribeCategory != null) {
            subscribeCategory.dispose();
            subscribeCategory = null;
        }


        if (subscribeClearSearch != null) {
            subscribeClearSearch.dispose();
            subscribeClearSearch = null;
        }

        if (subscribeInventory != null) {
            subscribeInventory.dispose();
            subscribeInventory = null;
        }

        if (subscribeCouponAdd != null) {
            subscribeCouponAdd.dispose();
            subscribeCouponAdd = null;
        }

        if (subscribeCoupon != null) {
            subscribeCoupon.dispose();
            subscribeCoupon = null;
        }

        if (subscribeSync != null) {
            subscribeSync.dispose();
            subscribeSync = null;
        }
    }

    /**
     * The view is rebuilt in onViewCreated, which subscribes again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.destroySubscribe();
    }

    /**
     * Uses the holder's current adapter position rather than the position argument. A row with a
     * non-empty name is treated as the discount row and clears the cart's coupon; any other row
     * removes its cart item by id. The cart change that follows redraws the panel without the
     * swiped row.
     */
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position) {

        if (viewHolder instanceof CartItemAdapter.ItemSimpleView) {

            if (!rItemCartAdapter.getItem(viewHolder.getAdapterPosition()).getName().isEmpty()) {
                Cart.getInstance().setCouponItem(null);
            } else {
                Cart.getInstance().remove(rItemCartAdapter.getItem(viewHolder.getAdapterPosition()).getItemId());
            }

            Cart.getInstance().getOnChange().onNext("");
        }
    }

    /**
     * Does nothing without a network connection. Otherwise it makes sure the access token is
     * valid, then asks the server for the selected store's coupons. On a response the stored
     * coupons are replaced, and the Coupons stream fires only when at least one coupon was read.
     */
    public void getCouponData() {

        if(!MooHelper.getInstance().checkInternet(getContext())){
            return;
        }

        Token.getInstance().makeSureNotExpires(getContext())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String accessToken) throws Throwable {

                        APIService service = RestAPIClient.getClient(getContext()).create(APIService.class);
                        // The token value is read from the Token singleton after
                        // makeSureNotExpires has emitted, not taken from the emitted string.
                        Call<JsonArray> call = service.getCouponList(Token.getInstance().getAccessToken(), MooHelper.getInstance().getSelectStoreId(getContext()));
                        call.enqueue(new Callback<JsonArray>() {
                            @Override
                            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {

                                // A missing body or a parse error is swallowed, and so is a
                                // network failure in onFailure; both leave the stored coupons as
                                // they were. A list that was read replaces them, so an empty array
                                // leaves none; it emits no change.
                                try {
                                    // Stored coupons are deleted only after the body parses as an
                                    // array.
                                    JSONArray data = new JSONArray(response.body().toString());
                                    DbHelper.getInstance(getContext()).deleteAllCoupons();
                                    if(data.length() > 0){

                                        // Keyed by coupon id, so a repeated id keeps the last
                                        // entry; ids 5, 7, 5 store two coupons.
                                        HashMap<Integer, CouponItem> coupons = new HashMap<>();
                                        for(int i = 0; i < data.length(); i++){
                                            JSONObject object = data.getJSONObject(i);

                                            CouponItem coupon = new CouponItem(object);
                                            coupons.put(coupon.getId(), coupon);
                                        }

                                        DbHelper.getInstance(getContext()).updateCoupons(coupons);

                                        if(coupons.size() > 0){

                                            Coupons.getInstance().getOnChange().onNext("");
                                        }
                                    }
                                } catch (Exception e) {
                                }
                            }

                            @Override
                            public void onFailure(Call<JsonArray> call, Throwable t) {
                            }
                        });
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // As when the request fails: the stored coupons stay.
                    }
                });
    }

    /**
     * Sorts categories in ascending order of their order value; the two fixed spinner entries are
     * added separately and are not sorted with them.
     */
    public class CategoryComparator implements Comparator<CategoryItem> {
        @Override
        public int compare(CategoryItem o1, CategoryItem o2) {
            return o1.getOrder().compareTo(o2.getOrder());
        }
    }
}
