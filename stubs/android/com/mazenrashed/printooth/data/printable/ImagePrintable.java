/*
 * Encodes a bitmap as ESC a plus alignment, a GS v 0 header (bytes per row and height, low byte
 * first), one bit per pixel, leftmost highest, set where opaque and luminance is under 128, then
 * line feeds.
 */
package com.mazenrashed.printooth.data.printable;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the Printooth Bluetooth printer library: an image printed as ESC a (alignment),
 * an ESC/POS raster (GS v 0) with dark pixels as dots, then line feeds.
 */
public class ImagePrintable implements Printable {
    private final Bitmap bitmap;
    private final byte alignment;
    private final int newLinesAfter;

    private ImagePrintable(Bitmap bitmap, byte alignment, int newLinesAfter) {
        this.bitmap = bitmap;
        this.alignment = alignment;
        this.newLinesAfter = newLinesAfter;
    }

    @Override
    public byte[] getBytes() {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int rowBytes = (width + 7) / 8;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x1B);
        out.write('a');
        out.write(alignment);
        out.write(new byte[]{0x1D, 'v', '0', 0, (byte) rowBytes, (byte) (rowBytes >> 8), (byte) height, (byte) (height >> 8)}, 0, 8);
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int y = 0; y < height; y++) {
            for (int b = 0; b < rowBytes; b++) {
                int value = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int x = b * 8 + bit;
                    if (x < width && isDark(pixels[y * width + x])) value |= 0x80 >> bit;
                }
                out.write(value);
            }
        }
        for (int i = 0; i < newLinesAfter; i++) out.write('\n');
        return out.toByteArray();
    }

    private static boolean isDark(int color) {
        int luminance = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
        return Color.alpha(color) > 127 && luminance < 128;
    }

    public static class Builder {
        private final Bitmap bitmap;
        private byte alignment = 0;
        private int newLinesAfter = 0;

        public Builder(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public Builder setAlignment(byte alignment) {
            this.alignment = alignment;
            return this;
        }

        public Builder setNewLinesAfter(int newLinesAfter) {
            this.newLinesAfter = newLinesAfter;
            return this;
        }

        public ImagePrintable build() {
            return new ImagePrintable(bitmap, alignment, newLinesAfter);
        }
    }
}
