/*
 * Reads a whole file into a String, decoding its bytes as UTF-8.
 */
package com.obrara.lyratica.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtil {
    /** The whole file as UTF-8 text. */
    public static String loadJSONFromFile(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // Copies 8 KB chunks until read returns -1; try-with-resources closes the stream on
            // success or error.
            for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
            return out.toString("UTF-8");
        }
    }
}
