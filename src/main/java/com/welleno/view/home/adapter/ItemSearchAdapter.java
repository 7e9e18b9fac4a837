package com.welleno.view.home.adapter;

import android.content.Context;

import com.welleno.model.Product;

import java.util.ArrayList;

/**
 * Adds no behaviour of its own. It shares ItemAdapter's static click listener.
 */
public class ItemSearchAdapter  extends ItemAdapter {

    public ItemSearchAdapter(Context context, ArrayList<Product> items){
        super(context, items);
    }

    public ItemSearchAdapter(Context context, ArrayList<Product> items, String type){
        super(context, items, type);
    }

}
