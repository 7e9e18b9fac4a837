package com.welleno.model;

/**
 * The user who rang up an order. Gson writes and reads it as the order's cashier.
 */
public class Cashier {
    private Integer id;
    private String name = "";
    private String email = "";

    public Cashier(){}

    public Cashier(Integer id, String name, String email){
        this.id = id;
        this.name = name;
        this.email = email;
    }

    public String getName() {
        return name;
    }
}
