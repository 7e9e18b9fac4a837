/*
 * Holds a price, its from and to bounds and a to_no_limit flag; only getters exist, so each field
 * stays null unless set externally.
 */
package com.welleno.model;

@SuppressWarnings("ALL")
public class Wholesale {
    private Integer from;
    private Double price;
    private Integer to;
    private Boolean to_no_limit;

    public Double getPrice() {
        return this.price;
    }

    public Integer getTo() {
        return this.to;
    }

    public Integer getFrom() {
        return this.from;
    }

    public Boolean getToNoLimit() {
        return this.to_no_limit;
    }
}
