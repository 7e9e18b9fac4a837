/*
 * Looks up coupons by id in the database through DbHelper on every call, with nothing cached.
 * onChange is exposed for listeners, but nothing in this class emits on it.
 */
package com.welleno.data;

import com.welleno.Application;
import com.welleno.db.DbHelper;
import com.welleno.model.CouponItem;

import io.reactivex.rxjava3.subjects.BehaviorSubject;

public class Coupons {

    private static Coupons instance;

    public static synchronized Coupons getInstance() {

        if (instance == null) {
            instance = new Coupons();
        }

        return instance;
    }

    private BehaviorSubject<String> onChange = BehaviorSubject.create();

    public CouponItem get(int couponId) {

        return DbHelper.getInstance(Application.getInstance()).getCouponById(couponId);
    }

    public BehaviorSubject<String> getOnChange() {
        return onChange;
    }

}
