package com.torrivel.smtk.server.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * FileInputStream that deletes its file when closed.
 */
public class TempFileInputStream extends FileInputStream {
    private File f = null;

    /**
     * Constructor for TempFileInputStream.
     * @param file temporary file to read, deleted on close
     */
    public TempFileInputStream(File file) throws FileNotFoundException {
        super(file);
        this.f = file;
    }

    public void close() throws IOException {
        // Close the stream before deleting, since an open handle can block deletion on some
        // platforms.
        super.close();

        // The exists check makes a repeated close harmless.
        if ((f != null) && (f.exists())) {
            f.delete();
        }
    }
}
