/*
 * Holds a catalog product: price, quantity price tiers, inventory list, category, image, code and
 * a few extra figures. It can be filled from server JSON, from a local cursor row or from another
 * Product. The JSON path swallows errors part way, while the cursor path lets them reach the
 * caller. getPrice(Integer) picks a tier price for a quantity, and OrderItem uses it to price
 * order lines. compareTo checks title, price, image, code and each inventory's quantity by
 * position.
 */
package com.welleno.model;

import android.database.Cursor;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welleno.helper.MooHelper;

import java.util.ArrayList;

import org.json.JSONObject;

public class Product {
    private Integer id;
    private String title;
    private Double price;
    private Double cost;
    private String image;
    private String code;
    /**
     * Ordered price tiers; it stays null until a set method or the copy constructor fills it.
     */
    private ArrayList<Wholesale> wholesales;
    private ArrayList<ProductInventory> inventories;
    private Boolean allow_inventory = false;
    private Double discount_in;
    private Double orginal_price;
    private Integer inventory_quantity;
    /**
     * Only the Product(CouponItem) constructor sets this; every other path leaves it null.
     */
    private CouponItem couponItem = null;

    private Integer category_id;
    private Integer brand_id;

    private String description;
    private ArrayList<ProductImage> images;

    public Product(){}
    public Product(JSONObject json){
        set(json);
    }

    /**
     * Leaves every other field null except allow_inventory, which stays false.
     */
    public Product(CouponItem couponItem){
        this.couponItem = couponItem;
    }

    /**
     * Shares the wholesale and inventory lists with the source rather than copying them, so
     * changing one product's lists changes both. Cost, brand id, description, images and coupon
     * are not carried over.
     */
    public Product(Product product){
        this.id = product.getId();
        this.category_id = product.getCategoryId();
        this.title = product.getTitle();
        this.price = product.getPrice();
        this.image = product.getImage();
        this.code = product.getCode();
        this.wholesales = product.getWholesales();
        this.inventories = product.getInventories();
        this.allow_inventory = product.getAllowInventory();
        this.discount_in = product.getDiscountIn();
        this.orginal_price = product.getOrginalPrice();
        this.inventory_quantity = product.getInventoryQuantity();
    }

    /**
     * Overwrites the catalog fields in one call. Cost, brand id, description, images and coupon
     * are left as they were.
     */
    public void set(Integer id, String title, Double price, String image, String code, ArrayList<Variable> variables, ArrayList<Wholesale> wholesales, Integer category_id, ArrayList<ProductInventory> inventories, Boolean allow_inventory, Double discount_in, Double orginal_price, Integer inventory_quantity){
        this.id = id;
        this.category_id = category_id;
        this.title = title;
        this.price = price;
        this.image = image;
        this.code = code;
        this.wholesales = wholesales;
        this.inventories = inventories;
        this.allow_inventory = allow_inventory;
        this.discount_in = discount_in;
        this.orginal_price = orginal_price;
        this.inventory_quantity = inventory_quantity;
    }

    /**
     * Keys are read in the order shown. The first missing or mistyped key ends parsing through the
     * swallowed exception, and every field after it keeps its old value.
     */
    public void set(JSONObject json){
        try{
            this.id = json.getInt("id");
            this.category_id = json.getInt("category_id");
            this.title = json.getString("title");
            this.price = json.getDouble("price");
            this.image = json.getString("image");
            this.code  = json.getString("code");
            Gson gson = new Gson();
            // The tier and inventory arrays are read as text and handed to Gson to become typed
            // lists.
            this.wholesales = gson.fromJson(json.getString("wholesale_price"), new TypeToken<ArrayList<Wholesale>>() {}.getType());
            this.inventories = gson.fromJson(json.getString("inventory"), new TypeToken<ArrayList<ProductInventory>>() {}.getType());
            this.allow_inventory = json.getBoolean("allow_inventory");
            this.discount_in = json.getDouble("discount_in");
            this.orginal_price = json.getDouble("orginal_price");
            this.inventory_quantity = json.getInt("inventory_quantity");
        }catch(Exception ex){}
    }

    /**
     * Expects columns 0 id, 1 title, 2 price as text, 3 image, 4 code, 5 wholesale JSON, 7
     * category id, 8 inventory JSON, 9 allow-inventory as 1 or other, 10 discount in, 11 original
     * price and 12 inventory quantity. There is no catch here, so a bad price string or column
     * error reaches the caller.
     */
    public void set(Cursor cursor){
        ArrayList<Variable> variables = new  ArrayList<Variable>();
        Gson gson = new Gson();
        ArrayList<Wholesale> wholesalesModel = gson.fromJson(cursor.getString(5), new TypeToken<ArrayList<Wholesale>>() {}.getType());
        ArrayList<ProductInventory> productInventories = gson.fromJson(cursor.getString(8), new TypeToken<ArrayList<ProductInventory>>() {}.getType());
        set(cursor.getInt(0), cursor.getString(1), Double.parseDouble(cursor.getString(2)),
                cursor.getString(3), cursor.getString(4), variables,
                wholesalesModel, cursor.getInt(7), productInventories, (cursor.getInt(9)==1),
                cursor.getDouble(10), cursor.getDouble(11), cursor.getInt(12));
    }

    public void setPrice(Double price){
        this.price = price;
    }
    public Double getPrice(){
        return this.price;
    }
    /**
     * Walks the tiers in list order and returns the first whose from-limit is at or below the
     * quantity and whose upper limit is either open or not passed. For example, with tiers 1 to 9
     * at 5.0 and 10 with no limit at 4.0, quantity 12 gives 4.0. With no tiers the stored price
     * comes back unrounded. With tiers but no match, the stored price comes back after
     * MooHelper.round with 2.
     */
    public Double getPrice(Integer quantity){
        if(getWholesales().size() == 0){
            return this.price;
        }
        for(Wholesale model : wholesales){
            if(quantity >= model.getFrom() && ((model.getToNoLimit()) ? true : (quantity <= model.getTo()))){
                return MooHelper.getInstance().round(model.getPrice(), 2);
            }
        }
        return MooHelper.getInstance().round(this.price, 2);
    }

    public void setCost(Double cost){
        this.cost = cost;
    }
    public Double getCost(){
        return this.cost;
    }
    public void setId(Integer id){
        this.id = id;
    }
    public Integer getId(){
        return this.id;
    }

    public void setCategoryId(Integer category_id){
        this.category_id = category_id;
    }
    public Integer getCategoryId(){
        return this.category_id;
    }

    public void setBrandId(Integer brand_id){
        this.brand_id = brand_id;
    }
    public Integer getBrandId(){
        return this.brand_id;
    }

    public void setImage(String image){
        this.image = image;
    }
    public String getImage(){
        return this.image;
    }

    public void  setTitle(String title){
        this.title = title;
    }
    public String getTitle(){
        return this.title;
    }

    public void setCode(String code){
        this.code = code;
    }
    public String getCode(){
        return this.code;
    }

    public ArrayList<Wholesale> getWholesales(){
        return this.wholesales;
    }

    public ArrayList<ProductInventory> getInventories(){
        return this.inventories;
    }

    public void setAllowInventory(Boolean allow_inventory){
        this.allow_inventory = allow_inventory;
    }
    public Boolean getAllowInventory(){
        return this.allow_inventory;
    }

    public Double getDiscountIn(){
        return this.discount_in;
    }

    public Double getOrginalPrice(){
        return this.orginal_price;
    }

    /**
     * Reports a match only when title, price, image, code and inventory count agree, and then each
     * inventory pair agrees by quantity. Category, wholesale tiers and the other fields are not
     * compared.
     */
    public Boolean compareTo(Product product){
        if(!product.getTitle().equals(this.getTitle())){
            return false;
        }
        if(!product.getPrice().equals(this.getPrice())){
            return false;
        }
        if(!product.getImage().equals(this.getImage())){
            return false;
        }
        if(!product.getCode().equals(this.getCode())){
            return false;
        }
        if(product.inventories.size() != this.inventories.size()){
            return false;
        }
        // Inventories are matched by index, so the same quantities in a different order count as
        // different.
        for(Integer i=0; i < product.inventories.size(); i++){
            if(!product.inventories.get(i).compareTo(this.inventories.get(i))){
                return false;
            }
        }
        return true;
    }

    /**
     * Only the first inventory's quantity is reported; an empty list gives 0.
     */
    public Integer getQuantity(){
        if(this.inventories.isEmpty()){
            return 0;
        }
        return inventories.get(0).getQuantity();
    }

    public void setInventories(ArrayList<ProductInventory> inventories){
        this.inventories = inventories;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setImages(ArrayList<ProductImage> images) {
        this.images = images;
    }

    public ArrayList<ProductImage> getImages() {
        return images;
    }

    public CouponItem getCouponItem() {
        return couponItem;
    }

    public void setInventoryQuantity(Integer inventory_quantity){
        this.inventory_quantity = inventory_quantity;
    }

    public Integer getInventoryQuantity() {
        return inventory_quantity;
    }
}
