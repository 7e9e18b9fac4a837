/*
 * Holds one customer's contact details and running totals, filled from a JSON object, a database
 * cursor row or explicit values. Every one of these goes through the one private setter, so each
 * source gets the same rules for the image and the totals.
 */
package com.welleno.model;

import android.database.Cursor;

import org.json.JSONObject;

/**
 * A customer with the totals paid in cash and left to pay later, in both currencies. The image
 * and the totals are never null.
 */
public class Customer {
    /**
     * Null for a Customer built with the no-argument constructor; the JSON constructor gives 0
     * when id is missing, since optInt falls back to 0.
     */
    private Integer id;
    private String name = "";
    private String image = "";
    private String phone = "";
    private String email = "";
    private String address = "";
    private Double total_pay_cash = 0.0;
    private Double total_pay_later = 0.0;
    private String first_name = "";
    private String last_name = "";
    private String city = "";
    private Integer country_id = 0;
    private Double total_pay_cash_khmer = 0.0;
    private Double total_pay_later_khmer = 0.0;

    public Customer(){}

    /**
     * Explicit values go through the shared setter as well, so null totals become 0.0 here too.
     */
    public Customer(Integer id, String name, String image, String phone, String email, String address, Double totalPayCash, Double totalPayLater, String firstName, String lastName, String city, Integer countryId, Double totalPayCashKhmer, Double totalPayLaterKhmer){
        set(id, name, image, phone, email, address, totalPayCash, totalPayLater, firstName, lastName, city, countryId, totalPayCashKhmer, totalPayLaterKhmer);
    }

    /**
     * Keys are the field names. A missing key keeps its default.
     */
    public Customer(JSONObject json){
        set(json.optInt("id"), json.optString("name"), json.optString("image"), json.optString("phone"),
                json.optString("email"), json.optString("address"), json.optDouble("total_pay_cash", 0),
                json.optDouble("total_pay_later", 0), json.optString("first_name"), json.optString("last_name"),
                json.optString("city"), json.optInt("country_id"), json.optDouble("total_pay_cash_khmer", 0),
                json.optDouble("total_pay_later_khmer", 0));
    }

    /**
     * Reads the columns in the order of the constructor's arguments.
     */
    public void set(Cursor cursor){
        set(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4),
                cursor.getString(5), cursor.getDouble(6), cursor.getDouble(7), cursor.getString(8), cursor.getString(9),
                cursor.getString(10), cursor.getInt(11), cursor.getDouble(12), cursor.getDouble(13));
    }

    /**
     * Assigns every field, but checks only the image and the four totals: name, phone, email,
     * address, the two name parts and city stay null when a null argument or a NULL cursor column
     * is passed.
     */
    private void set(Integer id, String name, String image, String phone, String email, String address, Double totalPayCash, Double totalPayLater, String firstName, String lastName, String city, Integer countryId, Double totalPayCashKhmer, Double totalPayLaterKhmer){
        this.id = id;
        this.name = name;
        // The text "null" is treated like a missing image and stored as "".
        this.image = (image == null || image.equals("null")) ? "" : image;
        this.phone = phone;
        this.email = email;
        this.address = address;
        // These guards matter only for the public constructor; the cursor path reads primitive
        // doubles and the JSON path passes a fallback of 0, so neither gives null.
        this.total_pay_cash = totalPayCash == null ? 0.0 : totalPayCash;
        this.total_pay_later = totalPayLater == null ? 0.0 : totalPayLater;
        this.first_name = firstName;
        this.last_name = lastName;
        this.city = city;
        // Stored as given; the JSON path gives 0 when the key is absent.
        this.country_id = countryId;
        this.total_pay_cash_khmer = totalPayCashKhmer == null ? 0.0 : totalPayCashKhmer;
        this.total_pay_later_khmer = totalPayLaterKhmer == null ? 0.0 : totalPayLaterKhmer;
    }

    public Integer getId() {
        return id;
    }
    public String getName() {
        return name;
    }
    public String getImage() {
        return image;
    }
    public String getPhone() {
        return phone;
    }
    public String getEmail() {
        return email;
    }
    public String getAddress() {
        return address;
    }
    public Double getTotalPayCash() {
        return total_pay_cash;
    }
    public Double getTotalPayLater() {
        return total_pay_later;
    }
    public String getFirstName() {
        return first_name;
    }
    public String getLastName() {
        return last_name;
    }
    public String getCity() {
        return city;
    }
    public Integer getCountryId() {
        return country_id;
    }
    public Double getTotalPayCashKhmer() {
        return total_pay_cash_khmer;
    }
    public Double getTotalPayLaterKhmer() {
        return total_pay_later_khmer;
    }
}
