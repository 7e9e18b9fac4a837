/*
 * Packs a bitmap into a byte array for a receipt printer: a header giving the row width in bytes
 * and the row count, then each row thresholded to black or blank and padded to whole bytes.
 */
package com.welleno.helper;

import android.graphics.Bitmap;
import android.graphics.Color;

public class Utils {

    /**
     * ESC/POS raster image (GS v 0): an 8-byte header, then one bit per pixel, 1 for a dark pixel.
     */
    public static byte[] decodeBitmap(Bitmap bmp) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        // Rounds up, so a 10-pixel row takes 2 bytes and its last 6 bits stay 0 and print blank.
        int rowBytes = (width + 7) / 8;
        byte[] data = new byte[8 + rowBytes * height];
        data[0] = 0x1D;
        data[1] = 0x76;
        data[2] = 0x30;
        data[3] = 0x00;
        // Width and height are written low byte first, so a height of 300 becomes 0x2C then 0x01.
        data[4] = (byte) (rowBytes & 0xFF);
        data[5] = (byte) ((rowBytes >> 8) & 0xFF);
        data[6] = (byte) (height & 0xFF);
        data[7] = (byte) ((height >> 8) & 0xFF);

        int[] pixels = new int[width * height];
        bmp.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = pixels[y * width + x];
                // An integer luma with weights 299, 587 and 114: pure red (255, 0, 0) gives 76,
                // dark enough to print.
                int luminance = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000;
                // Mostly transparent pixels stay blank whatever their colour.
                if (Color.alpha(p) >= 128 && luminance < 128) {
                    // The leftmost pixel of each byte uses the top bit: x = 9 sets 0x40 in the
                    // row's second byte.
                    data[8 + y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return data;
    }
}
