/*
 * Checks that the Aztec reader can read back a code made by the Aztec writer, and that it reports
 * no code on an empty image. Each test turns a BitMatrix into an RGB image and then into a
 * BinaryBitmap through toBitmap, so both tests feed the reader the same kind of input.
 */
package com.teltatra.sdk.allin.zxing.aztec;

import static org.junit.Assert.assertEquals;

import com.teltatra.sdk.allin.zxing.BarcodeFormat;
import com.teltatra.sdk.allin.zxing.BinaryBitmap;
import com.teltatra.sdk.allin.zxing.NotFoundException;
import com.teltatra.sdk.allin.zxing.RGBLuminanceSource;
import com.teltatra.sdk.allin.zxing.Result;
import com.teltatra.sdk.allin.zxing.common.BitMatrix;
import com.teltatra.sdk.allin.zxing.common.HybridBinarizer;

import org.junit.Test;

public class AztecReaderTest {

    /**
     * Each set module becomes an opaque black pixel and each clear module an opaque white pixel,
     * one pixel per module, in row-major order with index y * width + x.
     */
    private static BinaryBitmap toBitmap(BitMatrix matrix) {
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        return new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
    }

    @Test
    public void decodesAnAztecCodeMadeByTheWriter() throws Exception {
        String text = "allin aztec 2026";
        // The text goes through the writer and back through the reader, so a pass needs encoding
        // and decoding to agree exactly.
        BitMatrix matrix = new AztecWriter().encode(text, BarcodeFormat.AZTEC, 120, 120);

        Result result = new AztecReader().decode(toBitmap(matrix));

        assertEquals(text, result.getText());
        assertEquals(BarcodeFormat.AZTEC, result.getBarcodeFormat());
    }

    @Test(expected = NotFoundException.class)
    public void blankImageHasNoCode() throws Exception {
        // A fresh 120 by 120 matrix has no set bits, so the image is plain white and the reader
        // must throw NotFoundException.
        new AztecReader().decode(toBitmap(new BitMatrix(120, 120)));
    }
}
