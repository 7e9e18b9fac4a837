package com.welleno.view.home.adapter;

import android.content.Context;

import com.welleno.model.Product;

import java.util.ArrayList;

/**
 * Adds no behaviour of its own. It keeps its own click listener, as each ItemAdapter does.
 */
public class ItemSearchAdapter  extends ItemAdapter {

    public ItemSearchAdapter(Context context, ArrayList<Product> items){
        super(context, items);
    }

    public ItemSearchAdapter(Context context, ArrayList<Product> items, String type){
        super(context, items, type);
    }

}
