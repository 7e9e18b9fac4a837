/*
 * Base class for printed templates: a subclass calls init and setPrintType, appends content
 * through the print* helpers, then calls doPrint. Each text item is drawn into a 375-pixel-wide
 * bitmap with StaticLayout and turned into printer bytes by Utils.decodeBitmap. In USB mode the
 * bytes are appended to the _usbTemplate array; in Bluetooth mode they become RawPrintable entries
 * in _printables. buildHeader and buildFooter take the logo, company, address, phone, bank name
 * and QR image from the Viewer singleton. doPrint hands the collected output to UsbPrManger or to
 * Printooth's printer.
 */
package com.welleno.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Base64;

import com.mazenrashed.printooth.Printooth;
import com.mazenrashed.printooth.data.printable.ImagePrintable;
import com.mazenrashed.printooth.data.printable.Printable;
import com.mazenrashed.printooth.data.printable.RawPrintable;
import com.mazenrashed.printooth.data.printer.DefaultPrinter;
import com.welleno.R;
import com.welleno.data.Viewer;

import java.util.ArrayList;

public class PrintTemplate {
    protected Context _context;
    /**
     * Filled only in Bluetooth mode; created by init, so appending before init throws.
     */
    protected ArrayList<Printable> _printables;
    protected String _printType = PrintType.BLUETOOTH;
    /**
     * Whole USB job as one byte array; each append copies it into a new, longer array through
     * byteMerger.
     */
    protected byte[] _usbTemplate = new byte[]{};

    /**
     * Must run before any print* call. It also clears both buffers, so a reused template starts
     * empty.
     */
    public void init(Context context){
        _context = context;
        _printables = new ArrayList<>();
        _usbTemplate = new byte[]{};
    }

    /**
     * Each helper checks _printType at the moment it appends, so set it before building; content
     * added before a change stays in the other buffer.
     */
    public void setPrintType(String printType){
        _printType = printType;
    }

    /**
     * Sends whatever was collected for the current transport; the other buffer is ignored.
     */
    protected void doPrint(){
        if(_printType.equals(PrintType.USB)){ //usb
            UsbPrManger usbPrManger = new UsbPrManger(_context);
            usbPrManger.print(_usbTemplate);
        }else{ //bluetooth
            Printooth.INSTANCE.printer().print(_printables);
        }
    }

    /**
     * Returns silently when init was not called. Each part is printed only when its Viewer value
     * is non-empty, and the header always ends with a separator line.
     */
    protected void buildHeader(){
        if(_context==null)
            return ;

        Bitmap logo = null;
        String address = Viewer.getInstance().getReceiptAddress();
        String tel = Viewer.getInstance().getReceiptPhone();
        String sitename = Viewer.getInstance().getReceiptCompany();
        // The logo is stored as Base64 text. If the decoded bytes are not an image,
        // decodeByteArray returns null and no logo is printed.
        if(!Viewer.getInstance().getReceiptLogo().isEmpty()){
            byte[] decodedString = Base64.decode(Viewer.getInstance().getReceiptLogo(), Base64.DEFAULT);
            logo = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        }

        if(logo!=null){
            int targetWidth = 370;
            // Keeps the aspect ratio at a width of 370: a 740x200 logo has ratio 3.7, so its
            // height becomes round(370 / 3.7) = 100.
            int targetHeightInPx = Math.round(targetWidth/( (float) logo.getWidth() / (float) logo.getHeight()));
            logo = Bitmap.createScaledBitmap(logo, targetWidth, targetHeightInPx, true);

            printLogo(logo);
        }

        if(!sitename.isEmpty()){
            printSiteName(sitename);
        }

        if(!address.isEmpty()){
            String txtaddress = _context.getString(R.string.receipt_address)+": "+address;
            printHeader(txtaddress);
        }

        if(!tel.isEmpty()) {
            String txttel = _context.getString(R.string.receipt_tel) +": " +tel;
            printHeader(txttel);
        }

        //draw line
        printLine();
    }

    /**
     * Prints the thanks line, then either the bank name and QR code or trailing blank space.
     * Either way it closes the job before doPrint.
     */
    protected void buildFooter(){
        if(_context==null)
            return ;

        //cam on
        printNormalTextCenter("------------------"+_context.getString(R.string.receipt_thanks)+"------------------");

        Bitmap qrImage = null;
        if(!Viewer.getInstance().getReceiptQrcode().isEmpty()){
            byte[] decodedString = Base64.decode(Viewer.getInstance().getReceiptQrcode(), Base64.DEFAULT);
            qrImage = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        }

        // The QR path ends the job itself through printQrCode. Otherwise USB gets six newlines and
        // the feed bytes, and Bluetooth gets a blank text bitmap.
        if(qrImage!=null){
            //bankname
            if(!Viewer.getInstance().getReceiptBankName().isEmpty()){
                printNormalTextCenter(Viewer.getInstance().getReceiptBankName());
            }

            int targetWidth = 200;
            // Same ratio scaling at width 200: a 400x400 QR image becomes 200x200.
            int targetHeightInPx = Math.round(targetWidth/( (float) qrImage.getWidth() / (float) qrImage.getHeight()));
            qrImage = Bitmap.createScaledBitmap(qrImage, targetWidth, targetHeightInPx, true);
            printQrCode(qrImage);
        }else{
            if(_printType.equals(PrintType.USB)){ //usb
                _usbTemplate = PrintTemplate.byteMerger(_usbTemplate, "\n\n\n\n\n\n".getBytes());
                _usbTemplate = PrintTemplate.byteMerger(_usbTemplate, FEED_PAPER_AND_CUT);
            }else{ //bluetooth
                // The blank bitmap holds one line when no logo is configured and two lines when
                // one is.
                if(Viewer.getInstance().getReceiptLogo().isEmpty()) {
                    Bitmap bitmap = drawMultilineTextToBitmap("\n");
                    byte[] payload = Utils.decodeBitmap(bitmap);
                    _printables.add(new RawPrintable.Builder(payload).build());
                }else{
                    Bitmap bitmap = drawMultilineTextToBitmap("\n\n");
                    byte[] payload = Utils.decodeBitmap(bitmap);
                    _printables.add(new RawPrintable.Builder(payload).build());
                }
            }
        }
    }

    /**
     * Draws one line of text into a 370x20 bitmap with its baseline on the bottom edge. It always
     * adds the result to _printables, whatever _printType is. Centering uses integer division:
     * text bounds 170 wide give x = (370 - 170) / 2 = 100.
     */
    private void printBitmap(String content, float fontsize, Boolean isbold, Boolean iscenter){
        int width = 370;
        int height = 20;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPaint(paint);

        paint.setColor(Color.BLACK);
        paint.setTextSize(fontsize);
        if(isbold) {
            paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        }

        Rect bounds = new Rect();
        paint.getTextBounds(content, 0, content.length(), bounds);
        float x = (iscenter) ? (bitmap.getWidth() -  bounds.width())/2 : 0;
        canvas.drawText(content, x, canvas.getHeight(), paint);

        _printables.add(new ImagePrintable.Builder(bitmap).setAlignment(DefaultPrinter.Companion.getALIGNMENT_CENTER()).setNewLinesAfter(1).build());
    }

    /**
     * Sent before the logo in both modes.
     */
    byte[] INIT = new byte[] { 0x1B, 0x40 };
    byte[] ALLINEA_CT = new byte[] {};

    byte[] FEED_PAPER_AND_CUT = new byte[] {};

    /**
     * In USB mode this appends INIT, the image and two newlines. In Bluetooth mode it adds INIT,
     * an empty text bitmap, the image and a newline as separate printables.
     */
    protected void printLogo(Bitmap logo){
        byte[] d = Utils.decodeBitmap(logo);

        if(_printType.equals(PrintType.USB)){ //usb
            _usbTemplate = byteMerger(byteMerger(byteMerger(_usbTemplate, INIT), d), "\n\n".getBytes());
        }else{ //bluetooth
            _printables.add(new RawPrintable.Builder(INIT).build());
            Bitmap bitmap = drawMultilineTextToBitmap("");
            byte[] payload = Utils.decodeBitmap(bitmap);
            _printables.add(new RawPrintable.Builder(payload).build());
            _printables.add(new RawPrintable.Builder(d).build());
            _printables.add(new RawPrintable.Builder("\n".getBytes()).build());
        }
    }

    /**
     * Both branches end with blank space and FEED_PAPER_AND_CUT, so this must be the last content
     * added before doPrint.
     */
    protected void printQrCode(Bitmap qrcode){
        byte[] d = Utils.decodeBitmap(qrcode);

        if(_printType.equals(PrintType.USB)){ //usb
            _usbTemplate = byteMerger(_usbTemplate, "\n\n".getBytes());
            _usbTemplate = byteMerger(_usbTemplate, ALLINEA_CT);
            _usbTemplate = byteMerger(_usbTemplate, d);
            _usbTemplate = byteMerger(_usbTemplate, "\n\n\n\n\n\n".getBytes());
            _usbTemplate = byteMerger(_usbTemplate, FEED_PAPER_AND_CUT);
        }else{ //bluetooth
            _printables.add(new RawPrintable.Builder("\n".getBytes()).build());
            _printables.add(new RawPrintable.Builder(ALLINEA_CT).build());
            _printables.add(new RawPrintable.Builder(d).build());

            Bitmap bitmap = drawMultilineTextToBitmap("\n\n\n");
            byte[] payload = Utils.decodeBitmap(bitmap);
            _printables.add(new RawPrintable.Builder(payload).build());

            _printables.add(new RawPrintable.Builder(FEED_PAPER_AND_CUT).build());
        }
    }

    /**
     * Bold and centered, wrapped to the 375-pixel width when longer than one line.
     */
    protected void printSiteName(String sitename){
        Bitmap bitmap = drawMultilineTextToBitmap(sitename, true, Layout.Alignment.ALIGN_CENTER);
        byte[] payload = Utils.decodeBitmap(bitmap);
        if(_printType.equals(PrintType.USB)){ //usb
            _usbTemplate = byteMerger(_usbTemplate, payload);
        }else{ //bluetooth
            _printables.add(new RawPrintable.Builder(payload).build());
        }
    }

    protected void printHeader(String text){
        Bitmap bitmap = drawMultilineTextToBitmap(text, false, Layout.Alignment.ALIGN_CENTER);
        byte[] payload = Utils.decodeBitmap(bitmap);
        if(_printType.equals(PrintType.USB)){ //usb
            _usbTemplate = byteMerger(_usbTemplate, payload);
        }else{ //bluetooth
            _printables.add(new RawPrintable.Builder(payload).build());
        }
    }

    protected void printLine(){
        Bitmap bitmap = drawMultilineTextToBitmap("--------------------------------------------------------", false, Layout.Alignment.ALIGN_CENTER);
        byte[] payload = Utils.decodeBitmap(bitmap);
        if(_printType.equals(PrintType.USB)){ //usb
            _usbTemplate = byteMerger(_usbTemplate, payload);
        }else{ //bluetooth
            _printables.add(new RawPrintable.Builder(payload).build());
        }
    }

    /**
     * Left-aligned, regular weight; long text wraps onto more lines in the same bitmap.
     */
    protected void printNormalText(String text){
        Bitmap bitmap = drawMultilineTextToBitmap(text);
        byte[] payload = Utils.decodeBitmap(bitmap);


        if(_printType.equals(PrintType.USB)){ //usb
            _usbTemplate = byteMerger(_usbTemplate, payload);
        }else{ //bluetooth
            _printables.add(new RawPrintable.Builder(payload).build());
        }

    }

    protected void printNormalTextCenter(String text){
        Bitmap bitmap = drawMultilineTextToBitmap(text, false, Layout.Alignment.ALIGN_CENTER);
        byte[] payload = Utils.decodeBitmap(bitmap);

        if(_printType.equals(PrintType.USB)){ //usb
            _usbTemplate = byteMerger(_usbTemplate, payload);
        }else{ //bluetooth
            _printables.add(new RawPrintable.Builder(payload).build());
        }
    }

    /**
     * ALIGN_OPPOSITE right-aligns left-to-right text, so totals line up on the right edge.
     */
    protected void printBoldText(String text){
        Bitmap bitmap = drawMultilineTextToBitmap(text, true, Layout.Alignment.ALIGN_OPPOSITE);
        byte[] payload = Utils.decodeBitmap(bitmap);

        if(_printType.equals(PrintType.USB)){ //usb
            _usbTemplate = byteMerger(_usbTemplate, payload);
        }else{ //bluetooth
            _printables.add(new RawPrintable.Builder(payload).build());
        }
    }

    protected void printBoldTextCenter(String text){
        Bitmap bitmap = drawMultilineTextToBitmap(text, true, Layout.Alignment.ALIGN_CENTER);
        byte[] payload = Utils.decodeBitmap(bitmap);

        if(_printType.equals(PrintType.USB)){ //usb
            _usbTemplate = byteMerger(_usbTemplate, payload);
        }else{ //bluetooth
            _printables.add(new RawPrintable.Builder(payload).build());
        }
    }

    public Bitmap drawMultilineTextToBitmap(String text) {
        return drawMultilineTextToBitmap(text, false, Layout.Alignment.ALIGN_NORMAL);
    }

    public Bitmap drawMultilineTextToBitmap(String text, Boolean isbold) {
        return drawMultilineTextToBitmap(text, isbold, Layout.Alignment.ALIGN_NORMAL);
    }

    /**
     * The bitmap is 375 pixels wide and as tall as the StaticLayout needs at a 24-pixel text size,
     * so the number of wrapped lines sets the printed height.
     */
    public Bitmap drawMultilineTextToBitmap(String text, Boolean isbold, Layout.Alignment textalign) {
        Integer bitmapWidth = 375;
        _context.getResources();
        // Prepare the paint
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(24 * 1);
        paint.setLinearText(true);
        if(isbold) {
            paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        }

        // Line spacing multiplier 1 with no extra spacing and no font padding, so line height
        // comes from the font metrics alone.
        StaticLayout staticLayout = new StaticLayout(text, paint, bitmapWidth, textalign, 1f, 0.0f,
                false);

        Bitmap  bitmap = Bitmap.createBitmap(bitmapWidth, staticLayout.getHeight(), Bitmap.Config.ARGB_8888);

        Bitmap.Config bitmapConfig =  bitmap.getConfig();
        // set default bitmap config if none
        if(bitmapConfig == null) {
            bitmapConfig = Bitmap.Config.ARGB_8888;
        }
        // draw on a mutable copy
        bitmap = bitmap.copy(bitmapConfig, true);

        Canvas canvas = new Canvas(bitmap);
        // A new ARGB bitmap starts transparent, so it is filled white before the black text is
        // drawn.
        canvas.drawColor(Color.WHITE);

        // Draw the text
        int textWidth = canvas.getWidth();
        int textHeight = staticLayout.getHeight();

        int xPos = (bitmap.getWidth() -  textWidth) /2;
        // The bitmap height equals the layout height, so yPos is 0 and the layout is drawn from
        // the top.
        float yPos = (bitmap.getHeight() - textHeight) / 2;
        canvas.save();
        canvas.translate(0, yPos);
        staticLayout.draw(canvas);
        canvas.restore();

        return bitmap;
    }

    /**
     * Returns a new array holding bt1 followed by bt2, leaving both inputs unchanged: {1,2} and
     * {3} give {1,2,3}.
     */
    public static byte[] byteMerger(byte[] bt1, byte[] bt2){
        byte[] bt3 = new byte[bt1.length+bt2.length];
        System.arraycopy(bt1, 0, bt3, 0, bt1.length);
        System.arraycopy(bt2, 0, bt3, bt1.length, bt2.length);
        return bt3;
    }

    /**
     * Right-justifies text within length characters, and text that is already longer is returned
     * unchanged. length must be positive to form a valid format width; for example,
     * padLeft("3.00", 12) gives eight spaces then "3.00".
     */
    public String padLeft(String text, int length) {
        return String.format("%" +length+ "s", text);
    }

    /**
     * Left-justifies text, padding with trailing spaces up to length.
     */
    public String padRight(String text, int length) {
        return String.format("%-" +length+ "s", text);
    }

    /**
     * Worked example: "abc" with size 9 gives pad 3 and len 6, which yields "   abc" plus three
     * spaces. Text longer than size makes pad negative, so no padding is added.
     */
    public String padCenter(String text, int size) {
        int pad = (size - text.length())/2;
        int len = text.length() + pad;

        return String.format("%"+len+"s", text) + addSpace(pad);
    }

    /**
     * A size of zero or less returns an empty string.
     */
    private String addSpace(int size) {
        String text ="";
        for(int i=0;i<size;i++)
        {
            text+=" ";
        }

        return text;
    }
}
