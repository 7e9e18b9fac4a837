/*
 * Holds the app's formatting helpers together with session and store state saved through
 * StorePreferences, all reached through one lazily created instance. Amounts use US separators,
 * with the default currency symbol in front or the Khmer suffix after, and decideFormatMoney picks
 * between them by the viewer's currency. The chosen store, the staff store list, the flags and the
 * push payload are stored as strings, with objects and lists as Gson JSON, and are read back with
 * empty-string defaults. Screens exchange change events through the Subject fields, which live as
 * long as the instance does.
 */
package com.welleno.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.welleno.R;
import com.welleno.data.Customers;
import com.welleno.data.Token;
import com.welleno.data.Viewer;
import com.welleno.model.OrderItem;
import com.welleno.model.StoreItem;
import com.welleno.services.APIService;
import com.welleno.services.RestAPIClient;
import com.welleno.view.LoginActivity;

import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.UUID;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.PublishSubject;
import io.reactivex.rxjava3.subjects.Subject;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Shared helpers: money and date formatting, the session and store state kept in
 * StorePreferences, and the change streams that screens listen on.
 */
public class MooHelper {

    /**
     * Put in front of a key the server sends and hashed with md5 to form the security_token of the
     * SMS request in ConfirmAccountActivity.
     */
    private static final String API_KEY = "wlno-5f3c9a17e2b84d06";
    /**
     * Suffix that formatMonneyKhmer puts after the formatted amount.
     */
    private static final String KHMER_SYMBOL = "\u17DB";
    private static MooHelper instance;

    /**
     * A BehaviorSubject replays its latest value to each new subscriber, so a screen that
     * subscribes late still gets the last order change.
     */
    private final Subject<String> orderChange = BehaviorSubject.create();
    /**
     * PublishSubjects deliver only the events emitted after a subscriber joins; earlier ones are
     * lost.
     */
    private final Subject<String> couponAddChange = PublishSubject.create();
    private final Subject<String> inventoryChange = PublishSubject.create();
    private final Subject<String> onSyncChange = PublishSubject.create();
    private final Subject<String> clearTextChange = PublishSubject.create();
    /**
     * Like orderChange, this replays its latest value to each new subscriber.
     */
    private final Subject<String> faqChange = BehaviorSubject.create();

    /**
     * Synchronized, so two threads that call this at the same time cannot create two instances.
     */
    public static synchronized MooHelper getInstance() {
        if (instance == null) {
            instance = new MooHelper();
        }
        return instance;
    }

    public static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            // Each digest byte becomes two lowercase hex digits, so the 16-byte MD5 digest gives a
            // 32-character string.
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // Any failure while hashing gives "" rather than an exception.
            return "";
        }
    }

    public static String getFaqMore(Context context) {
        return context.getString(R.string.url_site) + "/faq";
    }

    public String getApiKey() {
        return API_KEY;
    }

    // Money

    private static DecimalFormat format(String pattern) {
        // US symbols fix the decimal point to "." and grouping to ",", whatever default locale
        // LocaleHelper has set.
        return new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.US));
    }

    public String formatMonney(String value) {
        try {
            // The value "1234.5" becomes the symbol followed by "1,234.50".
            return Contain.DEFAULT_CURRENCY_SYMBOL + format("#,##0.00").format(Double.parseDouble(value));
        } catch (Exception e) {
            // Text that does not parse as a number is shown as it is, after the symbol.
            return Contain.DEFAULT_CURRENCY_SYMBOL + value;
        }
    }

    public String formatMonney(Double value) {
        // Goes through the text path; String.valueOf(1.0E7) is "1.0E7", which still parses and
        // gives "10,000,000.00".
        return formatMonney(String.valueOf(value));
    }

    public String formatMonney(String value, Context context) {
        return formatMonney(value);
    }

    public String formatKhmer(String value) {
        try {
            // The optional decimals drop trailing zeros: "1500" gives "1,500" and "12.50" gives
            // "12.5".
            return format("#,##0.##").format(Double.parseDouble(value));
        } catch (Exception e) {
            return value;
        }
    }

    public String formatMonneyKhmer(String value) {
        return formatKhmer(value) + KHMER_SYMBOL;
    }

    /**
     * The base-currency amount when the store's currency is the default symbol, else the riel one.
     */
    public String decideFormatMoney(String usd, String khr) {
        // The viewer's currency symbol decides which of the two amounts is shown; any symbol other
        // than the default one picks the Khmer amount.
        if (Contain.DEFAULT_CURRENCY_SYMBOL.equals(Viewer.getInstance().getCurrencySymbol())) {
            return formatMonney(usd);
        }
        return formatMonneyKhmer(khr);
    }

    /**
     * Plain digits with two decimals, readable by Double.parseDouble.
     */
    public String formatNumber(Double value) {
        // Locale.US keeps the decimal point a ".", so 3.0 gives "3.00", which parses back on any
        // device.
        return String.format(Locale.US, "%.2f", value);
    }

    public String getCurrencyBySymbol(Context context, String symbol) {
        String[] symbols = context.getResources().getStringArray(R.array.currencySymbol);
        String[] names = context.getResources().getStringArray(R.array.currency);
        // The two arrays are parallel: the name is at the same index as its symbol, and an unknown
        // symbol is returned unchanged.
        int index = Arrays.asList(symbols).indexOf(symbol);
        return index == -1 ? symbol : names[index];
    }

    public Double round(Double value, int places) {
        // BigDecimal.valueOf goes through the double's shortest text, so 2.675 rounds HALF_UP to
        // 2.68 rather than down by binary error.
        return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }

    public String getDate(Long epochSeconds, String pattern) {
        if (epochSeconds == null) return "";
        // Seconds are multiplied by 1000 as a long, so large timestamps do not overflow; the
        // pattern is read in the current default locale.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(epochSeconds * 1000));
    }

    // Session and store

    public boolean checkInternet(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // False both when the service is missing and when there is no active or no connected
        // network.
        return info != null && info.isConnected();
    }

    /**
     * The three-letter code of the chosen language, e.g. "eng" for "en".
     */
    public String getISO3Country(Context context) {
        String language = LocaleHelper.getLanguage(context);
        try {
            // getISO3Language throws MissingResourceException for a code without a three-letter
            // form, and then the two-letter code is returned as it is.
            return new Locale(language).getISO3Language();
        } catch (MissingResourceException e) {
            return language;
        }
    }

    public String getDeviceKey() {
        String key = StorePreferences.getInstance().get("device_key", "");
        // A stored empty value counts as no key, so a new random UUID is made once and saved; each
        // later call returns the saved one.
        if (key.isEmpty()) {
            key = UUID.randomUUID().toString();
            StorePreferences.getInstance().put("device_key", key);
        }
        return key;
    }

    /**
     * "" when no store is chosen, so the server uses the user's own store.
     */
    public String getSelectStoreId(Context context) {
        StoreItem store = getSelectStore(context);
        // A null store or a store without an id both give "".
        return store == null || store.getId() == null ? "" : String.valueOf(store.getId());
    }

    public StoreItem getSelectStore(Context context) {
        String json = StorePreferences.getInstance().get("select_store", "");
        // The JSON is what setSelectStore saved; no saved store gives null.
        return json.isEmpty() ? null : new Gson().fromJson(json, StoreItem.class);
    }

    public void setSelectStore(Context context, StoreItem store) {
        StorePreferences.getInstance().put("select_store", new Gson().toJson(store));
    }

    public ArrayList<StoreItem> getStaffStore(Context context) {
        String json = StorePreferences.getInstance().get("staff_store", "");
        // Returns an empty list rather than null when no list was saved.
        if (json.isEmpty()) return new ArrayList<>();
        return new Gson().fromJson(json, new TypeToken<ArrayList<StoreItem>>(){}.getType());
    }

    public void setStaffStore(Context context, ArrayList<StoreItem> stores) {
        StorePreferences.getInstance().put("staff_store", new Gson().toJson(stores));
    }

    private boolean getFlag(String key) {
        // Flags are saved as "1" or "0"; a missing key or any other text reads as false.
        return StorePreferences.getInstance().get(key, "0").equals("1");
    }

    private void setFlag(String key, boolean value) {
        // Writes "1" for true and "0" for false, the only values getFlag reads as set.
        StorePreferences.getInstance().put(key, value ? "1" : "0");
    }

    public boolean getIsStaff(Context context) {
        return getFlag("is_staff");
    }

    public void setIsStaff(Context context, boolean value) {
        setFlag("is_staff", value);
    }

    public boolean getRenewProcess(Context context) {
        return getFlag("renew_process");
    }

    public void setRenewProcess(Context context, boolean value) {
        setFlag("renew_process", value);
    }

    public boolean getRenewExpiredProcess(Context context) {
        return getFlag("renew_expired_process");
    }

    public void setRenewExpiredProcess(Context context, boolean value) {
        setFlag("renew_expired_process", value);
    }

    public boolean isFreeMember() {
        return Viewer.getInstance().getIsFreeMember();
    }

    /**
     * Unregisters the push token, then opens LoginActivity, which wipes the stored state. The
     * token is cleared at once so that further 401 answers do not log out again.
     */
    public void logout(Context context, boolean force) {
        new GcmManager(context).deleteGcm();
        Token.getInstance().clear();
        Intent intent = new Intent(context, LoginActivity.class);
        // CLEAR_TASK with NEW_TASK removes every activity of the task, so Back cannot return to a
        // logged-in screen; NEW_TASK also lets a non-Activity context start it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(Contain.LOGOUT, 1);
        // LOGOUT is always sent; FORCE_LOGOUT is added only for a forced logout.
        if (force) intent.putExtra(Contain.FORCE_LOGOUT, 1);
        context.startActivity(intent);
    }

    /**
     * Sends the order to the server once a valid token is available; callback gets true when the
     * server accepted it.
     */
    public void updateOrder(OrderItem order, Context context, Consumer<Boolean> callback) {
        // The token check runs on a new thread and the request is started back on the main thread.
        Token.getInstance().makeSureNotExpires(context).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Throwable {
                        // Without an access token the order is not sent and the callback is not
                        // called.
                        if (Token.getInstance().getAccessToken().isEmpty()) return;
                        APIService apiService = RestAPIClient.getClient(context).create(APIService.class);
                        // The order goes as one JSON string, with the selected store id, which is
                        // "" for the user's own store.
                        apiService.createOrder(Token.getInstance().getAccessToken(), new Gson().toJson(order), getSelectStoreId(context)).enqueue(new Callback<JsonObject>() {
                            @Override
                            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                // The callback is only ever called with true: an unsuccessful
                                // response, a network failure or a missing token leave it
                                // uncalled.
                                if (!response.isSuccessful()) return;
                                try {
                                    // Anything the callback throws is caught here and dropped.
                                    callback.accept(true);
                                } catch (Throwable e) {
                                }
                            }

                            @Override
                            public void onFailure(Call<JsonObject> call, Throwable t) {
                            }
                        });
                    }
                });
    }

    public OrderItem getSampleData(Context context) {
        try {
            // Any failure to open or parse the asset gives an empty OrderItem instead.
            return new Gson().fromJson(new InputStreamReader(context.getAssets().open("receiptSample.json"), "UTF-8"), OrderItem.class);
        } catch (Exception e) {
            return new OrderItem();
        }
    }

    /**
     * Format arguments: store id, access token, language.
     */
    public String getChangeStoreCoverUrl(Context context) {
        // The three %s are meant for String.format, in the order given above.
        return context.getString(R.string.url_site) + "/stores/change_cover/%s?access_token=%s&language=%s";
    }

    public void openAppSeller(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.url_site)));
        // NEW_TASK lets the browser open even when the context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Shows the banner for a store that may register as a partner and has not yet; a tap opens
     * the seller site.
     */
    public void initPartnerReminderMessage(View root, Activity activity) {
        View banner = root.findViewById(R.id.partnerReminder);
        Viewer viewer = Viewer.getInstance();
        // Shown only while the viewer may register as a partner and is not an express partner yet;
        // otherwise the banner takes no space.
        boolean show = viewer.getAllowRegisterPartner() && !viewer.getIsExpressPartner();
        banner.setVisibility(show ? View.VISIBLE : View.GONE);
        ((TextView) root.findViewById(R.id.partnerReminderText)).setText(R.string.partner_reminder);
        banner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAppSeller(activity);
            }
        });
    }

    public void setPushNotificationData(Context context, Map<String, String> data) {
        // Each call overwrites the payload saved before.
        StorePreferences.getInstance().put("push_notification", new Gson().toJson(data));
    }

    /**
     * The saved push payload, removed as it is read; null when there is none.
     */
    public Map<String, String> getPushNotificationData(Context context) {
        String json = StorePreferences.getInstance().get("push_notification", "");
        if (json.isEmpty()) return null;
        // The key is deleted before parsing, so the payload is handed out once and the next read
        // gives null.
        StorePreferences.getInstance().delete("push_notification");
        return new Gson().fromJson(json, new TypeToken<Map<String, String>>(){}.getType());
    }

    // Change streams

    public Subject<String> getOrderChange() {
        return orderChange;
    }

    public Subject<String> getCouponAddChange() {
        return couponAddChange;
    }

    /**
     * Payload: JSON of HashMap<Integer, List<ProductInventory>>.
     */
    public Subject<String> getInventoryChange() {
        return inventoryChange;
    }

    public Subject<String> getOnSyncChange() {
        return onSyncChange;
    }

    public Subject<String> getCustomerChange() {
        // This stream belongs to Customers, not to this class.
        return Customers.getInstance().getOnChange();
    }

    public Subject<String> getClearTextChange() {
        return clearTextChange;
    }

    public Subject<String> getClearSearchChange() {
        // Returns the same subject as getClearTextChange, so an event sent through either reaches
        // the subscribers of both.
        return clearTextChange;
    }

    public Subject<String> getFaqChange() {
        return faqChange;
    }
}
