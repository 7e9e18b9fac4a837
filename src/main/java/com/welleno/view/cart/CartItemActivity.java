/*
 * Edits the quantity of one cart entry, chosen by the item id passed in the intent. The plus and
 * reduce buttons and typed input all go through the quantity field, whose watcher keeps it
 * non-empty and refreshes the title with the line total. Saving writes the new count into the
 * shared cart, or removes the entry when the count is "0". It then emits on the cart's change
 * stream so the cart list redraws.
 */
package com.welleno.view.cart;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.welleno.R;
import com.welleno.data.Cart;
import com.welleno.data.Products;
import com.welleno.helper.MooHelper;
import com.welleno.model.CartItem;
import com.welleno.view.BaseActivity;

public class CartItemActivity extends BaseActivity {
    private EditText quantity;
    private CartItem cartItem;
    private TextView name;
    private Integer number ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cart_item);

        Bundle extras = getIntent().getExtras();
        cartItem = Cart.getInstance().get(extras.getInt("item_id"));
        number = cartItem.getNumber();
        name = findViewById(R.id.name);
        quantity = findViewById(R.id.quantity);
        // The field is filled before showTitle runs, because showTitle parses it.
        quantity.setText(cartItem.getNumber().toString());

        this.showTitle();

        findViewById(R.id.button_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the exact text "0" removes the entry; any other text is parsed and stored
                // as the new count on the cart's item.
                if (quantity.getText().toString().equals("0")) {
                    Cart.getInstance().getItems().remove(cartItem.getItemId());
                } else {
                    Cart.getInstance().get(cartItem.getItemId()).setNumber(Integer.valueOf(quantity.getText().toString()));
                }
                // The empty emission makes CartActivity's subscriber rebuild its list with the new
                // count.
                Cart.getInstance().getOnChange().onNext("");
                finish();
            }
        });

        quantity.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                // Empty input is replaced with "0" so that the parsing in showTitle and the plus
                // and reduce buttons never sees an empty string. The setText triggers this watcher
                // once more, this time with "0". The cursor goes after the 0, so a digit typed next
                // follows it.
                if (editable.toString().isEmpty()) {
                    quantity.setText("0");
                    quantity.setSelection(quantity.length());
                }
                showTitle();

            }
        });

        findViewById(R.id.plus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Parsing here relies on the watcher, which keeps the field from ever being left
                // empty.
                Integer old = Integer.parseInt(quantity.getText().toString());
                   old = old + 1;
                quantity.setText(old.toString());
            }
        });

        findViewById(R.id.reduce).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Integer old = Integer.parseInt(quantity.getText().toString());
                old = old - 1;
                // Reduce stops at zero, so pressing it at "0" leaves the field unchanged.
                if (old >= 0) {
                    quantity.setText(old.toString());
                }
            }
        });
    }

    /**
     * Asks the product for its unit price at the typed quantity and multiplies by that quantity,
     * then rounds to two places. A unit price of 1.5 at quantity 3 gives a title ending in 4.5.
     */
    public void showTitle() {
        Products products = Products.getInstance();
        Double price = (products.get(cartItem.getItemId()).getPrice(Integer.parseInt(quantity.getText().toString())) * Integer.parseInt(quantity.getText().toString()));
        name.setText(Products.getInstance().get(cartItem.getItemId()).getTitle() + " " + MooHelper.getInstance().round(price, 2).toString());
    }
}
