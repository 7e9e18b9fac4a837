/*
 * String values stored under the "print_type" preference to choose USB or Bluetooth output.
 */
package com.welleno.helper;

public final class PrintType {
    public static final String BLUETOOTH = "bluetooth";
    public static final String USB = "usb";
}
