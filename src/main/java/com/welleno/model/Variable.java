package com.welleno.model;

/**
 * A variant of a product, with its own price, image and code.
 */
public class Variable {
    private Integer id;
    private String title;
    private Double price;
    private String image;
    private String code;

    public Variable(Integer id, String title, Double price, String image, String code){
        this.id = id;
        this.title = title;
        this.price = price;
        this.image = image;
        this.code = code;
    }
}
