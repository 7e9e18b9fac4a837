/*
 * Tells DiffUtil how the old and new product lists differ for ItemAdapter.updateInventory:
 * positions are paired one for one, and rows are compared with Product.compareTo, whose true
 * result counts as equal contents. A null list counts as empty.
 */
package com.welleno.view.home.adapter;

import androidx.recyclerview.widget.DiffUtil;

import com.welleno.model.Product;

import java.util.ArrayList;

public class ItemDiffUtilCallBack extends DiffUtil.Callback {

    ArrayList<Product> oldList, newList;
    public ItemDiffUtilCallBack(ArrayList<Product> newList, ArrayList<Product> oldList){
        this.newList = newList;
        this.oldList = oldList;
    }

    @Override
    public int getOldListSize() {

        return oldList != null ? oldList.size() : 0;
    }

    @Override
    public int getNewListSize() {
        return newList != null ? newList.size() : 0;
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        return true;
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        return  newList.get(newItemPosition).compareTo(oldList.get(oldItemPosition));
    }
}
