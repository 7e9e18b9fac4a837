package com.dantsu.escposprinter.connection.usb;

import android.hardware.usb.UsbDevice;

/**
 * Stand-in for the DantSu ESC/POS thermal printer library: a connection to a USB printer.
 */
public class UsbConnection {
    private final UsbDevice device;

    public UsbConnection(UsbDevice device) {
        this.device = device;
    }

    public UsbDevice getDevice() {
        return device;
    }
}
