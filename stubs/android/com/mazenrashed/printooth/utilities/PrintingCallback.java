package com.mazenrashed.printooth.utilities;

/**
 * Stand-in for the Printooth Bluetooth printer library: the print job's callbacks.
 */
public interface PrintingCallback {
    void connectingWithPrinter();

    void connectionFailed(String error);

    void onError(String error);

    void onMessage(String message);

    void printingOrderSentSuccessfully();
}
