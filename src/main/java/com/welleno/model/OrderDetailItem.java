/*
 * Holds one line of an order: unit price, quantity and line amount as text, plus the product.
 * OrderItem's cart constructor builds these, and OrderItem's JSON and cursor paths fill lists of
 * them from order_detail JSON with Gson.
 */
package com.welleno.model;

public class OrderDetailItem {
    private String price        = "";
    private String quantity     = "";
    private String amount       = "";
    private Product product;

    /**
     * Left with empty-string amounts and a null product until fields are filled.
     */
    public OrderDetailItem(){}

    public String getPrice() {
        return price;
    }
    public String getQuantity() {
        return quantity;
    }
    public String getAmount() {
        return amount;
    }
    public Product getProduct() {
        return product;
    }

    public OrderDetailItem(String price, String quantity, String amount, Product product){
        this.price = price;
        this.quantity = quantity;
        this.amount = amount;
        this.product = product;
    }
}
