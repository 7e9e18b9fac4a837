/*
 * Hosts a preference screen for language, home item layout, the staff member's store, currency and
 * exchange rate. Each change listener writes the new value to the default SharedPreferences
 * itself, updates the summary, and returns false so the preference framework does not save the raw
 * value a second time. Labels come from pairs of parallel resource arrays, where the position of a
 * stored code in the alias array picks the label at the same position. A language or store change
 * restarts the app with a cleared task. A currency or exchange-rate change updates the Viewer
 * singleton and sends both values to the server through saveExchangeRate.
 */
package com.welleno.view.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.welleno.R;
import com.welleno.data.Cart;
import com.welleno.data.Token;
import com.welleno.data.Viewer;
import com.welleno.db.DbHelper;
import com.welleno.helper.GcmManager;
import com.welleno.helper.LocaleHelper;
import com.welleno.helper.MooHelper;
import com.welleno.helper.StorePreferences;
import com.welleno.model.StoreItem;
import com.welleno.services.APIService;
import com.welleno.services.RestAPIClient;
import com.welleno.view.BaseActivity;
import com.welleno.view.SplashActivity;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class SettingGeneralActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toolbar must be installed as the support action bar before getSupportActionBar is
        // used below; otherwise those calls would have no bar to work on.
        setTitle(R.string.general);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The fragment is placed into the R.id.settings container of activity_general, replacing
        // anything already there.
        getSupportFragmentManager().beginTransaction().replace(R.id.settings,new SettingsFragment()).commit();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow arrives as android.R.id.home and simply closes this screen; other
        // items fall through to the base class.
        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp(){
        onBackPressed();
        return true;
    }

    /**
     * This fragment shows general preferences.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // The preference XML has to be loaded first, because every findPreference call below
            // looks up keys defined in it.
            setPreferencesFromResource(R.xml.reference_general, rootKey);
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());

            final ListPreference listPreference = (ListPreference) findPreference("language");
            listPreference.setNegativeButtonText(R.string.cancel);
            listPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    // Acts only when the chosen code differs from the current locale, so picking
                    // the same language again does nothing. Otherwise it saves the code, clears
                    // the cached categories, switches the locale, re-registers with GcmManager,
                    // and relaunches the app's launch activity with NEW_TASK and CLEAR_TASK so
                    // that every screen is rebuilt in the new language.
                    if (!LocaleHelper.getLanguage(getContext()).equals(newValue.toString())) {
                        sharedPreferences.edit().putString("language",  newValue.toString()).apply();
                        DbHelper.getInstance(getContext()).clearCategory();
                        LocaleHelper.setLocale(getContext(),  newValue.toString());
                        GcmManager gcmManager = new GcmManager(getContext());
                        gcmManager.registerGcm();
                        Intent intent = getActivity().getPackageManager()
                                .getLaunchIntentForPackage(getContext().getPackageName() );
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                    // Returning false stops the dialog from storing the value itself; the
                    // restarted app reads the saved "language" entry instead.
                    return false;
                }
            });
            // Falls back to "en" when no language has been saved yet.
            String language = sharedPreferences.getString("language", "en");
            listPreference.setValue(language);

            String[] langAlias = getResources().getStringArray(R.array.languageAlias);
            String[] langArray = getResources().getStringArray(R.array.language);
            // Looks up the summary by position: if the stored code sits at index 1 of
            // languageAlias, the summary shows entry 1 of language. A code missing from the alias
            // array gives -1, and the summary is left as it is.
            if(Arrays.asList(langAlias).indexOf(language) != -1) {
                listPreference.setSummary(langArray[Arrays.asList(langAlias).indexOf(language)]);
            }

            final ListPreference homeItemLayoutList = (ListPreference) findPreference("homeItemLayout");
            homeItemLayoutList.setNegativeButtonText(R.string.cancel);
            final String[] itemLayoutAlias = getResources().getStringArray(R.array.homeItemLayoutAlias);
            final String[] itemLayoutArray = getResources().getStringArray(R.array.homeItemLayout);
            homeItemLayoutList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    // Accepts a layout only if it appears in homeItemLayoutAlias. A valid value is
                    // saved, and the value and summary are set by hand because the listener
                    // returns false.
                    if (Arrays.asList(itemLayoutAlias).indexOf(newValue.toString()) != -1) {
                        sharedPreferences.edit().putString("homeItemLayout",  newValue.toString()).apply();
                        homeItemLayoutList.setSummary(itemLayoutArray[Arrays.asList(itemLayoutAlias).indexOf(newValue.toString())]);
                        homeItemLayoutList.setValue(newValue.toString());
                    }

                    return false;
                }
            });
            // Defaults to "grid" when nothing is stored. The same alias-to-label index lookup as
            // for language then sets the summary.
            String itemLayout = sharedPreferences.getString("homeItemLayout", "grid");
            homeItemLayoutList.setValue(itemLayout);

            if (Arrays.asList(itemLayoutAlias).indexOf(itemLayout) != -1) {
                homeItemLayoutList.setSummary(itemLayoutArray[Arrays.asList(itemLayoutAlias).indexOf(itemLayout)]);
            }

            final ListPreference storeList = (ListPreference) findPreference("store_list");
            // Hidden by default; it is shown only to staff users who have more than one store to
            // choose between.
            storeList.setVisible(false);
            storeList.setNegativeButtonText(R.string.cancel);

            if (MooHelper.getInstance().getIsStaff(getContext())) {
                final ArrayList<StoreItem> storeArrayList = MooHelper.getInstance().getStaffStore(getContext());
                if (storeArrayList != null && storeArrayList.size() > 1) {
                    storeList.setVisible(true);
                    StoreItem selectStoreItem = MooHelper.getInstance().getSelectStore(getContext());
                    // Builds two parallel arrays in store order: store names as the visible
                    // entries and string forms of the store ids as the values, so entry i and
                    // value i describe the same store.
                    String[] entires = new String[storeArrayList.size()];
                    String[] values = new String[storeArrayList.size()];
                    int i = 0;
                    for (StoreItem store : storeArrayList) {
                        entires[i] = store.getName();
                        values[i] = String.valueOf(store.getId());

                        i++;
                    }

                    storeList.setEntries(entires);
                    storeList.setDefaultValue(MooHelper.getInstance().getSelectStoreId(getContext()));
                    storeList.setEntryValues(values);
                    // Selects the current store by its id string, which matches one of the values
                    // built above, and shows its name as the summary. This needs getSelectStore to
                    // return a store here.
                    storeList.setValue(String.valueOf(selectStoreItem.getId()));
                    storeList.setSummary(selectStoreItem.getName());
                    storeList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            // Finds the picked store by comparing its numeric id with the chosen
                            // value parsed back from its string form. The values were built from
                            // the same ids, so parsing succeeds.
                            for (StoreItem storeItem : storeArrayList) {
                                if (storeItem.getId().intValue() == Integer.parseInt(newValue.toString())) {
                                    DbHelper dbHelper = new DbHelper(getContext());
                                    // Switching store resets local state: the database is cleared,
                                    // the new store is saved, the stored "device_key" is removed
                                    // before getDeviceKey is called, and the cart is emptied. Only
                                    // then does the app restart at SplashActivity in a new task,
                                    // with the old task cleared.
                                    dbHelper.clear();
                                    MooHelper.getInstance().setSelectStore(getContext(), storeItem);
                                    StorePreferences.getInstance().delete("device_key");
                                    MooHelper.getInstance().getDeviceKey();

                                    Cart.getInstance().clear();

                                    Intent intent = new Intent(getContext(), SplashActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                    break;
                                }
                            }
                            // Returning false leaves the preference value unchanged; the restart
                            // loads the newly selected store anyway.
                            return false;
                        }
                    });
                }
            }

            final String[] currencySymbol = getResources().getStringArray(R.array.currencySymbol);
            final String[] currency = getResources().getStringArray(R.array.currency);
            final ListPreference currencyList = (ListPreference) findPreference("currency");
            currencyList.setNegativeButtonText(R.string.cancel);

            currencyList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String newCurrencySymbol = newValue.toString();
                    // Saves the symbol, then shows the label found at the symbol's position in
                    // currencySymbol within the parallel currency array.
                    sharedPreferences.edit().putString("setting_currency", newCurrencySymbol).apply();
                    currencyList.setSummary(currency[Arrays.asList(currencySymbol).indexOf(newCurrencySymbol)]);
                    currencyList.setValue(newCurrencySymbol);

                    // Viewer holds the in-memory currency, so the new symbol takes effect without
                    // reading the preferences again.
                    Viewer.getInstance().setCurrencySymbol(newCurrencySymbol);

                    // Sends the saved exchange rate, or Viewer's current rate when none is saved,
                    // so that the server gets the new symbol together with a rate.
                    String exchangeRate = sharedPreferences.getString("setting_exchange_rate", Viewer.getInstance().getExchangeRate().toString());
                    saveExchangeRate(MooHelper.getInstance().getSelectStoreId(getContext()), newCurrencySymbol, exchangeRate);
                    return false;
                }
            });
            // With no saved currency, Viewer's symbol is used. The label here comes from
            // MooHelper.getCurrencyBySymbol rather than from the resource arrays.
            String currencySymbolValue = sharedPreferences.getString("setting_currency", Viewer.getInstance().getCurrencySymbol());
            currencyList.setValue(currencySymbolValue);
            String currencyLabel = MooHelper.getInstance().getCurrencyBySymbol(getContext(), currencySymbolValue);
            currencyList.setSummary(currencyLabel);

            final EditTextPreference exchangeRate = (EditTextPreference) findPreference("exchange_rate");
            exchangeRate.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newExchangeRate) {
                    String rate = newExchangeRate.toString();
                    // An empty entry is rejected with a toast before parsing, and the stored rate
                    // stays as it was.
                    if(rate.isEmpty()) {
                        Toast.makeText(getContext(), getResources().getString(R.string.invalid_exchange_rate), Toast.LENGTH_SHORT).show();
                        return false;
                    }
                    try{
                        // Throws NumberFormatException when the rate is not a number
                        Double.parseDouble(rate);
                        // Reached only when the text parses as a double, e.g. "1.5". Something
                        // like "abc" throws and jumps to the toast in the catch block, so nothing
                        // is saved.
                        sharedPreferences.edit().putString("setting_exchange_rate", rate).apply();
                        // The text, summary and Viewer rate are set by hand because the listener
                        // returns false and the preference does not update itself.
                        exchangeRate.setText(rate);
                        exchangeRate.setSummary(
                                getResources().getString(R.string.exchange_rate_summary, rate));

                        Viewer.getInstance().setExchangeRate(Double.parseDouble(rate));

                        // With no saved currency, Viewer's symbol is sent, as shown on screen.
                        String currencySymbol = sharedPreferences.getString("setting_currency", Viewer.getInstance().getCurrencySymbol());
                        saveExchangeRate(MooHelper.getInstance().getSelectStoreId(getContext()), currencySymbol, rate);
                    }
                    catch (NumberFormatException e){
                        Toast.makeText(getContext(), getResources().getString(R.string.invalid_exchange_rate), Toast.LENGTH_SHORT).show();
                    }

                    return false;
                }
            });
            // Shows the saved rate string, or Viewer's current rate converted to a string when
            // none is saved.
            String exchangeRateValue = sharedPreferences.getString("setting_exchange_rate", Viewer.getInstance().getExchangeRate().toString());
            exchangeRate.setText(exchangeRateValue);
            exchangeRate.setSummary(
                    getResources().getString(R.string.exchange_rate_summary, exchangeRateValue));

        }

        /**
         * Sends the store's currency symbol and exchange rate to the server. The call waits until
         * the access token has been checked for expiry, so the request carries a current token.
         */
        private void saveExchangeRate(String storeId, String symbol, String exchangeRate) {
            // Runs once the token check emits. It builds the API service, passes the ISO3 country
            // and the current access token along with the store id, symbol and rate, and queues
            // the request asynchronously; both response callbacks are empty.
            Consumer<String> onTokenSuccess = token -> {
                APIService service = RestAPIClient.getClient(getContext())
                        .create(APIService.class);

                Call<JSONObject> call = service.saveStoreExchangeRate(
                        Token.getInstance().getAccessToken(),
                        MooHelper.getInstance().getISO3Country(getContext()),
                        storeId,
                        symbol,
                        exchangeRate);

                call.enqueue(new retrofit2.Callback<JSONObject>() {
                    @Override
                    public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {

                    }

                    @Override
                    public void onFailure(Call<JSONObject> call, Throwable t) {

                    }
                });
            };
            
            // The token check runs on a new thread, and its result is delivered on the main thread
            // before the request is queued.
            Token.getInstance()
                    .makeSureNotExpires(getContext())
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(onTokenSuccess);
        }
    }
}
