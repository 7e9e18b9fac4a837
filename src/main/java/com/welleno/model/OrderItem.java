/*
 * Records one sale: cashier, time, payment, totals, billing details and its line items, all money
 * kept as strings. It is built in one of three ways: from the live cart and viewer at checkout,
 * from a server JSON object, or from a local database cursor row. Change and Khmer cash figures
 * are not stored; they are computed on each call by parsing total_cash, total and exchange_rate
 * with Double.valueOf. Those three must therefore always hold numeric text. Their defaults "0",
 * "0" and "1" make a bare OrderItem() give "0" change.
 */
package com.welleno.model;

import android.database.Cursor;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welleno.data.Cart;
import com.welleno.data.Products;
import com.welleno.data.Viewer;
import com.welleno.helper.Contain;
import com.welleno.helper.MooHelper;
import com.welleno.helper.OrderStatus;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public class OrderItem {
    private String id               = "";
    private String code             = "";
    private String date             = "";
    private String payment_type     = "";
    private String sub_total        = "0";
    private String total            = "0";
    private String discount         = "";
    private String order_status     = "";
    private Cashier cashier;
    private ArrayList<OrderDetailItem> order_detail= new ArrayList<OrderDetailItem>();
    private String billing_name     = "";
    private String billing_phone    = "";
    private String billing_address  = "";
    /**
     * Epoch seconds of the sale; it stays null for an order made with the no-argument constructor.
     */
    private Long time;
    private Integer customer_id     = 0;
    /**
     * 0 for orders built from a cart, 1 for orders read from server JSON, and column 11's value
     * for cursor rows.
     */
    private Integer sync            = 0;
    private String total_cash       = "0";
    private String total_khmer      = "0";
    private String header           = "";
    private Integer payment_id      = 0;
    private String exchange_rate    = "1";
    private String coupon_code      = "";
    private Integer is_paid         = 0;
    private Integer is_epos         = 1;
    private String title            = "";

    public String getTitle(){
        return this.title;
    }
    public void setTitle(String title){
        this.title = title;
    }
    public String getCode(){
        return this.code;
    }
    public Cashier getCashier(){
        return this.cashier;
    }
    public String getDate(){
        return this.date;
    }
    public void setPaymentType(String payment_type){
        this.payment_type = payment_type;
    }
    public String getPaymentType(){
        return this.payment_type;
    }
    public String getSubTotal(){
        return this.sub_total;
    }
    public String getTotal(){
        return this.total;
    }
    public String getDiscount(){
        return this.discount;
    }
    public String getOrderStatus(){
        return this.order_status;
    }
    public String getBillingName(){
        return this.billing_name;
    }
    public String getBillingPhone(){
        return this.billing_phone;
    }
    public String getBillingAddress(){
        return this.billing_address;
    }
    public Long getTime(){
        return this.time;
    }
    public Integer getSync(){
        return this.sync;
    }
    public String getId(){
        return this.id;
    }
    public String getTotalKhmer(){
        return this.total_khmer;
    }


    public void setTotalCash(String total_cash){
        this.total_cash = total_cash;
    }

    public String getTotalCash() {
        return this.total_cash;
    }

    public String getExchangeRate() {
        return exchange_rate;
    }

    public ArrayList<OrderDetailItem> getOrderDetail(){
        return this.order_detail;
    }

    /**
     * Cash paid times the exchange rate, passed to MooHelper.round with 2; for example, total_cash
     * "10" and exchange_rate "4000" give 40000.0 before rounding.
     */
    public String getTotalCashKhmer(){
        return MooHelper.getInstance().round(Double.valueOf(this.total_cash)*Double.valueOf(this.exchange_rate),2).toString();
    }
    /**
     * Cash paid minus total; for example, "20" and "15.5" give 4.5. The result is negative when
     * the cash is short.
     */
    public String getChangeAmount() {
        Double change = Double.valueOf(this.total_cash) - Double.valueOf(this.total);
        return MooHelper.getInstance().round(change,2).toString();
    }
    /**
     * The same difference as getChangeAmount, scaled by the exchange rate before rounding; for
     * example, 4.5 at rate 4000 gives 18000.0.
     */
    public String getChangeAmountKhmer(){
        Double change = Double.valueOf(this.total_cash) - Double.valueOf(this.total);
        return MooHelper.getInstance().round(change * Double.valueOf(this.exchange_rate),2).toString();
    }
    public String getHeader() {
        return header;
    }

    public OrderItem(){}
    /**
     * Snapshots the cart at checkout. It copies the viewer into a new Cashier, stamps the current
     * time, takes the totals and exchange rate, and builds one detail line for each cart entry.
     * Later changes to the cart do not reach this order, though each line holds the Product object
     * itself.
     */
    public OrderItem(Cart cart, Viewer viewer){
        cashier = new Cashier(viewer.getId(), viewer.getName(), viewer.getEmail());
        // Seconds, not milliseconds, so this matches the "date" values that the JSON and cursor
        // paths parse.
        Long now = (System.currentTimeMillis() / 1000L);
        date = MooHelper.getInstance().getDate(now, "E, MMMM d, yyyy hh:mmaa");
        // Keeps only the day part of the same instant, while date also carries the time.
        header = MooHelper.getInstance().getDate(now, "E, MMMM d, yyyy");
        time = now;
        // Both totals take the cart's price, so no discount is subtracted between them here.
        this.sub_total      = cart.getPrice().toString();
        this.total          = cart.getPrice().toString();
        this.payment_type   = "Cash";
        this.order_status   = OrderStatus.ORDER_STATUS_COMPLETED;
        // payment_type was just set to "Cash", so this branch always sets the cash payment id.
        if("Cash".equals("Cash")){
            payment_id = Contain.PAYMENT_ID_CASH;
        }
        else{
            payment_id = Contain.PAYMENT_ID_CARD;
        }
        // Cash paid equals the total, so getChangeAmount reports 0 for a new checkout order.
        total_cash = total;
        exchange_rate = viewer.getExchangeRate().toString();
        // Computed straight from the doubles with no rounding, unlike the getter-based figures.
        total_khmer = new Double(cart.getPrice()*viewer.getExchangeRate()).toString();
        // Without a coupon, discount stays "". With one, the coupon prices itself against the Cart
        // singleton's price without coupon.
        if(cart.getCouponItem() != null) {
            Double priceNoCoupon = Cart.getInstance().getPriceNoCoupon();
            discount = cart.getCouponItem().getPrice(priceNoCoupon);
        }

        // Replaces the default list, so the order holds only the lines built below.
        order_detail = new ArrayList<OrderDetailItem>();
        for(Map.Entry<Integer, CartItem> entry : cart.getItems().entrySet()){
            Product product = Products.getInstance().get(entry.getValue().getItemId());
            // A product no longer stored is left out, as the cart's price leaves it out.
            if (product == null) continue;
            // The unit price comes from the product's quantity tiers for this count, and the line
            // amount is count times that price; for example, 3 units at 2.5 give amount 7.5 and
            // price 2.5.
            Double amount = MooHelper.getInstance().round(
                    (Double.valueOf( entry.getValue().getNumber() ) * product.getPrice(entry.getValue().getNumber())), 2
            );
            Double price = MooHelper.getInstance().round(product.getPrice(entry.getValue().getNumber()), 2);
            OrderDetailItem orderDetailItem = new OrderDetailItem(
                    price.toString(),
                    entry.getValue().getNumber().toString(),
                    amount.toString(),
                    product
            );
            order_detail.add(orderDetailItem);
        }
    }

    /**
     * Loads an order from server JSON, where "date" holds epoch seconds as a string. customer_id,
     * discount and coupon_code may be null or absent. If any other key fails, the catch ends
     * parsing there: later fields keep their previous values and no error reaches the caller.
     */
    public void set(JSONObject jsonObject){
        try{
            this.id = jsonObject.getString("id");
            this.code = jsonObject.getString("code");
            Gson gson = new Gson();
            cashier = gson.fromJson(jsonObject.getString("cashier"), Cashier.class);
            date = MooHelper.getInstance().getDate(Long.parseLong(jsonObject.getString("date")), "E, MMMM d, yyyy hh:mmaa");
            header = MooHelper.getInstance().getDate(Long.parseLong(jsonObject.getString("date")), "E, MMMM d, yyyy");
            time = Long.parseLong(jsonObject.getString("date"));
            this.payment_type = jsonObject.getString("payment_type");
            this.sub_total = jsonObject.getString("sub_total");
            this.total = jsonObject.getString("total");
            this.order_status = jsonObject.getString("order_status");
            // Reset first, so a payment_type other than "Cash" or "Card" leaves payment_id at 0.
            payment_id = 0;
            if(payment_type.equals("Cash"))
                payment_id = Contain.PAYMENT_ID_CASH;
            else if(payment_type.equals("Card"))
                payment_id = Contain.PAYMENT_ID_CARD;
            // order_detail holds a JSON array as text, which Gson turns into OrderDetailItem
            // objects.
            order_detail = gson.fromJson(jsonObject.getString("order_detail"), new TypeToken<ArrayList<OrderDetailItem>>() {}.getType());
            this.billing_name = jsonObject.getString("billing_name");
            this.billing_phone = jsonObject.getString("billing_phone");
            this.billing_address = jsonObject.getString("billing_address");
            // An order with no customer may hold a null or no customer_id, read as 0.
            this.customer_id = jsonObject.optInt("customer_id");
            // Orders from the server are always marked 1 here.
            sync = 1;
            total_cash = jsonObject.getString("total_cash");
            exchange_rate = jsonObject.getString("exchange_rate");
            // Recomputed from the numeric total and rate, not read from the JSON, and left
            // unrounded.
            total_khmer = new Double(jsonObject.getDouble("total") * jsonObject.getDouble("exchange_rate")).toString();
            // getString gives the text "null" for a JSON null, so null is checked first.
            this.discount = jsonObject.isNull("discount") ? null : jsonObject.getString("discount");
            if(discount == null) {
                discount = "";
            }
            is_paid = jsonObject.getInt("is_paid");
            is_epos = jsonObject.getInt("is_epos");
            coupon_code = jsonObject.isNull("coupon_code") ? null : jsonObject.getString("coupon_code");
            if(coupon_code == null) {
                coupon_code = "";
            }
        }catch (Exception ex){}
    }

    /**
     * Reads a row whose columns come in a fixed order: 0 id, 1 code, 2 cashier JSON, 3 date
     * seconds, 4 payment type, 5 sub total, 6 total, 7 status, 8 detail JSON, 10 customer id, 11
     * sync, 13 total cash, 14 rate, 15 discount, 16 coupon, 17 paid, 18 epos, and 19 to 21
     * billing. Any query feeding this must keep that order. As in the JSON path, a failure stops
     * reading silently, and later fields keep their earlier values.
     */
    public void set(Cursor cursor){
        try {
            this.id = cursor.getString(0);
            this.code = cursor.getString(1);
            Gson gson = new Gson();
            // A stored "[]" means no cashier, so an empty Cashier is made instead of parsing it.
            if(!cursor.getString(2).equals("[]"))
                cashier = gson.fromJson(cursor.getString(2), Cashier.class);
            else
                cashier = new Cashier();
            date = MooHelper.getInstance().getDate(Long.parseLong(cursor.getString(3)), "E, MMMM d, yyyy hh:mmaa");
            header = MooHelper.getInstance().getDate(Long.parseLong(cursor.getString(3)), "E, MMMM d, yyyy");
            time = Long.parseLong(cursor.getString(3));
            this.payment_type = cursor.getString(4);
            this.sub_total = cursor.getString(5);
            this.total = cursor.getString(6);
            this.order_status = cursor.getString(7);
            payment_id = 0;
            if(payment_type.equals("Cash"))
                payment_id = Contain.PAYMENT_ID_CASH;
            else if(payment_type.equals("Card"))
                payment_id = Contain.PAYMENT_ID_CARD;
            order_detail = gson.fromJson(cursor.getString(8),new TypeToken<ArrayList<OrderDetailItem>>() {}.getType());
            this.billing_name = cursor.getString(9);
            this.customer_id = cursor.getInt(10);
            sync = cursor.getInt(11);
            total_cash = cursor.getString(13);
            exchange_rate = cursor.getString(14);
            // Reads total and rate as doubles straight from columns 6 and 14 rather than from the
            // strings just stored.
            total_khmer = new Double(cursor.getDouble(6) * cursor.getDouble(14)).toString();
            this.discount = cursor.getString(15);
            // A null column becomes "", so getters never hand back null for discount or coupon.
            if(this.discount == null) {
                this.discount = "";
            }
            coupon_code = cursor.getString(16);
            if(coupon_code == null) {
                coupon_code = "";
            }
            is_paid = cursor.getInt(17);
            is_epos = cursor.getInt(18);
            this.billing_name = cursor.getString(19);
            this.billing_phone = cursor.getString(20);
            this.billing_address = cursor.getString(21);
        }catch (Exception ex){}
    }

    public String getCouponCode() {
        return coupon_code;
    }

    public void setCouponCode(String coupon_code) {
        this.coupon_code = coupon_code;
    }

    public Integer getIsPaid() {
        return is_paid;
    }

    public void setIsPaid(Integer is_paid) {
        this.is_paid = is_paid;
    }

    public Integer getIsEpos() {
        return is_epos;
    }

    public void setIsEpos(Integer is_epos) {
        this.is_epos = is_epos;
    }
}
