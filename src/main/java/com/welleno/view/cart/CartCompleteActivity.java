/*
 * Shows the result of a completed sale: the total in the chosen currency, the change for a cash
 * payment, and the receipt. It loads the saved order by the code passed from checkout, then clears
 * the cart. It prints the receipt automatically after a short delay and later sends the order,
 * marking it synced once the send reports back. The back button is ignored, so the screen is left
 * through the new-sale button or a menu item other than print.
 */
package com.welleno.view.cart;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.welleno.R;
import com.welleno.data.Cart;
import com.welleno.data.Viewer;
import com.welleno.db.DbHelper;
import com.welleno.helper.MooHelper;
import com.welleno.helper.PrintManager;
import com.welleno.model.OrderItem;
import com.welleno.view.BaseActivity;
import com.welleno.view.home.MainActivity;

public class CartCompleteActivity extends BaseActivity {

    private OrderItem orderItem;
    /**
     * Set by any print, manual or automatic, so the delayed automatic print is skipped if a manual
     * print already happened.
     */
    private Boolean printed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cart_complete);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        Double price =  0.00;
        Double change = 0.00;
        // The total must be read before Cart.clear below, which empties the cart. For a non-dollar
        // payment it is converted with the exchange rate, so 10.0 at a rate of 4000 shows as
        // 40000.0.
        price = Cart.getInstance().getPrice();
        Bundle extras = getIntent().getExtras();
        String priceType = extras.getString("price_type", "usd");
        if (!priceType.equals("usd")) {
            price = price * Viewer.getInstance().getExchangeRate();
        }
        // Holds the amount tendered in the chosen currency; card and pay-later checkouts pass no
        // value, so it stays 0.0 and the card view is shown.
        change = extras.getDouble("cart_change", 0.0);

        if (!priceType.equals("usd")) {
            ((TextView) findViewById(R.id.total_price_cash)).setText(MooHelper.getInstance().formatKhmer(price.toString()));
            ((TextView) findViewById(R.id.total_price)).setText(MooHelper.getInstance().formatKhmer(price.toString()));
        } else {
            ((TextView) findViewById(R.id.total_price_cash)).setText(price.toString());
            ((TextView) findViewById(R.id.total_price)).setText(price.toString());
        }


        if (change == 0.00) {
            findViewById(R.id.card).setVisibility(View.VISIBLE);
            findViewById(R.id.cash).setVisibility(View.GONE);
        } else {
            findViewById(R.id.cash).setVisibility(View.VISIBLE);
            // The change is the tendered amount minus the converted total, taken as an absolute
            // value: a tender of 20 against a total of 10.0 gives 10.0.
            change = Math.abs(change - price);
            ((TextView) findViewById(R.id.change_price_cash)).setText(MooHelper.getInstance().formatKhmer(change.toString()));

        }

        String orderCode = extras.getString("code");

        final DbHelper orderReaderDbHelper = DbHelper.getInstance(this);
        this.orderItem = orderReaderDbHelper.getOrderByCode(orderCode);

        // Clears the cart once the total and the order are read, so the next sale starts from an
        // empty cart.
        Cart.getInstance().clear();
        findViewById(R.id.new_sale).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearLed();
                Intent intent = new Intent(CartCompleteActivity.this, MainActivity.class);
                // CLEAR_TOP removes the screens above an existing MainActivity, and finish also
                // drops this one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });

        // The automatic print waits 500 ms after creation and goes through the printed flag and
        // the auto-print preference.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                printOrder(false);
            }
        }, 500);


        // After 2000 ms the order is sent, and its row is marked synced only in the callback.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                MooHelper.getInstance().updateOrder(orderItem , CartCompleteActivity.this,
                        result -> orderReaderDbHelper.updateSync(orderItem.getId()));
            }
        }, 2000);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_cart_complete, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // Any menu item other than print closes the screen; print forces a reprint through the
        // manual path.
        if (id != R.id.action_print) {
            finish();
        } else {
            printOrder(true);
        }
        return super.onOptionsItemSelected(item);
    }

    private void printOrder(Boolean manual) {
        // Automatic prints run at most once and honour the preference, which defaults to enabled.
        // A manual print (manual true) skips both checks.
        if (!manual && printed) {return;}
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        if (!manual && !sharedPref.getBoolean("enable_auto_print_receipt", true)) {return;}
        printed = true;
        PrintManager manager = new PrintManager(this);
        manager.printReceipt(this.orderItem);
    }


    /**
     * Left empty so the back button cannot return into the finished sale.
     */
    @Override
    public void onBackPressed() {
        // do not finish this activity
    }
}
