package com.welleno.model;

import android.database.Cursor;

import com.welleno.helper.MooHelper;

import org.json.JSONObject;

/**
 * A coupon: type "percent" takes value percent off, any other type a fixed amount.
 */
public class CouponItem {
    private Integer id;
    private String name = "";
    private String code = "";
    private Double value = 0.0;
    private String type = "";

    public CouponItem(){}

    public CouponItem(JSONObject json){
        try {
            this.id = json.getInt("id");
            this.name = json.getString("name");
            this.code = json.getString("code");
            this.value = json.getDouble("value");
            this.type = json.getString("type");
        }catch(Exception ex){}
    }

    /**
     * The row columns in order are: 0 id, 1 name, 2 code, 3 value as text, 4 type.
     */
    public void set(Cursor cursor){
        this.id = cursor.getInt(0);
        this.name = cursor.getString(1);
        this.code = cursor.getString(2);
        this.value = cursor.getDouble(3);
        this.type = cursor.getString(4);
    }

    public Integer getId() {
        return id;
    }
    public String getName() {
        return name;
    }
    public String getCode() {
        return code;
    }
    public Double getValue() {
        return value;
    }
    public String getType() {
        return type;
    }

    public String getPrice(){
        return String.valueOf(value);
    }

    /**
     * The amount this coupon takes off base, worked out as Cart.getPrice does: never more than
     * base, so base 40.00 with 10 percent gives "4.0" and with a fixed 50 gives "40.0".
     */
    public String getPrice(Double base){
        Double price = "percent".equals(type) ? base - base * (value / 100) : base - value;
        if (price < 0) price = 0.0;
        return String.valueOf(MooHelper.getInstance().round(base - MooHelper.getInstance().round(price, 2), 2));
    }
}
