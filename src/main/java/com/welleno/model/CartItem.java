/*
 * Holds one row of a cart list, which may be a product line (item id and count), a total row (flag
 * and total text) or a named price row. Each constructor fills only its own pair of fields. The
 * other fields keep their defaults: null ids and counts, false, or the empty string.
 */
package com.welleno.model;

public class CartItem {
    private Integer itemId = null;
    private Integer number = null;
    private Boolean isTotal = false;
    private String sTotal = "";
    private CouponItem couponItem = null;
    private String name = "";
    private String price = "";

    /**
     * Product line: itemId and number let a caller look up the product and its quantity price.
     */
    public CartItem(Integer itemId,Integer number){
        this.itemId = itemId;
        this.number = number;
    }
    /**
     * Total row: getIsTotal tells this row apart from product lines, and sTotal carries its
     * display text.
     */
    public CartItem(Boolean isTotal, String sTotal){
        this.isTotal = isTotal;
        this.sTotal = sTotal;
    }
    public CartItem(String name, String price){
        this.name = name;
        this.price = price;
    }
    public Integer getItemId() {
        return itemId;
    }
    public Integer getNumber() {
        return number;
    }
    public void setItemId(Integer itemId) {
        this.itemId = itemId;
    }
    public void setNumber(Integer number) {
        this.number = number;
    }
    public Boolean getIsTotal() {
        return isTotal;
    }
    public String getSTotal() {
        return sTotal;
    }
    public String getName() {
        return name;
    }
    public String getPrice() {
        return price;
    }
}
