/*
 * Shows the shared Cart singleton as a list and keeps the screen in step with it by subscribing to
 * the cart's change stream. Each emission rebuilds the rows from the cart's items, adds a discount
 * row when a coupon is set, and updates totals, colours and the options menu on the main thread.
 * Swipes, the quantity editor and checkout change the cart elsewhere and then emit on the same
 * stream, which drives this redraw. The subscription opened in onCreate is disposed in onDestroy.
 */
package com.welleno.view.cart;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welleno.R;
import com.welleno.data.Cart;
import com.welleno.helper.MooHelper;
import com.welleno.model.CartItem;
import com.welleno.view.cart.adapter.CartItemAdapter;
import com.welleno.view.cart.adapter.RecyclerItemTouchHelper;
import com.welleno.view.helper.MenuActivity;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class CartActivity extends MenuActivity implements RecyclerItemTouchHelper.RecyclerItemTouchHelperListener {
    private  Disposable subscribeCart = null;

    /**
     * Starts with an empty list; rows arrive only through the change subscription, which hands the
     * adapter a freshly built list on each emission.
     */
    private CartItemAdapter rItemAdapter;
    private RecyclerView rItems;
    public TextView tCartNumber;
    private TextView tPriceText, tOrderTotal;
    private TextView tPrice;
    private View vButtonCheckout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cart);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

         getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        findViewById(R.id.ticket_content).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        tCartNumber = findViewById(R.id.ticket_number);

        rItems = findViewById(R.id.items);
        // The adapter is created empty here and filled later by the subscriber in initSubscribe.
        rItemAdapter = new CartItemAdapter(this, new ArrayList<CartItem>());
        rItems.setAdapter(rItemAdapter);
        rItems.setLayoutManager(new LinearLayoutManager(this));
        // Opens the quantity editor for the tapped row; the editor finds the entry again in Cart
        // by this id.
        rItemAdapter.setOnItemClickListener(new CartItemAdapter.ClickListener() {
            @Override
            public void onItemClick(CartItem item, int position, View v) {
                Intent intent = new Intent(CartActivity.this, CartItemActivity.class);
                intent.putExtra("item_id", item.getItemId());
                startActivity(intent);
            }
        });

        tOrderTotal = findViewById(R.id.order_total);
        tPrice = findViewById(R.id.price);
        tPriceText = findViewById(R.id.price_text);



        initSubscribe();
        // Hides the order summary when the cart is empty at creation.
        if (Cart.getInstance().getCountItem() == 0) {
            findViewById(R.id.order_content).setVisibility(View.GONE);
        }

        // Only left swipes are handled, and onSwiped below receives them.
        ItemTouchHelper.SimpleCallback itemTouchHelperCallback = new RecyclerItemTouchHelper(0, ItemTouchHelper.LEFT, this);
        new ItemTouchHelper(itemTouchHelperCallback).attachToRecyclerView(rItems);


        vButtonCheckout = findViewById(R.id.button_checkout);
        vButtonCheckout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checkout opens only when the cart holds at least one item; otherwise the tap
                // does nothing.
                if (Cart.getInstance().getCountItem() > 0) {
                    Intent intent = new Intent(CartActivity.this, CheckoutActivity.class);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Stores the Disposable so destroySubscribe can end it; the cart work is subscribed on a new
     * thread, but every view change in accept runs on the main thread because of observeOn.
     */
    public void initSubscribe() {
        subscribeCart = Cart.getInstance().getOnChange()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String message) {

                        // The item count shown in the header is refreshed on every emission,
                        // including when the cart is empty.
                        CartActivity.this.tCartNumber.setText(Cart.getInstance().getCountItem().toString());
                        if (Cart.getInstance().getCountItem() > 0) {
                            // Copies the cart's items into a list in the map's iteration order,
                            // which becomes the row order.
                            LinkedHashMap<Integer, CartItem> items = Cart.getInstance().getItems();
                            ArrayList<CartItem> cartItems = new ArrayList<CartItem>();
                            Iterator it = items.entrySet().iterator();
                            while (it.hasNext()) {
                                Map.Entry<Integer, CartItem> pair = (Map.Entry)it.next();
                                cartItems.add(pair.getValue());
                            }
                            // The discount row goes after all item rows. Its amount comes from the
                            // coupon applied to the total before the coupon, formatted as money.
                            if (Cart.getInstance().getCouponItem() != null) {
                                Double price = Cart.getInstance().getPriceNoCoupon();
                                String priceF = MooHelper.getInstance().formatMonney(Cart.getInstance().getCouponItem().getPrice(price), getApplicationContext());
                                cartItems.add( new CartItem(getResources().getString(R.string.receipt_discount), priceF));
                            }
                            // Each emission passes the complete rebuilt list, so a swiped or
                            // edited row disappears or changes through this rebuild.
                            CartActivity.this.rItemAdapter.add(cartItems);
                            CartActivity.this.tOrderTotal.setText(MooHelper.getInstance().formatMonney(Cart.getInstance().getPrice().toString(), getApplicationContext()));
                        } else {
                            CartActivity.this.rItemAdapter.add(new ArrayList<CartItem>());
                            CartActivity.this.findViewById(R.id.order_content).setVisibility(View.GONE);
                        }

                        // Colours are first set to the inactive state and then switched to active
                        // only when items exist, so each emission sets one state explicitly in
                        // either case.
                        CartActivity.this.tPrice.setText(MooHelper.getInstance().formatMonney(Cart.getInstance().getPrice().toString(), getApplicationContext()));
                        CartActivity.this.tPrice.setTextColor(getResources().getColor(R.color.colorUnActiveCharge));
                        CartActivity.this.tPriceText.setTextColor(getResources().getColor(R.color.colorUnActiveCharge));
                        vButtonCheckout.setBackgroundColor(getResources().getColor(R.color.colorBackgroundCarUnActive));

                        if (Cart.getInstance().getCountItem() > 0) {
                            CartActivity.this.tPrice.setTextColor(getResources().getColor(R.color.colorActiveCharge));
                            CartActivity.this.tPriceText.setTextColor(getResources().getColor(R.color.colorActiveCharge));
                            vButtonCheckout.setBackgroundColor(getResources().getColor(R.color.colorBackgroundCarActive));
                        }

                        // Makes onPrepareOptionsMenu run again so the print item follows the new
                        // item count.
                        invalidateOptionsMenu();
                    }
                });
    }

    /**
     * Nulls the field after disposing, so a second call does nothing.
     */
    public void destroySubscribe() {
        if (subscribeCart != null) {
            subscribeCart.dispose();
            subscribeCart = null;
        }
    }

    @Override
    protected void onDestroy() {
        destroySubscribe();
        super.onDestroy();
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

    /**
     * Looks up the row through getAdapterPosition rather than the position argument. A row with a
     * non-empty name clears the coupon. A row with an empty name is removed from the cart by its
     * item id. The empty emission that follows makes the subscriber rebuild the list.
     */
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position) {
        if (viewHolder instanceof CartItemAdapter.ItemSimpleView) {
            if (!rItemAdapter.getItem(viewHolder.getAdapterPosition()).getName().isEmpty()) {
                Cart.getInstance().setCouponItem(null);
            } else {
                Cart.getInstance().remove(rItemAdapter.getItem(viewHolder.getAdapterPosition()).getItemId());
            }
            Cart.getInstance().getOnChange().onNext("");
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The scanner and download entries are hidden on every pass; print is only made visible
        // here, when the cart has items.
        MenuItem scanner = menu.findItem(R.id.action_qr_scanner);
        scanner.setVisible(false);
        MenuItem download = menu.findItem(R.id.action_qr_download);
        download.setVisible(false);

        if (Cart.getInstance().getCountItem() > 0) {
            MenuItem print = menu.findItem(R.id.action_print);
            print.setVisible(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }
}
