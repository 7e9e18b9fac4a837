/*
 * Keeps the process's single shopping cart: product ids mapped to quantities, plus the chosen
 * customer id and coupon. Prices are not stored; they are looked up through Products on every
 * total, so totals follow the stored product data. add, setCustomerId, clear and clearCustomer
 * emit on onChange so listeners can refresh, and getItemsJson turns the lines into order-detail
 * JSON.
 */
package com.welleno.data;

import com.google.gson.Gson;
import com.welleno.helper.MooHelper;
import com.welleno.model.CartItem;
import com.welleno.model.CouponItem;
import com.welleno.model.OrderDetailItem;
import com.welleno.model.Product;

import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Cart {

    private static Cart instance;

    public static synchronized Cart getInstance() {

        if (instance == null) {
            instance = new Cart();
        }

        return instance;
    }

    /**
     * Keyed by product id, in insertion order, so the most recently added product comes last.
     */
    private LinkedHashMap<Integer, CartItem> items = new LinkedHashMap<>();
    private Integer customerId = 0;
    private CouponItem couponItem = null;

    private BehaviorSubject onChange = BehaviorSubject.create();

    /**
     * Adds one to the product's quantity, starting at 1, and returns the unit price at the new
     * quantity, since getPrice takes the quantity. Removing before putting moves the line to the
     * end; a plain put on an existing key would keep its old place. Example: product 7 at quantity
     * 2 becomes 3 and is listed last.
     */
    public Double add(Product product) {
        Integer itemNum = 1;

        if (items.containsKey(product.getId())) {
            itemNum = items.get(product.getId()).getNumber() + 1;
        }

        items.remove(product.getId());
        items.put(product.getId(), new CartItem(product.getId(), itemNum));

        onChange.onNext("");

        return product.getPrice(itemNum);
    }

    /**
     * Sums quantities, not lines: lines of 3 and 2 give 5, and an empty cart gives 0.
     */
    public Integer getCountItem() {

        Integer countItem = 0;

        for (Map.Entry<Integer, CartItem> entry : items.entrySet()) {
            countItem = countItem + entry.getValue().getNumber();

        }

        return countItem;
    }

    /**
     * Each line adds its unit price at that quantity times the quantity.
     */
    public Double getPriceNoCoupon() {

        Double price = 0.0;

        for (Map.Entry<Integer, CartItem> entry : items.entrySet()) {

            if (Products.getInstance().get(entry.getKey()) != null) {
                price = price + Products.getInstance().get(entry.getKey()).getPrice(entry.getValue().getNumber()) * entry.getValue().getNumber();
            }
        }

        return MooHelper.getInstance().round(price, 2);
    }

    /**
     * Works from the coupon-free total. A percent coupon of 10 on 50.00 gives 45.00; a fixed
     * coupon of 60 on 50.00 gives -10, which is clamped to 0.00.
     */
    public Double getPrice() {

        Double price = getPriceNoCoupon();

        if (couponItem != null) {
            if (couponItem.getType().equals("percent")) {
                price = price - price * (couponItem.getValue() / 100);
            } else {
                price = price - couponItem.getValue();
            }
        }

        if (price < 0) price = 0.0;

        return MooHelper.getInstance().round(price, 2);
    }


    public BehaviorSubject getOnChange() {
        return onChange;
    }

    /**
     * Returns the live map, so changes made through it alter the cart without emitting on
     * onChange.
     */
    public LinkedHashMap<Integer, CartItem> getItems() {

        return items;
    }

    public CartItem get(Integer key) {

        return items.get(key);
    }

    public void remove(Integer key) {
        items.remove(key);
    }

    public void setCustomerId(Integer customerId) {
        this.customerId = customerId;
        onChange.onNext("1");
    }

    /**
     * Also emits on MooHelper's coupon-change subject, because the coupon is dropped along with
     * the items.
     */
    public void clear() {
        items.clear();
        customerId = 0;
        couponItem = null;
        onChange.onNext("");
        MooHelper.getInstance().getCouponAddChange().onNext("");
    }

    public Integer getCustomerId() {
        return customerId;
    }

    public void clearCustomer() {
        customerId = 0;
        couponItem = null;
        onChange.onNext("");
    }

    /**
     * Each line becomes an OrderDetailItem holding unit price, quantity and line total as strings.
     * An exception stops the loop and the lines built so far are serialized; an empty cart gives
     * "[]".
     */
    public String getItemsJson() {
        List<OrderDetailItem> listOrder = new ArrayList<OrderDetailItem>();

        try {
            for (Map.Entry<Integer, CartItem> cartItems : items.entrySet()) {
                Product product = Products.getInstance().get(cartItems.getValue().getItemId());
                // A product no longer stored is left out, as getPriceNoCoupon leaves it out.
                if (product == null) continue;

                Double total_price = MooHelper.getInstance().round(cartItems.getValue().getNumber() * product.getPrice(cartItems.getValue().getNumber()), 2);
                Double item_price = MooHelper.getInstance().round(product.getPrice(cartItems.getValue().getNumber()), 2);

                OrderDetailItem orderDetailItem = new OrderDetailItem(item_price.toString(), cartItems.getValue().getNumber().toString(), total_price.toString(), product);

                listOrder.add(orderDetailItem);
            }
        } catch (Exception e) {

        }

        Gson gson = new Gson();

        return gson.toJson(listOrder);
    }

    public CouponItem getCouponItem() {
        return couponItem;
    }

    public void setCouponItem(CouponItem coupon) {
        this.couponItem = coupon;
    }
}
