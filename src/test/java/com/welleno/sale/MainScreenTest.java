package com.welleno.sale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.material.navigation.NavigationView;
import com.welleno.R;
import com.welleno.TestSupport;
import com.welleno.data.Cart;
import com.welleno.data.Products;
import com.welleno.data.Viewer;
import com.welleno.db.DbHelper;
import com.welleno.view.home.MainActivity;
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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** Job 1: the main screen's drawer, and the sync that fills the local tables from the backend. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Before
    public void setUp() throws Exception {
        Shop.open();
    }

    @After
    public void tearDown() {
        Shop.close();
    }

    @Test
    public void syncFillsTheLocalTablesAndUploadsUnsyncedOrders() throws Exception {
        int tea = Shop.product("Tea", 1.5, "T1", 10, "Drinks");
        Shop.coupon("Promo", 10, "percent");
        int dara = Shop.customer("Dara", "");

        MainActivity main = Shop.main(1).get();
        DbHelper db = DbHelper.getInstance(main);
        TestSupport.waitUntil("catalogue", () -> db.getAllCoupons().size() == 1 && db.getCustomer(dara) != null
                && db.getAllCategories().size() == 3 && db.getDataByKey("faq") != null
                && "seller".equals(Viewer.getInstance().getName()));

        // A sale that has not reached the backend yet goes up with the next sync.
        Cart.getInstance().add(Products.getInstance().get(tea));
        db.createOrder(Cart.getInstance(), Viewer.getInstance(), null, "Cash", "1.5");
        main.onOptionsItemSelected(new RoboMenuItem(R.id.sync_item));
        TestSupport.waitUntil("upload", () -> db.getOrderSync(5).isEmpty());
        assertEquals(1, Shop.orders().size());
    }

    @Test
    public void drawerSwitchesAmongTheHomeScreens() {
        MainActivity main = Shop.main(0).get();
        NavigationView drawer = main.findViewById(R.id.navigationView);
        int[] ids = {R.id.itemsFragment, R.id.ordersFragment, R.id.customersFragment, R.id.couponsFragment,
                R.id.reportFragment, R.id.creditReportFragment, R.id.profileFragment, R.id.settingFragment,
                R.id.walletFragment, R.id.saleFragment};
        Class<?>[] screens = {ItemsFragment.class, OrdersFragment.class, CustomersFragment.class,
                CouponsFragment.class, ReportFragment.class, CreditReportFragment.class, ProfileFragment.class,
                SettingFragment.class, WalletFragment.class, SaleFragment.class};
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content) instanceof SaleFragment);
        for (int i = 0; i < ids.length; i++) {
            drawer.getMenu().performIdentifierAction(ids[i], 0);
            shadowOf(Looper.getMainLooper()).idle();
            assertNotNull(main.getSupportFragmentManager().findFragmentById(R.id.content));
            assertEquals(screens[i], main.getSupportFragmentManager().findFragmentById(R.id.content).getClass());
            assertEquals(drawer.getMenu().findItem(ids[i]).getTitle(), main.getTitle());
        }
    }
}
