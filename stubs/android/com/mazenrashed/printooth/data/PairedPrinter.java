package com.mazenrashed.printooth.data;

/**
 * Stand-in for the Printooth Bluetooth printer library: the paired printer.
 */
public class PairedPrinter {
    private final String name;

    public PairedPrinter(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
