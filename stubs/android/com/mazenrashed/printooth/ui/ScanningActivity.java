package com.mazenrashed.printooth.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mazenrashed.printooth.Printooth;

/**
 * Stand-in for the Printooth Bluetooth printer library's scanning screen: it offers the one
 * stand-in printer and returns RESULT_OK once it is paired.
 */
public class ScanningActivity extends Activity {
    public static final String PRINTER_NAME = "Stand-in printer";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Printooth's own screen lists the Bluetooth devices it finds, but this stub shows one
        // fixed name and scans for nothing.
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView name = new TextView(this);
        name.setText(PRINTER_NAME);
        Button pair = new Button(this);
        pair.setText("Pair");
        pair.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Printooth.INSTANCE.setPrinter(PRINTER_NAME);
                setResult(RESULT_OK);
                finish();
            }
        });
        layout.addView(name);
        layout.addView(pair);
        setContentView(layout);
    }
}
