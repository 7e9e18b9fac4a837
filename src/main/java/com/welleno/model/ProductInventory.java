/*
 * Pairs a product id with a quantity. Product uses these for getQuantity and for its compareTo.
 */
package com.welleno.model;

public class ProductInventory {
    private Integer product_id;
    private Integer quantity;


    public  ProductInventory(Integer product_id, Integer quantity){
        this.product_id = product_id;
        this.quantity = quantity;
    }

    public  Integer getProductId(){
        return this.product_id;
    }

    public  Integer getQuantity(){
        return this.quantity;
    }

    /**
     * Only the quantity is compared, so two entries for different product ids with equal
     * quantities count as matching.
     */
    public  Boolean compareTo(ProductInventory inventory){
        if(!inventory.getQuantity().equals(this.getQuantity())){
            return false;
        }
        return true;
    }

    public void setQuantity(Integer quantity){
        this.quantity = quantity;
    }
}
