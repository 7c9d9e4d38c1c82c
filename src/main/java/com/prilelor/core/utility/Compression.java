/*
 * Gzips a string's UTF-8 bytes in memory and returns them as one line of Base64 text.
 */
package com.prilelor.core.utility;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * Compresses the message body for upload.
 */
public class Compression {

    /**
     * Gzips the UTF-8 bytes of the text and returns them as Base64 text.
     */
    public static String gZip(String text) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(bos);
        try {
            gzip.write(text.getBytes("UTF-8"));
        } finally {
            // Closing the gzip stream writes its trailer, so the buffer is read only after close.
            gzip.close();
        }
        return Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
    }
}
