package com.sina.sinavideo.core.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.sina.sinavideo.core.digest.Md5Util;
import com.sina.sinavideo.util.Logger;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Disk cache of thumbnail files. The map goes from the MD5 of a key to a file path and is
 * access-ordered, so iteration starts at the least recently used entry.
 */
public final class DiskLruCache {
    /** Compress format. */
    private Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.PNG;
    /** Cached file directory. */
    private final File cacheDir;
    /** The maximum number of cached entries. */
    private final int maxEntries = 64;
    /** Cache item mapping table. */
    private final Map<String, String> entries = Collections
            .synchronizedMap(new LinkedHashMap<String, String>(32, .75f, true));
    /** Cache entries. */
    private int entryCount = 0;
    /** Total size of the cached files in bytes. */
    private int totalSize = 0;
    /** The maximum total size of the cached files in bytes. */
    private long maxSize = 5 * 1024 * 1024;
    /** Cache file of the compression rate */
    private int quality = 70;
    /** The scaling ratio of the picture */
    private float scale;
    public static String packageName;
    private boolean external = false;
    
    /**
     * The directory scan runs on a separate thread. Calls made right after construction may see
     * entries and totalSize only partly filled.
     */
    private DiskLruCache(final Context context, final File cacheDir, boolean external) {
        this.cacheDir = cacheDir;
        final File contextCacheDir = context.getCacheDir();
        /**
         * If the cache lives in the internal cache directory, index the files
         * already saved there; otherwise clear the internal thumbnails directory.
         */
        final boolean inCache = cacheDir.getAbsolutePath().startsWith(
            (contextCacheDir == null ? "" : contextCacheDir.getAbsolutePath()));
        new Thread() {
            @Override
            public final void run() {
                try {
                    if (inCache) {
                        File currDir = getDiskCacheDir(context, "thumbnails");
                        if (currDir == null)
                            return;
                        File[] files = currDir.listFiles();
                        if (files == null)
                            return;
                        // Locks the same monitor that save and getThumbnail lock, because
                        // synchronizedMap uses the map itself as its mutex.
                        synchronized (entries) {
                            for (File f : files) {
                                if (f.isFile() && !entries.containsKey(f.getName())) {
                                    // Entries found on disk are keyed by the file name as stored.
                                    // A file that a save has already registered is not counted
                                    // again.
                                    entries.put(f.getName(), f.getAbsolutePath());
                                    entryCount = entries.size();
                                    totalSize += new File(f.getAbsolutePath()).length();
                                }
                            }
                        }
                    } else {
                        File currDir = getDiskCacheDir(context, "thumbnails");
                        if (currDir != null) {
                            if (currDir != null) {
                                File[] files = currDir.listFiles();
                                if (files != null) {
                                    for (File f : files) {
                                        if (f != null) {
                                            if (f.isFile()) {
                                                f.delete();
                                            }
                                        }
                                    }
                                }
                            }
                            Logger.debug("DiskLruCache", "Delete file " + currDir.getAbsolutePath());
                        }
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
        this.external = external;
        // The external cache gets twice the size cap (10 MB). Note that save evicts only when the
        // cache is not external.
        if (this.external) {
            this.maxSize = 5 * 1024 * 1024 * 2;
        }
    }

    /**
     * Open a disk cache directory representing an entry.
     * 
     * @param context
     *            The context to use
     * @param external
     *            Whether to prefer the external files directory.
     * @return The cache, or null if no writable directory is available.
     */
    public static DiskLruCache open(final Context context, boolean external) {
        // If external is requested, the external files directory is tried first, then the internal
        // cache/thumbnails. Returns null if the directory can't be made or isn't writable.
        File cacheDir = null;
        packageName = context.getPackageName();
        if (external) {
            cacheDir = context.getExternalFilesDir("thumbnails");
        }
        if (cacheDir == null) {
            cacheDir = getDiskCacheDir(context, "thumbnails");
        }
        if (cacheDir == null) {
            Logger.error("DiskLruCache", "openCache == cacheDir is null ... ");
        } else {
            if (!cacheDir.exists()) {
                // mkdir creates only the last path segment.
                cacheDir.mkdir();
            }
            if (cacheDir.isDirectory() && cacheDir.canWrite()) {
                return new DiskLruCache(context, cacheDir, external);
            }
        }
        return null;
    }

    /**
     * Set the scaling ratio of the picture.
     * 
     * @param scale
     *            The scaling ratio of the picture
     */
    public final void setScale(float scale) {
        this.scale = scale;
    }

    /**
     * Adds the file's current length to totalSize, which is 0 if the file does not exist.
     */
    private void putEntry(String key, String value) {
        entries.put(Md5Util.md5(key), value);
        entryCount = entries.size();
        totalSize += new File(value).length();
    }

    private String getEntryPath(String key) {
        return entries.get(Md5Util.md5(key));
    }

    /**
     * Saves the given stream to a file and adds it to the cache.
     * 
     * @param key
     *            本地缓存文件的Key.
     * @param is
     *            The stream to be saved.
     * @param fileName
     *            The path of the file to write.
     */
    public final void save(final String key, InputStream is, String fileName) {
        final Map<String, String> entries = this.entries;
        synchronized (entries) {
            // Skip when the file already exists in the cache.
            if (getEntryPath(key) != null) {
                return;
            }
            try {
                if (writeStream(is, fileName)) {
                    putEntry(key, fileName);

                    if (!external) {
                        // While over the entry or size limit, remove the oldest cached items (at most four).
                        int evicted = 0;
                        // Evicts at most four entries per save, so the cache can stay over its
                        // limits after one call. The map is never empty here because an entry was
                        // just added.
                        while (evicted < 4 && (entryCount > maxEntries || totalSize > maxSize)) {
                            // The first entry in access order is the least recently used one,
                            // never the entry just saved.
                            Map.Entry<String, String> eldest = entries.entrySet().iterator().next();
                            final File file = new File(eldest.getValue());
                            // The length is read before deleting, since a deleted file reports 0.
                            long len = file.length();
                            entries.remove(eldest.getKey());
                            file.delete();
                            entryCount = entries.size();
                            totalSize -= len;
                            evicted++;
                        }
                    }
                }
            } catch (final FileNotFoundException e) {
                e.printStackTrace();
            } catch (final IOException e) {
                // A stream that fails partway leaves a partial file, which a later getThumbnail
                // miss would register; it is deleted so the next request downloads it again.
                new File(fileName).delete();
                e.printStackTrace();
            }
        }
    }

    /**
     * Gets the thumbnail picture.
     * @param key
     * @param fileName filePath
     * @param reqWidth reqWidth
     * @param reqHeight reqHeight
     */
    public final Bitmap getThumbnail(final String key, final String fileName, final int reqWidth,
        final int reqHeight) {
        final Map<String, String> entries = this.entries;
        synchronized (entries) {
            // A hit refreshes the entry's position in the access order.
            String path = getEntryPath(key);
            if (path != null) {
                return decodeFileSampled(path, reqWidth, reqHeight);
            } else {
                // On a miss, an existing file at fileName is registered under key and then
                // decoded.
                final File file = new File(fileName);
                if (file.exists()) {
                    putEntry(key, fileName);
                    return decodeFileSampled(fileName, reqWidth, reqHeight);

                }
            }
            return null;
        }
    }

    /**
     * Returns the named subdirectory of the application's internal cache
     * directory, or null if it can't be determined.
     */
    public static File getDiskCacheDir(final Context context, final String uniqueName) {
        // Returns null if the cache directory can't be read. The subdirectory itself is not
        // created.
        File dir = null;
        try {
            String cachePath;
            cachePath = context.getCacheDir().getPath();
            dir = new File(cachePath + File.separator + uniqueName);
        } catch (Exception e) {
            Logger.errorWithThrowable("DiskLruCache", "getDiskCacheDir has execption!", e);
        }
        return dir;
    }

    /**
     * Always closes inputStream. Returns false when desPath is null, has no parent, or its parent
     * directory can't be created.
     */
    private static boolean writeStream(InputStream inputStream, String desPath) throws IOException,
        FileNotFoundException {
        boolean result = true;
        OutputStream out = null;
        File file;
        boolean pathExist = false;
        try {
            if (desPath != null) {
                file = new File(desPath);
                final File dir = file.getParentFile();
                if (dir != null) {
                    if ((dir.exists()) || (dir.mkdirs())) {
                        pathExist = true;
                    } else {
                        // mkdirs returns false if the directory appeared meanwhile, so existence
                        // is checked again.
                        pathExist = dir.exists();
                    }
                }
            }

            if (pathExist) {
                out = new BufferedOutputStream(new FileOutputStream(desPath), 8192);
                final byte[] buf = new byte[8192];
                int len = -1;
                while ((len = inputStream.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
                out.flush();
            } else {
                result = false;
            }
        } finally {
            if (out != null) {
                out.close();
            }
            inputStream.close();
        }
        return result;
    }

    public final File getCacheFile(final String filename) {
        // The file name is the 32-character MD5 hex of filename.
        return new File(cacheDir, Md5Util.md5(filename));
    }

    /**
     * Decodes and scales a bitmap from a file.
     * 
     * @param filePath
     *            The path of the file to decode.
     * @param reqWidth
     *            The requested width of the resulting bitmap.
     * @param reqHeight
     *            The requested height of the resulting bitmap.
     * @return A bitmap sampled down from the original with the same aspect
     *         ratio and dimensions that are equal to or greater than the
     *         requested width and height.
     */
    private static Bitmap decodeFileSampled(final String filePath, final int reqWidth, final int reqHeight) {
        // Decode image size only.
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only pass that fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        Bitmap bmp = null;
        BitmapFactory.decodeFile(filePath, options);
        int width = options.outWidth;
        int height = options.outHeight;
        // The real sampleSize that will be used to decode the bitmap.
        int sampleSize = calculateSampleSize(width, height, reqWidth, reqHeight);
        // Also turns inJustDecodeBounds off; otherwise the second decode would return no bitmap.
        applySampleSize(options, sampleSize);
        try {
            bmp = BitmapFactory.decodeFile(filePath, options);
        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
            Logger.error("DiskLruCache", "OutOfMemoryError size = " + sampleSize + " -- " + reqWidth
                + "," + reqHeight + " -- " + width + "," + height + " path = " + filePath);
            System.gc();
        }
        return bmp;
    }

    /**
     * Decodes and scales a bitmap from a stream.
     * 
     * @param inputStream
     *            The InputStream to read from.
     * @param reqWidth
     *            The requested width of the resulting bitmap.
     * @param reqHeight
     *            The requested height of the resulting bitmap.
     * @return A bitmap sampled down from the original with the same aspect
     *         ratio and dimensions * that are equal to or greater than the
     *         requested width and height.
     */
    public static Bitmap decodeStreamSampled(final InputStream inputStream, final int reqWidth,
        final int reqHeight) {
        Bitmap bitmap = null;
        try {
            // The whole stream is buffered because both decode passes need the same bytes and a
            // stream can't be rewound.
            final byte[] bytes = readAll(inputStream);
            if (bytes != null) {
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                // The real sampleSize that will be used to decode the bitmap.
                final int sampleSize = calculateSampleSize(options.outWidth, options.outHeight, reqWidth,
                    reqHeight);
                applySampleSize(options, sampleSize);
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            }
        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
            System.gc();
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Apply the down sampling decision to the bitmap output.
     * 
     * @param options
     *            Bitmap options that will be used to decode the bitmap.
     * @param sampleSize
     */
    @SuppressWarnings("deprecation")
    private static void applySampleSize(final BitmapFactory.Options options, final int sampleSize) {
        options.inSampleSize = sampleSize;
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inJustDecodeBounds = false;
    }

    /**
     * Calculates the correct sample size according to the original width and
     * height and requested sample size.
     * 
     * @param width
     *            Original bitmap width.
     * @param height
     *            Original bitmap height.
     * @param reqWidth
     *            Requested sampled down width.
     * @param reqHeight
     *            Requested sampled down height.
     * @return The 'best' sample size for the requested parameters
     */
    private static int calculateSampleSize(final int width, final int height, final int reqWidth,
        final int reqHeight) {
        int sampleSize = 1;
        // Scales by width only, and only when both dimensions exceed the request. For example,
        // 1000x800 requested at 300x200 gives round(3.33) = 3. A request with zero in either
        // dimension keeps size 1.
        if (reqWidth > 0 && reqHeight > 0 && width > reqWidth && height > reqHeight) {
            sampleSize = Math.round((float) width / reqWidth);
        }
        return sampleSize;
    }

    /**
     * Read bytes from {@link InputStream}.
     * 
     * @param is
     *            The {@link InputStream} to read from.
     * @return Byte array.
     * @throws Exception
     *             If a socket exception occurs.
     */
    private static byte[] readAll(final InputStream is) throws Exception {
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        try {
            int read = -1;
            while ((read = is.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
        } finally {
            // Both streams are closed even when a read fails.
            output.close();
            is.close();
        }
        return output.toByteArray();
    }
}
