package com.sina.mask.utils;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片压缩类
 */
public final class ImageCompressor {
	/**
	 * 5 MB, which is 5,242,880 bytes.
	 */
	private static final int MAX_SIZE = 5 * 1024 * 1024; // 图片限制大小（B）

	/**
	 * 检查图片大小，超出限制时进行压缩
	 * 
	 * @return 图片大小符合限制或压缩成功时返回true
	 */
	public static boolean ensureWithinLimit(File file, String suffix) {
		boolean result = true;

		// Missing suffix, missing file or an empty file counts as unusable, not as within the
		// limit.
		if (TextUtils.isEmpty(suffix) || file == null || !file.exists()) {
			return false;
		}

		long size = file.length();
		if (size == 0) {
			return false;
		}

		// Files under the limit pass unchanged. A file of exactly 5 MB goes on, but compressFile
		// leaves it as it is.
		if (size < MAX_SIZE) {
			return true;
		}

		// BMP and GIF are never re-encoded, so an oversized one is rejected.
		if ("bmp".equals(suffix) || "gif".equals(suffix)) {
			return false;
		}

		CompressFormat format = "png".equals(suffix) ? CompressFormat.PNG : CompressFormat.JPEG;

		try {
			// compressFile returns null after an OutOfMemoryError while decoding, which counts as
			// failure here.
			if (compressFile(format, file) == null) {
				result = false;
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
			result = false;
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			result = false;
		}

		return result;
	}

	/**
	 * 压缩大图片，降低内存消耗防止OOM，同时减小图片大小到5M以内
	 */
	private static File compressFile(CompressFormat format, File file) {
		FileOutputStream outStream = null;
		File destFile = null;
		try {
			long size = file.length();

			if (MAX_SIZE < size) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = false;
				// The sample size grows with the overshoot, with a minimum of 2. A 12 MB file
				// gives 12/5 = 2, and a 30 MB file gives 6.
				options.inSampleSize = (int) Math.max(2, size / MAX_SIZE);
				Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
				try {
					// Compresses in memory first, so a failed decode or compress leaves the source
					// file whole. Then overwrites the source file in place. The recursive call then
					// re-checks its new length until it is within the limit.
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					bmp.compress(format, 100, bytes);
					outStream = new FileOutputStream(file);
					bytes.writeTo(outStream);

					// 尝试再次进行压缩，直到文件大小不超过5M
					destFile = compressFile(format, file);
				} catch (Exception e) {
					e.printStackTrace();
					// Any write or decode error ends in IllegalStateException, which
					// ensureWithinLimit reports as false.
					throw new IllegalStateException("compressing image error");
				} finally {
					if (outStream != null) {
						try {
							outStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			} else {
				destFile = file;
			}
		} catch (OutOfMemoryError error) {
			error.printStackTrace();
		}

		return destFile;
	}
}
