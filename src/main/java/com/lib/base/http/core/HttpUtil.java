package com.lib.base.http.core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class HttpUtil {

    /**
     * Writes the stream to the file, appending when append is true, and closes the stream.
     */
    public static void saveFile(File file, InputStream in, boolean append) throws IOException {
        // The mkdirs result is ignored. If the directory cannot be made, opening the file below
        // throws.
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        // The caller's stream is closed here as well, even when writing fails.
        try (InputStream input = in; OutputStream out = new FileOutputStream(file, append)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }
}
