/*
 * Keeps the paired printer's name in private "printooth" SharedPreferences; init must run first,
 * since other calls use its context.
 */
package com.mazenrashed.printooth;

import android.content.Context;
import android.content.SharedPreferences;

import com.mazenrashed.printooth.data.PairedPrinter;
import com.mazenrashed.printooth.utilities.Printing;

/**
 * Stand-in for the Printooth Bluetooth printer library, written from the app's calls. The paired
 * printer's name is kept in SharedPreferences.
 */
public class Printooth {
    public static final Printooth INSTANCE = new Printooth();
    private static final String KEY_NAME = "paired_printer_name";
    private Context context;

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("printooth", Context.MODE_PRIVATE);
    }

    public boolean hasPairedPrinter() {
        return prefs().contains(KEY_NAME);
    }

    public PairedPrinter getPairedPrinter() {
        return hasPairedPrinter() ? new PairedPrinter(prefs().getString(KEY_NAME, "")) : null;
    }

    public void setPrinter(String name) {
        prefs().edit().putString(KEY_NAME, name).apply();
    }

    public void removeCurrentPrinter() {
        prefs().edit().remove(KEY_NAME).apply();
    }

    public Printing printer() {
        return new Printing(context);
    }
}
