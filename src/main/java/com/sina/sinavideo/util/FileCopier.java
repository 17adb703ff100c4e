package com.sina.sinavideo.util;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件读写工具. Failures are logged and not thrown.
 */
public final class FileCopier {

    /**
     * Writes text as UTF-8, replacing any earlier content of the file.
     */
    public static void writeLog(File file, String text) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(text.getBytes("UTF-8"));
        } catch (IOException e) {
            Logger.errorWithThrowable("FileCopier", "writeLog failed: " + file, e);
        } finally {
            close(out);
        }
    }

    /**
     * Copies src over dest. Returns false when the copy failed.
     */
    public static boolean copy(File src, File dest) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dest);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return true;
        } catch (IOException e) {
            Logger.errorWithThrowable("FileCopier", "copy failed: " + src + " -> " + dest, e);
            return false;
        } finally {
            close(in);
            close(out);
        }
    }

    public static void deleteFile(File file) {
        if (file != null && file.exists()) {
            file.delete();
        }
    }

    private static void close(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
