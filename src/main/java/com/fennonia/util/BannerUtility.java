/*
 * Downloads an advert image over HTTP and decodes it into one of two static fields in Constants,
 * choosing the field from the first bytes of the data. An IOException is logged and leaves both
 * fields as they were.
 */
package com.fennonia.util;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Movie;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class BannerUtility {

    private static final String TAG = "BannerUtility";

    /**
     * Downloads the banner image at uri: a GIF becomes Constants.AD_ANIMATING_BANNER, any other
     * image Constants.AD_BANNER. Does nothing when uri is null.
     */
    public static void downloadBanner(String uri, Context context) {
        if (uri == null) {
            return;
        }
        try {
            InputStream is = new URL(uri).openStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                // Reads until end of stream, copying only the n bytes each read filled.
                for (int n; (n = is.read(buffer)) != -1;) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                is.close();
            }
            byte[] data = bytes.toByteArray();
            // Compares up to the first four bytes with the GIF signature; data shorter than four
            // bytes gives a shorter string and is decoded as a still image.
            if (new String(data, 0, Math.min(4, data.length), "US-ASCII").equals("GIF8")) {
                Constants.AD_ANIMATING_BANNER = Movie.decodeByteArray(data, 0, data.length);
            } else {
                Constants.AD_BANNER = BitmapFactory.decodeByteArray(data, 0, data.length);
            }
        } catch (IOException e) {
            DebugLog.e(TAG, "Banner download failed: " + e);
        }
    }
}
