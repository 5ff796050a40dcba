/*
 * Encodes a signature bitmap as compact text and decodes it back. Encoding scales the image,
 * writes it as an uncompressed 24-bit BMP with a palette block chosen by level, gzips it and
 * Base64-encodes the result. It retries with other palettes and smaller sizes until the text fits
 * the length limit. Decoding reverses the Base64 and gzip steps and hands the BMP bytes to
 * BitmapFactory.
 */
package com.bralavan.consumersdk.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.Nullable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class CCConsumerSignatureUtils {

    /**
     * Target upper bound, in Base64 characters, for an encoded signature.
     */
    private static final int MAX_COMPRESSION_LENGTH = 4500;
    /**
     * Number of image sizes tried, from 400x200 down in steps of 50x25 to 150x75.
     */
    private static final int MAX_RESOLUTION_LEVELS = 6;
    /**
     * Palette variants tried at each size before shrinking.
     */
    private static final int MAX_TABLE_LEVELS = 3;

    private CCConsumerSignatureUtils() {}

    @Nullable
    public static String convertBitmapToString(@Nullable final Bitmap inBitmap) {

        if (inBitmap == null) {
            return null;
        }

        int currentResolution = 1;
        String compressed = null;
        int width = 400;
        int height = 200;

        try {
            // Try to keep quality, but we need to save it
            // on a good size, compressed.
            // Resolution = width*height. Table Levels = Number of colors.
            int currentTableLevel = 1;
            for (;;) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();

                Bitmap bitmap = Bitmap.createScaledBitmap(inBitmap, width, height,
                        false);
                GZIPOutputStream gzipOutputStream = new GZIPOutputStream(stream);
                gzipOutputStream.write(CCConsumerSignatureUtils.createFormattedBitmap(bitmap,
                        currentTableLevel));
                gzipOutputStream.close();

                byte[] data = stream.toByteArray();
                compressed = Base64.encodeToString(data, Base64.DEFAULT);

                // The level is incremented on every pass. Once all three levels at one size are
                // over the limit, the level resets and the size shrinks by 50x25. After the sixth
                // size (150x75) fails, the over-limit string is returned anyway, so at most 18
                // encodings run and the result can exceed 4500.
                if (++currentTableLevel > MAX_TABLE_LEVELS &&
                        (compressed != null && compressed.length() > MAX_COMPRESSION_LENGTH)) {
                    currentTableLevel = 1;
                    width -= 50;
                    height -= 25;
                    currentResolution++;

                    // Only the resolution limit can end the loop here, because this branch is
                    // reached only when the string is over the limit.
                    if (compressed.length() <= MAX_COMPRESSION_LENGTH ||
                            currentResolution > MAX_RESOLUTION_LEVELS) {
                        return compressed;
                    }
                } else if (compressed.length() <= MAX_COMPRESSION_LENGTH) {
                    return compressed;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Nullable
    public static Bitmap convertStringToBitmap(@Nullable final String image) {

        if (TextUtils.isEmpty(image)) {
            return null;
        }

        try {
            byte[] imageAsBytes = Base64.decode(image.getBytes(), Base64.DEFAULT);
            ByteArrayOutputStream outStr = new ByteArrayOutputStream();
            ByteArrayInputStream bis = new ByteArrayInputStream(imageAsBytes);
            GZIPInputStream gunzip = new GZIPInputStream(bis);

            int bytesRead;
            byte[] buffer = new byte[256];
            while ((bytesRead = gunzip.read(buffer)) >= 0) {
                outStr.write(buffer, 0, bytesRead);
            }

            gunzip.close();
            // BitmapFactory returns null when the unzipped bytes are not a decodable image.
            return BitmapFactory.decodeByteArray(outStr.toByteArray(), 0, outStr.toByteArray().length);

        } catch (IOException e) {
            e.printStackTrace();

        }
        return null;
    }

    // *-------------- Private BMP helpers --------------*

    /**
     * Converts the image to a 24-bit bmp image, and returns it as a byte[].
     *
     * @return byte[]
     */
    private static byte[] createFormattedBitmap(Bitmap bitmap, int tableLevel) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        byte[] gray = CCConsumerSignatureUtils.getGrayscaleTable(tableLevel);
        int pad = 0;
        byte[] zpad = null;

        // Padding must be done like this.
        if ((w * 3) % 4 > 0) {
            // BMP rows must fill a multiple of four bytes. At width 350 a row is 1050 bytes, so
            // two pad bytes, set here to 0xFF, bring it to 1052.
            pad = 1;
            zpad = new byte[4 - (w * 3) % 4];
            for (int p = 0; p < zpad.length; p++) {
                zpad[p] = (byte) 255; // 0xFF
            }
        }

        int[] rvb = new int[w * h];

        int size = (w * 3) + (pad > 0 ? zpad.length : 0);
        size *= h;
        // The total file size is the padded rows times the height, plus the 54-byte headers and
        // the palette; 400x200 with the 1024-byte ramp gives 240000+54+1024=241078.
        size += 54 + gray.length;

        bitmap.getPixels(rvb, 0, w, 0, 0, w, h);

        // Pixels * 3 (r, g, b) + headers + color table.
        ByteBuffer bos = ByteBuffer.allocate(size);
        // A 14-byte file header (signature, size, two reserved shorts, pixel data offset) followed
        // by the 40-byte info header.
        bos.put((byte) 'B');
        bos.put((byte) 'M');
        bos.put(writeInt(size));
        bos.put(writeShort((short) 0));
        bos.put(writeShort((short) 0));
        bos.put(writeInt(54 + gray.length));
        bos.put(writeInt(40));
        bos.put(writeInt(w + (pad > 0 ? (zpad.length == 3 ? 1 : 0) : 0)));
        bos.put(writeInt(h));
        bos.put(writeShort((short) 1));
        bos.put(writeShort((short) 24));
        bos.put(writeInt(0));
        bos.put(writeInt(size - 54 - gray.length));
        // 2835 pixels per metre, about 72 DPI, on both axes.
        bos.put(writeInt(2835));
        bos.put(writeInt(2835));
        // Palette entry count, at four bytes per entry. The header still declares 24 bits per
        // pixel, so the level changes only the palette bytes, never the pixel data.
        bos.put(writeInt(gray.length / 4));
        bos.put(writeInt(0));
        bos.put(gray);

        // Write the pixels (in revers) with the padding.
        int pixel = (h - 1) * w;
        int pixelt = h * w;
        // BMP stores rows bottom-up, so writing starts at the last row and moves up one row per
        // pass. Each pixel is written as blue, green, red, and alpha is dropped.
        while (h > 0) {
            for (int p = pixel; p < pixelt; p++) {
                bos.put((byte) (rvb[p] & 0xFF));
                bos.put((byte) ((rvb[p] & 0xFF00) >> 8));
                bos.put((byte) ((rvb[p] & 0xFF0000) >> 16));
            }
            if (pad > 0) {
                bos.put(zpad); // Add padding.
            }
            pixelt = pixel;
            pixel -= w;
            h--;
        }
        return bos.array();
    }

    /**
     * Writes a 4 byte integer, LITTLE ENDIAN.
     *
     * @return byte[4]
     */
    private static byte[] writeInt(int value) {
        byte[] ret = new byte[4];
        ret[0] = (byte) (value & 0x000000FF);
        ret[1] = (byte) ((value & 0x0000FF00) >> 8);
        ret[2] = (byte) ((value & 0x00FF0000) >> 16);
        ret[3] = (byte) ((value & 0xFF000000) >> 24);
        return ret;
    }

    /**
     * Writes a 2 byte short, LITTLE ENDIAN.
     *
     * @return byte[2]
     */
    private static byte[] writeShort(short value) {
        byte[] ret = new byte[2];
        ret[0] = (byte) (value & 0x000000FF);
        ret[1] = (byte) ((value & 0x0000FF00) >> 8);
        return ret;
    }

    /**
     * Calculate colors, from the most colors to the least.
     *
     * @return byte[]
     */
    private static byte[] getGrayscaleTable(int level) {
        // Any level other than 2 or 3, including 1, gets the ramp.
        int[] gray;
        switch (level) {
            case 3: // 2 Colors (Black/white).
                gray = new int[]{
                        0xFFFFFFFF, 0x00000000 // white, black
                };
                break;
            case 2: // 256 entries, all black.
                gray = new int[256];
                for (int i = 1; i < gray.length - 1; i++) {
                    gray[i] = (0 + 0x00 + 0x00 + 0x00);
                }
                gray[gray.length - 1] = 0x00;
                break;
            default: // 256-level gray ramp.
                gray = new int[256];
                int c = 0x00;
                for (int i = 0; i < gray.length; i++) {
                    gray[i] = c;
                    // Adds one to each of the top three bytes, so entry 5 is 0x05050500.
                    c += 0x01010100;
                }
                break;
        }

        ByteBuffer bb = ByteBuffer.allocate(gray.length * 4);
        // ByteBuffer is big-endian by default, so 0x05050500 becomes the bytes 05 05 05 00, a BMP
        // palette entry of blue, green, red and a reserved zero.
        bb.asIntBuffer().put(gray);
        return bb.array();

    }
}
