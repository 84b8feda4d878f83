package com.zaltatec.sdk.zip;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a file like FileInputStream, but can leave out one range: the skip length bytes at the
 * skip offset (an absolute position in the file; a negative offset leaves nothing out). Used to
 * digest an APK without the ZIP comment-length field, which signing tools may change.
 */
public class ApkInputStream extends InputStream {

	private final InputStream in;
	private long position;
	private long skipOffset = -1;
	private int skipLength;

	public ApkInputStream(File file) throws FileNotFoundException {
		in = new FileInputStream(file);
	}

	public ApkInputStream(String path) throws FileNotFoundException {
		this(new File(path));
	}

	public void setSkipOffset(long skipOffset) {
		this.skipOffset = skipOffset;
	}

	public void setSkipLength(int skipLength) {
		this.skipLength = Math.max(skipLength, 0);
	}

	/**
	 * Moves the position forward by n bytes, as FileInputStream does (no range is left out here).
	 */
	@Override
	public long skip(long n) throws IOException {
		long total = 0;
		while (total < n) {
			long skipped = in.skip(n - total);
			if (skipped <= 0) {
				break;
			}
			total += skipped;
		}
		position += total;
		return total;
	}

	@Override
	public int read() throws IOException {
		byte[] one = new byte[1];
		int n = read(one, 0, 1);
		return n <= 0 ? -1 : one[0] & 0xff;
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		if (length == 0) {
			return 0;
		}
		if (skipOffset >= 0 && skipLength > 0 && position >= skipOffset
				&& position < skipOffset + skipLength) {
			// inside the left-out range: drop the rest of it first
			long end = skipOffset + skipLength;
			while (position < end) {
				long skipped = in.skip(end - position);
				if (skipped <= 0) {
					if (in.read() < 0) {
						return -1;
					}
					skipped = 1;
				}
				position += skipped;
			}
		}
		int want = length;
		if (skipOffset >= 0 && skipLength > 0 && position < skipOffset) {
			want = (int) Math.min(length, skipOffset - position);
		}
		int n = in.read(buffer, offset, want);
		if (n > 0) {
			position += n;
		}
		return n;
	}

	@Override
	public int available() throws IOException {
		return in.available();
	}

	@Override
	public void close() throws IOException {
		in.close();
	}
}
