package com.mazenrashed.printooth.data.printer;

/**
 * Stand-in for the Printooth Bluetooth printer library: the printer constants.
 */
public class DefaultPrinter {
    public static final Companion Companion = new Companion();

    public static final class Companion {
        public byte getALIGNMENT_CENTER() {
            return 1;
        }
    }
}
