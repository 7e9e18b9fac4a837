/*
 * Shows the store's coupons from the local database a page at a time and refreshes that database
 * from the server when the view is created. getData fetches the server list, replaces the stored
 * coupons, fires the Coupons change stream and subscribes to it through initSubscribe. Each change
 * event reloads from page 1 through getItems. Scrolling to the last row pulls the next page, with
 * page, isLoading and stopLoad coordinating those loads. Store owners get the add button and can
 * open a coupon for editing, and onDestroyView disposes the subscription.
 */
package com.welleno.view.home.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.welleno.data.Coupons;
import com.welleno.data.Token;
import com.welleno.data.Viewer;
import com.welleno.db.DbHelper;
import com.welleno.helper.MooHelper;
import com.welleno.model.CouponItem;
import com.welleno.services.APIService;
import com.welleno.services.RestAPIClient;
import com.welleno.view.coupon.CreateCouponActivity;
import com.welleno.view.home.adapter.CouponAdapter;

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

public class CouponsFragment extends Fragment {

    private Context mContext;
    private Disposable subscribeItems = null;
    private Disposable subscribeInventory = null;
    protected FrameLayout noDiscount;
    protected TextView noDiscountAdd;


    private RecyclerView rItems;
    private CouponAdapter iCouponAdapter;
    /**
     * Next page to read from the database; it starts at 1 and goes up after each non-empty page.
     */
    private Integer page = 1;
    /**
     * Set while a scroll-triggered load is under way, so repeated scroll events don't request the
     * same page.
     */
    private Boolean isLoading = false;
    /**
     * Set once a page comes back empty; no further pages are requested until a change event resets
     * it.
     */
    private Boolean stopLoad = false;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Kept for the dialogs, toasts, intents and API calls below.
        mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_coupons, container, false);

        FloatingActionButton btnAdd = v.findViewById(R.id.btnAdd);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext.getApplicationContext(), CreateCouponActivity.class);
                startActivity(intent);
            }
        });
        // Only store owners may create coupons, so only they see the add button.
        if (Viewer.getInstance().getIsStoreOwner()) {
            btnAdd.setVisibility(View.VISIBLE);
        } else {
            btnAdd.setVisibility(View.GONE);
        }
        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        // The refresh starts before the adapter below exists; the list is only filled when the
        // handler set up by initSubscribe calls getItems.
        getData();

        noDiscount = view.findViewById(R.id.noDiscount);
        noDiscountAdd = view.findViewById(R.id.noDiscountAdd);


        rItems = view.findViewById(R.id.items);
        this.iCouponAdapter = new CouponAdapter(view.getContext(), new ArrayList<CouponItem>());
        rItems.setAdapter(iCouponAdapter);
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
                if (stopLoad) {
                    return;
                }
                // Load the next page once the last item is fully visible
                if (!isLoading) {
                    // Example: with 20 rows, a fully visible position 19 loads the next page,
                    // while a partly visible last row does not.
                    if (layoutManager != null && layoutManager.findLastCompletelyVisibleItemPosition() == iCouponAdapter.getItemCount() - 1) {
                        isLoading = true;
                        getItems();
                    }
                }
            }
        });

        iCouponAdapter.setOnItemClickListener(new CouponAdapter.ClickListener() {
            @Override
            public void onItemClick(CouponItem item, int position, View v) {
                // Non-owners can tap rows, but nothing opens.
                if (Viewer.getInstance().getIsStoreOwner()) {
                    Intent intent = new Intent(mContext.getApplicationContext(), CreateCouponActivity.class);
                    // The same activity as the add button, here given the tapped coupon's id.
                    intent.putExtra(CreateCouponActivity.EXTRA_COUPON_ID, item.getId());
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Each change event restarts from page 1, which clears the adapter before refilling it. Once
     * the view is gone nothing is subscribed, since onDestroyView has already disposed.
     */
    public void initSubscribe() {
        if (getView() == null) return;
        subscribeItems = Coupons.getInstance().getOnChange()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) {
                        page = 1;
                        isLoading = false;
                        stopLoad = false;
                        getItems();
                    }
                });
    }

    public void getItems() {
        // Reads one page of stored coupons, chosen by the current page number.
        ArrayList<CouponItem> items = DbHelper.getInstance(Application.getInstance()).getAllCoupons(page, "");
        // A page-1 load replaces the list instead of appending to it, which is how change events
        // refresh it.
        if (page == 1) {
            iCouponAdapter.clear();
        }
        if (items.size() > 0) {
            iCouponAdapter.add(items);
            isLoading = false;
            page++;
        } else {
            stopLoad = true;
        }

        checkShowHideNoDiscountText();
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

    private void checkShowHideNoDiscountText() {
        // This queries again with page as getItems left it. After a non-empty first page, page is
        // already 2 and the empty-state test fails. Only an empty first page keeps page at 1 and
        // shows noDiscount.
        ArrayList<CouponItem> items = DbHelper.getInstance(Application.getInstance()).getAllCoupons(page, "");
        noDiscount.setVisibility(View.GONE);
        noDiscountAdd.setVisibility(View.GONE);
        if (page == 1 && items.size() == 0) {
            noDiscount.setVisibility(View.VISIBLE);

        }

        // noDiscountAdd is shown to store owners whether or not any coupons exist.
        if (Viewer.getInstance().getIsStoreOwner()) {
            noDiscountAdd.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Disposing here keeps change events from reaching getItems after the views are gone.
        destroySubscribe();
    }

    public void getData() {
        // With no connection, the stored coupons are kept and shown.
        if (!MooHelper.getInstance().checkInternet(this.mContext)) {
            Toast.makeText(this.mContext, getResources().getString(R.string.internet_error), Toast.LENGTH_SHORT).show();
            initSubscribe();
            return;
        }
        // The dialog can't be cancelled; every outcome below dismisses it.
        final ProgressDialog progress = new ProgressDialog(this.mContext);
        progress.setTitle(this.mContext.getString(R.string.loading));
        progress.setMessage(this.mContext.getString(R.string.please_wait));
        progress.setCancelable(false);
        progress.show();

        // Stored coupons are replaced only once the server's list has been read, so a failed
        // fetch keeps them.
        Token.getInstance().makeSureNotExpires(this.mContext).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Throwable {
                        // The token is renewed if needed before the request, which then sends the
                        // current access token and the selected store id.
                        Call<JsonArray> couponCall = RestAPIClient.getClient(mContext).create(APIService.class)
                                .getCouponList(
                                        Token.getInstance().getAccessToken(),
                                        MooHelper.getInstance().getSelectStoreId(mContext));
                        couponCall.enqueue(new Callback<JsonArray>() {
                            @Override
                            public void onResponse(@NonNull Call<JsonArray> call, @NonNull Response<JsonArray> response) {
                                try {
                                    // A null or unparseable body throws here and the catch
                                    // swallows it, so nothing is deleted.
                                    JSONArray couponArr = new JSONArray(response.body().toString());
                                    // If the server returns an empty array, the store is left
                                    // empty and no change event fires.
                                    DbHelper.getInstance(mContext).deleteAllCoupons();

                                    if (couponArr.length() > 0) {
                                        // Keyed by id, so a duplicate id keeps the last object for
                                        // it in the array.
                                        HashMap<Integer, CouponItem> coupons = new HashMap<Integer, CouponItem>();
                                        for (int i = 0; i < couponArr.length(); i++) {
                                            CouponItem coupon = new CouponItem(couponArr.getJSONObject(i));
                                            coupons.put(coupon.getId(), coupon);
                                        }
                                        DbHelper.getInstance(mContext).updateCoupons(coupons);

                                        if (coupons.size() > 0) {
                                            // Tells subscribers to reload from page 1.
                                            Coupons.getInstance().getOnChange().onNext("");
                                        }

                                    }
                                } catch (Exception ex) {

                                }
                                // Success and parse failure both end here: subscribe for changes
                                // and close the dialog.
                                initSubscribe();
                                progress.dismiss();
                            }

                            @Override
                            public void onFailure(@NonNull Call<JsonArray> call, @NonNull Throwable throwable) {
                                // A network failure keeps the stored coupons and still subscribes.
                                initSubscribe();
                                progress.dismiss();
                            }
                        });
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // If the token step fails, no request is made, but the same cleanup runs.
                        initSubscribe();
                        progress.dismiss();
                    }
                });
    }
}
