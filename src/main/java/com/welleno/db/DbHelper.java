/*
 * Keeps the point-of-sale data in one local SQLite file, Pos.db, across seven tables: a key/value
 * table, products (item) with their variants (variable), categories, customers, orders and
 * coupons. One shared instance comes from getInstance, and onCreate builds every table, while any
 * change of version drops and rebuilds them all. The sync methods take maps keyed by server id.
 * For each entry they update the row when that id is already stored and insert it with that id
 * otherwise. List queries page by Contain.LIMIT_RESULT with page 1 as the first page. Local orders
 * are written with sync = 0, fetched in batches by getOrderSync, then flagged through updateSync.
 */
package com.welleno.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.welleno.data.Cart;
import com.welleno.data.Products;
import com.welleno.data.Viewer;
import com.welleno.helper.Contain;
import com.welleno.helper.OrderStatus;
import com.welleno.model.CartItem;
import com.welleno.model.Cashier;
import com.welleno.model.CategoryItem;
import com.welleno.model.CouponItem;
import com.welleno.model.Customer;
import com.welleno.model.OrderItem;
import com.welleno.model.Product;
import com.welleno.model.ProductInventory;
import com.welleno.model.Variable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Subclass of SQLiteOpenHelper. The framework calls onCreate the first time the file is opened,
 * and calls onUpgrade or onDowngrade when the stored version differs from DATABASE_VERSION. The
 * database itself opens lazily, on the first getReadableDatabase or getWritableDatabase call.
 */
public class DbHelper extends SQLiteOpenHelper {
    /**
     * Changing this number runs onUpgrade or onDowngrade on the next open, and both drop and
     * recreate every table, so all stored rows go with it.
     */
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "Pos.db";

    /**
     * Generic key/value table, read by getDataByKey and written by updateKey. The key column has
     * no unique constraint, so only updateKey's check-then-write keeps one row per key.
     */
    public static final String DATA_TABLE_NAME = "data";
    public static final String DATA_COLUMN_NAME_KEY = "key";
    public static final String DATA_COLUMN_NAME_VALUE = "value";

    public static final String ITEM_TABLE_NAME = "item";
    public static final String ITEM_COLUMN_NAME_TITLE = "title";
    public static final String ITEM_COLUMN_NAME_PRICE = "price";
    public static final String ITEM_COLUMN_NAME_IMAGE = "image";
    public static final String ITEM_COLUMN_NAME_CODE = "code";
    public static final String ITEM_COLUMN_NAME_WHOLESALES = "wholesales";
    public static final String ITEM_COLUMN_NAME_VARIABLE = "variable";
    public static final String ITEM_COLUMN_NAME_CATEGORY = "category";
    public static final String ITEM_COLUMN_NAME_INVENTORY = "inventory";
    public static final String ITEM_COLUMN_NAME_ALLOW_INVENTORY = "allow_inventory";
    public static final String ITEM_COLUMN_NAME_DISCOUNT_IN = "discount_in";
    public static final String ITEM_COLUMN_NAME_ORGINAL_PRICE = "orginal_price";
    /**
     * Integer stock count, defaulting to 0 when an insert leaves it out. The stock filters in
     * getAllItems compare against this column, not against the inventory JSON.
     */
    public static final String ITEM_COLUMN_NAME_INVENTORY_QUANTITY = "inventory_quantity";

    public static final String CUSTOMER_TABLE_NAME = "customer";
    public static final String CUSTOMER_COLUMN_NAME_TITLE = "title";
    public static final String CUSTOMER_COLUMN_NAME_IMAGE = "image";
    public static final String CUSTOMER_COLUMN_NAME_PHONE = "phone";
    public static final String CUSTOMER_COLUMN_NAME_EMAIL = "email";
    public static final String CUSTOMER_COLUMN_NAME_ADDRESS = "address";
    public static final String CUSTOMER_COLUMN_NAME_TOTAL_PAY_CASH = "total_pay_cash";
    public static final String CUSTOMER_COLUMN_NAME_TOTAL_PAY_LATER = "total_pay_later";
    public static final String CUSTOMER_COLUMN_NAME_FIRST_NAME = "first_name";
    public static final String CUSTOMER_COLUMN_NAME_LAST_NAME = "last_name";
    public static final String CUSTOMER_COLUMN_NAME_CITY = "city";
    /**
     * The constant is named COUNTRY but the column is country_id. It is declared TEXT, while
     * getAllCustomer and getCustomer read it at position 11 with getInt.
     */
    public static final String CUSTOMER_COLUMN_NAME_COUNTRY = "country_id";
    public static final String CUSTOMER_COLUMN_NAME_TOTAL_PAY_CASH_KHMER = "total_pay_cash_khmer";
    public static final String CUSTOMER_COLUMN_NAME_TOTAL_PAY_LATER_KHMER = "total_pay_later_khmer";

    /**
     * The table is named orders rather than order, which would clash with the SQL keyword ORDER in
     * unquoted statements.
     */
    public static final String ORDER_TABLE_NAME = "orders";
    public static final String ORDER_COLUMN_NAME_CODE = "code";
    public static final String ORDER_COLUMN_NAME_CASHIER = "cashier";
    public static final String ORDER_COLUMN_NAME_DATE = "date";
    public static final String ORDER_COLUMN_NAME_PAYMENT_TYPE = "payment_type";
    public static final String ORDER_COLUMN_NAME_SUB_TOTAL = "sub_total";
    public static final String ORDER_COLUMN_NAME_TOTAL = "total";
    public static final String ORDER_COLUMN_NAME_STATUS = "status";
    public static final String ORDER_COLUMN_NAME_DETAIL = "order_detail";
    public static final String ORDER_COLUMN_NAME_CUSTOMER = "customer";
    public static final String ORDER_COLUMN_NAME_CUSTOMER_ID = "customer_id";
    public static final String ORDER_COLUMN_NAME_SYNC = "sync";
    public static final String ORDER_COLUMN_NAME_PRICE_KHMER = "total_khmer";
    public static final String ORDER_COLUMN_NAME_TOTAL_CASH = "total_cash";
    public static final String ORDER_COLUMN_NAME_EXCHANGE_RATE = "exchange_rate";
    public static final String ORDER_COLUMN_NAME_DISCOUNT = "discount";
    public static final String ORDER_COLUMN_NAME_DISCOUNT_CODE = "discount_code";
    public static final String ORDER_COLUMN_NAME_IS_PAID = "is_paid";
    public static final String ORDER_COLUMN_NAME_IS_EPOS = "is_epos";
    public static final String ORDER_COLUMN_NAME_BILLING_NAME = "billing_name";
    public static final String ORDER_COLUMN_NAME_BILLING_PHONE = "billing_phone";
    public static final String ORDER_COLUMN_NAME_BILLING_ADDRESS = "billing_address";

    public static final String VARIABLE_TABLE_NAME = "variable";
    public static final String VARIABLE_COLUMN_NAME_TITLE = "title";
    public static final String VARIABLE_COLUMN_NAME_PRICE = "price";
    public static final String VARIABLE_COLUMN_NAME_IMAGE = "image";
    public static final String VARIABLE_COLUMN_NAME_ITEM_ID = "item_id";
    public static final String VARIABLE_COLUMN_NAME_CODE = "code";

    public static final String CATEGORY_TABLE_NAME = "category";
    public static final String CATEGORY_COLUMN_NAME_TITLE = "title";
    public static final String CATEGORY_COLUMN_NAME_ORDER = "order_id";

    public static final String COUPON_TABLE_NAME = "coupons";
    public static final String COUPON_COLUMN_NAME_NAME = "name";
    public static final String COUPON_COLUMN_NAME_CODE = "code";
    public static final String COUPON_COLUMN_NAME_VALUE = "value";
    public static final String COUPON_COLUMN_NAME_TYPE = "type";

    /**
     * Column order in these CREATE strings matters: getAllCategories, getAllCustomer, getCustomer
     * and getDataByKey read columns by position after SELECT *. Inserting or reordering a column
     * here shifts every one of those indexes.
     */
    private static final String DATA_SQL_CREATE_ENTRIES =
            "CREATE TABLE " + DATA_TABLE_NAME + " (" +
                    BaseColumns._ID + " INTEGER PRIMARY KEY," +
                    DATA_COLUMN_NAME_KEY + " TEXT," +
                    DATA_COLUMN_NAME_VALUE + " TEXT)";
    private static final String ITEM_SQL_CREATE_ENTRIES =
            "CREATE TABLE " + ITEM_TABLE_NAME + " (" +
                    BaseColumns._ID + " INTEGER PRIMARY KEY," +
                    ITEM_COLUMN_NAME_TITLE + " TEXT," +
                    ITEM_COLUMN_NAME_PRICE + " TEXT," +
                    ITEM_COLUMN_NAME_IMAGE + " TEXT," +
                    ITEM_COLUMN_NAME_CODE + " TEXT," +
                    ITEM_COLUMN_NAME_WHOLESALES + " TEXT," +
                    ITEM_COLUMN_NAME_VARIABLE + " INTEGER," +
                    ITEM_COLUMN_NAME_CATEGORY + " INTEGER," +
                    ITEM_COLUMN_NAME_INVENTORY + " TEXT," +
                    ITEM_COLUMN_NAME_ALLOW_INVENTORY + " INTEGER," +
                    ITEM_COLUMN_NAME_DISCOUNT_IN + " TEXT," +
                    ITEM_COLUMN_NAME_ORGINAL_PRICE + " TEXT," +
                    ITEM_COLUMN_NAME_INVENTORY_QUANTITY + " INTEGER DEFAULT 0)";
    private static final String CUSTOMER_SQL_CREATE_ENTRIES =
            "CREATE TABLE " + CUSTOMER_TABLE_NAME + " (" +
                    BaseColumns._ID + " INTEGER PRIMARY KEY," +
                    CUSTOMER_COLUMN_NAME_TITLE + " TEXT," +
                    CUSTOMER_COLUMN_NAME_IMAGE + " TEXT," +
                    CUSTOMER_COLUMN_NAME_PHONE + " TEXT," +
                    CUSTOMER_COLUMN_NAME_EMAIL + " TEXT," +
                    CUSTOMER_COLUMN_NAME_ADDRESS + " TEXT," +
                    CUSTOMER_COLUMN_NAME_TOTAL_PAY_CASH + " TEXT," +
                    CUSTOMER_COLUMN_NAME_TOTAL_PAY_LATER + " TEXT," +
                    CUSTOMER_COLUMN_NAME_FIRST_NAME + " TEXT," +
                    CUSTOMER_COLUMN_NAME_LAST_NAME + " TEXT," +
                    CUSTOMER_COLUMN_NAME_CITY + " TEXT," +
                    CUSTOMER_COLUMN_NAME_COUNTRY + " TEXT," +
                    CUSTOMER_COLUMN_NAME_TOTAL_PAY_CASH_KHMER + " TEXT," +
                    CUSTOMER_COLUMN_NAME_TOTAL_PAY_LATER_KHMER + " TEXT)";
    /**
     * Unlike the other tables, _id here is a TEXT primary key. It holds the random UUID from
     * createOrder or the server id passed to updateOrders and createOrderFromApi.
     */
    private static final String ORDER_SQL_CREATE_ENTRIES =
            "CREATE TABLE " + ORDER_TABLE_NAME + " (" +
                    BaseColumns._ID + " TEXT PRIMARY KEY," +
                    ORDER_COLUMN_NAME_CODE + " TEXT," +
                    ORDER_COLUMN_NAME_CASHIER + " TEXT," +
                    ORDER_COLUMN_NAME_DATE + " TEXT," +
                    ORDER_COLUMN_NAME_PAYMENT_TYPE + " TEXT," +
                    ORDER_COLUMN_NAME_SUB_TOTAL + " TEXT," +
                    ORDER_COLUMN_NAME_TOTAL + " TEXT," +
                    ORDER_COLUMN_NAME_STATUS + " TEXT," +
                    ORDER_COLUMN_NAME_DETAIL + " TEXT," +
                    ORDER_COLUMN_NAME_CUSTOMER + " TEXT," +
                    ORDER_COLUMN_NAME_CUSTOMER_ID + " INTEGER," +
                    ORDER_COLUMN_NAME_SYNC + " INTEGER," +
                    ORDER_COLUMN_NAME_PRICE_KHMER + " TEXT," +
                    ORDER_COLUMN_NAME_TOTAL_CASH + " TEXT," +
                    ORDER_COLUMN_NAME_EXCHANGE_RATE + " TEXT," +
                    ORDER_COLUMN_NAME_DISCOUNT + " TEXT," +
                    ORDER_COLUMN_NAME_DISCOUNT_CODE + " TEXT," +
                    ORDER_COLUMN_NAME_IS_PAID + " INTEGER," +
                    ORDER_COLUMN_NAME_IS_EPOS + " INTEGER," +
                    ORDER_COLUMN_NAME_BILLING_NAME + " TEXT," +
                    ORDER_COLUMN_NAME_BILLING_PHONE + " TEXT," +
                    ORDER_COLUMN_NAME_BILLING_ADDRESS + " TEXT)";
    /**
     * Each variant row points to its product through item_id, which is a plain INTEGER column and
     * not a declared foreign key, so deleting a product leaves its variants in place.
     */
    private static final String VARIABLE_SQL_CREATE_ENTRIES =
            "CREATE TABLE " + VARIABLE_TABLE_NAME + " (" +
                    VARIABLE_COLUMN_NAME_TITLE + " TEXT," +
                    VARIABLE_COLUMN_NAME_PRICE + " TEXT," +
                    VARIABLE_COLUMN_NAME_IMAGE + " TEXT," +
                    VARIABLE_COLUMN_NAME_ITEM_ID + " INTEGER," +
                    VARIABLE_COLUMN_NAME_CODE + " TEXT)";
    /**
     * order_id holds the sort position that getAllCategories sorts on in descending order.
     */
    private static final String CATEGORY_SQL_CREATE_ENTRIES =
            "CREATE TABLE " + CATEGORY_TABLE_NAME + " (" +
                    BaseColumns._ID + " INTEGER PRIMARY KEY," +
                    CATEGORY_COLUMN_NAME_TITLE + " TEXT," +
                    CATEGORY_COLUMN_NAME_ORDER + " INTEGER)";
    private static final String COUPON_SQL_CREATE_ENTRIES =
            "CREATE TABLE " + COUPON_TABLE_NAME + " (" +
                    BaseColumns._ID + " INTEGER PRIMARY KEY," +
                    COUPON_COLUMN_NAME_NAME + " TEXT," +
                    COUPON_COLUMN_NAME_CODE + " TEXT," +
                    COUPON_COLUMN_NAME_VALUE + " TEXT," +
                    COUPON_COLUMN_NAME_TYPE + " TEXT)";

    /**
     * IF EXISTS lets onUpgrade run these statements even when a table was never created, with no
     * error.
     */
    private static final String DATA_SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + DATA_TABLE_NAME;
    private static final String ITEM_SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + ITEM_TABLE_NAME;
    private static final String CUSTOMER_SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + CUSTOMER_TABLE_NAME;
    private static final String ORDER_SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + ORDER_TABLE_NAME;
    private static final String VARIABLE_SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + VARIABLE_TABLE_NAME;
    private static final String CATEGORY_SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + CATEGORY_TABLE_NAME;
    private static final String COUPON_SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + COUPON_TABLE_NAME;

    /**
     * Lazily set by getInstance and then shared by every caller of getInstance for the life of the
     * process.
     */
    private static DbHelper mInstance = null;

    /**
     * Wraps the application context rather than the one passed in. The long-lived helper then does
     * not keep an Activity alive, and every call returns the same instance after the first.
     */
    public static DbHelper getInstance(Context ctx) {

        if (mInstance == null) {
            mInstance = new DbHelper(ctx.getApplicationContext());
        }
        return mInstance;
    }

    /**
     * The constructor is public, so code may still build a separate helper on the same file
     * outside getInstance.
     */
    public DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    /**
     * Runs only when Pos.db does not yet exist, and creates all seven tables in one pass.
     */
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DATA_SQL_CREATE_ENTRIES);
        db.execSQL(ITEM_SQL_CREATE_ENTRIES);
        db.execSQL(CUSTOMER_SQL_CREATE_ENTRIES);
        db.execSQL(ORDER_SQL_CREATE_ENTRIES);
        db.execSQL(VARIABLE_SQL_CREATE_ENTRIES);
        db.execSQL(CATEGORY_SQL_CREATE_ENTRIES);
        db.execSQL(COUPON_SQL_CREATE_ENTRIES);
    }
    /**
     * Drops all seven tables and rebuilds them through onCreate, so every row is lost, including
     * orders still at sync = 0. An exception while dropping is swallowed, so onCreate still runs
     * afterwards.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            db.execSQL(DATA_SQL_DELETE_ENTRIES);
            db.execSQL(ITEM_SQL_DELETE_ENTRIES);
            db.execSQL(CUSTOMER_SQL_DELETE_ENTRIES);
            db.execSQL(ORDER_SQL_DELETE_ENTRIES);
            db.execSQL(VARIABLE_SQL_DELETE_ENTRIES);
            db.execSQL(CATEGORY_SQL_DELETE_ENTRIES);
            db.execSQL(COUPON_SQL_DELETE_ENTRIES);
        }
        catch (Exception e) {

        }
        onCreate(db);
    }
    /**
     * SQLiteOpenHelper's default onDowngrade throws. Delegating here makes a lower
     * DATABASE_VERSION wipe and rebuild the tables instead of failing to open.
     */
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * Deletes every row but keeps the schema. The deletes run one by one with no transaction, and
     * any exception is swallowed. If one fails, the tables before it are already empty, later ones
     * keep their rows, and the caller gets no signal.
     */
    public void clear() {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.delete(DATA_TABLE_NAME, null, null);
            db.delete(ITEM_TABLE_NAME, null, null);
            db.delete(CUSTOMER_TABLE_NAME, null, null);
            db.delete(ORDER_TABLE_NAME, null, null);
            db.delete(VARIABLE_TABLE_NAME, null, null);
            db.delete(CATEGORY_TABLE_NAME, null, null);
            db.delete(COUPON_TABLE_NAME, null, null);
        }
        catch (Exception e) {

        }
    }
    /**
     * Returns categories keyed by _id, reading positions 0, 1 and 2 as _id, title and order_id.
     * Because the result is a HashMap, the ORDER BY order_id DESC does not carry over into the
     * map's iteration order.
     */
    public HashMap<Integer, CategoryItem> getAllCategories() {
        HashMap<Integer, CategoryItem> array_list = new HashMap<>();

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res =  db.rawQuery( "SELECT * from " + CATEGORY_TABLE_NAME  + " ORDER BY " + CATEGORY_COLUMN_NAME_ORDER + " DESC", null );
        CategoryItem category;
        res.moveToFirst();

        while(res.isAfterLast() == false){
            category = new CategoryItem(res.getInt(0), res.getString(1), res.getInt(2));
            array_list.put(res.getInt(0), category);
            res.moveToNext();
        }
        res.close();

        return array_list;
    }

    /**
     * Loads the stored categories once, then writes every entry of data in one transaction, so a
     * failure rolls back all of them. Example: stored ids {1, 2} and data {2, 3} update 2, insert
     * 3 and leave 1 untouched. Categories missing from data are never removed here.
     */
    public void updateCategories(HashMap<Integer, CategoryItem> data) {
        HashMap<Integer, CategoryItem> current = this.getAllCategories();

        SQLiteDatabase db = this.getWritableDatabase();

        db.beginTransaction();
        try {
            // The map key decides update or insert, but the row written uses getValue().getId(),
            // so callers must key the map by the same id.
            for (HashMap.Entry<Integer, CategoryItem> entry : data.entrySet()) {
                ContentValues value = new ContentValues();
                if (current.containsKey(entry.getKey())) {
                    value.put(CATEGORY_COLUMN_NAME_TITLE, entry.getValue().getTitle());
                    value.put(CATEGORY_COLUMN_NAME_ORDER, entry.getValue().getOrder());

                    db.update(CATEGORY_TABLE_NAME, value,
                            "_id = ?", new String[]{entry.getValue().getId().toString()});
                }
                else {
                    value.put(BaseColumns._ID, entry.getValue().getId());
                    value.put(CATEGORY_COLUMN_NAME_TITLE, entry.getValue().getTitle());
                    value.put(CATEGORY_COLUMN_NAME_ORDER, entry.getValue().getOrder());

                    db.insert(CATEGORY_TABLE_NAME, null, value);
                }
            }
            // Without this call, endTransaction in the finally block rolls back every write made
            // in the loop.
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
    }
    /**
     * Builds each Customer from fixed positions: 0 _id, 1 title, 2 image, 3 phone, 4 email, 5
     * address, 6 and 7 the pay totals, 8 first_name, 9 last_name, 10 city, 11 country_id, 12 and
     * 13 the khmer totals. The TEXT totals are read with getDouble, which lets SQLite convert
     * them.
     */
    public HashMap<Integer, Customer> getAllCustomer() {
        HashMap<Integer, Customer> array_list = new HashMap<>();

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res =  db.rawQuery( "SELECT * from " + CUSTOMER_TABLE_NAME, null );
        Customer customer;
        res.moveToFirst();

        while(res.isAfterLast() == false){
            customer = new Customer(res.getInt(0), res.getString(1), res.getString(2), res.getString(3), res.getString(4),
                    res.getString(5), res.getDouble(6), res.getDouble(7), res.getString(8), res.getString(9), res.getString(10),
                    res.getInt(11), res.getDouble(12), res.getDouble(13));

            array_list.put(res.getInt(0), customer);
            res.moveToNext();
        }
        res.close();

        return array_list;
    }

    /**
     * Pages customers, newest _id first. The offset is (page - 1) × LIMIT_RESULT, so page 3 with a
     * limit of 20 skips 40 rows. An empty keyword drops the WHERE and passes null args, since the
     * bound values must match the three placeholders. The keyword must not be null.
     */
    public ArrayList<Customer> getAllCustomers(Integer page, String keyword) {
        ArrayList<Customer> array_list = new ArrayList<Customer>();

        SQLiteDatabase db = this.getReadableDatabase();
        // The keyword is wrapped for a substring match on title, phone and email. Any % or _
        // inside it is not escaped, so it still acts as a LIKE wildcard.
        String like = "%" + keyword + "%";
        Cursor res =  db.rawQuery( "SELECT * from " + CUSTOMER_TABLE_NAME +

                        ((keyword.isEmpty()) ? "" : " WHERE (" + CUSTOMER_COLUMN_NAME_TITLE +
                                " LIKE ?" +
                                " OR " + CUSTOMER_COLUMN_NAME_PHONE +
                        " LIKE ?" + " OR " + CUSTOMER_COLUMN_NAME_EMAIL +
                        " LIKE ?) ")  + " ORDER BY _id DESC" + " LIMIT " + Contain.LIMIT_RESULT + " OFFSET " + ((page-1) * Contain.LIMIT_RESULT),
                keyword.isEmpty() ? null : new String[]{like, like, like} );
        Customer customer;
        res.moveToFirst();

        while(res.isAfterLast() == false){
            customer = new Customer();
            customer.set(res);
            array_list.add(customer);
            res.moveToNext();
        }

        res.close();
        return array_list;
    }

    /**
     * Same update-or-insert rule as updateCategories, but with no transaction: each update or
     * insert commits on its own. A failure partway leaves the earlier customers written.
     * getWritableDatabase in the loop hands back the helper's cached database rather than
     * reopening it.
     */
    public void updateCustomers(HashMap<Integer, Customer> data) {
        HashMap<Integer, Customer> current = this.getAllCustomer();

        for (HashMap.Entry<Integer, Customer> entry : data.entrySet()) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues value = new ContentValues();

            if (current.containsKey(entry.getKey())) {
                value.put(CUSTOMER_COLUMN_NAME_TITLE, entry.getValue().getName());
                value.put(CUSTOMER_COLUMN_NAME_IMAGE, entry.getValue().getImage());
                value.put(CUSTOMER_COLUMN_NAME_PHONE, entry.getValue().getPhone());
                value.put(CUSTOMER_COLUMN_NAME_EMAIL, entry.getValue().getEmail());
                value.put(CUSTOMER_COLUMN_NAME_ADDRESS, entry.getValue().getAddress());
                value.put(CUSTOMER_COLUMN_NAME_TOTAL_PAY_CASH, entry.getValue().getTotalPayCash());
                value.put(CUSTOMER_COLUMN_NAME_TOTAL_PAY_LATER, entry.getValue().getTotalPayLater());
                value.put(CUSTOMER_COLUMN_NAME_FIRST_NAME, entry.getValue().getFirstName());
                value.put(CUSTOMER_COLUMN_NAME_LAST_NAME, entry.getValue().getLastName());
                value.put(CUSTOMER_COLUMN_NAME_CITY, entry.getValue().getCity());
                value.put(CUSTOMER_COLUMN_NAME_COUNTRY, entry.getValue().getCountryId());
                value.put(CUSTOMER_COLUMN_NAME_TOTAL_PAY_CASH_KHMER, entry.getValue().getTotalPayCashKhmer());
                value.put(CUSTOMER_COLUMN_NAME_TOTAL_PAY_LATER_KHMER, entry.getValue().getTotalPayLaterKhmer());

                db.update(CUSTOMER_TABLE_NAME, value,
                        "_id = ?", new String[]{entry.getValue().getId().toString()});
            }
            else {
                value.put(BaseColumns._ID, entry.getValue().getId());
                value.put(CUSTOMER_COLUMN_NAME_TITLE, entry.getValue().getName());
                value.put(CUSTOMER_COLUMN_NAME_IMAGE, entry.getValue().getImage());
                value.put(CUSTOMER_COLUMN_NAME_PHONE, entry.getValue().getPhone());
                value.put(CUSTOMER_COLUMN_NAME_EMAIL, entry.getValue().getEmail());
                value.put(CUSTOMER_COLUMN_NAME_ADDRESS, entry.getValue().getAddress());
                value.put(CUSTOMER_COLUMN_NAME_TOTAL_PAY_CASH, entry.getValue().getTotalPayCash());
                value.put(CUSTOMER_COLUMN_NAME_TOTAL_PAY_LATER, entry.getValue().getTotalPayLater());
                value.put(CUSTOMER_COLUMN_NAME_FIRST_NAME, entry.getValue().getFirstName());
                value.put(CUSTOMER_COLUMN_NAME_LAST_NAME, entry.getValue().getLastName());
                value.put(CUSTOMER_COLUMN_NAME_CITY, entry.getValue().getCity());
                value.put(CUSTOMER_COLUMN_NAME_COUNTRY, entry.getValue().getCountryId());
                value.put(CUSTOMER_COLUMN_NAME_TOTAL_PAY_CASH_KHMER, entry.getValue().getTotalPayCashKhmer());
                value.put(CUSTOMER_COLUMN_NAME_TOTAL_PAY_LATER_KHMER, entry.getValue().getTotalPayLaterKhmer());

                db.insert(CUSTOMER_TABLE_NAME, null, value);
            }
        }

    }

    /**
     * Reads the first row by position, like getAllCustomer. The result of moveToFirst is not
     * checked, so the id must already be stored. getCustomerById returns null instead when no row
     * matches.
     */
    public Customer getCustomer (Integer id) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res =  db.rawQuery( "SELECT * from " + CUSTOMER_TABLE_NAME + " WHERE " + BaseColumns._ID + " = " + id.toString(), null );

        res.moveToFirst();

        Customer customer = new Customer(res.getInt(0), res.getString(1), res.getString(2), res.getString(3), res.getString(4),
                res.getString(5), res.getDouble(6), res.getDouble(7), res.getString(8), res.getString(9), res.getString(10),
                res.getInt(11), res.getDouble(12), res.getDouble(13));
        res.close();
        return customer;
    }

    /**
     * Maps the row through Customer.set. It returns null when no customer has this id, so callers
     * can test for absence.
     */
    public Customer getCustomerById(Integer id) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res =  db.rawQuery( "SELECT * from " + CUSTOMER_TABLE_NAME + " WHERE " + BaseColumns._ID + " = " + id.toString(), null );

        if (res != null && res.moveToFirst()) {
            Customer result = new Customer();
            result.set(res);
            res.close();

            return result;
        }
        else {
            return null;
        }
    }

    /**
     * The id is bound as a parameter, so any string is matched against _id as written. A missing
     * id deletes nothing.
     */
    public void deleteCustomer(String id) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(CUSTOMER_TABLE_NAME, BaseColumns._ID + "=?", new String[]{String.valueOf(id)});
    }

    public void deleteAllCustomers() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(CUSTOMER_TABLE_NAME, null, null);
    }

    /**
     * appendWhere adds key = ?, and the selectionArgs array fills that placeholder with key.
     * Returns _id, key and value from positions 0 to 2, or null when no row matches. If several
     * rows share the key, only the first one read is returned.
     */
    public JSONObject getDataByKey (String key) {
        SQLiteQueryBuilder sb = new SQLiteQueryBuilder();
        sb.setTables(DATA_TABLE_NAME);
        sb.appendWhere(DATA_COLUMN_NAME_KEY + " = ?");

        Cursor c = sb.query(this.getReadableDatabase(), null, null, new String[] {key}, null, null, null);
        JSONObject row = null;
        if (c.moveToFirst()) {
            try {
                row = new JSONObject();
                row.put("_id", c.getInt(0));
                row.put("key", c.getString(1));
                row.put("value", c.getString(2));
            }
            catch (Exception e) {

            }
        }
        c.close();

        return row;
    }

    /**
     * Updates the value when getDataByKey finds the key and inserts a new row otherwise. Since key
     * is not unique in the schema, an insert-only write would add duplicate rows, and getDataByKey
     * would then keep returning the first one.
     */
    public void updateKey (String key, String value) {
        JSONObject row = this.getDataByKey(key);
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues c = new ContentValues();

        if (row != null) {
            c.put(DATA_COLUMN_NAME_VALUE, value);
            db.update(DATA_TABLE_NAME, c,
                    DATA_COLUMN_NAME_KEY + " = ?", new String[]{key});
        }
        else {
            c.put(DATA_COLUMN_NAME_KEY, key);
            c.put(DATA_COLUMN_NAME_VALUE, value);

            db.insert(DATA_TABLE_NAME, null, c);
        }

    }

    /**
     * Collects WHERE pieces in conditions and joins them with AND, while only the keyword values
     * go through args. Example: keyword "tea", category 5 and filter 2 give (code LIKE ? OR title
     * LIKE ?) AND category = 5 AND allow_inventory = 1 AND inventory_quantity <= alert. Paging and
     * newest-first order follow the customer list.
     */
    public ArrayList<Product> getAllItems(Integer page, String keyword, Integer category, Integer filter) {
        ArrayList<Product> array_list = new ArrayList<Product>();

        SQLiteDatabase db = this.getReadableDatabase();

        ArrayList<String> conditions = new ArrayList<String>();
        ArrayList<String> args = new ArrayList<String>();

        if(!keyword.isEmpty()) {
            conditions.add("(" + ITEM_COLUMN_NAME_CODE + " LIKE ? OR " + ITEM_COLUMN_NAME_TITLE +
                    " LIKE ?)");
            args.add("%" + keyword + "%");
            args.add("%" + keyword + "%");
        }

        // A category of 0 means no category filter, so products from every category are listed.
        if (category != 0) {
            conditions.add(ITEM_COLUMN_NAME_CATEGORY + " = " + category.toString());
        }

        // 1: items in stock, 2: items at or below the stock alert level
        switch (filter) {
            case 1: {
                conditions.add(ITEM_COLUMN_NAME_ALLOW_INVENTORY + " = 1");
                // Only items with allow_inventory = 1 take part in either stock filter. The alert
                // level comes from the Viewer settings and is compared with inventory_quantity.
                // With an alert of 5, filter 1 keeps 6 and up, and filter 2 keeps 5 and below.
                conditions.add(ITEM_COLUMN_NAME_INVENTORY_QUANTITY + " > " + Viewer.getInstance().getSettingStockAlert());
                break;
            }
            case 2: {
                conditions.add(ITEM_COLUMN_NAME_ALLOW_INVENTORY + " = 1");
                conditions.add(ITEM_COLUMN_NAME_INVENTORY_QUANTITY + " <= " + Viewer.getInstance().getSettingStockAlert());
                break;
            }
        }

        String selectQuery = "SELECT * from " + ITEM_TABLE_NAME +
                ((conditions.size() > 0) ? " WHERE " + TextUtils.join(" AND ", conditions) : "") +
                " ORDER BY " + BaseColumns._ID + " DESC" + " LIMIT " + Contain.LIMIT_RESULT + " OFFSET " + ((page-1) * Contain.LIMIT_RESULT);

        // With no keyword, args is an empty array, which matches the query's zero placeholders.
        Cursor res =  db.rawQuery(selectQuery, args.toArray(new String[0]));
        Product product;
        Log.wtf("dkmm", selectQuery);
        res.moveToFirst();

        while(res.isAfterLast() == false){
            product = new Product();
            product.set(res);
            array_list.add(product);
            res.moveToNext();
        }

        res.close();
        return array_list;
    }

    /**
     * Writes all products in one transaction. For each entry, getProductById decides update or
     * insert. It runs on the same connection, so it sees rows inserted earlier in the loop. The
     * variable column is not written by either branch.
     */
    public void updateItems (HashMap<Integer, Product> data) {
        SQLiteDatabase db = this.getWritableDatabase();

        db.beginTransaction();
        try {
            for (HashMap.Entry<Integer, Product> entry : data.entrySet()) {
                ContentValues value = new ContentValues();

                if (this.getProductById(entry.getKey()) != null) {
                    value.put(ITEM_COLUMN_NAME_TITLE, entry.getValue().getTitle());
                    value.put(ITEM_COLUMN_NAME_PRICE, entry.getValue().getPrice());
                    value.put(ITEM_COLUMN_NAME_IMAGE, entry.getValue().getImage());
                    value.put(ITEM_COLUMN_NAME_CODE, entry.getValue().getCode());

                    // Wholesales and inventories are stored as Gson JSON text in TEXT columns.
                    // createOrder later reads inventories back through the Product returned by
                    // getProductById.
                    Gson g = new Gson();
                    value.put(ITEM_COLUMN_NAME_WHOLESALES, g.toJson(entry.getValue().getWholesales()));
                    value.put(ITEM_COLUMN_NAME_CATEGORY, entry.getValue().getCategoryId());
                    value.put(ITEM_COLUMN_NAME_INVENTORY, g.toJson(entry.getValue().getInventories()));
                    // The boolean is stored as 1 or 0, which is the form the allow_inventory = 1
                    // conditions in getAllItems test for.
                    value.put(ITEM_COLUMN_NAME_ALLOW_INVENTORY, (entry.getValue().getAllowInventory()) ? 1 : 0);
                    value.put(ITEM_COLUMN_NAME_DISCOUNT_IN, entry.getValue().getDiscountIn());
                    value.put(ITEM_COLUMN_NAME_ORGINAL_PRICE, entry.getValue().getOrginalPrice());
                    value.put(ITEM_COLUMN_NAME_INVENTORY_QUANTITY, entry.getValue().getInventoryQuantity());

                    db.update(ITEM_TABLE_NAME, value,
                            "_id = ?", new String[]{entry.getValue().getId().toString()});
                }
                else {
                    value.put(BaseColumns._ID, entry.getValue().getId());
                    value.put(ITEM_COLUMN_NAME_TITLE, entry.getValue().getTitle());
                    value.put(ITEM_COLUMN_NAME_PRICE, entry.getValue().getPrice());
                    value.put(ITEM_COLUMN_NAME_IMAGE, entry.getValue().getImage());
                    value.put(ITEM_COLUMN_NAME_CODE, entry.getValue().getCode());

                    Gson g = new Gson();
                    value.put(ITEM_COLUMN_NAME_WHOLESALES, g.toJson(entry.getValue().getWholesales()));
                    value.put(ITEM_COLUMN_NAME_CATEGORY, entry.getValue().getCategoryId());
                    value.put(ITEM_COLUMN_NAME_INVENTORY, g.toJson(entry.getValue().getInventories()));
                    value.put(ITEM_COLUMN_NAME_ALLOW_INVENTORY, (entry.getValue().getAllowInventory()) ? 1 : 0);
                    value.put(ITEM_COLUMN_NAME_DISCOUNT_IN, entry.getValue().getDiscountIn());
                    value.put(ITEM_COLUMN_NAME_ORGINAL_PRICE, entry.getValue().getOrginalPrice());
                    value.put(ITEM_COLUMN_NAME_INVENTORY_QUANTITY, entry.getValue().getInventoryQuantity());

                    db.insert(ITEM_TABLE_NAME, null, value);
                }
            }
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * Returns null when no product has this id. updateItems and createOrder rely on that null to
     * tell an absent product from a stored one.
     */
    public Product getProductById(Integer id) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res =  db.rawQuery( "SELECT * from " + ITEM_TABLE_NAME + " WHERE " + BaseColumns._ID + " = " + id.toString(), null );
        if(res!=null && res.moveToFirst()){
            Product product = new Product();
            product.set(res);
            res.close();
            return product;
        }
        else {
            return null;
        }
    }

    /**
     * Prefix match: code "123" also matches "1234", and when several products match, the first row
     * SQLite returns wins. SQLite's LIKE ignores ASCII letter case, so "ab" also matches "AB1".
     */
    public Product getProductByCode(String code) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res =  db.rawQuery( "SELECT * from " + ITEM_TABLE_NAME + " WHERE " + ITEM_COLUMN_NAME_CODE + " LIKE ?", new String[]{code + "%"} );
        if(res!=null && res.moveToFirst()){
            Product product = new Product();
            product.set(res);
            res.close();
            return product;
        }
        else {
            return null;
        }
    }

    /**
     * count(*) always yields one row, so the result is the table's row count. It stays 0 only if
     * no cursor row is available.
     */
    public Integer getTotalProduct() {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor c = db.rawQuery("SELECT count(*) from " + ITEM_TABLE_NAME, null);
        Integer result = 0;
        if(c!=null && c.moveToFirst()) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                result = c.getInt(0);
            }
            c.close();
        }
        return result;
    }

    /**
     * Reads rowid, title, price, image and code in the same order as the Variable constructor's
     * arguments. Price is stored as TEXT and parsed with Double.parseDouble, so a null or
     * non-numeric price throws and no list is returned.
     */
    public ArrayList<Variable> getVariableByItemId (Integer itemId) {

        SQLiteDatabase db = this.getReadableDatabase();
        // The table has no _id column, so the rowid is selected first to line up the reads below.
        Cursor res =  db.rawQuery( "SELECT rowid, " + VARIABLE_COLUMN_NAME_TITLE + ", " + VARIABLE_COLUMN_NAME_PRICE + ", " +
                VARIABLE_COLUMN_NAME_IMAGE + ", " + VARIABLE_COLUMN_NAME_CODE + " from " + VARIABLE_TABLE_NAME +
                " WHERE " + VARIABLE_COLUMN_NAME_ITEM_ID + " = ?", new String[]{itemId.toString()} );

        ArrayList<Variable> results = new ArrayList<Variable>();
        res.moveToFirst();
        while(res.isAfterLast() == false){
            Variable variable = new Variable(res.getInt(0), res.getString(1), Double.parseDouble(res.getString(2)),
                    res.getString(3), res.getString(4));
            results.add(variable);
            res.moveToNext();
        }
        res.close();
        return results;
    }

    /**
     * Overwrites the inventory JSON of one product and leaves inventory_quantity as it was, so
     * getAllItems' stock filters keep using the last synced quantity.
     */
    public void updateInventory(Integer productId, String inventory) {
        SQLiteDatabase db = this.getReadableDatabase();
        ContentValues c = new ContentValues();
        c.put(ITEM_COLUMN_NAME_INVENTORY, inventory);

        db.update(ITEM_TABLE_NAME, c,
                BaseColumns._ID + " = ?", new String[]{productId.toString()});
    }

    /**
     * Keys are product ids, and each value list is stored as Gson JSON in the inventory column,
     * all in one transaction. An id with no stored product matches no row and changes nothing.
     */
    public void updateInventories (HashMap<Integer, ArrayList<ProductInventory>> inventories) {
        SQLiteDatabase db = this.getWritableDatabase();
        Gson g = new Gson();
        db.beginTransaction();
        try {
            for (HashMap.Entry<Integer, ArrayList<ProductInventory>> entry : inventories.entrySet()) {
                ContentValues value = new ContentValues();

                value.put(ITEM_COLUMN_NAME_INVENTORY, g.toJson(entry.getValue()));

                db.update(ITEM_TABLE_NAME, value, BaseColumns._ID + "=" + entry.getKey(), null);
            }
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * Empties only the item table; variants, categories and orders stay.
     */
    public void clearProduct () {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(ITEM_TABLE_NAME, null, null);
    }

    /**
     * Inserts one local order, then reduces stock for each product in the cart and signals a
     * product change. The _id is a random UUID, and the returned code is the current Unix time in
     * seconds. Two orders made within the same second therefore share a code.
     */
    public String createOrder(Cart cart, Viewer viewer, Customer customer, String paymentType, String discount) {
        String order_id = UUID.randomUUID().toString();
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues value = new ContentValues();
        value.put(BaseColumns._ID, order_id);
        Long localDate = System.currentTimeMillis() / 1000L;

        String orderCode = localDate.toString();
        value.put(ORDER_COLUMN_NAME_CODE, orderCode);
        Gson g = new Gson();
        // The cashier is stored as a JSON object of the viewer's id, name and email.
        value.put(ORDER_COLUMN_NAME_CASHIER, g.toJson(new Cashier(viewer.getId(), viewer.getName(), viewer.getEmail())));
        value.put(ORDER_COLUMN_NAME_DATE, localDate);
        value.put(ORDER_COLUMN_NAME_PAYMENT_TYPE, paymentType);
        // Both sub_total and total take the cart price, which already has any coupon applied.
        value.put(ORDER_COLUMN_NAME_SUB_TOTAL, cart.getPrice());
        value.put(ORDER_COLUMN_NAME_TOTAL, cart.getPrice());

        // With no customer, the customer name and customer_id are left unset, so those columns
        // stay NULL.
        if (customer != null) {
            value.put(ORDER_COLUMN_NAME_CUSTOMER, customer.getName());
            value.put(ORDER_COLUMN_NAME_CUSTOMER_ID, customer.getId());
        }


        value.put(ORDER_COLUMN_NAME_STATUS, OrderStatus.ORDER_STATUS_COMPLETED);
        // sync = 0 queues the order for getOrderSync until updateSync marks it sent.
        value.put(ORDER_COLUMN_NAME_SYNC, 0);
        value.put(ORDER_COLUMN_NAME_DETAIL, cart.getItemsJson());
        // The khmer total is the exchange rate times the cart price, for example 4000 × 2.5 =
        // 10000.0.
        value.put(ORDER_COLUMN_NAME_PRICE_KHMER, viewer.getExchangeRate() * cart.getPrice());
        // The string passed as discount is what lands in total_cash. The discount column itself is
        // filled only from the coupon below.
        value.put(ORDER_COLUMN_NAME_TOTAL_CASH, discount);

        value.put(ORDER_COLUMN_NAME_EXCHANGE_RATE, viewer.getExchangeRate().toString());

        if (cart.getCouponItem() != null) {
            // The coupon's discount amount is computed from the price before the coupon, taken
            // from the shared Cart instance, and stored with the coupon code.
            Double originalPrice = Cart.getInstance().getPriceNoCoupon();

            value.put(ORDER_COLUMN_NAME_DISCOUNT, cart.getCouponItem().getPrice(originalPrice));
            value.put(ORDER_COLUMN_NAME_DISCOUNT_CODE, cart.getCouponItem().getCode());
        }

        // Only the exact string "PayLater" leaves the order unpaid. Every other payment type is
        // stored as paid, so it never shows in getOrderPayLater or getCustomerCreditOrder.
        if ("PayLater".equals(paymentType))
            value.put(ORDER_COLUMN_NAME_IS_PAID, 0);
        else
            value.put(ORDER_COLUMN_NAME_IS_PAID, 1);

        // Marks the order as made on this device. getOrder(page) lists only rows with is_epos = 1.
        value.put(ORDER_COLUMN_NAME_IS_EPOS, 1);

        db.insert(ORDER_TABLE_NAME, null, value);

        // Take the sold quantity off the first inventory entry of each item
        for (HashMap.Entry<Integer, CartItem> item : cart.getItems().entrySet()) {
            // A product no longer stored is skipped, as the cart's price and order lines skip it.
            // An empty inventory list throws here, after the order row has already been inserted.
            Product product = this.getProductById(item.getKey());
            if (product == null) continue;

            ArrayList<ProductInventory> inventories = new ArrayList<ProductInventory>(product.getInventories());

            // Example: a first inventory entry of 10 with 3 in the cart stores a single entry of
            // 7. Only that one entry is written back, so any entries after the first are not
            // carried into the new list.
            ProductInventory remaining = new ProductInventory(inventories.get(0).getProductId(), inventories.get(0).getQuantity() - item.getValue().getNumber());
            ArrayList<ProductInventory> productInventoryArrayList = new ArrayList<ProductInventory>();
            productInventoryArrayList.add(remaining);
            this.updateInventory(item.getKey(), g.toJson(productInventoryArrayList));
        }

        // Pushes an empty string onto the Products change stream so that observers can reload
        // stock after the inventory updates.
        Products.getInstance().getOnChange().onNext("");

        // Returns the time-based code, not the UUID _id. Lookups by this value go through
        // getOrderByCode.
        return orderCode;
    }

    /**
     * Lists every order with is_epos = 1, paid or not, with no keyword, newest date first.
     */
    public ArrayList<OrderItem> getOrder(Integer page) {
        return this.getOrder(page, "", true, 1);
    }

    /**
     * Picks one of three query shapes: no keyword with only unpaid orders, no keyword with all
     * orders, or a keyword matched as a substring of the order code. Every shape filters on
     * is_epos = epos, sorts by date descending and pages by (page - 1) × LIMIT_RESULT.
     */
    public ArrayList<OrderItem> getOrder(Integer page, String keyword, Boolean all, Integer epos) {
        ArrayList<OrderItem> results = new ArrayList<OrderItem>();
        SQLiteDatabase db = this.getReadableDatabase();

        String query = "";
        String[] args = null;

        if (keyword.isEmpty()) {
            if (!all) {
                query = "SELECT * from " + ORDER_TABLE_NAME + " WHERE " + ORDER_COLUMN_NAME_IS_PAID + " = 0 AND " + ORDER_COLUMN_NAME_IS_EPOS + " = " + epos + " ORDER BY " +
                        ORDER_COLUMN_NAME_DATE + " DESC" + " LIMIT " + Contain.LIMIT_RESULT + " OFFSET " + ((page-1) * Contain.LIMIT_RESULT);
            }
            else {
                query = "SELECT * from " + ORDER_TABLE_NAME + " WHERE " + ORDER_COLUMN_NAME_IS_EPOS + " = " + epos + " ORDER BY " +  ORDER_COLUMN_NAME_DATE + " DESC" +
                        " LIMIT " + Contain.LIMIT_RESULT + " OFFSET " + (((page-1) * Contain.LIMIT_RESULT));
            }
        }
        else {
            // The leading AND and trailing space let the fragment sit between the LIKE and the
            // epos test. With all false it reads code LIKE ? AND is_paid = 0 AND is_epos = 1. With
            // all true it is empty and the query reads code LIKE ? AND is_epos = 1.
            String unpaidCondition = (!all) ? "AND " + ORDER_COLUMN_NAME_IS_PAID + " = 0 " : "";
            query = "SELECT * from " + ORDER_TABLE_NAME + " WHERE " + ORDER_COLUMN_NAME_CODE + " LIKE ? " + unpaidCondition +
                    "AND " + ORDER_COLUMN_NAME_IS_EPOS + " = " + epos + " ORDER BY " +
                    ORDER_COLUMN_NAME_DATE + " DESC" + " LIMIT " + Contain.LIMIT_RESULT + " OFFSET " + (((page-1) * Contain.LIMIT_RESULT));
            args = new String[]{"%" + keyword + "%"};
        }

        Cursor res =  db.rawQuery(query, args);
        res.moveToFirst();
        OrderItem order;
        while (!res.isAfterLast()) {
            order = new OrderItem();
            order.set(res);
            results.add(order);
            res.moveToNext();
        }
        res.close();

        return results;
    }

    /**
     * Lists unpaid orders whose payment type is PayLater for one epos value, newest first. SQLite
     * reads the double-quoted "PayLater" as a string literal because no column has that name.
     */
    public ArrayList<OrderItem> getOrderPayLater (Integer page, String keyword, Integer epos) {
        ArrayList<OrderItem> results = new ArrayList<OrderItem>();
        SQLiteDatabase db = this.getReadableDatabase();

        String query = "";
        String[] args = null;

        if (keyword.isEmpty()) {
            query = "SELECT * from " + ORDER_TABLE_NAME + " WHERE " + ORDER_COLUMN_NAME_IS_PAID + " = 0 AND " +
                       ORDER_COLUMN_NAME_PAYMENT_TYPE + " = \"PayLater\" AND " + ORDER_COLUMN_NAME_IS_EPOS + " = " + epos + " " + " ORDER BY " +
                    ORDER_COLUMN_NAME_DATE + " DESC" + " LIMIT " + Contain.LIMIT_RESULT + " OFFSET " + ((page-1) * Contain.LIMIT_RESULT);

        }
        else {
            query = "SELECT * from " + ORDER_TABLE_NAME + " WHERE " + ORDER_COLUMN_NAME_CODE + " LIKE ? AND " + ORDER_COLUMN_NAME_IS_PAID + " = 0 AND " +
                    ORDER_COLUMN_NAME_PAYMENT_TYPE + " = \"PayLater\" AND " + ORDER_COLUMN_NAME_IS_EPOS + " = " + epos + " " + " ORDER BY " +
                    ORDER_COLUMN_NAME_DATE + " DESC" + " LIMIT " + Contain.LIMIT_RESULT + " OFFSET " + ((page-1) * Contain.LIMIT_RESULT);
            args = new String[]{"%" + keyword + "%"};
        }

        Cursor res =  db.rawQuery(query, args);
        res.moveToFirst();
        OrderItem order;
        while (!res.isAfterLast()) {
            order = new OrderItem();
            order.set(res);
            results.add(order);
            res.moveToNext();
        }
        res.close();

        return results;
    }

    /**
     * Lists one customer's unpaid PayLater orders for any epos value, newest first. The closing
     * fragment ends with a space, so both branches can append ORDER BY directly. With a keyword,
     * the code LIKE ? test is placed before it.
     */
    public ArrayList<OrderItem> getCustomerCreditOrder (Integer page, String keyword, Integer customerId) {
        ArrayList<OrderItem> results = new ArrayList<OrderItem>();
        SQLiteDatabase db = this.getReadableDatabase();

        String query = "";
        String[] args = null;

        String closing = "is_paid = 0 " +
                "AND " + ORDER_COLUMN_NAME_CUSTOMER_ID + " = " + customerId + " " +
                "AND " + ORDER_COLUMN_NAME_PAYMENT_TYPE + " = \"PayLater\" ";
        if (keyword.isEmpty()) {
            query = "SELECT * from " + ORDER_TABLE_NAME + " " +
                    "WHERE " + closing
                    + " ORDER BY " +
                    ORDER_COLUMN_NAME_DATE + " DESC" + " LIMIT " + Contain.LIMIT_RESULT + " OFFSET " + ((page-1) * Contain.LIMIT_RESULT);

        }
        else {
            query = "SELECT * from " + ORDER_TABLE_NAME + " " +
                    "WHERE " + ORDER_COLUMN_NAME_CODE + " LIKE ? " +
                    "AND " + closing +
                    "ORDER BY " +
                    ORDER_COLUMN_NAME_DATE + " DESC" +
                    " LIMIT " + Contain.LIMIT_RESULT +
                    " OFFSET " + ((page-1) * Contain.LIMIT_RESULT);
            args = new String[]{"%" + keyword + "%"};
        }

        Cursor res =  db.rawQuery(query, args);
        res.moveToFirst();
        OrderItem order;
        while (!res.isAfterLast()) {
            order = new OrderItem();
            order.set(res);
            results.add(order);
            res.moveToNext();
        }
        res.close();

        return results;
    }

    /**
     * Returns up to limit orders still at sync = 0, oldest date first, so a batch upload sends the
     * earliest sales first. Each order sent is then expected to be marked through updateSync, or
     * it is returned again in the next batch.
     */
    public ArrayList<OrderItem> getOrderSync(Integer limit) {
        ArrayList<OrderItem> results = new ArrayList<OrderItem>();
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor res =  db.rawQuery("SELECT * from " + ORDER_TABLE_NAME + " WHERE " + ORDER_COLUMN_NAME_SYNC +
                " = 0 ORDER BY " + ORDER_COLUMN_NAME_DATE + " LIMIT " + limit, null);
        res.moveToFirst();
        OrderItem order;
        while (!res.isAfterLast()) {
            order = new OrderItem();
            order.set(res);
            results.add(order);
            res.moveToNext();
        }
        res.close();

        return results;
    }

    /**
     * Sets sync = 1 on the order with this _id (the UUID, not the code), which removes it from
     * getOrderSync.
     */
    public void updateSync (String id) {
        ContentValues c = new ContentValues();
        c.put(ORDER_COLUMN_NAME_SYNC, 1);
        String[] whereArgs = {id};

        SQLiteDatabase db = this.getWritableDatabase();

        db.update(
                ORDER_TABLE_NAME,
                c,
                BaseColumns._ID + " = ?",
                whereArgs);
    }

    /**
     * Sets is_paid = 1, which drops the order out of the unpaid lists of getOrder with all false,
     * getOrderPayLater and getCustomerCreditOrder.
     */
    public void updatePaid (String id) {
        ContentValues c = new ContentValues();
        c.put(ORDER_COLUMN_NAME_IS_PAID, 1);
        String[] whereArgs = {id};

        SQLiteDatabase db = this.getWritableDatabase();

        db.update(
                ORDER_TABLE_NAME,
                c,
                BaseColumns._ID + " = ?",
                whereArgs);
    }

    /**
     * Writes the given status string as is for the order with this _id. A missing id updates
     * nothing.
     */
    public void updateOrderStatus (String orderId, String status) {
        ContentValues c = new ContentValues();
        c.put(ORDER_COLUMN_NAME_STATUS, status);
        String[] whereArgs = {orderId};

        SQLiteDatabase db = this.getWritableDatabase();

        db.update(
                ORDER_TABLE_NAME,
                c,
                BaseColumns._ID + " = ?",
                whereArgs);
    }

    /**
     * Never returns null: when no order has this code, or OrderItem.set throws, an empty OrderItem
     * comes back. Callers must check its fields rather than test for null. When codes repeat, the
     * first matching row is used.
     */
    public OrderItem getOrderByCode (String code) {
        SQLiteQueryBuilder sb = new SQLiteQueryBuilder();
        sb.setTables(ORDER_TABLE_NAME);
        sb.appendWhere(ORDER_COLUMN_NAME_CODE + " = ?");

        Cursor c = sb.query(this.getReadableDatabase(), null, null, new String[] {code}, null, null, null);

        OrderItem orderItem = new OrderItem();

        if (c.moveToFirst()) {
            try {
                orderItem.set(c);
            }
            catch (Exception e) {

            }

        }
        c.close();

        return orderItem;
    }

    /**
     * Returns null when no order has this _id. updateOrders uses that null to choose insert over
     * update.
     */
    public OrderItem getOrderById(String id) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res =  db.rawQuery( "SELECT * from " + ORDER_TABLE_NAME + " WHERE " + BaseColumns._ID + " = ?", new String[]{id.toString()} );
        if(res!=null && res.moveToFirst()){
            OrderItem order = new OrderItem();
            order.set(res);
            res.close();
            return order;
        }
        else {
            return null;
        }
    }

    /**
     * Writes server orders in one transaction. An existing _id is updated and forced to completed
     * status, while a new one is inserted with the order's own status. Both branches set sync = 1,
     * so these orders are never uploaded back. customer_id is not written by either branch.
     */
    public void updateOrders (HashMap<String, OrderItem> data) {
        SQLiteDatabase db = this.getWritableDatabase();

        db.beginTransaction();
        try {
            for (HashMap.Entry<String, OrderItem> entry : data.entrySet()) {
                ContentValues value = new ContentValues();

                if (this.getOrderById(entry.getKey()) != null) {
                    value.put(ORDER_COLUMN_NAME_CODE, entry.getValue().getCode());

                    Gson g = new Gson();
                    value.put(ORDER_COLUMN_NAME_CASHIER, g.toJson(entry.getValue().getCashier()));
                    value.put(ORDER_COLUMN_NAME_DATE, entry.getValue().getDate());
                    value.put(ORDER_COLUMN_NAME_PAYMENT_TYPE, entry.getValue().getPaymentType());
                    value.put(ORDER_COLUMN_NAME_SUB_TOTAL, entry.getValue().getTotal());
                    value.put(ORDER_COLUMN_NAME_TOTAL, entry.getValue().getSubTotal());

                    value.put(ORDER_COLUMN_NAME_CUSTOMER, entry.getValue().getBillingName());

                    value.put(ORDER_COLUMN_NAME_STATUS, OrderStatus.ORDER_STATUS_COMPLETED);
                    value.put(ORDER_COLUMN_NAME_SYNC, 1);
                    value.put(ORDER_COLUMN_NAME_DETAIL, g.toJson(entry.getValue().getOrderDetail()));
                    value.put(ORDER_COLUMN_NAME_TOTAL_CASH, entry.getValue().getTotalCash());

                    value.put(ORDER_COLUMN_NAME_EXCHANGE_RATE, entry.getValue().getExchangeRate());

                    // A discount of exactly "0.00" is skipped, so an order already stored keeps
                    // whatever discount it had before.
                    if (!entry.getValue().getDiscount().equals("0.00")) {
                        value.put(ORDER_COLUMN_NAME_DISCOUNT, entry.getValue().getDiscount());
                    }
                    value.put(ORDER_COLUMN_NAME_IS_PAID, entry.getValue().getIsPaid());
                    value.put(ORDER_COLUMN_NAME_IS_EPOS, entry.getValue().getIsEpos());
                    value.put(ORDER_COLUMN_NAME_BILLING_NAME, entry.getValue().getBillingName());
                    value.put(ORDER_COLUMN_NAME_BILLING_PHONE, entry.getValue().getBillingPhone());
                    value.put(ORDER_COLUMN_NAME_BILLING_ADDRESS, entry.getValue().getBillingAddress());

                    db.update(ORDER_TABLE_NAME, value,
                            BaseColumns._ID + " = ?", new String[]{entry.getValue().getId().toString()});
                }
                else {
                    value.put(BaseColumns._ID, entry.getValue().getId());
                    value.put(ORDER_COLUMN_NAME_CODE, entry.getValue().getCode());

                    Gson g = new Gson();
                    value.put(ORDER_COLUMN_NAME_CASHIER, g.toJson(entry.getValue().getCashier()));
                    value.put(ORDER_COLUMN_NAME_DATE, entry.getValue().getDate());
                    value.put(ORDER_COLUMN_NAME_PAYMENT_TYPE, entry.getValue().getPaymentType());
                    value.put(ORDER_COLUMN_NAME_SUB_TOTAL, entry.getValue().getTotal());
                    value.put(ORDER_COLUMN_NAME_TOTAL, entry.getValue().getSubTotal());

                    value.put(ORDER_COLUMN_NAME_CUSTOMER, entry.getValue().getBillingName());

                    value.put(ORDER_COLUMN_NAME_STATUS, entry.getValue().getOrderStatus());
                    value.put(ORDER_COLUMN_NAME_SYNC, 1);
                    value.put(ORDER_COLUMN_NAME_DETAIL, g.toJson(entry.getValue().getOrderDetail()));
                    value.put(ORDER_COLUMN_NAME_TOTAL_CASH, entry.getValue().getTotalCash());

                    value.put(ORDER_COLUMN_NAME_EXCHANGE_RATE, entry.getValue().getExchangeRate());

                    if (!entry.getValue().getDiscount().equals("0.00")) {
                        value.put(ORDER_COLUMN_NAME_DISCOUNT, entry.getValue().getDiscount());
                    }
                    value.put(ORDER_COLUMN_NAME_IS_PAID, entry.getValue().getIsPaid());
                    value.put(ORDER_COLUMN_NAME_IS_EPOS, entry.getValue().getIsEpos());
                    value.put(ORDER_COLUMN_NAME_BILLING_NAME, entry.getValue().getBillingName());
                    value.put(ORDER_COLUMN_NAME_BILLING_PHONE, entry.getValue().getBillingPhone());
                    value.put(ORDER_COLUMN_NAME_BILLING_ADDRESS, entry.getValue().getBillingAddress());

                    db.insert(ORDER_TABLE_NAME, null, value);
                }
            }
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * Counts every stored order, whatever its epos, paid or sync state.
     */
    public Long getCount () {
        SQLiteDatabase db = this.getReadableDatabase();
        return DatabaseUtils.queryNumEntries(db, ORDER_TABLE_NAME);
    }

    /**
     * Any missing key (but customer_id) or wrong type throws JSONException, which is swallowed,
     * so nothing is inserted and the caller is not told. An _id already present makes insert fail
     * and return -1 instead of throwing.
     */
    public void createOrderFromApi(JSONObject data) {
        // Inserts one server order, already completed and with sync = 1, keyed by the server's id.
        // Unlike updateOrders it never updates an existing row, and it does write customer_id.
        try {
            String order_id = UUID.randomUUID().toString();
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues value = new ContentValues();
            value.put(BaseColumns._ID, data.getString("id"));
            value.put(ORDER_COLUMN_NAME_CODE, data.getString("code"));
            Gson g = new Gson();
            value.put(ORDER_COLUMN_NAME_CASHIER, data.getString("cashier"));
            value.put(ORDER_COLUMN_NAME_DATE, data.getString("date"));
            value.put(ORDER_COLUMN_NAME_PAYMENT_TYPE, data.getString("payment_type"));
            value.put(ORDER_COLUMN_NAME_SUB_TOTAL, data.getString("total"));
            value.put(ORDER_COLUMN_NAME_TOTAL, data.getString("sub_total"));
            // The customer column takes the billing name, as it does in updateOrders.
            value.put(ORDER_COLUMN_NAME_CUSTOMER, data.getString("billing_name"));
            value.put(ORDER_COLUMN_NAME_STATUS, OrderStatus.ORDER_STATUS_COMPLETED);
            value.put(ORDER_COLUMN_NAME_SYNC, 1);
            value.put(ORDER_COLUMN_NAME_DETAIL, data.getString("order_detail"));
            value.put(ORDER_COLUMN_NAME_TOTAL_CASH, data.getString("total_cash"));
            value.put(ORDER_COLUMN_NAME_EXCHANGE_RATE, data.getString("exchange_rate"));
            // As in updateOrders, only the exact string "0.00", or a null, is treated as no discount.
            if (!data.isNull("discount") && !data.getString("discount").equals("0.00")) {
                value.put(ORDER_COLUMN_NAME_DISCOUNT, data.getString("discount"));
            }
            value.put(ORDER_COLUMN_NAME_IS_PAID, data.getInt("is_paid"));
            // An order with no customer may hold a null or no customer_id, stored as 0.
            value.put(ORDER_COLUMN_NAME_CUSTOMER_ID, data.optInt("customer_id"));
            value.put(ORDER_COLUMN_NAME_IS_EPOS, data.getInt("is_epos"));
            value.put(ORDER_COLUMN_NAME_BILLING_NAME, data.getString("billing_name"));
            value.put(ORDER_COLUMN_NAME_BILLING_PHONE, data.getString("billing_phone"));
            value.put(ORDER_COLUMN_NAME_BILLING_ADDRESS, data.getString("billing_address"));

            db.insert(ORDER_TABLE_NAME, null, value);
        }
        catch (Exception e) {

        }
    }

    /**
     * Deletes only the product row; its variant rows keyed by item_id stay in the variable table.
     */
    public void deleteProduct(String id) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(ITEM_TABLE_NAME, BaseColumns._ID + "=?", new String[]{String.valueOf(id)});
    }

    /**
     * Empties the category table only; products keep their category ids.
     */
    public void clearCategory() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(CATEGORY_TABLE_NAME, null, null);
    }

    /**
     * Pages coupons, newest _id first, with an optional substring match on the name alone. Null
     * args are passed when there is no keyword, which keeps the bound values in step with the
     * single placeholder.
     */
    public ArrayList<CouponItem> getAllCoupons(Integer page, String keyword) {
        ArrayList<CouponItem> results = new ArrayList<CouponItem>();
        SQLiteDatabase db = this.getReadableDatabase();

        String query = "SELECT * from " + COUPON_TABLE_NAME +

                ((keyword.isEmpty()) ? "" : " WHERE (" + COUPON_COLUMN_NAME_NAME +
                        " LIKE ?) ")  + " ORDER BY " + BaseColumns._ID + " DESC" + " LIMIT " + Contain.LIMIT_RESULT + " OFFSET " + ((page-1) * Contain.LIMIT_RESULT);
        String[] args = keyword.isEmpty() ? null : new String[]{"%" + keyword + "%"};

        Cursor res =  db.rawQuery(query, args);
        Log.wtf("dkmm", query);
        res.moveToFirst();
        CouponItem coupon;
        while (res.isAfterLast() == false) {
            coupon = new CouponItem();
            coupon.set(res);
            results.add(coupon);
            res.moveToNext();
        }

        res.close();
        return results;
    }

    /**
     * Returns every coupon, newest _id first, with no paging or filter.
     */
    public ArrayList<CouponItem> getAllCoupons() {
        ArrayList<CouponItem> results = new ArrayList<CouponItem>();
        SQLiteDatabase db = this.getReadableDatabase();

        String query = "SELECT * from " + COUPON_TABLE_NAME +
                " ORDER BY " + BaseColumns._ID + " DESC";

        Cursor res =  db.rawQuery(query, null);
        res.moveToFirst();
        CouponItem coupon;
        while (res.isAfterLast() == false) {
            coupon = new CouponItem();
            coupon.set(res);
            results.add(coupon);
            res.moveToNext();
        }

        res.close();
        return results;
    }

    /**
     * Same update-or-insert rule as updateItems, in one transaction. getCouponById runs on the
     * same connection, so it sees coupons inserted earlier in the loop. Coupons absent from data
     * stay stored until deleteCoupon or deleteAllCoupons removes them.
     */
    public void updateCoupons(HashMap<Integer, CouponItem> data) {
        SQLiteDatabase db = this.getWritableDatabase();

        db.beginTransaction();
        try {
            for (HashMap.Entry<Integer, CouponItem> entry : data.entrySet()) {
                ContentValues value = new ContentValues();

                if (this.getCouponById(entry.getKey()) != null) {
                    value.put(COUPON_COLUMN_NAME_NAME, entry.getValue().getName());
                    value.put(COUPON_COLUMN_NAME_CODE, entry.getValue().getCode());
                    value.put(COUPON_COLUMN_NAME_VALUE, entry.getValue().getValue());
                    value.put(COUPON_COLUMN_NAME_TYPE, entry.getValue().getType());

                    db.update(COUPON_TABLE_NAME, value,
                            BaseColumns._ID + " = ?", new String[]{entry.getValue().getId().toString()});
                }
                else {
                    value.put(BaseColumns._ID, entry.getValue().getId());
                    value.put(COUPON_COLUMN_NAME_NAME, entry.getValue().getName());
                    value.put(COUPON_COLUMN_NAME_CODE, entry.getValue().getCode());
                    value.put(COUPON_COLUMN_NAME_VALUE, entry.getValue().getValue());
                    value.put(COUPON_COLUMN_NAME_TYPE, entry.getValue().getType());

                    db.insert(COUPON_TABLE_NAME, null, value);
                }
            }
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * The id is bound as a parameter. A missing id deletes nothing.
     */
    public void deleteCoupon(String id) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(COUPON_TABLE_NAME, BaseColumns._ID + "=?", new String[]{String.valueOf(id)});
    }

    public void deleteAllCoupons() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(COUPON_TABLE_NAME, null, null);
    }

    /**
     * Returns null when no coupon has this id, which is what updateCoupons tests for.
     */
    public CouponItem getCouponById(Integer id) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res =  db.rawQuery( "SELECT * from " + COUPON_TABLE_NAME + " WHERE " + BaseColumns._ID + " = " + id.toString(), null );
        if(res!=null && res.moveToFirst()){
            CouponItem coupon = new CouponItem();
            coupon.set(res);
            res.close();
            return coupon;
        }
        else {
            return null;
        }
    }

    /**
     * Counts products in one category with the id bound as a parameter. A category with no
     * products gives 0.
     */
    public Long getCountProductByCategory (Integer category) {
        SQLiteDatabase db = this.getReadableDatabase();
        return DatabaseUtils.queryNumEntries(db, ITEM_TABLE_NAME, ITEM_COLUMN_NAME_CATEGORY + " = ?", new String[]{category.toString()});
    }
}
