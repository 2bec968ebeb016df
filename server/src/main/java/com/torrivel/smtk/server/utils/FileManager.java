/*
 * Static helpers that operate on a file or directory named inside a parent path. Text is written
 * and read whole. Rename, delete, mkdir, rmdir and exists return the boolean of the matching
 * java.io.File call.
 */
package com.torrivel.smtk.server.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileManager {
    public static void save(String data, String file, String path) throws IOException {
        File f = new File(path, file);
        BufferedOutputStream bos = new BufferedOutputStream(
            new FileOutputStream(f));
        try {
            // Encodes with the platform default charset and replaces any existing content of the
            // file.
            bos.write(data.getBytes());
            bos.flush();
        } finally {
            bos.close();
        }
    }

    public static String read(String path, String file) throws IOException {
        File f = new File(path, file);
        BufferedInputStream bis = new BufferedInputStream(
            new FileInputStream(f));
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int read = 0;
        byte[] buf = new byte[1024];
        try {
            while ((read = bis.read(buf)) != -1) {
                baos.write(buf, 0, read);
            }
        } finally {
            bis.close();
        }

        // Bytes are decoded with the platform default charset, the same one that save encodes
        // with.
        return baos.toString();
    }

    public static boolean rename(String path, String file, String newFile)
            throws IOException {
        File f = new File(path, file);
        // A missing source raises an exception, but a failed rename of an existing file only
        // returns false.
        if (!f.exists()) {
            throw new IOException(
                "File does not exist : " + f.getCanonicalPath());
        }

        return f.renameTo(new File(path, newFile));
    }

    public static boolean delete(String path, String file) throws IOException {
        File f = new File(path, file);
        return f.delete();
    }

    public static boolean mkdir(String path, String dir) throws IOException {
        File f = new File(path, dir);
        // Also creates any missing parent directories. Returns false when nothing was created,
        // which includes the case where the directory already exists.
        return f.mkdirs();
    }

    public static boolean rmdir(String path, String dir) throws IOException {
        File f = new File(path, dir);
        // Only directories are accepted. File.delete also returns false for a directory that still
        // has entries.
        if (f.isDirectory()) {
            return f.delete();
        } else {
            throw new IOException(f.getCanonicalPath() + " is not directory.");
        }
    }

    public static boolean exists(String path, String fileName)
            throws IOException {
        File f = new File(path, fileName);
        return f.exists();
    }
}
