/*
 * Coupon form built on FormActivity: initForm decides from EXTRA_COUPON_ID whether this is a new
 * coupon or an edit, and only an edit loads the coupon into the fields. Each server call first
 * waits for withToken and shows a progress dialog, which JsonAnswer dismisses when the call ends.
 * A saved coupon is written to the local table through updateCoupons, and a deleted one is removed
 * by id. In both cases Coupons' change stream is told before the screen closes.
 */
package com.welleno.view.coupon;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.RadioButton;

import com.welleno.R;
import com.welleno.data.Coupons;
import com.welleno.data.Token;
import com.welleno.db.DbHelper;
import com.welleno.helper.MooHelper;
import com.welleno.model.CouponItem;
import com.welleno.view.JsonAnswer;
import com.welleno.view.helper.FormActivity;

import io.reactivex.rxjava3.functions.Consumer;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Creates a coupon, or with EXTRA_COUPON_ID edits or deletes one, on the server and in the local
 * coupons table.
 */
public class CreateCouponActivity extends FormActivity {

    public static final String EXTRA_COUPON_ID = "coupon_id";

    /**
     * Null for a new coupon. It is set once in onCreate and is the id used to load, save and
     * delete.
     */
    private Integer couponId = null;
    private EditText eName, eCode, eValue;
    private RadioButton rPercent, rFixed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        couponId = initForm(R.layout.activity_create_coupon, EXTRA_COUPON_ID, R.string.catalogue_new_coupon, R.string.catalogue_edit_coupon);

        eName = findViewById(R.id.input_name);
        eCode = findViewById(R.id.input_code);
        eValue = findViewById(R.id.input_value);
        rPercent = findViewById(R.id.radioPercent);
        rFixed = findViewById(R.id.radioFixed);

        if (couponId != null) {
            load();
        }
    }

    private void load() {
        showProgress(R.string.loading);
        withToken(new Consumer<String>() {
            @Override
            public void accept(String s) throws Throwable {
                // The id is sent as a string. The answer's name, code, price and type fill the
                // form.
                api().getCreateCoupon(Token.getInstance().getAccessToken(), MooHelper.getInstance().getISO3Country(getApplicationContext()), couponId.toString())
                        .enqueue(new JsonAnswer(getApplicationContext(), progress, false) {
                            @Override
                            protected void onAnswer(JSONObject body) {
                                CouponItem coupon = new CouponItem(body);
                                eName.setText(coupon.getName());
                                eCode.setText(coupon.getCode());
                                // The price fills the value field. A type of "percent" checks the
                                // percent button, and any other type checks fixed.
                                eValue.setText(coupon.getPrice());
                                (coupon.getType().equals("percent") ? rPercent : rFixed).setChecked(true);
                            }
                        });
            }
        });
    }

    @Override
    protected void save() {
        String name = eName.getText().toString().trim();
        String code = eCode.getText().toString().trim();
        String value = eValue.getText().toString().trim();
        // Checks stop at the first empty field, so only one error shows at a time.
        if (name.isEmpty()) {
            eName.setError(getString(R.string.catalogue_name_required));
            return;
        }
        if (code.isEmpty()) {
            eCode.setError(getString(R.string.coupon_is_required));
            return;
        }
        if (value.isEmpty()) {
            eValue.setError(getString(R.string.catalogue_value_required));
            return;
        }
        JSONObject coupon = new JSONObject();
        try {
            // For a new coupon couponId is null, and org.json's put with a null value removes the
            // key, so the JSON has no id at all.
            coupon.put("id", couponId);
            coupon.put("name", name);
            coupon.put("code", code);
            // Text such as "abc" fails parseDouble and is reported on the value field instead of
            // being saved. Text such as "12.5" is sent as the number 12.5.
            coupon.put("value", Double.parseDouble(value));
            coupon.put("type", rPercent.isChecked() ? "percent" : "fixed");
        } catch (Exception e) {
            eValue.setError(getString(R.string.catalogue_value_required));
            return;
        }
        showProgress(R.string.saving);
        withToken(new Consumer<String>() {
            @Override
            public void accept(String s) throws Throwable {
                // The whole coupon goes to the server as one JSON string.
                api().saveCoupon(Token.getInstance().getAccessToken(), coupon.toString()).enqueue(new JsonAnswer(getApplicationContext(), progress, false) {
                    @Override
                    protected void onAnswer(JSONObject body) throws Exception {
                        // The server's answer is stored rather than the form, so the local row
                        // carries the id the server returned.
                        CouponItem saved = new CouponItem(body);
                        // updateCoupons takes a map keyed by id, so a one-entry map updates only
                        // this coupon.
                        HashMap<Integer, CouponItem> coupons = new HashMap<>();
                        coupons.put(saved.getId(), saved);
                        DbHelper.getInstance(getApplicationContext()).updateCoupons(coupons);
                        changed();
                    }
                });
            }
        });
    }

    @Override
    protected void delete() {
        showProgress(R.string.saving);
        withToken(new Consumer<String>() {
            @Override
            public void accept(String s) throws Throwable {
                api().deleteCoupon(Token.getInstance().getAccessToken(), couponId.toString()).enqueue(new JsonAnswer(getApplicationContext(), progress, false) {
                    @Override
                    protected void onAnswer(JSONObject body) {
                        // The local row is removed only after the server accepts the delete. A
                        // refused delete keeps the row and shows the server's message.
                        DbHelper.getInstance(getApplicationContext()).deleteCoupon(couponId.toString());
                        changed();
                    }
                });
            }
        });
    }

    /** Tells the coupon lists and closes the screen. */
    private void changed() {
        // The empty string carries no data; the emission itself is the signal.
        Coupons.getInstance().getOnChange().onNext("");
        finish();
    }
}
