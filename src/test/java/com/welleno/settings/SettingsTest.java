/*
 * Checks the settings list in MainActivity and the preferences in SettingGeneralActivity,
 * following each change to where it takes effect. Effects include the restart intent, the values
 * held by LocaleHelper, MooHelper or shared preferences, the sale screen's layout, and the user
 * record kept by the backend. openGeneral builds the activity and keeps its fragment in fields.
 * Tests change preferences through callChangeListener or performClick, which run the fragment's
 * listeners. Shop is the orders package's helper, given a drawer destination to open the main
 * screen on, and tearDown ends that screen through Shop.close.
 */
package com.welleno.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.welleno.R;
import com.welleno.TestSupport;
import com.welleno.data.Viewer;
import com.welleno.db.DbHelper;
import com.welleno.helper.LocaleHelper;
import com.welleno.helper.MooHelper;
import com.welleno.model.StoreItem;
import com.welleno.orders.Shop;
import com.welleno.view.SplashActivity;
import com.welleno.view.home.MainActivity;
import com.welleno.view.settings.SettingGeneralActivity;
import com.welleno.view.settings.SettingPrinterActivity;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The settings list and the general settings, each change followed to where the app uses it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Both fields are set by openGeneral and stay null until it runs.
     */
    private SettingGeneralActivity screen;
    private SettingGeneralActivity.SettingsFragment general;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshStart();
        Shop.signIn();
    }

    @After
    public void tearDown() {
        Shop.close();
    }

    private void openGeneral() {
        screen = Robolectric.buildActivity(SettingGeneralActivity.class).setup().get();
        general = (SettingGeneralActivity.SettingsFragment) screen.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    private SharedPreferences prefs() {
        // Reads from the screen's context, so openGeneral must run first.
        return PreferenceManager.getDefaultSharedPreferences(screen);
    }

    private static void assertRestart(Intent intent) {
        assertEquals(SplashActivity.class.getName(), intent.getComponent().getClassName());
        // A restart means a launch of SplashActivity with FLAG_ACTIVITY_CLEAR_TASK set, checked
        // with a bit mask.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void settingsListOpensPrinterAndGeneralAndTheBackOffice() {
        MainActivity main = Shop.main(R.id.settingFragment);
        RecyclerView list = main.findViewById(R.id.setting_recycler_view);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // Three rows: row 0 opens printer settings and row 2 opens general settings.
        assertEquals(3, list.getChildCount());
        list.getChildAt(0).performClick();
        assertEquals(SettingPrinterActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        list.getChildAt(2).performClick();
        assertEquals(SettingGeneralActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.btn_back_office).performClick();
        // The back-office button opens the site URL as the intent's data; its dismiss button hides
        // the warning.
        assertEquals(main.getString(R.string.url_site), shadowOf(main).getNextStartedActivity().getDataString());
        main.findViewById(R.id.btn_back_office_dismiss).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.back_office_warning).getVisibility());
    }

    @Test
    public void languageIsSavedAndTheAppRestartsInIt() {
        openGeneral();
        // Runs the change listener with "km" without setting the preference value: the language
        // and its ISO3 code are stored, and the app restarts.
        general.<ListPreference>findPreference("language").callChangeListener("km");
        assertEquals("km", LocaleHelper.getLanguage(screen));
        assertEquals("khm", MooHelper.getInstance().getISO3Country(screen));
        assertRestart(shadowOf(screen).getNextStartedActivity());
        // After the restart, the title and the search label are compared as literal strings in the
        // chosen language.
        MainActivity main = Shop.main(R.id.saleFragment);
        assertEquals("លក់", main.getTitle().toString());
        assertEquals("ស្វែងរក", Shop.text(main, R.id.button_search));

        general.<ListPreference>findPreference("language").callChangeListener("en");
        assertEquals("en", LocaleHelper.getLanguage(screen));
        assertRestart(shadowOf(screen).getNextStartedActivity());
        main = Shop.main(R.id.saleFragment);
        assertEquals("Sale", main.getTitle().toString());
        assertEquals("Search", Shop.text(main, R.id.button_search));
    }

    @Test
    public void itemLayoutAndSwitchesAreFollowedByTheSaleScreen() {
        openGeneral();
        ListPreference layout = general.findPreference("homeItemLayout");
        // "list" shows "List" as its summary, and the sale screen then lays its items out without
        // a grid.
        layout.callChangeListener("list");
        assertEquals("List", layout.getSummary());
        // Each click flips its switch: barcode entry turns on and shows the scan button, and auto
        // print, read with a default of true, ends up false.
        general.<SwitchPreferenceCompat>findPreference("enable_barcode").performClick();
        general.<SwitchPreferenceCompat>findPreference("enable_auto_print_receipt").performClick();
        assertFalse(prefs().getBoolean("enable_auto_print_receipt", true));

        MainActivity main = Shop.main(R.id.saleFragment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.button_scan).getVisibility());
        RecyclerView items = main.findViewById(R.id.items);
        assertFalse(items.getLayoutManager() instanceof GridLayoutManager);
    }

    @Test
    public void switchingStoreWipesLocalDataAndRestartsInTheOtherStore() {
        Gson gson = new Gson();
        // Gson parses these unquoted keys leniently, giving two stores with ids 11 and 12.
        StoreItem north = gson.fromJson("{id:11,name:'North'}", StoreItem.class);
        StoreItem south = gson.fromJson("{id:12,name:'South'}", StoreItem.class);
        MooHelper.getInstance().setIsStaff(RuntimeEnvironment.getApplication(), true);
        MooHelper.getInstance().setStaffStore(RuntimeEnvironment.getApplication(), new ArrayList<>(Arrays.asList(north, south)));
        MooHelper.getInstance().setSelectStore(RuntimeEnvironment.getApplication(), north);
        // A local faq entry is stored so that the wipe can be checked.
        DbHelper.getInstance(RuntimeEnvironment.getApplication()).updateKey("faq", "[]");
        String deviceKey = MooHelper.getInstance().getDeviceKey();
        openGeneral();

        ListPreference stores = general.findPreference("store_list");
        // The store list is visible to staff, and its summary is the selected store's name.
        assertTrue(stores.isVisible());
        assertEquals("North", stores.getSummary());
        // Choosing "12" stores the new store id, replaces the device key, deletes local data such
        // as faq and restarts the app.
        stores.callChangeListener("12");
        assertEquals("12", MooHelper.getInstance().getSelectStoreId(screen));
        assertNotEquals(deviceKey, MooHelper.getInstance().getDeviceKey());
        assertNull(DbHelper.getInstance(screen).getDataByKey("faq"));
        assertRestart(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void currencyAndExchangeRateAreSavedAndAnInvalidRateIsRefused() {
        openGeneral();
        ListPreference currency = general.findPreference("currency");
        // The summary shows KHR, and the backend's copy of the user is polled through Shop.me()
        // until it holds the new symbol.
        currency.callChangeListener("\u17DB");
        assertEquals("KHR", currency.getSummary());
        TestSupport.waitUntil("currency saved", () -> "\u17DB".equals(Shop.me().get("currency_symbol").getAsString()));
        assertEquals("\u17DB", Viewer.getInstance().getCurrencySymbol());

        // As on another device of the store, where no currency was picked: the rate keeps riel.
        prefs().edit().remove("setting_currency").commit();
        EditTextPreference rate = general.findPreference("exchange_rate");
        // The rate becomes the summary "1 USD = 4200 KHR" and is saved on the backend, whose
        // currency symbol stays as set above.
        rate.callChangeListener("4200");
        assertEquals("1 USD = 4200 KHR", rate.getSummary());
        TestSupport.waitUntil("rate saved", () -> Shop.me().get("exchange_rate").getAsDouble() == 4200);
        assertEquals("\u17DB", Shop.me().get("currency_symbol").getAsString());
        assertEquals(4200, Viewer.getInstance().getExchangeRate(), 0);

        // An empty rate and one with a comma are both refused with a toast. Resetting the toasts
        // first proves each toast came from that attempt, and the stored rate and summary stay at
        // 4200.
        for (String invalid : new String[]{"", "4,200"}) {
            ShadowToast.reset();
            rate.callChangeListener(invalid);
            assertEquals("Invalid exchange rate", ShadowToast.getTextOfLatestToast());
        }
        assertEquals("4200", prefs().getString("setting_exchange_rate", ""));
        assertEquals("1 USD = 4200 KHR", rate.getSummary());
    }
}
