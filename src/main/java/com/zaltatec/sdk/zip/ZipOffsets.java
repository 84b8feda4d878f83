package com.zaltatec.sdk.zip;

/**
 * Where a ZIP file's central directory starts and where its comment-length field is (-1 when the
 * file has no comment).
 */
public class ZipOffsets {

	private final long centralDirOffset;
	private final long commentOffset;

	public ZipOffsets(long centralDirOffset, long commentOffset) {
		this.centralDirOffset = centralDirOffset;
		this.commentOffset = commentOffset;
	}

	public long getCentralDirOffset() {
		return centralDirOffset;
	}

	public long getCommentOffset() {
		return commentOffset;
	}

	@Override
	public String toString() {
		return "ZipOffsets{cd=" + centralDirOffset + ", comment=" + commentOffset + "}";
	}
}
