/*
 * Takes payment for the current cart in dollars or riel and records it as an order. It shows the
 * total in both currencies and pre-fills the tendered field with the exact total for the selected
 * currency. Cash needs a tender at least equal to that total, card needs no check, and pay-later
 * needs a customer on the cart. Each path creates the order through DbHelper and opens
 * CartCompleteActivity with the order code and currency, then closes this screen.
 */
package com.welleno.view.cart;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.welleno.R;
import com.welleno.data.Cart;
import com.welleno.data.Viewer;
import com.welleno.db.DbHelper;
import com.welleno.helper.MooHelper;
import com.welleno.model.Customer;
import com.welleno.view.BaseActivity;

public class CheckoutActivity extends BaseActivity {

    private TextView tTotalPriceKhmer, tTotalPrice;
    /**
     * The dollar total and its riel equivalent. checkPrice compares the tendered amount with one
     * of these, chosen by type.
     */
    private Double price, price_khmer;
    private RadioGroup radioGroup;
    /**
     * Holds "usd" or "riel", set by checkType; it is null until checkType first runs.
     */
    private String type;
    private EditText ePrice;
    private ImageView cashImage;
    private TextView cashText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkout);


        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        tTotalPrice = findViewById(R.id.total_price);
        price = Cart.getInstance().getPrice();
        tTotalPrice.setText(price.toString());

        tTotalPriceKhmer = findViewById(R.id.total_price_khmer);

        // The riel total is the dollar total times the exchange rate, rounded to two places: 10.0
        // at a rate of 4000 gives 40000.0.
        price_khmer = price * Viewer.getInstance().getExchangeRate();

        price_khmer = MooHelper.getInstance().round(price_khmer, 2);
        tTotalPriceKhmer.setText(MooHelper.getInstance().formatKhmer(price_khmer.toString()));

        showLed(Cart.getInstance().getPrice().toString(), "total");

        final DbHelper orderReaderDbHelper = DbHelper.getInstance(this);
        final DbHelper customerDbHelper = DbHelper.getInstance(this);

        Customer customer = null;
        // A customer id of 0 leaves the customer null, which blocks the pay-later button.
        if (Cart.getInstance().getCustomerId() != 0) {
            customer = customerDbHelper.getCustomer(Cart.getInstance().getCustomerId());
        }
        final Customer finalCustomer =  customer;

        findViewById(R.id.cash).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                 if (checkPrice()) {
                     // The recorded amount is always in dollars, so a riel tender of 40000 at a
                     // rate of 4000 is stored as 10.0. The completion screen instead receives the
                     // raw typed amount in the chosen currency as cart_change.
                     Double dPrice = Double.valueOf(ePrice.getText().toString());
                     if (!type.equals("usd")) {
                         dPrice =  dPrice / Viewer.getInstance().getExchangeRate();
                     }

                     String orderCode = orderReaderDbHelper.createOrder(Cart.getInstance(), Viewer.getInstance(), finalCustomer,"Cash", dPrice.toString());


                     Intent intent = new Intent(CheckoutActivity.this, CartCompleteActivity.class);
                     intent.putExtra("cart_change", Double.parseDouble(ePrice.getText().toString()));
                     intent.putExtra("price_type", type);
                     intent.putExtra("code", orderCode);
                     startActivity(intent);


                     finish();
                 }

            }
        });

        findViewById(R.id.card).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Card records the cart's dollar total with no tender check and passes no
                // cart_change, so the completion screen shows its card view.
                String orderCode = orderReaderDbHelper.createOrder(Cart.getInstance(), Viewer.getInstance(), finalCustomer,"Card", Cart.getInstance().getPrice().toString());

                Intent intent = new Intent(CheckoutActivity.this, CartCompleteActivity.class);
                intent.putExtra("price_type", type);
                intent.putExtra("code", orderCode);
                startActivity(intent);

                finish();
            }
        });

        findViewById(R.id.payLater).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Pay-later needs a customer; without one it shows an error and creates no order.
                if (finalCustomer == null) {
                    Toast.makeText(CheckoutActivity.this, getResources().getString(R.string.error_checkout_missing_customer), Toast.LENGTH_SHORT).show();
                    return;
                }

                String orderCode = orderReaderDbHelper.createOrder(Cart.getInstance(), Viewer.getInstance(), finalCustomer, "PayLater", Cart.getInstance().getPrice().toString());

                Intent intent = new Intent(CheckoutActivity.this, CartCompleteActivity.class);
                intent.putExtra("price_type", type);
                intent.putExtra("code", orderCode);
                startActivity(intent);

                finish();
            }
        });

        cashImage = findViewById(R.id.cash_image);
        cashText = findViewById(R.id.cash_text);
        ePrice = findViewById(R.id.price);

        ePrice.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            // Only the look of the cash button changes here: it is greyed out and turns black when
            // the tender covers the total. The click handler checks the amount again with
            // checkPrice before creating an order.
            @Override
            public void afterTextChanged(Editable editable) {
                cashImage.setColorFilter(getResources().getColor(R.color.colorUnActiveCharge));
                cashText.setTextColor(getResources().getColor(R.color.colorUnActiveCharge));
                if (checkPrice()) {
                    cashImage.setColorFilter(getResources().getColor(R.color.colorBlack));
                    cashText.setTextColor(getResources().getColor(R.color.colorBlack));
                }
            }
        });

        this.radioGroup = findViewById(R.id.radio);

        // This must run after ePrice is assigned and the watcher is attached. The pre-filled text
        // then triggers the watcher, which colours the cash button for the starting currency.
        this.checkType();
        this.radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                checkType();
            }
        });

    }

    /**
     * Sets type before calling setText, because the text change runs checkPrice at once and that
     * reads type. Switching currency replaces any typed amount with the exact total.
     */
    public void checkType() {
        if(this.radioGroup.getCheckedRadioButtonId() == R.id.radio_usa){
            type = "usd";
            ePrice.setText( price.toString());
        } else {
            type = "riel";
            ePrice.setText( MooHelper.getInstance().formatNumber(price_khmer));
        }
    }

    /**
     * Compares the typed amount with the total in the selected currency. With a dollar total of
     * 10.0, "9.99" gives false and "10" gives true. Empty or non-numeric text, and a null type,
     * end in the catch and give false.
     */
    public Boolean checkPrice() {
        try {
            if (type.equals("usd")) {
                if (Double.parseDouble(ePrice.getText().toString()) >= price) {
                    return true;
                }
            } else {
                if (Double.parseDouble(ePrice.getText().toString()) >= price_khmer) {
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        }

        return false;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The home button finishes the screen, and the item is still passed on to the superclass.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
