/*
 * Home screen that hosts the drawer fragments. onCreate wires the drawer, shows Sale only on a
 * fresh start, and shows the cart count through Cart's change stream. It also creates seven sync
 * jobs, starts their timers, and subscribes to the sync signal so one tap reruns every job.
 * onDestroy stops the jobs and disposes both subscriptions, so all of them last as long as the
 * activity does. After a login from the button, a progress dialog stays open until the item and
 * coupon jobs both report their first download through a shared counter.
 */
package com.welleno.view.home;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonArray;
import com.welleno.R;
import com.welleno.data.Cart;
import com.welleno.data.Token;
import com.welleno.db.DbHelper;
import com.welleno.helper.MooHelper;
import com.welleno.helper.UpdateCategoryJob;
import com.welleno.helper.UpdateCouponJob;
import com.welleno.helper.UpdateCustomerJob;
import com.welleno.helper.UpdateInventoryJob;
import com.welleno.helper.UpdateItemJob;
import com.welleno.helper.UpdateOrderJob;
import com.welleno.helper.UpdateUserMeJob;
import com.welleno.services.APIService;
import com.welleno.services.RestAPIClient;
import com.welleno.view.cart.CartActivity;
import com.welleno.view.helper.MenuActivity;
import com.welleno.view.home.fragment.CouponsFragment;
import com.welleno.view.home.fragment.CreditReportFragment;
import com.welleno.view.home.fragment.CustomersFragment;
import com.welleno.view.home.fragment.ItemsFragment;
import com.welleno.view.home.fragment.OrdersFragment;
import com.welleno.view.home.fragment.ProfileFragment;
import com.welleno.view.home.fragment.ReportFragment;
import com.welleno.view.home.fragment.SaleFragment;
import com.welleno.view.home.fragment.SettingFragment;
import com.welleno.view.home.fragment.WalletFragment;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.concurrent.Callable;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Home screen: a drawer over the home fragments, Sale first. It runs the sync jobs while it lives,
 * loads the viewer and the FAQ list at start and shows the cart count in the toolbar.
 */
public class MainActivity extends MenuActivity implements NavigationView.OnNavigationItemSelectedListener {

    private DrawerLayout drawer;
    private TextView tCartNumber;
    private ProgressDialog progress;
    /**
     * Disposed in onDestroy, so the cart stream stops updating views of a destroyed screen.
     */
    private Disposable subscribeCart = null;
    /**
     * Disposed in onDestroy, together with the cart subscription.
     */
    private Disposable subscribeSync = null;

    private UpdateItemJob updateItemJob;
    private UpdateCategoryJob updateCategoryJob;
    private UpdateInventoryJob updateInventoryJob;
    private UpdateCustomerJob updateCustomerJob;
    private UpdateCouponJob updateCouponJob;
    private UpdateOrderJob updateOrderJob;
    private UpdateUserMeJob updateUserMeJob;

    /**
     * Items and coupons each end their first download once; the progress shown after a fresh
     * login closes when both have.
     */
    private int firstDownloads = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.sale_open_menu, R.string.sale_close_menu);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.navigationView);
        navigationView.setNavigationItemSelectedListener(this);
        // Only on a fresh start. After recreation the fragment manager restores the fragment that
        // was shown, and picking Sale again would replace it.
        if (savedInstanceState == null) {
            // This goes through onNavigationItemSelected, where saleFragment is not a listed case,
            // so the default branch builds the SaleFragment.
            navigationView.getMenu().performIdentifierAction(R.id.saleFragment, 0);
        }

        // Tablets show the cart inside the sale screen, phones open it from the toolbar.
        View ticket = findViewById(R.id.ticket_content);
        tCartNumber = findViewById(R.id.ticket_number);
        if (getResources().getBoolean(R.bool.is_tablet)) {
            ticket.setVisibility(View.GONE);
        }
        ticket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, CartActivity.class));
            }
        });

        subscribeCart = Cart.getInstance().getOnChange().subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String message) throws Throwable {
                        // Each emission rereads the count from Cart rather than using the message.
                        // invalidateOptionsMenu then rebuilds the toolbar menu.
                        tCartNumber.setText(Cart.getInstance().getCountItem().toString());
                        invalidateOptionsMenu();
                    }
                });

        // Only a login from the login button sets this extra. Any other start leaves progress
        // null, and no dialog shows.
        if (getIntent().getBooleanExtra("button_login", false)) {
            progress = new ProgressDialog(this);
            progress.setTitle(getString(R.string.loading));
            progress.setMessage(getString(R.string.please_wait));
            progress.show();
        }

        // Shared by the item and coupon jobs, and each call lowers the counter. For example, it
        // goes from 2 to 1 after items and from 1 to 0 after coupons, and the dialog closes at 0.
        // Without a dialog the counter still drops but nothing closes.
        Callable<Boolean> firstDownloadDone = new Callable<Boolean>() {
            @Override
            public Boolean call() {
                if (--firstDownloads == 0 && progress != null) {
                    progress.dismiss();
                }
                return true;
            }
        };
        updateItemJob = new UpdateItemJob(this, firstDownloadDone);
        updateCategoryJob = new UpdateCategoryJob(this);
        updateInventoryJob = new UpdateInventoryJob(this);
        updateCustomerJob = new UpdateCustomerJob(this);
        updateCouponJob = new UpdateCouponJob(this, firstDownloadDone);
        updateOrderJob = new UpdateOrderJob(this);
        updateUserMeJob = new UpdateUserMeJob(this);

        // Each job runs on its own timer until its stopCron call in onDestroy.
        updateItemJob.startCron();
        updateCategoryJob.startCron();
        updateInventoryJob.startCron();
        updateCustomerJob.startCron();
        updateCouponJob.startCron();
        updateOrderJob.startCron();
        updateUserMeJob.startCron();

        // The viewer job's first run is an hour away, so the viewer is loaded now.
        updateUserMeJob.updateData();
        // The FAQ list is fetched once for each creation of this screen.
        getFaq();

        // The menu's sync item runs every job at once.
        subscribeSync = MooHelper.getInstance().getOnSyncChange().subscribe(new Consumer<String>() {
            @Override
            public void accept(String message) throws Throwable {
                updateItemJob.getData();
                updateCategoryJob.updateData();
                updateInventoryJob.getData();
                updateCustomerJob.getData();
                updateCouponJob.getData();
                updateOrderJob.updateData();
                updateUserMeJob.updateData();
            }
        });
    }

    /**
     * Waits for a token that has not expired, then fetches the FAQ list. A body is stored as a
     * JSON string under the "faq" key and signalled on getFaqChange. A null body or a network
     * failure leaves the stored FAQ as it was and signals nothing.
     */
    public void getFaq() {
        Token.getInstance().makeSureNotExpires(getApplicationContext())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Throwable {
                        APIService apiService = RestAPIClient.getClient(getApplicationContext()).create(APIService.class);
                        apiService.getFAQ(Token.getInstance().getAccessToken(), MooHelper.getInstance().getISO3Country(getApplicationContext())).enqueue(new Callback<JsonArray>() {
                            @Override
                            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                                if (response.body() == null) return;
                                DbHelper.getInstance(MainActivity.this).updateKey("faq", response.body().toString());
                                MooHelper.getInstance().getFaqChange().onNext("");
                            }

                            @Override
                            public void onFailure(Call<JsonArray> call, Throwable t) {
                            }
                        });
                    }
                });
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Every pick builds a new fragment and replaces the one in R.id.content, so no fragment
        // state carries over between picks. Any id not listed, Sale included, gets a SaleFragment.
        Fragment fragment;
        switch (item.getItemId()) {
            case R.id.itemsFragment: fragment = new ItemsFragment(); break;
            case R.id.ordersFragment: fragment = new OrdersFragment(); break;
            case R.id.customersFragment: fragment = new CustomersFragment(); break;
            case R.id.couponsFragment: fragment = new CouponsFragment(); break;
            case R.id.reportFragment: fragment = new ReportFragment(); break;
            case R.id.creditReportFragment: fragment = new CreditReportFragment(); break;
            case R.id.profileFragment: fragment = new ProfileFragment(); break;
            case R.id.settingFragment: fragment = new SettingFragment(); break;
            case R.id.walletFragment: fragment = new WalletFragment(); break;
            default: fragment = new SaleFragment();
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
        item.setChecked(true);
        // The toolbar title follows the chosen drawer item.
        setTitle(item.getTitle());
        drawer.closeDrawers();
        return true;
    }

    @Override
    protected void onDestroy() {
        // Pairs with the startCron calls in onCreate, so the job timers end with the screen.
        updateItemJob.stopCron();
        updateCategoryJob.stopCron();
        updateInventoryJob.stopCron();
        updateCustomerJob.stopCron();
        updateCouponJob.stopCron();
        updateOrderJob.stopCron();
        updateUserMeJob.stopCron();
        // Ends the cart and sync subscriptions made in onCreate before the activity is torn down.
        subscribeCart.dispose();
        subscribeSync.dispose();
        super.onDestroy();
    }
}
