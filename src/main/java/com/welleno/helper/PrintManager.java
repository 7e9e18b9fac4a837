/*
 * Sends either an order receipt or a summary report to a USB or Bluetooth receipt printer, chosen
 * by the "print_type" default shared preference. printReceipt and printReport store the data and
 * the template kind in fields, then call decidePrintType. For Bluetooth it prints at once if
 * Printooth has a paired printer. For USB it asks permission for the first connected printer, and
 * usbReceiver prints when permission is granted. In both paths doPrint builds a ReceiptTemplate or
 * ReportTemplate from the stored fields. On USB those fields are read only when the answer
 * arrives, so a later print call made before then changes what gets printed.
 */
package com.welleno.helper;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.dantsu.escposprinter.EscPosPrinter;
import com.dantsu.escposprinter.connection.usb.UsbConnection;
import com.dantsu.escposprinter.connection.usb.UsbPrintersConnections;
import com.mazenrashed.printooth.Printooth;
import com.welleno.R;
import com.welleno.model.OrderItem;
import com.welleno.model.ReportItem;

public class PrintManager {
    /**
     * Selects which template doPrint builds. It is empty until printReceipt or printReport sets
     * it, and any value other than the two constants makes doPrint do nothing.
     */
    private String templateType = "";
    private Context _context;
    private EscPosPrinter _printer;
    private ReportItem _reportItem;
    private static final String TEMPLATE_TYPE_RECEIPT = "receipt";
    private static final String TEMPLATE_TYPE_REPORT = "report";

    /**
     * The same action string tags the PendingIntent and the IntentFilter in printUsb, so the
     * system's permission answer is routed back to usbReceiver.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

    /*USB Printer*/
    private Boolean usbPrinted = false;
    /**
     * Prints only when the answer grants permission and both the UsbManager and the device extra
     * are present. A denied request ends here without printing or showing a message.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                // Registered for one answer by printUsb, so it lets go once the answer is here.
                _context.unregisterReceiver(this);
                synchronized (this) {

                    UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if(usbManager != null && usbDevice != null){
                            // print only once per permission request
                            if(!usbPrinted){
                                usbPrinted = true;
                                doPrint();
                            }
                        }
                    }
                }
            }
            else{
                Toast.makeText(context, "55555555555", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Order to print, set by printReceipt and read later by doPrint, possibly from the USB
     * permission callback.
     */
    private OrderItem _orderItem;

    public PrintManager(Context context) {
        this._context = context;
    }

    /**
     * Reads the transport from preferences, defaulting to Bluetooth. A stored value that matches
     * neither constant prints nothing.
     */
    private void decidePrintType(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_context);
        String printType = prefs.getString("print_type", PrintType.BLUETOOTH);

        switch (printType){
            case PrintType.USB:
                printUsb();
                break;
            case PrintType.BLUETOOTH:
                if(Printooth.INSTANCE.hasPairedPrinter()){
                    doPrint();
                }else{
                    Toast.makeText(_context, _context.getString(R.string.no_bluetooth_printer_warning), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * The preference is read again here because on USB this runs later, inside the receiver. The
     * template uses the value to choose between its byte buffer and its Printooth list.
     */
    private void doPrint(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_context);
        String printType = prefs.getString("print_type", PrintType.BLUETOOTH); //ket noi usb / bluetooth

        switch (templateType){
            case TEMPLATE_TYPE_RECEIPT:
                ReceiptTemplate receiptTemplate = new ReceiptTemplate();
                receiptTemplate.init(_context);
                receiptTemplate.setPrintType(printType);
                receiptTemplate.setReceiptData(_orderItem);
                receiptTemplate.print();
                break;
            case TEMPLATE_TYPE_REPORT:
                ReportTemplate reportTemplate = new ReportTemplate();
                reportTemplate.init(_context);
                reportTemplate.setPrintType(printType);
                reportTemplate.settReportData(_reportItem);
                reportTemplate.print();
                break;
        }
    }

    //prepare print report
    public void printReport(final ReportItem reportItem)
    {

        // Rejects a missing report before any state changes, so the previous template kind and
        // data stay as they were.
        if(reportItem==null) {
            Toast.makeText(_context, _context.getString(R.string.no_data_to_print), Toast.LENGTH_SHORT).show();
            return;
        }

        // Both fields must be set before decidePrintType, because the USB path prints later from
        // these fields rather than from the argument.
        templateType = TEMPLATE_TYPE_REPORT;
        _reportItem = reportItem;

        decidePrintType();
    }

    //prepare print receipt
    public void printReceipt(final OrderItem orderItem)
    {
        if(orderItem==null) {
            Toast.makeText(_context, _context.getString(R.string.no_data_to_print), Toast.LENGTH_SHORT).show();
            return;
        }

        templateType = TEMPLATE_TYPE_RECEIPT;
        _orderItem = orderItem;

        decidePrintType();
    }

    /**
     * Starts an asynchronous USB print: the real print happens in usbReceiver after the user
     * answers the permission request.
     */
    private void printUsb(){
        // Reset so that the next granted answer prints exactly once.
        usbPrinted = false;

        // Only the first connected USB printer found is used. With none connected, a warning is
        // shown instead.
        UsbConnection usbConnection = UsbPrintersConnections.selectFirstConnected(_context);
        UsbManager usbManager = (UsbManager) _context.getSystemService(Context.USB_SERVICE);

        if (usbConnection != null && usbManager != null) {
            PendingIntent permissionIntent = PendingIntent.getBroadcast(_context, 0,
                    new Intent(ACTION_USB_PERMISSION), 0);
            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            // The receiver is registered before permission is requested so the answer cannot
            // arrive with no listener; usbReceiver unregisters itself on that answer.
            _context.registerReceiver(usbReceiver, filter);
            usbManager.requestPermission(usbConnection.getDevice(), permissionIntent);
        }
        else{
            Toast.makeText(_context, _context.getString(R.string.no_usb_printer_warning), Toast.LENGTH_SHORT).show();
        }
    }
}
