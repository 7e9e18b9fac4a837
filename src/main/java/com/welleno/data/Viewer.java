/*
 * Holds one account's profile, money, receipt, store, subscription and role settings in a lazily
 * created shared instance. set() fills the fields from a JSON object and then pushes an empty
 * string through the onChange subject. toJSON() writes the same keys back in the shape set()
 * expects, so its output can be parsed and passed to set() again. clear() and the single-field
 * setters change fields without any onChange emission. Only getInstance() is synchronized; the
 * fields are read and written without locking.
 */
package com.welleno.data;

import com.google.gson.Gson;
import com.welleno.model.StoreItem;

import io.reactivex.rxjava3.subjects.BehaviorSubject;

import org.json.JSONException;
import org.json.JSONObject;

public class Viewer {

    // Attribute
    private static Viewer instance = null;
    /**
     * Stays null until set() or clear() runs. While it is null, toJSON() leaves the id key out,
     * since JSONObject.put drops a key given null, and set() on that output then fails at its
     * first read.
     */
    private Integer id;
    private String name;
    private String email;
    private String phone;
    /**
     * Kept as the text getString returns, not parsed as a number; the same goes for
     * pending_credit.
     */
    private String credit;
    private String pending_credit;
    /**
     * Changes only when the JSON carries exchange_rate or through setExchangeRate; it is 0.0
     * before that and after clear().
     */
    private Double exchange_rate = 0.0;
    /**
     * Same value as Contain.DEFAULT_CURRENCY_SYMBOL, and clear() restores it.
     */
    private String currency_symbol = "$";
    private String receipt_address = "";
    private String receipt_phone = "";
    private String receipt_logo = "";
    private String receipt_company = "";
    private String receipt_qrcode = "";
    private String receipt_bank_name = "";
    /**
     * Unlike the other is_ flags, this starts true, and clear() resets it to true.
     */
    private Boolean is_express = true;
    private Boolean is_store_owner = false;
    private Boolean is_staff = false;
    private Boolean setting_stock_highlight = true;
    private Integer setting_stock_alert = 0;
    /**
     * Starts as an empty StoreItem rather than null, so getSelectStore() returns an object before
     * any store is chosen. set() and setSelectStore() replace it whole.
     */
    private StoreItem select_store = new StoreItem();
    private String expiration_date = "";
    private String reminder_date = "";
    private String pay_date = "";
    private String subscription_name = "";
    private String subscription_description = "";
    private String avatar = "";
    private String cover = "";
    private Boolean is_free_member = false;
    private Boolean allow_register_partner = false;
    private Boolean is_express_partner = false;
    private Boolean is_branch_owner = false;
    private Integer state_id = 0;
    /**
     * Raw-typed subject. set() emits an empty string on it after a full read, and as a
     * BehaviorSubject it replays that last emission to any later subscriber.
     */
    private BehaviorSubject onChange;

    // Constructor
    public Viewer()
    {
        //Initialize subject
        onChange = BehaviorSubject.create();
    }

    // Controller
    public static synchronized Viewer getInstance()
    {
        // Created on the first call; synchronized so two threads calling at once cannot each
        // create one. The constructor is public, so an instance made with new is separate from
        // this shared one.
        if (null == instance) {
            instance = new Viewer();
        }
        return instance;
    }

    public Integer getId() { return id; }

    public String getName() { return name; }

    public String getEmail() { return email; }

    public String getPhone() { return phone; }

    /**
     * Reads id, name, email, phone, credit and pending_credit with no presence check, so JSON
     * missing any of them throws on that read. Every later key is applied only if present, and an
     * absent key keeps the value already held, not the field default. Fields are assigned in
     * order, so a throw part way through leaves the earlier ones updated, the later ones
     * untouched, and no onChange emission.
     */
    public void set(JSONObject rs) {
        try {
            Gson gson = new Gson();
            id = rs.getInt("id");
            name = rs.getString("name");
            email = rs.getString("email");
            phone = rs.getString("phone");
            credit = rs.getString("credit");
            pending_credit = rs.getString("pending_credit");
            // For example, a first call carrying exchange_rate 1.5 followed by a second call
            // without the key leaves the rate at 1.5.
            if (rs.has("exchange_rate")) {
                exchange_rate = rs.getDouble("exchange_rate");
            }
            if (rs.has("currency_symbol")) {
                currency_symbol = rs.getString("currency_symbol");
            }
            if (rs.has("receipt_address")) {
                receipt_address = rs.getString("receipt_address");
            }
            if (rs.has("receipt_phone")) {
                receipt_phone = rs.getString("receipt_phone");
            }
            if (rs.has("receipt_logo")) {
                receipt_logo = rs.getString("receipt_logo");
            }
            if (rs.has("receipt_company")) {
                receipt_company = rs.getString("receipt_company");
            }
            if (rs.has("receipt_qrcode")) {
                receipt_qrcode = rs.getString("receipt_qrcode");
            }
            if (rs.has("receipt_bank_name")) {
                receipt_bank_name = rs.getString("receipt_bank_name");
            }
            if (rs.has("is_express")) {
                is_express = rs.getBoolean("is_express");
            }
            if (rs.has("is_store_owner")) {
                is_store_owner = rs.getBoolean("is_store_owner");
            }
            if (rs.has("is_staff")) {
                is_staff = rs.getBoolean("is_staff");
            }
            if (rs.has("select_store")) {
                // select_store is read as JSON text, the form toJSON() writes it in, and Gson maps
                // that text's keys onto StoreItem fields.
                select_store = gson.fromJson(rs.getString("select_store"), StoreItem.class);
            }
            if (rs.has("setting_stock_highlight")) {
                setting_stock_highlight = rs.getBoolean("setting_stock_highlight");
            }
            if (rs.has("setting_stock_alert")) {
                setting_stock_alert = rs.getInt("setting_stock_alert");
            }
            if (rs.has("expiration_date")) {
                expiration_date = rs.getString("expiration_date");
            }
            if (rs.has("reminder_date")) {
                reminder_date = rs.getString("reminder_date");
            }
            if (rs.has("pay_date")) {
                pay_date = rs.getString("pay_date");
            }
            if (rs.has("subscription_name")) {
                subscription_name = rs.getString("subscription_name");
            }
            if (rs.has("subscription_description")) {
                subscription_description = rs.getString("subscription_description");
            }
            if (rs.has("avatar")) {
                // avatar must be an object holding a 100_square entry, and only that string is
                // kept. If avatar is a plain string, getJSONObject throws, and cover and every key
                // after it are left unread.
                avatar = rs.getJSONObject("avatar").getString("100_square");
            }
            if (rs.has("cover")) {
                cover = rs.getString("cover");
            }
            if (rs.has("is_free_member")) {
                is_free_member = rs.getBoolean("is_free_member");
            }
            if (rs.has("allow_register_partner")) {
                allow_register_partner = rs.getBoolean("allow_register_partner");
            }
            if (rs.has("is_express_partner")) {
                is_express_partner = rs.getBoolean("is_express_partner");
            }
            if (rs.has("is_branch_owner")) {
                is_branch_owner = rs.getBoolean("is_branch_owner");
            }
            if (rs.has("state_id")) {
                state_id = rs.getInt("state_id");
            }
            // Reached only when every read above succeeded. The empty string carries no data, so
            // the emission serves only as a signal that the fields changed.
            onChange.onNext("");
        } catch (Exception ex) {
        }
    }

    /**
     * Returns the subject itself, so a holder can both subscribe to it and call onNext on it.
     */
    public BehaviorSubject getOnChange()
    {
        return onChange;
    }

    /**
     * Writes every field under the key set() reads it from, so set(new JSONObject(toJSON()))
     * restores the same values, provided id, name, email, phone, credit and pending_credit are
     * non-null. A null optional field is dropped, and set() then keeps whatever value it already
     * held for that key. Returns an empty string if any put throws.
     */
    public String toJSON() {
        JSONObject rs = new JSONObject();
        try {
            rs.put("id", id);
            rs.put("name", name);
            rs.put("email", email);
            rs.put("phone", phone);
            rs.put("credit", credit);
            rs.put("pending_credit", pending_credit);
            rs.put("exchange_rate", exchange_rate);
            rs.put("currency_symbol", currency_symbol);
            rs.put("receipt_address", receipt_address);
            rs.put("receipt_phone", receipt_phone);
            rs.put("receipt_logo", receipt_logo);
            rs.put("receipt_company", receipt_company);
            rs.put("receipt_qrcode", receipt_qrcode);
            rs.put("receipt_bank_name", receipt_bank_name);
            rs.put("is_express", is_express);
            rs.put("is_store_owner", is_store_owner);
            rs.put("is_staff", is_staff);
            // As JSON text, which set() reads back; the StoreItem itself would write only its name.
            rs.put("select_store", new Gson().toJson(select_store));
            rs.put("setting_stock_highlight", setting_stock_highlight);
            rs.put("setting_stock_alert", setting_stock_alert);
            rs.put("expiration_date", expiration_date);
            rs.put("reminder_date", reminder_date);
            rs.put("pay_date", pay_date);
            rs.put("subscription_name", subscription_name);
            rs.put("subscription_description", subscription_description);
            // Wraps avatar back into an object under 100_square, mirroring how set() unwraps it.
            rs.put("avatar", new JSONObject().put("100_square", avatar));
            rs.put("cover", cover);
            rs.put("is_free_member", is_free_member);
            rs.put("allow_register_partner", allow_register_partner);
            rs.put("is_express_partner", is_express_partner);
            rs.put("is_branch_owner", is_branch_owner);
            rs.put("state_id", state_id);
        } catch (JSONException ex) {
            ex.printStackTrace();
            return "";
        }
        return rs.toString();
    }

    public String getCredit() { return credit; }

    public String getPendingCredit() { return pending_credit; }
    
    public Double getExchangeRate() { return exchange_rate; }
    
    public String getCurrencySymbol() { return currency_symbol; }
    
    public String getReceiptAddress() { return receipt_address; }
    
    public String getReceiptPhone() { return receipt_phone; }
    
    public String getReceiptLogo() { return receipt_logo; }
    
    public String getReceiptCompany() { return receipt_company; }
    
    public String getReceiptQrcode() { return receipt_qrcode; }
    
    public String getReceiptBankName() { return receipt_bank_name; }
    
    public Boolean getIsExpress() { return  is_express; }

    public Boolean getIsStoreOwner() { return is_store_owner; }

    public Boolean getIsStaff() { return is_staff; }

    public Boolean getSettingStockHighlight() { return setting_stock_highlight; }

    public Integer getSettingStockAlert() { return setting_stock_alert; }

    /**
     * Replaces the store without an onChange emission, unlike set().
     */
    public void setSelectStore(StoreItem select_store)
    {
        this.select_store = select_store;
    }
    public StoreItem getSelectStore() { return select_store; }

    public String getExpirationDate() { return expiration_date; }

    public String getReminderDate() { return reminder_date; }

    public String getPayDate() { return pay_date; }

    public String getSubscriptionName() { return subscription_name; }

    public String getSubscriptionDescription() { return subscription_description; }

    public String getAvatar() { return avatar; }

    public String getCover() { return cover; }

    public Boolean getIsFreeMember() { return is_free_member; }

    public Boolean getAllowRegisterPartner() { return allow_register_partner; }

    public Boolean getIsExpressPartner() { return is_express_partner; }

    public Boolean getIsBranchOwner() { return is_branch_owner; }

    public Integer getStateId() { return state_id; }

    // Setter
    public void setExchangeRate(Double exchange_rate)
    {
        // Changes the rate without an onChange emission. A later set() whose JSON has
        // exchange_rate overwrites it.
        this.exchange_rate = exchange_rate;
    }

    public void setCurrencySymbol(String currency_symbol)
    {
        this.currency_symbol = currency_symbol;
    }

    /**
     * Restores the field initializer defaults, except that id becomes 0 and name, email, phone,
     * credit and pending_credit become empty strings instead of null. As a result, toJSON() after
     * clear() writes every key, and its output passes set()'s unconditional reads. onChange is not
     * notified and keeps its subscribers.
     */
    public void clear() {
        id = 0;
        name = "";
        email = "";
        phone = "";
        credit = "";
        pending_credit = "";
        exchange_rate = 0.0;
        currency_symbol = "$";
        receipt_address = "";
        receipt_phone = "";
        receipt_logo = "";
        receipt_company = "";
        receipt_qrcode = "";
        receipt_bank_name = "";
        is_express = true;
        is_store_owner = false;
        is_staff = false;
        setting_stock_highlight = true;
        setting_stock_alert = 0;
        // A fresh empty StoreItem, not null, matching the field's initial value.
        select_store = new StoreItem();
        expiration_date = "";
        reminder_date = "";
        pay_date = "";
        subscription_name = "";
        subscription_description = "";
        avatar = "";
        cover = "";
        is_free_member = false;
        is_express_partner = false;
        allow_register_partner = false;
        is_branch_owner = false;
        state_id = 0;
    }

}
