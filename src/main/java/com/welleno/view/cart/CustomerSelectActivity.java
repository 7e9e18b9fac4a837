/*
 * Shows one customer's name, image and payment totals from the local database, and lets the user
 * attach that customer to the cart or detach the cart's current customer. When it is started with
 * a non-zero "customer_id" extra, it offers adding. Without one, it shows the customer already on
 * the cart and offers removal instead. Each button updates the Cart singleton and closes the
 * screen.
 */
package com.welleno.view.cart;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welleno.R;
import com.welleno.data.Cart;
import com.welleno.db.DbHelper;
import com.welleno.helper.MooHelper;
import com.welleno.model.Customer;
import com.welleno.view.BaseActivity;
import com.squareup.picasso.Picasso;

public class CustomerSelectActivity extends BaseActivity {
    private Customer customer;
    private Boolean existCart = false;

    private TextView title;
    private TextView totalPay;
    private TextView totalPayCash;
    private TextView totalPayLater;
    private ImageView image;
    private TextView tAddCart;
    private TextView tRemove;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_select);

        findViewById(R.id.button_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        DbHelper dbHelper = DbHelper.getInstance(this);

        Bundle extras = getIntent().getExtras();
        // Zero stands for "no customer passed", both when there are no extras and when the key is
        // absent.
        Integer customer_id = 0;
        if(extras != null) {
            customer_id = extras.getInt("customer_id", 0);
        }

        // no customer passed: show the customer already attached to the cart
        if(customer_id == 0){
            customer_id = Cart.getInstance().getCustomerId();
            existCart = true;
        }

        image = findViewById(R.id.image);

        // Reads the row cached by CustomerActivity.getCustomer, so the customer must already have
        // been stored there.
        customer = dbHelper.getCustomer(customer_id);
        // An empty image path is passed to Picasso as null rather than as an empty string.
        Picasso.get()
              .load(customer.getImage().isEmpty() ? null : customer.getImage())
              .into(image);

        title       = findViewById(R.id.title);
        totalPayCash  = findViewById(R.id.totalPayCash);
        totalPayLater = findViewById(R.id.totalPayLater);
        totalPay      = findViewById(R.id.totalPay);

        title.setText(customer.getName());
        // The amounts are appended to the label text set in the layout; the total on the third
        // line is cash plus pay-later.
        totalPayCash.append(": " + MooHelper.getInstance().formatMonney(customer.getTotalPayCash()));
        totalPayLater.append(": " + MooHelper.getInstance().formatMonney(customer.getTotalPayLater()));
        totalPay.append(": " + MooHelper.getInstance().formatMonney(customer.getTotalPayCash() + customer.getTotalPayLater()));
        tAddCart = findViewById(R.id.add_cart);
        tAddCart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Cart.getInstance().setCustomerId(customer.getId());
                finish();
            }
        });

        tRemove  = findViewById(R.id.remove);
        // When showing the cart's own customer, the add button is hidden and the remove button is
        // shown in its place.
        if(existCart){
            tAddCart.setVisibility(View.GONE);
            tRemove.setVisibility(View.VISIBLE);
        }

        tRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Cart.getInstance().clearCustomer();
                finish();
            }
        });
    }
}
