/*
 * Holds a brand's id and title, built directly or read from a JSON object, and shows the title
 * when turned into a string.
 */
package com.welleno.model;

import org.json.JSONObject;

public class BrandItem {
    private Integer id;
    private String title;

    public Integer getId() {
        return id;
    }
    public String getTitle() {
        return title;
    }

    public BrandItem(Integer id,String title){
        this.id = id;
        this.title = title;
    }

    /**
     * Reads "id" then "title"; if a key is missing or has the wrong type, the exception is
     * swallowed and the fields not yet read stay null.
     */
    public BrandItem(JSONObject json){
        try {
            this.id = json.getInt("id");
            this.title = json.getString("title");
        }catch(Exception ex){}
    }

    public String toString(){
        return this.title;
    }
}
