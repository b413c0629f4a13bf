/*
 * Static helpers for unzipping with rollback, recursive deletion, MD5 of files, text and streams,
 * hex conversion and a tablet check. unzip opens the file and hands the stream to extractZip,
 * which uses isInsideDir to keep each entry inside the target directory and deletes what it
 * created if a step fails. checkFileMd5, md5 and md5OfText all end in md5OfStream, which
 * hex-encodes the digest through toHex. Failures are printed and reported as false or null, not
 * thrown.
 */
package com.syteria.reader;

import android.content.Context;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.LinkedList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * QzoneReader 文件工具类，操作文件相关函数。
 * 
 */
public final class FileUtils {

	private static int code = 101;
	private static Object lock = new Object();

	/**
	 * Returns false on any failure, such as an unreadable file; Errors like OutOfMemoryError are
	 * caught too.
	 */
	public static boolean unzip(File file, File destDir) {
		try {
			ZipInputStream in = new ZipInputStream(new BufferedInputStream(
					new FileInputStream(file)));
			boolean result = extractZip(in, destDir);
			in.close();
			return result;
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error error) {
			error.printStackTrace();
		}
		return false;
	}

	public static boolean extractZip(ZipInputStream in, File destDir) {
		assert in != null;
		assert destDir != null;

		// Records each directory and file this call touches, so the rollback after the catch
		// blocks can delete them again.
		LinkedList<File> added = new LinkedList<File>();

		if (!destDir.exists()) {
			destDir.mkdirs();
			// Added only when this call creates destDir, so a directory that existed before is not
			// removed on rollback.
			added.add(destDir);
		}

		try {
			ZipEntry packageEntry = in.getNextEntry();
			while (packageEntry != null) {
				String entryName = packageEntry.getName();
				if (packageEntry.isDirectory()) {
					File dir = new File(destDir, entryName);
					// Rejects entries such as ../x whose canonical path leaves destDir; the throw
					// lands in the catch below, which rolls back and returns false.
					if (!isInsideDir(destDir, dir)) {
						throw new IOException("Zip entry outside target directory: " + entryName);
					}
					if (!dir.exists()) {
						dir.mkdirs();
						added.add(dir);
					}
				} else {
					File f = new File(destDir, entryName);
					if (!isInsideDir(destDir, f)) {
						throw new IOException("Zip entry outside target directory: " + entryName);
					}
					// Added before any check, so a file that existed before the call is also
					// deleted if a later entry fails.
					added.add(f);
					// Skips rewriting a file whose length equals the entry's declared size;
					// getSize returns -1 when the size is unknown, so such entries are always
					// written.
					if (!f.exists() || f.length() != packageEntry.getSize()) {
						FileOutputStream out = null;
						try {
							byte[] buffer = new byte[1024];
							int len = 0;
							out = new FileOutputStream(f);
							// read on a ZipInputStream stops at the end of the current entry, so
							// this loop copies exactly one entry's bytes.
							while ((len = in.read(buffer)) > 0) {
								out.write(buffer, 0, len);
							}
							out.flush();
							// Forces the written bytes to storage before the next entry is read.
							out.getFD().sync();
						} finally {
							if (out != null) {
								try {
									out.close();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
				}

				packageEntry = in.getNextEntry();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error error) {
			error.printStackTrace();
		}

		// roll back everything created during extraction
		for (File f : added) {
			deleteRecursively(f);
		}

		return false;
	}

	/**
	 * Canonical paths resolve .. and symbolic links; adding the separator keeps /data/out2 from
	 * passing as inside base /data/out.
	 */
	private static boolean isInsideDir(File dir, File f) throws IOException {
		String base = dir.getCanonicalPath();
		String path = f.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.equals(base) || path.startsWith(prefix);
	}

	public static void deleteRecursively(File f) {
		assert f != null;
		if (f == null) {
			return;
		}
		try {
			if (f.isDirectory()) {
				for (String child : f.list()) {
					if (child.equals(".") || child.equals("..")) {
						continue;
					}
					deleteRecursively(new File(f, child));
				}
			}
			// Children are deleted first because File.delete fails on a directory that is not
			// empty.
			f.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 校验文件的MD5值
	 * 
	 * @param url
	 *            文件地址
	 * @param fileMd5
	 *            期望的MD5值
	 * @return 文件的MD5值是否一致
	 */
	public static boolean checkFileMd5(String url, String fileMd5) {
		Uri uri = Uri.parse(url);
		File file = new File(uri.getPath());
		if (!file.exists()) {
			return false;
		}
		FileInputStream inputStream = null;
		try {
			inputStream = new FileInputStream(file);
			String md5 = md5OfStream(inputStream);
			// The comparison ignores case, so an uppercase expected hash still matches the
			// lowercase hex from toHex.
			if (TextUtils.isEmpty(md5)
					|| !fileMd5.equalsIgnoreCase(md5)) {
				return false;
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}

	public static String md5(String str) {
		return md5OfText(str, "utf-8");
	}

	/**
	 * Returns null when the encoding is not supported or text is null, since the exception is
	 * caught here.
	 */
	public static String md5OfText(String text, String encoding) {
		try {
			InputStream inputStream = new ByteArrayInputStream(
					text.getBytes(encoding));
			return md5OfStream(inputStream);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Reads to the end of the stream but does not close it; closing is the caller's job, as
	 * checkFileMd5 does.
	 */
	public static String md5OfStream(InputStream inputStream) {
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[1024];
			int len = 0;
			while ((len = inputStream.read(buffer)) > 0) {
				messageDigest.update(buffer, 0, len);
			}
			return toHex(messageDigest.digest());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String toHex(byte[] bytes) {
		assert (bytes != null);
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (int i = 0; i < bytes.length; ++i) {
			// Formatter treats a negative byte as unsigned for %x, so (byte) -1 becomes ff and
			// each byte gives exactly two digits.
			sb.append(String.format("%02x", bytes[i]));
		}
		return sb.toString();
	}

	/**
	 * Each pair of hex digits becomes one byte: ff parses to 255 and the cast wraps it to -1. With
	 * assertions off, a trailing odd digit is ignored because the length is halved with rounding
	 * down.
	 */
	public static byte[] fromHex(String s) {
		assert (s.length() % 2 == 0);
		byte[] buf = new byte[s.length() / 2];
		for (int i = 0; i < buf.length; ++i) {
			buf[i] = (byte) Integer.valueOf(s.substring(i * 2, i * 2 + 2), 16)
					.intValue();
		}
		return buf;
	}

	// ///////////////////////////////////////////////////////////////////////
	// helpers
	// ///////////////////////////////////////////////////////////////////////

	/**
	 * 获取设备类型
	 * 
	 * @return true - 平板设备 false - 手机
	 */
	public static boolean isTabletDevice(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Any device that reports no phone radio type counts as a tablet; GSM, CDMA and other
		// radio types count as phones.
		if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			return true;
		}
		return false;
	}
}
