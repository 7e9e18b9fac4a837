package com.mazenrashed.printooth.utilities;

import android.content.Context;

import com.mazenrashed.printooth.Printooth;
import com.mazenrashed.printooth.data.printable.Printable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Stand-in for the Printooth Bluetooth printer library: the paired printer is a file in the app's
 * files folder, printooth-output.bin, that each print appends to.
 */
public class Printing {
    public static final String OUTPUT_FILE = "printooth-output.bin";
    private final Context context;
    private PrintingCallback callback;

    public Printing(Context context) {
        this.context = context;
    }

    public void setPrintingCallback(PrintingCallback callback) {
        this.callback = callback;
    }

    public void print(ArrayList<Printable> printables) {
        if (callback != null) callback.connectingWithPrinter();
        if (!Printooth.INSTANCE.hasPairedPrinter()) {
            if (callback != null) callback.connectionFailed("No paired printer");
            return;
        }
        // Printooth sends these bytes over Bluetooth to the paired printer, but this stub appends
        // them to a local file instead.
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), OUTPUT_FILE), true)) {
            for (Printable printable : printables) {
                out.write(printable.getBytes());
            }
        } catch (IOException e) {
            if (callback != null) callback.onError(e.getMessage());
            return;
        }
        if (callback != null) callback.printingOrderSentSuccessfully();
    }
}
