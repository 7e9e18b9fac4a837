/*
 * Base activity that supplies the shared action-bar menu. It inflates the main menu, keeps it for
 * subclasses, and routes each item to another screen, a receipt printout, a confirmed cart clear,
 * or a sync signal. Both the routing and the menu state read the Cart singleton, so what is shown
 * and what a tap does depend on the cart's item count and customer id. onPrepareOptionsMenu
 * adjusts items before display, and every selection is passed on to the superclass after it is
 * handled.
 */
package com.welleno.view.helper;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;

import com.welleno.R;
import com.welleno.data.Cart;
import com.welleno.data.Viewer;
import com.welleno.helper.MooHelper;
import com.welleno.helper.PrintManager;
import com.welleno.model.OrderItem;
import com.welleno.view.BaseActivity;
import com.welleno.view.NotificationActivity;
import com.welleno.view.cart.CustomerActivity;
import com.welleno.view.cart.CustomerSelectActivity;
import com.welleno.view.cart.ScanActivity;
import com.welleno.view.home.QrCodeActivity;

public class MenuActivity extends BaseActivity {
    /**
     * Kept so subclasses can reach the inflated menu after creation.
     */
    protected Menu menu;

    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_main, menu);
        this.menu = menu;
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        switch (id) {
            case R.id.action_add_customer:
                // A positive customer id means a customer is already attached, so the selection
                // screen opens. Otherwise the customer screen opens.
                if(Cart.getInstance().getCustomerId() > 0){
                    Intent intent = new Intent(this, CustomerSelectActivity.class);
                    startActivity(intent);
                }else {
                    Intent customerIntent = new Intent(this, CustomerActivity.class);
                    startActivity(customerIntent);
                }
                break;
            case R.id.action_notification:
                Intent notificationIntent = new Intent(this, NotificationActivity.class);
                startActivity(notificationIntent);
                break;
            case R.id.action_print:
                // Prints only for a non-empty cart. The receipt is built from the current Cart and
                // Viewer, with an empty payment type; total cash stays the total, the amount due.
                if(Cart.getInstance().getCountItem() > 0){
                    OrderItem orderItem = new OrderItem(Cart.getInstance(), Viewer.getInstance());
                    orderItem.setPaymentType("");
                    PrintManager printManager = new PrintManager(this);
                    printManager.printReceipt(orderItem);
                }
                break;
            case R.id.clear_ticket:
                if(Cart.getInstance().getCountItem() > 0){
                    // The dialog is not cancelable, so only Clear or No closes it. No has a null
                    // listener and just dismisses; Clear empties the shared cart.
                    new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.clear_ticket))
                            .setMessage(getResources().getString(R.string.clear_ticket_confirm)).setCancelable(false)
                            .setPositiveButton(getResources().getText(R.string.clear), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Cart.getInstance().clear();
                                }
                            }).setNegativeButton(getResources().getText(R.string.no), null).show();
                }
                break;
            case R.id.action_qr_download:
                Intent qrCodeIntent = new Intent(this, QrCodeActivity.class);
                startActivity(qrCodeIntent);
                break;
            case R.id.action_qr_scanner:
                Intent scannerIntent = new Intent(this, ScanActivity.class);
                startActivity(scannerIntent);
                break;
            case R.id.sync_item:
                // Only signals on the shared sync subject; the sync itself is done by whatever
                // subscribes to it.
                MooHelper.getInstance().getOnSyncChange().onNext("");
                break;
        }

        // Runs after every case, including ids this switch does not handle.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each findItem result is null-checked, so items missing from the menu are skipped. Clear is
     * disabled for an empty cart, and the add-customer icon switches to its active form whenever
     * the cart's customer id is nonzero.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        if(Cart.getInstance().getCountItem() == 0){
            if(menu.findItem(R.id.clear_ticket) != null) {
                menu.findItem(R.id.clear_ticket).setEnabled(false);
            }
        }

        if(Cart.getInstance().getCustomerId() != 0){
            if(menu.findItem(R.id.action_add_customer) != null) {
                menu.findItem(R.id.action_add_customer).setIcon(getResources().getDrawable(R.drawable.add_customer_active));
            }
        }

        // The scanner entry is hidden only when the app's target SDK is exactly 22.
        if(getApplicationContext().getApplicationInfo().targetSdkVersion == 22) {
            if(menu.findItem(R.id.action_qr_scanner) != null){
                menu.findItem(R.id.action_qr_scanner).setVisible(false);
            }
        }

        return true;
    }
}
