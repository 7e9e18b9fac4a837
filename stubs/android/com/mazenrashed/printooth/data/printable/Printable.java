package com.mazenrashed.printooth.data.printable;

/**
 * Stand-in for the Printooth Bluetooth printer library: something that prints as ESC/POS bytes.
 */
public interface Printable {
    byte[] getBytes();
}
