/*
 * Holds a category's id, title and sort position, built directly or read from a JSON object whose
 * "ordering" key fills order. toString gives the title, so string views of a category show its
 * title.
 */
package com.welleno.model;

import org.json.JSONObject;

public class CategoryItem {
    private Integer id;
    private String title;
    private Integer order;

    public Integer getId() {
        return id;
    }
    public String getTitle() {
        return title;
    }
    public Integer getOrder() {
        return order;
    }

    public CategoryItem(Integer id, String title, Integer order){
        this.id = id;
        this.title = title;
        this.order = order;
    }

    /**
     * A failing key ends parsing there: id, title and order are read in that order, and whichever
     * comes after the failure stays null.
     */
    public CategoryItem(JSONObject json){
        try {
            this.id = json.getInt("id");
            this.title = json.getString("title");
            this.order = json.getInt("ordering");
        }catch(Exception ex){}
    }

    public String toString(){
        return this.title;
    }
}
