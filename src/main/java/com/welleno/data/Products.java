/*
 * Fetches products from the database through DbHelper, by id or by code, with no cache, so each
 * call reflects the data currently stored. Cart calls get for every price it computes, and a
 * product that is not found comes back to it as null.
 */
package com.welleno.data;

import com.welleno.Application;
import com.welleno.db.DbHelper;
import com.welleno.model.Product;

import io.reactivex.rxjava3.subjects.BehaviorSubject;

public class Products {

    private static Products instance;

    public static synchronized Products getInstance() {

        if (instance == null) {
            instance = new Products();
        }

        return instance;
    }

    private BehaviorSubject<String> onChange = BehaviorSubject.create();

    public Product get(int id) {

        return DbHelper.getInstance(Application.getInstance()).getProductById(id);
    }

    public BehaviorSubject<String> getOnChange() {return onChange;}

    public Product getProductByCode(String code) {
        return DbHelper.getInstance(Application.getInstance()).getProductByCode(code);
    }
}
