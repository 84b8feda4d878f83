/*
 * Computes MD5 digests of the app's installed APK files and reads metadata stored inside them,
 * working directly on the ZIP tail structures. getPackageMd5 gets paths from getApkPaths. It
 * hashes a single file through getApkMd5, or chains several ApkInputStream readers into one
 * SequenceInputStream for computeMd5. Offsets come from readTailBytes and extractZipComment, which
 * find the trailing comment, and from readZipOffsets, which reads the 22-byte record before that
 * comment. These offsets become the skip amount, skip offset and two-byte skip length given to
 * ApkInputStream. The single instance from getInstance keeps the Context used for package paths,
 * assets and the package manager.
 */
package com.zaltatec.sdk.apk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;

import com.zaltatec.sdk.log.Logger;
import com.zaltatec.sdk.util.FileDigest;
import com.zaltatec.sdk.zip.ApkInputStream;
import com.zaltatec.sdk.zip.ZipOffsets;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.SequenceInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ApkUtils {

	/**
	 * Created on the first getInstance call; the Context passed then is kept and reused by every
	 * later caller.
	 */
	private static ApkUtils instance;
	private Context context;
	/**
	 * Read chunk size shared by computeMd5 and getApkMd5.
	 */
	private static int bufferSize = 65536;

	private ApkUtils(Context context) {
		this.context = context;
	}

	/**
	 * 读取中央目录之前的签名块：该位置之前 24 字节中，后 16 字节应为 "APK Sig Block 42"，
	 * 前 8 字节为小端 long 型的块大小。
	 * 不匹配时返回 0，否则返回块大小 + 8。
	 * 
	 * @param bin
	 * @param offset
	 * @return
	 * @throws IOException
	 */

	
	private long getSigningBlockOffset(RandomAccessFile bin, long offset) throws IOException {
		long ret = 0;
		byte[] buf = new byte[24];
		// A zero offset or null file returns 0 without reading, which hasSigningBlock treats as no
		// block.
		if (offset != 0 && bin != null) {
			bin.seek(offset - 24);
			bin.read(buf);
			// 校验签名块魔数
			if ((new String(buf, 8, 16, "")).equals("APK Sig Block 42")) {
				// Assembles bytes 0 to 7 as a little-endian long, masking each with 0xff so
				// negative bytes do not sign-extend; for example, bytes 0x10, 0x02 and six zeros
				// give 0x0210 = 528, and the method returns 536.
				long size = buf[0];
				size = size & 0xff;
				long n = buf[1];
				n = n & 0xff;
				size |= (n << 8);
				n = buf[2];
				size |= ((n & 0xff) << 16);
				n = buf[3];
				size |= ((n & 0xff) << 24);
				n = buf[4];
				size |= ((n & 0xffl) << 32);
				n = buf[5];
				size |= ((n & 0xffl) << 40);
				n = buf[6];
				size |= ((n & 0xffl) << 48);
				n = buf[7];
				size |= ((n & 0xffl) << 56);

				// The +8 adds the eight-byte size field itself, which the stored size does not
				// count under the APK signing block layout.
				ret = size + 8;
			}

		}
		return ret;
	}

	/**
	 * 从 ZIP 结尾记录中读取中央目录的偏移量
	 * 
	 * @param currentPath
	 * @param bin
	 * @return
	 * @throws IOException
	 */
	private long getCentralDirOffset(String currentPath, RandomAccessFile bin) throws IOException {
		long ret = 0;
		if (bin == null) {
			return ret;
		}

		// The comment length sets the read window, so the 22-byte fixed record plus the comment
		// are read from the very end; with no comment the window is exactly 22 bytes.
		byte[] tail = readTailBytes(currentPath);
		int len = 0;
		if (tail != null) {
			len = tail.length;
		}
		len = len + 22;
		byte[] buf = new byte[len];
		long binLen = bin.length();
		// set the offset at the end of zip (bin), and until zip file comment
		// remains
		bin.seek(binLen - len);
		int n = bin.read(buf);

		if (n > 0) {
			// Bytes 16 to 19 of the end record hold the little-endian 32-bit central directory
			// offset; for example, 0x00, 0x10, 0x00, 0x00 gives 4096.
			long size = buf[16];
			size = size & 0xff;

			long n1 = buf[17];
			n1 = n1 & 0xff;
			n1 = n1 << 8;
			size = size + n1;

			long n2 = buf[18];
			n2 = n2 & 0x0FF;
			n2 = n2 << 16;
			size = size + n2;

			long n3 = buf[19];
			n3 = n3 & 0x0FF;
			n3 = n3 << 24;
			size = size + n3;
			ret = size;

		}
		return ret;
	}

	public static ApkUtils getInstance(Context context) {
		if (instance == null) {
			synchronized (ApkUtils.class) {
				if (instance == null) {
					instance = new ApkUtils(context);
				}
			}
		}
		return instance;
	}

	/**
	 * byte[] 转为16进制串
	 * 
	 * @param in
	 * @return
	 */
	public static String toHex(byte[] in) {
		final char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
		// Each byte becomes two lowercase hex characters.
		char[] retVal = new char[in.length * 2];
		int cc = 0;
		for (byte b : in) {
			// b >>> 4 works on the sign-extended int, and the & 0xf keeps only the high nibble, so
			// byte 0xff yields "ff" and 0x0a yields "0a".
			retVal[cc++] = hexDigits[b >>> 4 & 0xf];
			retVal[cc++] = hexDigits[b & 0xf];
		}
		return new String(retVal);
	}

	/**
	 * 在缓冲区中从后向前查找结尾记录，返回其后的 ZIP 注释内容
	 * 
	 * @param buffer
	 * @param size
	 * @return
	 */
	private byte[] extractZipComment(byte[] buffer, int size) {
		byte[] sig = new byte[] {};
		// Limits the scan to the bytes actually read, in case the caller's read returned fewer
		// than the buffer holds.
		int scanOffset = Math.min(buffer.length, size);
		// Starts 22 bytes from the end and moves backward, so the first match found is the one
		// nearest the end of the file.
		for (int offset = (scanOffset - 22); offset >= 0; offset--) {
			boolean match = true;
			for (int i = 0; i < 4; i++) {
				if (buffer[offset + i] != sig[i]) {
					match = false;
					break;
				}
			}
			if (match) {
				// The comment length is the little-endian 16-bit value at offset 20 and 21 of the
				// matched record.
				int len = buffer[offset + 20] & 0xff;
				len += (buffer[offset + 21] << 8) & 0xffff;
				// cmtLen counts the bytes that really follow the record; a disagreement with the
				// stored length is only logged.
				int cmtLen = scanOffset - offset - 22;
				Logger.d("CommonUtils", "ZIP comment found at buffer position " + (offset + 22) + " with len=" + len);
				if (len != cmtLen) {
					Logger.d("CommonUtils", "ZIP comment size mismatch: directory says len is " + len + ", but file " + "ends after " + cmtLen);
				}
				/* read the bytes up to the 读取字节缓冲区的末端 */
				byte[] comment = new byte[len];
				// Copies the last len bytes before scanOffset, so the comment is aligned to the
				// end of the buffer rather than to offset + 22.
				int start = scanOffset - len;
				for (int i = 0, j = start; i < len && j < scanOffset; i++, j++) {
					comment[i] = (byte) buffer[j];
				}
				return comment;
			}
		}
		return null;
	}

	/**
	 * 读取版本号
	 * 先读取apk包内 assets/lebian/LEBIAN_VERCODE.MF 的第一行数字，
	 * 取不到时再读取 meta-data 中的 LEBIAN_VERCODE 或 versionCode
	 * 
	 * @param apkpath
	 * @param fromMf
	 * @param fromFile
	 * @return
	 */

	private int getVerCode(String apkpath, boolean fromMf, boolean fromFile) {
		String MF_VERCODE_NAME = "assets/lebian/LEBIAN_VERCODE.MF";
		int verCode = 0;
		// With fromFile, the first line of the entry is parsed as the version code; an IOException
		// switches to a plain file whose path is apkpath joined directly with the entry name.
		if (fromFile) {
			try {
				ZipFile zf = new ZipFile(apkpath);
				ZipEntry ze = zf.getEntry(MF_VERCODE_NAME);
				if (ze != null) {
					InputStream is = zf.getInputStream(ze);
					BufferedReader in = new BufferedReader(new InputStreamReader(is, "UTF-8"));
					verCode = Integer.valueOf(in.readLine());
					in.close();
					is.close();
				}
				zf.close();
			} catch (java.io.IOException e) {
				verCode = readVerCodeFile(apkpath + MF_VERCODE_NAME);
				Logger.d("CommonUtils", "getVerCodeFromApk: use hulist:" + verCode);
			}
		}
		// A missing or non-positive value falls back to the archive's package info.
		if (verCode <= 0) {
			try {
				PackageInfo pi = context.getPackageManager().getPackageArchiveInfo(apkpath,
						PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA);
				Bundle metaData = null;
				// With fromMf set, the meta-data key is skipped and versionCode is used directly;
				// any exception here leaves verCode unchanged.
				if (!fromMf) {
					ApplicationInfo appInfo = pi.applicationInfo;
					metaData = appInfo.metaData;
					if (metaData != null) {
						verCode = metaData.getInt("LEBIAN_VERCODE", 0);
					}
				}
				if (verCode <= 0) {
					verCode = pi.versionCode;
				}
			} catch (Exception e) {
			}
		}
		return verCode;
	}

	/**
	 * 读取中央目录偏移量与注释长度字段的偏移量；没有注释时后者为 -1
	 */
	private ZipOffsets readZipOffsets(String currentPath, RandomAccessFile bin) throws IOException {
		long offCd = 0;
		long offCmt = 0;
		// A null file yields offsets (0, 0) without reading.
		if (bin == null) {
			return new ZipOffsets(offCd, offCmt);
		}

		// read tail of original apk
		byte[] tail = readTailBytes(currentPath);
		int len = 0;
		if (tail != null) {
			len = tail.length;
		}
		len = len + 22;
		byte[] buf = new byte[len];
		long binLen = bin.length();
		// set the offset at the end of zip (bin), and until zip file comment
		// remains
		bin.seek(binLen - len);
		int n = bin.read(buf);

		if (n > 0) {
			long size = buf[16];
			size = size & 0xff;

			long n1 = buf[17];
			n1 = n1 & 0xff;
			n1 = n1 << 8;
			size = size + n1;

			long n2 = buf[18];
			n2 = n2 & 0x0FF;
			n2 = n2 << 16;
			size = size + n2;

			long n3 = buf[19];
			n3 = n3 & 0x0FF;
			n3 = n3 << 24;
			size = size + n3;

			offCd = size;
		}

		// The comment-offset result is the position of the two-byte comment-length field just
		// before the comment; for example, a 10000-byte file with a 30-byte comment gives 9968.
		if (tail == null || tail.length == 0) {
			offCmt = -1;
		} else {
			offCmt = binLen - tail.length - 2;
		}
		return new ZipOffsets(offCd, offCmt);
	}

	/**
	 * 获取obb目录；取不到时使用外部存储下的 Android/obb/包名
	 * 
	 * @param context
	 * @return
	 */
	public static String getObbDir(Context context) {
		String obb = "";
		try {
			// Uses Context.getObbDir only from HONEYCOMB onward; exceptions are printed and the
			// fallback is tried.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && context.getObbDir() != null) {
				obb = context.getObbDir().getPath();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (obb != null && obb.length() > 0) {
			return obb;
		}
		// The fallback path is built only when external storage is mounted; otherwise the empty
		// initial value is returned.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			obb = new StringBuffer(Environment.getExternalStorageDirectory().getPath()).append("/Android/obb/").append(context.getPackageName()).toString();
		}
		return obb;
	}

	private int readVerCodeFile(String verCodeFile) {
		InputStream is;
		int verCode = 0;
		try {
			is = new FileInputStream(verCodeFile);
			BufferedReader in = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			// Only the first line is parsed; an IOException leaves 0.
			verCode = Integer.valueOf(in.readLine());
			in.close();
			is.close();
		} catch (IOException e) {
		}
		return verCode;
	}

	/**
	 * 计算流的md5
	 */
	public String computeMd5(InputStream fis) {

		String md5 = null;
		// A null stream returns null.
		if (fis == null) {
			return null;
		}
		byte[] buffer = new byte[bufferSize];
		int bytesRead;
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("");
			// Reading stops on the first read that returns 0 or less; the stream is closed only on
			// the success path, and any exception leaves null.
			while ((bytesRead = fis.read(buffer, 0, bufferSize)) > 0) {
				digest.update(buffer, 0, bytesRead);
			}
			fis.close();
			md5 = toHex(digest.digest());

		} catch (Exception e) {
			e.printStackTrace();
		}
		return md5;
	}

	/**
	 * 读取META-INF/lebian_inapkinfo.MF内容（不存在时读取assets/lebian_inapkinfo），直接返回该文件的字符串格式
	 */
	public String getInapkInfo(String sourceDir) {
		String inapkInfo = null;
		String metaInfInapkinfo = "META-INF/lebian_inapkinfo.MF";
		String lebianInapkinfo = "assets/lebian_inapkinfo";

		try (ZipFile zipFile = new ZipFile(sourceDir)) {
			ZipEntry entry = zipFile.getEntry(metaInfInapkinfo);
			// The second entry name is tried only when the first is absent; any exception,
			// including both being absent, leaves null.
			if (entry == null) {
				entry = zipFile.getEntry(lebianInapkinfo);
			}

			InputStream insrc = new BufferedInputStream(zipFile.getInputStream(entry));
			StringBuffer bout = new StringBuffer();
			byte data[] = new byte[128];
			int count = 0;
			while ((count = insrc.read(data)) != -1) {
				bout.append(new String(data, 0, count));
			}
			inapkInfo = bout.toString();
			Logger.d("CommonUtils", "inapkinfo=" + inapkInfo);
		} catch (Exception e) {
		}
		return inapkInfo;
	}

	/**
	 * 在同目录的md5Info.cfg中查找md5，匹配时返回对应的值
	 * 
	 * @param md5
	 * @param sourceDir
	 * @return
	 */

	public String lookupMd5(String md5, String sourceDir) {
		// md5Info.cfg is looked up in the same directory as sourceDir; its first line is split on
		// ':' as value:md5, so "abc:0123" with md5 "0123" returns "abc".
		File md5Cfg = new File(sourceDir.substring(0, sourceDir.lastIndexOf("/") + 1) + "md5Info.cfg");
		if (md5Cfg.exists()) {
			try {
				BufferedReader fin = new BufferedReader(new FileReader(md5Cfg));
				String md5Info = fin.readLine();
				fin.close();
				String[] info = md5Info.split(":");
				// A null md5, a mismatch, a missing file or an unparsable line all give null.
				if (md5 == null) {
					return null;
				}
				if (!md5.equals(info[1])) {
					return null;
				}
				return info[0];
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		return null;
	}

	/**
	 * 得到一个apk的md5
	 */
	public String getApkMd5(String file, boolean tryinapk, boolean lookup) {
		String md5 = null;
		if (file == null || file.length() == 0) {
			return null;
		}
		File inputFile = new File(file);
		boolean isPatchFile = inputFile.getName().endsWith("");
		if (inputFile.exists()) {

			computeMd5(new ByteArrayInputStream((file + String.valueOf(inputFile.lastModified())).getBytes()));
			computeMd5(new ByteArrayInputStream(("" + file + String.valueOf(inputFile.lastModified())).getBytes()));
			computeMd5(new ByteArrayInputStream(("" + file + String.valueOf(inputFile.lastModified())).getBytes()));

			String metaString = null;
			boolean hasSigningBlock = false;
			// The signing-block check and the embedded info are consulted only when isPatchFile is
			// false.
			if (!isPatchFile) {
				hasSigningBlock = hasSigningBlock(file);
				metaString = getInapkInfo(file);
			}
			if (metaString != null && metaString.length() > 0) {
				// The text after the first space is taken as the md5, so "x 0123abcd" gives
				// "0123abcd". It is returned at once only when both tryinapk and lookup are true;
				// otherwise it stays as the result if the later digest fails.
				int pos = metaString.indexOf(' ');
				if (pos > 0) {
					md5 = metaString.substring(pos + 1);
					if (tryinapk && lookup) {
						return md5;
					}
				}
			}
			// A file with a signing block is hashed whole by FileDigest, and that result is
			// returned when it is non-null.
			if (hasSigningBlock) {
				// 有签名块时直接从文件计算md5
				md5 = FileDigest.md5(inputFile);
				if (md5 != null) {
					Logger.d("CommonUtils", md5 + "");
					return md5;
				}
			}

			byte[] buffer = new byte[bufferSize];
			int bytesRead;
			MessageDigest digest;
			try {
				digest = MessageDigest.getInstance("");
				ApkInputStream fis = new ApkInputStream(inputFile);

				// Only the app's own resource path, or a file named like the obb main file, is
				// hashed from the central directory offset with the comment-length field marked
				// for skipping; other files are hashed from their first byte.
				if (file.equals(context.getPackageResourcePath()) || file.endsWith("main." + getVerCode(context.getPackageCodePath(), true, true) + "." + context.getPackageName() + "")) {
					// 按中央目录与注释偏移限定读取范围
					ZipOffsets zipOffsets = getZipOffsets(file);
					fis.skip(zipOffsets.getCentralDirOffset());

					fis.setSkipOffset(zipOffsets.getCommentOffset());

					fis.setSkipLength(2);
				}
				while ((bytesRead = fis.read(buffer, 0, bufferSize)) != -1) {

					digest.update(buffer, 0, bytesRead);
				}
				fis.close();
				byte[] md5sum = digest.digest();
				md5 = toHex(md5sum);
				// The md5Info.cfg mapping replaces the digest only when lookup is true; on an
				// exception md5 keeps any earlier value.
				String md5Result = lookupMd5(md5, file);
				if (lookup && md5Result != null) {
					md5 = md5Result;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return md5;
	}

	/**
	 * 计算已安装包（含split apk与obb主包）的md5
	 * 
	 * @param lookup
	 * @return
	 */
	public String getPackageMd5(boolean lookup) {
		String[] apkfiles = getApkPaths(false);
		String packagemd5 = null;
		List<InputStream> inputList = new ArrayList<>();
		try {
			// A single path is hashed by getApkMd5 with tryinapk set to lookup and lookup forced
			// to true.
			if (apkfiles.length == 1) {
				packagemd5 = getApkMd5(apkfiles[0], lookup, true);
				return packagemd5;
			}
			// Each file contributes from its central directory offset, and the streams are hashed
			// in the order getApkPaths returns them.
			for (String apk : apkfiles) {
				ApkInputStream ais = new ApkInputStream(apk);
				ZipOffsets zipOffsets = getZipOffsets(apk);
				ais.skip(zipOffsets.getCentralDirOffset());
				ais.setSkipOffset(zipOffsets.getCommentOffset());
				ais.setSkipLength(2);
				inputList.add(ais);
			}
			SequenceInputStream sis = new SequenceInputStream(Collections.enumeration(inputList));
			packagemd5 = computeMd5(sis);
			sis.close();

		} catch (Throwable e) {
			Logger.d("CommonUtils", "getLBPackageMd5 fail " + e);
			return null;
		}
		return packagemd5;
	}

	/**
	 * assets中是否存在tryflag文件
	 * 
	 * @return
	 */
	public boolean hasTryFlag() {
		String tryFalgName = "tryflag";
		InputStream is = null;
		// Returns true whenever the asset opens; only an IOException, meaning the asset could not
		// be opened, gives false, and the stream is closed in finally.
		try {
			is = context.getAssets().open(tryFalgName);
			if (is == null) {
				return true;
			} else {
				return true;
			}
		} catch (IOException e) {
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {

			}
		}
		return false;
	}

	public boolean hasSigningBlock(String filename) {
		RandomAccessFile bin = null;
		long off_CD = 0;
		long sigOffset = 0;
		boolean ret = false;
		try {
			bin = new RandomAccessFile(filename, "");
			off_CD = getCentralDirOffset(filename, bin);

			sigOffset = getSigningBlockOffset(bin, off_CD);
			// A block counts only when the computed size exceeds 32; 0 means the magic did not
			// match, and any exception also yields false.
			if (sigOffset > 32) {
				ret = true;
			}
			bin.close();

		} catch (Exception e) {
		} finally {
			if (bin != null) {
				try {
					bin.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return ret;
	}

	/**
	 * 已安装包的所有apk路径：主包、split apk，以及存在tryflag时obb目录中的main包
	 * 
	 * @return
	 */
	public String[] getApkPaths(boolean inApk) {
		// LinkedHashSet drops duplicate paths but keeps insertion order: code path first, then
		// splits, then the obb main file.
		Set<String> apkPaths = new LinkedHashSet<>();
		apkPaths.add(context.getPackageCodePath());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			String[] splitApkPaths = context.getApplicationInfo().splitSourceDirs;

			if (splitApkPaths != null) {
				apkPaths.addAll(Arrays.asList(splitApkPaths));
			}
		}
		if (hasTryFlag()) {
			// The obb file name embeds the version code read from package info only, with fromMf
			// set, and the file is added only if it exists.
			String apkPath = getObbDir(context) + "/main." + getVerCode(context.getPackageCodePath(), true, false) + "." + context.getPackageName() + "";
			File file = new File(apkPath);
			if (file.exists()) {
				apkPaths.add(apkPath);
			}
		}
		return apkPaths.toArray(new String[0]);
	}

	public ZipOffsets getZipOffsets(String file) {
		RandomAccessFile bin = null;
		ZipOffsets ret = null;
		long off_CD = 0;
		long offCmt = 0;
		try {
			bin = new RandomAccessFile(file, "");
			// Any exception leaves both values at 0, so callers get (0, 0) instead of null.
			ret = readZipOffsets(file, bin);
			off_CD = ret.getCentralDirOffset();
			offCmt = ret.getCommentOffset();
		} catch (Exception e) {
		} finally {
			if (bin != null) {
				try {
					bin.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return new ZipOffsets(off_CD, offCmt);
	}

	/**
	 * 读取文件最后8k缓冲内容，其中包含zip文件注释段
	 */
	public byte[] readTailBytes(String currentPath) {
		byte[] tail = null;
		try {
			File file = new File(currentPath);
			long fileLen = file.length();
			FileInputStream fin = new FileInputStream(file);
			int MAX_BUFF_LEN = 8192;
			// The window is the smaller of the file length and 8192 bytes; for example, a
			// 100000-byte file skips 91808 bytes and reads the last 8192.
			int bufLen = (int) Math.min(fileLen, MAX_BUFF_LEN);
			byte[] buf = new byte[bufLen];
			fin.skip(fileLen - bufLen);
			int len = fin.read(buf);
			if (len > 0) {
				// Passes the count actually read, so a short read limits the scan; no match or any
				// exception returns null, which callers treat as a comment length of 0.
				tail = extractZipComment(buf, len);
			}
			fin.close();
			return tail;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tail;
	}
}
