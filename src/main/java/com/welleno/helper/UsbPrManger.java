/*
 * Sends a byte buffer to a USB printer through the Android USB host API. The printer comes from
 * UsbPrintersConnections; the first interface that has a bulk OUT endpoint is claimed, and the
 * data goes out in fixed-size pieces. The method returns after that first endpoint, whether the
 * transfer worked or not, and reports no result to the caller.
 */
package com.welleno.helper;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.dantsu.escposprinter.connection.usb.UsbConnection;
import com.dantsu.escposprinter.connection.usb.UsbPrintersConnections;

import java.util.Arrays;

/**
 * Sends raw ESC/POS bytes to the first attached USB printer, the one PrintManager asks permission
 * for.
 */
public class UsbPrManger {

    /**
     * The largest piece per bulkTransfer: 40000 bytes go out as 16384, 16384 and 7232.
     */
    private static final int CHUNK = 16384;
    /**
     * Milliseconds that each bulkTransfer may block.
     */
    private static final int TIMEOUT = 5000;
    private Context context;

    public UsbPrManger(Context context) {
        this.context = context;
    }

    public void print(byte[] data) {
        UsbConnection usbConnection = UsbPrintersConnections.selectFirstConnected(context);
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // Without a printer or the USB service nothing is sent and no error is raised.
        if (usbConnection == null || usbManager == null) return;
        UsbDevice device = usbConnection.getDevice();

        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    UsbDeviceConnection connection = usbManager.openDevice(device);
                    // A device that cannot be opened ends the call without sending.
                    if (connection == null) return;
                    // True forces the claim by detaching a kernel driver that holds the interface;
                    // if the claim still fails, the connection is closed with nothing sent.
                    if (connection.claimInterface(usbInterface, true)) {
                        for (int off = 0; off < data.length; off += CHUNK) {
                            byte[] chunk = Arrays.copyOfRange(data, off, Math.min(data.length, off + CHUNK));
                            // A negative result means this piece failed, and the remaining pieces
                            // are dropped.
                            if (connection.bulkTransfer(endpoint, chunk, chunk.length, TIMEOUT) < 0) break;
                        }
                        connection.releaseInterface(usbInterface);
                    }
                    connection.close();
                    return;
                }
            }
        }
    }
}
