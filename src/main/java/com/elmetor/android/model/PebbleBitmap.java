package com.elmetor.android.model;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A 1-bit image in the watch's bitmap format: a little-endian header of six 16-bit fields (bytes
 * per row, info flags, origin x, origin y, width, height), then the rows top to bottom. Each row
 * is padded to a multiple of 4 bytes; the leftmost pixel is the lowest bit of the first byte, and
 * a set bit is white.
 */
public class PebbleBitmap {

    /** Bitmap format version 1, kept in the top 4 bits of the info flags. */
    private static final short INFO_FLAGS = 0x1000;

    private final int mWidth;
    private final int mHeight;
    private final int mRowSizeBytes;
    private final byte[] mPixels;

    private PebbleBitmap(int width, int height, int rowSizeBytes, byte[] pixels) {
        mWidth = width;
        mHeight = height;
        mRowSizeBytes = rowSizeBytes;
        mPixels = pixels;
    }

    /**
     * Each pixel is taken as drawn over a white background and becomes white when its brightness
     * is at least half, black otherwise.
     */
    public static PebbleBitmap fromAndroidBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // 32 pixels per 4-byte word: a 30-pixel-wide image has 4 bytes per row, a 33-pixel one 8.
        int rowSizeBytes = ((width + 31) / 32) * 4;
        byte[] pixels = new byte[rowSizeBytes * height];

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int argb = bitmap.getPixel(x, y);
                int alpha = Color.alpha(argb);
                int luminance = (299 * Color.red(argb) + 587 * Color.green(argb) + 114 * Color.blue(argb)) / 1000;
                int overWhite = (luminance * alpha + 255 * (255 - alpha)) / 255;
                if (overWhite >= 128) {
                    pixels[y * rowSizeBytes + x / 8] |= (byte) (1 << (x % 8));
                }
            }
        }
        return new PebbleBitmap(width, height, rowSizeBytes, pixels);
    }

    /** The header and pixel rows, positioned at the start. */
    public ByteBuffer toByteBuffer() {
        ByteBuffer b = ByteBuffer.allocate(12 + mPixels.length);
        b.order(ByteOrder.LITTLE_ENDIAN);
        b.putShort((short) mRowSizeBytes);
        b.putShort(INFO_FLAGS);
        b.putShort((short) 0);
        b.putShort((short) 0);
        b.putShort((short) mWidth);
        b.putShort((short) mHeight);
        b.put(mPixels);
        b.flip();
        return b;
    }
}
