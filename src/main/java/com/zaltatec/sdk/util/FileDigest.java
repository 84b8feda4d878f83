package com.zaltatec.sdk.util;

import com.teltatra.sdk.allin.plugin.wiki.utils.MD5Utils;

import java.io.File;

/**
 * Digests of whole files.
 */
public final class FileDigest {

	private FileDigest() {
	}

	/**
	 * Lowercase hex MD5 of the file's content, or null when it cannot be read.
	 */
	public static String md5(File file) {
		if (file == null || !file.isFile()) {
			return null;
		}
		String md5 = MD5Utils.calculateMD5(file.getPath());
		return md5 == null || md5.isEmpty() ? null : md5;
	}
}
