/*
 * Holds categories by id in memory and announces each merge on onChange.
 */
package com.welleno.data;

import com.welleno.model.CategoryItem;

import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.util.HashMap;
import java.util.Map;

public class Categories {

    private static Categories instance;

    public static synchronized Categories getInstance() {

        if (instance == null) {
            instance = new Categories();
        }

        return instance;
    }

    private HashMap<Integer, CategoryItem> items = new HashMap<>();

    private BehaviorSubject<String> onChange = BehaviorSubject.create();

    public BehaviorSubject<String> getOnChange() {return onChange;}

    /**
     * Merges into the stored map: an id already present is overwritten and the others are kept.
     * onChange emits once per call, even when the argument is empty.
     */
    public void add(HashMap<Integer, CategoryItem> categories) {

        for (Map.Entry<Integer, CategoryItem> entry : categories.entrySet()) {

            items.put(entry.getKey(), entry.getValue());
        }

        this.onChange.onNext("");
    }

    public HashMap<Integer, CategoryItem> getItems() {
        return items;
    }

    /**
     * Empties the map without emitting on onChange.
     */
    public void clear() {
        items.clear();
    }

}
