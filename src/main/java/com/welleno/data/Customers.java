/*
 * Fetches a customer by id from the database through DbHelper on each call to get, using the
 * Application instance as context. Nothing here emits on onChange; it only gives listeners a
 * shared subject.
 */
package com.welleno.data;

import com.welleno.Application;
import com.welleno.db.DbHelper;
import com.welleno.model.Customer;

import io.reactivex.rxjava3.subjects.BehaviorSubject;

public class Customers {

    private static Customers instance;

    public static synchronized Customers getInstance() {

        if (instance == null) {
            instance = new Customers();
        }

        return instance;
    }

    private BehaviorSubject<String> onChange = BehaviorSubject.create();

    public Customer get(int id) {
        return DbHelper.getInstance(Application.getInstance()).getCustomerById(id);
    }

    public BehaviorSubject<String> getOnChange() {
        return onChange;
    }

}
