/*
 * Reads an asset, or any stream, whole into a string decoded as UTF-8.
 */
package com.britevio.professional.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ReadJson {

    public static String loadJSONFromAsset(Context context, String fileName) throws IOException {
        InputStream in = context.getAssets().open(fileName);
        try {
            return readAll(in);
        } finally {
            in.close();
        }
    }

    /**
     * Copies 4096-byte chunks until read returns -1 and leaves the stream open for the caller. It
     * is package-private so VideoHttpClient can reuse it.
     */
    static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toString("UTF-8");
    }
}
