/*
 * Collects strings in a concurrent queue and keeps a running total of their characters.
 * writeAndFlush sends every queued string to a Writer through a caller-supplied char buffer,
 * writing each time the buffer fills. Writing does not remove anything, so callers clear()
 * afterwards to drop what was written and reset the count.
 */
package com.teltatra.sdk.allin.base.allinbase.log.tracer.filetracer;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class SafeStringQueue implements Iterable<String> {

    private ConcurrentLinkedQueue<String> mBufferQueue = null;
    private AtomicInteger mBufferSize = null;

    public SafeStringQueue() {
        mBufferQueue = new ConcurrentLinkedQueue<String>();
        mBufferSize = new AtomicInteger(0);
    }

    public int addToBuffer(String msg) {
        // The length is read before enqueueing, so a null msg throws NullPointerException without
        // changing the queue or the total.
        final int msgLen = msg.length();
        mBufferQueue.add(msg);
        return mBufferSize.addAndGet(msgLen);
    }

    public void writeAndFlush(Writer writer, char[] cbuf) throws IOException {
        // With no writer or an empty buffer, nothing is written or flushed.
        if (null == writer || null == cbuf || 0 == cbuf.length) {
            return;
        }
        int remaining = cbuf.length;
        final int reserve = remaining;
        int offset = 0;
        try {
            for (String indexStr : this) {
                int indexStrRemaining = indexStr.length();
                int indexOffset = 0;
                while (0 < indexStrRemaining) {
                    // Copies as much of the current string as fits. With a buffer of 4 and strings
                    // "abc" and "defgh", "abcd" is written, then "efgh", and offset ends at 0, so
                    // the final partial write is skipped.
                    int minRemain = (remaining > indexStrRemaining) ? indexStrRemaining : remaining;
                    int indexNextOffset = minRemain + indexOffset;
                    indexStr.getChars(indexOffset, indexNextOffset, cbuf, offset);
                    remaining -= minRemain;
                    offset += minRemain;
                    indexStrRemaining -= minRemain;
                    indexOffset = indexNextOffset;
                    if (0 == remaining) {
                        writer.write(cbuf, 0, cbuf.length);
                        offset = 0;
                        remaining = reserve;
                    }
                }
            }
            if (0 < offset) {
                writer.write(cbuf, 0, offset);
            }
            writer.flush();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public int getBufferSize() {
        return mBufferSize.get();
    }

    public void clear() {
        mBufferQueue.clear();
        mBufferSize.set(0);
    }

    @Override
    public Iterator<String> iterator() {
        return mBufferQueue.iterator();
    }
}
