package com.teltatra.sdk.allin.plugin.wiki.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a NinePatchDrawable from a raw (not aapt-compiled) .9.png as downloaded: the 1-pixel
 * border holds the markers (black pixels) — top row and left column the stretchable parts, bottom
 * row and right column the content padding. The border is cut off and the markers turned into the
 * nine-patch chunk.
 */
public class NinePatchBitmapFactory {

    /**
     * "No colour" hint for a chunk region: the region is drawn from the bitmap.
     */
    private static final int NO_COLOR = 0x00000001;

    /**
     * @throws IllegalArgumentException when the bitmap has no stretch markers (not a .9.png)
     */
    public static NinePatchDrawable createNinePatchDrawable(Resources res, Bitmap bitmap) {
        if (bitmap == null || bitmap.getWidth() < 3 || bitmap.getHeight() < 3) {
            throw new IllegalArgumentException("bitmap is too small for a nine-patch");
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] top = new int[width - 2];
        int[] left = new int[height - 2];
        int[] bottom = new int[width - 2];
        int[] right = new int[height - 2];
        bitmap.getPixels(top, 0, width - 2, 1, 0, width - 2, 1);
        bitmap.getPixels(bottom, 0, width - 2, 1, height - 1, width - 2, 1);
        bitmap.getPixels(left, 0, 1, 0, 1, 1, height - 2);
        bitmap.getPixels(right, 0, 1, width - 1, 1, 1, height - 2);

        List<int[]> xDivs = markedRanges(top);
        List<int[]> yDivs = markedRanges(left);
        if (xDivs.isEmpty() || yDivs.isEmpty()) {
            throw new IllegalArgumentException("no nine-patch markers in the bitmap border");
        }
        Rect padding = padding(bottom, right);

        Bitmap content = Bitmap.createBitmap(bitmap, 1, 1, width - 2, height - 2);
        byte[] chunk = buildChunk(xDivs, yDivs, padding);
        if (!NinePatch.isNinePatchChunk(chunk)) {
            throw new IllegalArgumentException("invalid nine-patch chunk");
        }
        return new NinePatchDrawable(res, content, chunk, padding, null);
    }

    /**
     * The runs of black pixels as [start, end) pairs.
     */
    private static List<int[]> markedRanges(int[] pixels) {
        List<int[]> ranges = new ArrayList<>();
        int start = -1;
        for (int i = 0; i < pixels.length; i++) {
            boolean marked = pixels[i] == Color.BLACK;
            if (marked && start < 0) {
                start = i;
            } else if (!marked && start >= 0) {
                ranges.add(new int[]{start, i});
                start = -1;
            }
        }
        if (start >= 0) {
            ranges.add(new int[]{start, pixels.length});
        }
        return ranges;
    }

    /**
     * The content area marked on the bottom row and right column; no marker gives no padding.
     */
    private static Rect padding(int[] bottom, int[] right) {
        Rect padding = new Rect();
        List<int[]> x = markedRanges(bottom);
        if (!x.isEmpty()) {
            padding.left = x.get(0)[0];
            padding.right = bottom.length - x.get(x.size() - 1)[1];
        }
        List<int[]> y = markedRanges(right);
        if (!y.isEmpty()) {
            padding.top = y.get(0)[0];
            padding.bottom = right.length - y.get(y.size() - 1)[1];
        }
        return padding;
    }

    /**
     * The serialized Res_png_9patch layout NinePatch reads: counts, two unused offsets, padding,
     * an unused colour offset, then the x and y divs and one colour hint per region.
     */
    private static byte[] buildChunk(List<int[]> xDivs, List<int[]> yDivs, Rect padding) {
        int numColors = (xDivs.size() * 2 + 1) * (yDivs.size() * 2 + 1);
        // The counts are single bytes in the chunk.
        if (numColors > Byte.MAX_VALUE) {
            throw new IllegalArgumentException("too many nine-patch markers");
        }
        ByteBuffer buffer = ByteBuffer.allocate(32 + (xDivs.size() + yDivs.size()) * 8 + numColors * 4)
                .order(ByteOrder.nativeOrder());
        buffer.put((byte) 1);
        buffer.put((byte) (xDivs.size() * 2));
        buffer.put((byte) (yDivs.size() * 2));
        buffer.put((byte) numColors);
        buffer.putInt(0);
        buffer.putInt(0);
        buffer.putInt(padding.left);
        buffer.putInt(padding.right);
        buffer.putInt(padding.top);
        buffer.putInt(padding.bottom);
        buffer.putInt(0);
        for (int[] div : xDivs) {
            buffer.putInt(div[0]);
            buffer.putInt(div[1]);
        }
        for (int[] div : yDivs) {
            buffer.putInt(div[0]);
            buffer.putInt(div[1]);
        }
        for (int i = 0; i < numColors; i++) {
            buffer.putInt(NO_COLOR);
        }
        return buffer.array();
    }
}
