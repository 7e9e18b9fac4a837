package com.dantsu.escposprinter.connection.usb;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/**
 * Stand-in for the DantSu ESC/POS thermal printer library: finds the USB printers that Android
 * lists.
 */
public class UsbPrintersConnections {

    /**
     * The first attached device of the printer class, or with an interface of that class; null
     * when there is none.
     */
    public static UsbConnection selectFirstConnected(Context context) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) return null;
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            boolean printer = device.getDeviceClass() == UsbConstants.USB_CLASS_PRINTER;
            for (int i = 0; !printer && i < device.getInterfaceCount(); i++) {
                printer = device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER;
            }
            if (printer) return new UsbConnection(device);
        }
        return null;
    }
}
