/*
 * Lays out one order receipt on top of PrintTemplate: the header, order info lines, one row per
 * order line, bold totals and the footer, then prints. Callers must call init, setPrintType and
 * setReceiptData before print.
 */
package com.welleno.helper;

import android.os.Build;

import com.mazenrashed.printooth.data.printable.RawPrintable;
import com.welleno.R;
import com.welleno.model.OrderDetailItem;
import com.welleno.model.OrderItem;

public class ReceiptTemplate extends PrintTemplate{
    private OrderItem _order;

    public void setReceiptData(OrderItem order){
        _order = order;
    }

    /**
     * Each info line is printed only when its value is non-empty. The order, its cashier and its
     * string fields must be non-null, or the isEmpty calls throw.
     */
    public void print(){
        //header
        buildHeader();

        //info
        if(!_order.getCode().isEmpty()) {
            printNormalText(_context.getString(R.string.receipt_receipt) +": " +_order.getCode());
        }

        if(!_order.getCashier().getName().isEmpty()){
            printNormalText(_context.getString(R.string.receipt_cashier) + ": " + _order.getCashier().getName());
        }

        if(!_order.getDate().isEmpty()) {
            printNormalText(_context.getString(R.string.receipt_date) +": " + _order.getDate());
        }

        if(!_order.getPaymentType().isEmpty()) {
            printNormalText(_context.getString(R.string.receipt_payment_type) +": " + _order.getPaymentType());
        }

        //draw line
        printLine();

        //print list item
        if(_order.getOrderDetail().size()>0) {
            // Each item prints its title as a text bitmap, then one 31-character row of price (14
            // wide), quantity (5 wide) and amount (right-aligned in 12). Example: price "1.50",
            // quantity 2 and amount "3.00" each go in their own column.
            for (OrderDetailItem item : _order.getOrderDetail()) {
                printNormalText(item.getProduct().getTitle());
                //print row
                String line = padRight(MooHelper.getInstance().formatMonney(item.getPrice()), 14) +
                        padRight("" + item.getQuantity(), 5) +
                        padLeft(MooHelper.getInstance().formatMonney(item.getAmount()),12);

                line = line+"\n";

                // The row is sent as plain text bytes rather than a bitmap in both modes, so the
                // printer's own font renders it.
                if(_printType.equals(PrintType.USB)){ //usb
                    _usbTemplate = byteMerger(_usbTemplate, line.getBytes());
                }else{ //bluetooth
                    _printables.add(new RawPrintable.Builder(line.getBytes()).build());
                }
            }
        }

        //draw line
        printLine();

        // The discount line appears only when the discount parses to a value above zero;
        // non-numeric text throws NumberFormatException. The second amount is discount times
        // exchange rate: 2 at a rate of 4000 gives 8000.0 before formatting.
        if(_order.getDiscount()!=null && !_order.getDiscount().isEmpty() && Float.parseFloat(_order.getDiscount())>0){
            Double monney_khmer = Double.valueOf(_order.getDiscount()) * Double.valueOf(_order.getExchangeRate());
            printBoldText(_context.getString(R.string.receipt_discount)+": "+MooHelper.getInstance().formatMonney(_order.getDiscount())+" ("+MooHelper.getInstance().formatMonneyKhmer(monney_khmer.toString())+")");
        }
        printBoldText(_context.getString(R.string.receipt_total)+": "+MooHelper.getInstance().formatMonney(_order.getTotal())+" ("+MooHelper.getInstance().formatMonneyKhmer(_order.getTotalKhmer())+")");

        // "PayLater" or an empty payment type prints the cash totals labeled as the credit amount.
        // Other types print cash and change only when a cash total is present.
        if(_order.getPaymentType().equals("PayLater") || _order.getPaymentType().isEmpty()){
            printBoldText(_context.getString(R.string.credit_amount)+": "+MooHelper.getInstance().formatMonney(_order.getTotalCash())+" ("+MooHelper.getInstance().formatMonneyKhmer(_order.getTotalCashKhmer())+")");
        }else{
            if(!_order.getTotalCash().isEmpty()) {
                printBoldText(_context.getString(R.string.receipt_cash)+": "+MooHelper.getInstance().formatMonney(_order.getTotalCash())+" ("+MooHelper.getInstance().formatMonneyKhmer(_order.getTotalCashKhmer())+")");
                printBoldText(_context.getString(R.string.receipt_change)+": "+MooHelper.getInstance().formatMonney(_order.getChangeAmount())+" ("+MooHelper.getInstance().formatMonneyKhmer(_order.getChangeAmountKhmer())+")");
            }
        }

        //build foot
        buildFooter();
        //print
        doPrint();
    }

    /**
     * The name bytes always go to _printables. In USB mode, only the unformatted text is appended
     * to the byte buffer.
     */
    private void printTotal(String name, String text){
        byte[] padding = byteMerger(new byte[]{}, name.getBytes());
        _printables.add(new RawPrintable.Builder(padding).build());

        //print khmer
        if(_printType.equals(PrintType.USB)){
            String line = padRight("",1) + padLeft(MooHelper.getInstance().formatMonneyKhmer(text),49);
            _usbTemplate = byteMerger(_usbTemplate, new byte[]{});
            _usbTemplate = byteMerger(_usbTemplate, text.getBytes());
        }else{

            String line = padRight("",1) + padLeft(MooHelper.getInstance().formatMonneyKhmer(text),30) + "\n";
            padding = byteMerger(new byte[]{}, line.getBytes());

            _printables.add(new RawPrintable.Builder(padding).build());
        }
    }

    /**
     * Returns 110% of the text length, rounded: a length of 10 gives 11. On API levels below 24 it
     * returns 0.
     */
    private Integer parseOffset(String text){
        Integer offset = 0;

        //prepare offset
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            offset = Math.toIntExact(Math.round(text.length() * 1.1));
        }

        return offset;
    }
}
