/*
 * Settings screen for receipt printing. It lets the user choose between Bluetooth and USB
 * printing, which is stored under "print_type" in the default SharedPreferences, and pair or
 * unpair a Bluetooth printer through Printooth. It can also send a sample receipt through
 * PrintManager. initPrinting fetches the paired printer and attaches this activity as its
 * callback, and initActionView switches the buttons to match the pairing state. Both run at start
 * and again after the scanning screen returns with request code 115, so a newly paired printer can
 * be used right away.
 */
package com.welleno.view.settings;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.mazenrashed.printooth.Printooth;
import com.mazenrashed.printooth.ui.ScanningActivity;
import com.mazenrashed.printooth.utilities.Printing;
import com.mazenrashed.printooth.utilities.PrintingCallback;
import com.welleno.R;
import com.welleno.helper.MooHelper;
import com.welleno.helper.PrintManager;
import com.welleno.helper.PrintType;
import com.welleno.model.OrderItem;
import com.welleno.view.BaseActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class SettingPrinterActivity extends BaseActivity implements PrintingCallback {
    private Button btnScan, btnUnpair, btnPrint;
    private EditText printerName;
    private Spinner spinnerType;
    private LinearLayout contentBluetooth;
    /**
     * Printooth printer handle; it is set only when a printer is paired and is null before that.
     */
    private Printing printing;
    private Printooth printooth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_printer);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.printer_setting);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        btnScan = findViewById(R.id.btn_scan);
        btnUnpair = findViewById(R.id.btn_unpair);
        btnPrint = findViewById(R.id.btn_print);
        printerName = findViewById(R.id.printer_name);
        contentBluetooth = findViewById(R.id.content_bluetooth);
        spinnerType = findViewById(R.id.type);

        // Runs before initActionView so that the printer handle and callback are ready before the
        // buttons offer printing.
        initPrinting();
        initActionView();
        initSpinnerType();
        btnScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Turns Bluetooth on, then opens Printooth's scanning screen only if no printer is
                // paired yet.
                enableBluetooth();
                if (!Printooth.INSTANCE.hasPairedPrinter())
                    startActivityForResult(new Intent(SettingPrinterActivity.this, ScanningActivity.class), 115);
            }
        });

        btnUnpair.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                unpairPrinter();
            }
        });

        btnPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(SettingPrinterActivity.this);
                // Bluetooth is the default type when none is saved. Bluetooth without a paired
                // printer opens the scanner instead of printing, USB prints straight away, and any
                // other stored value does nothing.
                String printType = sharedPreferences.getString("print_type", PrintType.BLUETOOTH);
                switch (printType) {
                    case PrintType.BLUETOOTH:
                        enableBluetooth();
                        if (!Printooth.INSTANCE.hasPairedPrinter())
                            startActivityForResult(new Intent(SettingPrinterActivity.this, ScanningActivity.class), 115);
                        else {
                            doPrint();
                        }
                        break;
                    case PrintType.USB:
                        doPrint();
                        break;
                }

            }
        });
    }

    private void initSpinnerType() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String printType = sharedPreferences.getString("print_type", PrintType.BLUETOOTH);

        // The spinner positions follow this array: 0 is Bluetooth and 1 is USB, matching the
        // setSelection calls and the position switch in the listener below.
        String[] items = new String[]{"Bluetooth", "Usb"};
        ArrayAdapter<String> typeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, items);
        spinnerType.setAdapter(typeAdapter);
        switch (printType) {
            case PrintType.BLUETOOTH:
                spinnerType.setSelection(0);
                break;
            case PrintType.USB:
                spinnerType.setSelection(1);
                break;
        }

        spinnerType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String printTypeValue = "";

                // Position 0 shows the Bluetooth section and refreshes its buttons. Position 1
                // hides that section but makes the print button visible, because initActionView
                // hides it when no printer is paired and USB printing does not need pairing.
                switch (position) {
                    case 0:
                        contentBluetooth.setVisibility(View.VISIBLE);
                        initActionView();
                        printTypeValue = PrintType.BLUETOOTH;
                        break;
                    case 1:
                        contentBluetooth.setVisibility(View.GONE);
                        btnPrint.setVisibility(View.VISIBLE);
                        printTypeValue = PrintType.USB;
                        break;
                }
                // The chosen type is saved on each selection, and the print button reads it back
                // when tapped.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SettingPrinterActivity.this).edit();
                editor.putString("print_type", printTypeValue);
                editor.apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void enableBluetooth() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Asks the default adapter to enable Bluetooth only when it is off; enable() returns
        // without waiting for the radio to come up.
        if (!mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.enable();

        }
    }

    private void initPrinting() {
        // The printer is fetched only when one is paired, and this activity is registered as its
        // callback so that connection and print errors show as toasts.
        if (Printooth.INSTANCE.hasPairedPrinter())
            printing = Printooth.INSTANCE.printer();

        if (printing != null)
            printing.setPrintingCallback(this);

    }

    private void initActionView() {
        // With a paired printer, scan is hidden and unpair, print and the printer's name are
        // shown; without one, only scan is shown, with the no_printer text.
        if (Printooth.INSTANCE.hasPairedPrinter()) {
            btnScan.setVisibility(View.INVISIBLE);
            btnUnpair.setVisibility(View.VISIBLE);
            btnPrint.setVisibility(View.VISIBLE);
            printerName.setText(Printooth.INSTANCE.getPairedPrinter().getName());
        } else {
            btnScan.setVisibility(View.VISIBLE);
            btnUnpair.setVisibility(View.INVISIBLE);
            btnPrint.setVisibility(View.INVISIBLE);
            printerName.setText(getResources().getString(R.string.no_printer));
        }
    }

    private void unpairPrinter() {
        // Removes the current pairing only if there is one, then refreshes the buttons back to the
        // scan state.
        if (Printooth.INSTANCE.hasPairedPrinter()) {
            Printooth.INSTANCE.removeCurrentPrinter();
            initActionView();
        }
    }

    private void doPrint() {
        // Prints sample order data from MooHelper, so the user can test the chosen printer without
        // a real order.
        OrderItem item = MooHelper.getInstance().getSampleData(this);
        PrintManager printManager = new PrintManager(this);
        printManager.printReceipt(item);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        // Every menu item, including the up arrow, closes this screen.
        finish();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void connectingWithPrinter() {

    }

    @Override
    public void connectionFailed(String error) {
        Toast.makeText(this, getResources().getString(R.string.connection_failed), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onError(String error) {
        Toast.makeText(this, getResources().getString(R.string.cannot_print), Toast.LENGTH_SHORT).show();

    }

    @Override
    public void onMessage(String message) {

    }

    @Override
    public void printingOrderSentSuccessfully() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Matches the request code used when opening the scanner; a successful pairing re-runs
        // initPrinting and then initActionView so the new printer can be used.
        if (requestCode == 115 && resultCode == RESULT_OK) {
            initPrinting();
            initActionView();
        }
    }

    private OrderItem getSampleData() {
        OrderItem resp = new OrderItem();

        try {
            //Load stored sample data
            StringBuilder buf = new StringBuilder();
            InputStream json = getAssets().open("receiptSample.json");
            BufferedReader in =
                    new BufferedReader(new InputStreamReader(json, "UTF-8"));
            String line;

            while ((line = in.readLine()) != null) {
                buf.append(line);
            }

            in.close();

            resp = new Gson().fromJson(buf.toString(), OrderItem.class);

        } catch (Exception e) {

        }

        return resp;
    }
}
