/*
 * Scans QR and Code 39 codes continuously with the camera, looks each code up in Products and adds
 * a match to the Cart. Every accepted scan beeps and is shown as status text. A Cart change
 * subscription keeps the item count, total price and checkout colours current, and checkout opens
 * only when the cart holds items. The checked flag lets at most one scan through every five
 * seconds. The camera preview resumes in onResume, and after the camera permission is granted; it
 * pauses in onPause.
 */
package com.welleno.view.cart;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.BeepManager;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;
import com.journeyapps.barcodescanner.camera.CameraSettings;
import com.welleno.R;
import com.welleno.data.Cart;
import com.welleno.data.Products;
import com.welleno.model.Product;
import com.welleno.view.helper.MenuActivity;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.Arrays;
import java.util.List;

public class ScanActivity extends MenuActivity {
    public TextView tCartNumber;
    private TextView tPrice;
    private TextView tPriceText;

    private Disposable subscribeCart = null;
    private View vButtonCheckout;
    private DecoratedBarcodeView barcodeView;
    private BeepManager beepManager;
    /**
     * Scan gate: true while a new code may be accepted; the callback clears it and a delayed task
     * sets it again.
     */
    private Boolean checked = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        findViewById(R.id.ticket_content).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ScanActivity.this, CartActivity.class);
                startActivity(intent);
            }
        });

        tCartNumber = findViewById(R.id.ticket_number);
        tPrice = findViewById(R.id.price);
        tPriceText = findViewById(R.id.price_text);

        // Updates are delivered through the main thread, so the first one runs after onCreate has
        // assigned vButtonCheckout below.
        initSubscribe();

        vButtonCheckout = findViewById(R.id.button_checkout);
        vButtonCheckout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty cart leaves the checkout button inert.
                if(Cart.getInstance().getCountItem() > 0) {
                    Intent myIntent = new Intent(ScanActivity.this, CheckoutActivity.class);
                    startActivity(myIntent);
                }
            }
        });

        // Only QR and Code 39 codes are decoded; other formats are never reported to the callback.
        List<BarcodeFormat> formats = Arrays.asList(BarcodeFormat.QR_CODE, BarcodeFormat.CODE_39);
        barcodeView = findViewById(R.id.barcode_scanner);
        barcodeView.getBarcodeView().setDecoderFactory(new DefaultDecoderFactory(formats));
        barcodeView.initializeFromIntent(getIntent());
        // Continuous decoding reports every decoded frame, so the same code held in view would be
        // added repeatedly without the checked gate.
        barcodeView.decodeContinuous(callback);
        CameraSettings settings = new CameraSettings();
        // Starts on camera 0; the flip action toggles between ids 0 and 1.
        settings.setRequestedCameraId(0);
        barcodeView.getBarcodeView().setCameraSettings(settings);
        beepManager = new BeepManager(this);

        // When permission is missing it is requested here, and the result handler resumes the
        // preview once the user grants it.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, MY_CAMERA_REQUEST_CODE);
        }
    }

    private static final int MY_CAMERA_REQUEST_CODE = 100;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if(requestCode == MY_CAMERA_REQUEST_CODE) {

            // An empty result array, as when the request is interrupted, is treated as not
            // granted, and the preview stays off.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                barcodeView.resume();
            }
        }
    }

    private BarcodeCallback callback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            // A result without text is ignored and does not close the gate.
            if(result.getText() != null) {
                if(checked == true) {
                    // ignore further scans for a few seconds
                    checked = false;
                    // Reopens the gate after five seconds. For example, a code accepted at 0 s is
                    // ignored if read again at 2 s, and is added again if read after 5 s.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            checked = true;
                        }
                    }, 5000);

                    String text = result.getText();
                    Product product = Products.getInstance().getProductByCode(text);

                    if(product != null){
                        // The Double returned by Cart.add is shown through showLed as text.
                        Double price = Cart.getInstance().add(product);
                        showLed(price.toString());
                    }
                    else{
                        // An unknown code leaves the cart unchanged and shows a dialog that names
                        // the scanned text; the user must dismiss it.
                        new AlertDialog.Builder(ScanActivity.this)
                                .setTitle(getResources().getString(R.string.item_not_found))
                                .setMessage(getResources().getString(R.string.item_not_found_des, text))
                                .setCancelable(false)
                                .setNegativeButton(getResources().getText(R.string.ok), null)
                                .show();
                    }

                    // The beep and status text follow both found and unknown codes.
                    beepManager.playBeepSoundAndVibrate();
                    barcodeView.setStatusText(result.getText());
                }
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {

        }
    };

    public void initSubscribe() {
        subscribeCart = Cart.getInstance().getOnChange().subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String message) {
                        tCartNumber.setText(Cart.getInstance().getCountItem().toString());

                        tPrice.setText(Cart.getInstance().getPrice().toString());

                        //reset default
                        tPrice.setTextColor(getResources().getColor(R.color.colorUnActiveCharge));
                        tPriceText.setTextColor(getResources().getColor(R.color.colorUnActiveCharge));
                        vButtonCheckout.setBackgroundColor(getResources().getColor(R.color.colorBackgroundCarUnActive));

                        // Colours switch to the active set only when the cart holds at least one
                        // item; otherwise the defaults set just above remain.
                        if(Cart.getInstance().getCountItem() > 0){
                            tPrice.setTextColor(getResources().getColor(R.color.colorActiveCharge));
                            tPriceText.setTextColor(getResources().getColor(R.color.colorActiveCharge));
                            vButtonCheckout.setBackgroundColor(getResources().getColor(R.color.colorBackgroundCarActive));
                        }

                        // Rebuilds the menu, so onPrepareOptionsMenu runs again after each cart
                        // change.
                        invalidateOptionsMenu();
                    }
                });
    }

    public void destroySubscribe(){
        if(subscribeCart != null) {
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
        // Up finishes the screen, and the item is still passed to the superclass below.
        if (item.getItemId() == android.R.id.home) {
            // This is called when the Home (Up) button is pressed in the Support Action Bar.
            finish();
        }
        if (item.getItemId() == R.id.action_flip_camera) {
            // Pauses an active preview, toggles the camera id between 0 and 1, reapplies the
            // settings and resumes so the new camera takes effect.
            CameraSettings cSettings = barcodeView.getBarcodeView().getCameraSettings();
            if(barcodeView.getBarcodeView().isPreviewActive()){
                barcodeView.pause();
            }

            if (cSettings.getRequestedCameraId() == 0) {
                cSettings.setRequestedCameraId(1);
            } else {
                cSettings.setRequestedCameraId(0);
            }
            barcodeView.getBarcodeView().setCameraSettings(cSettings);
            barcodeView.resume();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar Up arrow goes through the same path as the back key.
        onBackPressed();
        return true;
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the pause in onPause, so the camera is held only while the screen is in the
        // foreground.
        barcodeView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        barcodeView.pause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The scanner view gets each key press first, and keys it does not handle go to the
        // activity.
        return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu is prepared, the flip-camera item is hidden.
        MenuItem menuItem = menu.findItem(R.id.action_flip_camera);
        if(true) {
            menuItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }
}
