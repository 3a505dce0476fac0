/*
 * Static helpers for the app, plus one static flag: MyApplication.onCreate calls setRelease, and
 * the screens read isRelease to choose between raw error text and a generic message. The other
 * methods convert between strings, streams, URIs, query strings and bitmaps. QR images come from
 * ZXing's QRCodeWriter, and the watermark is drawn with a Canvas onto a mutable copy of the
 * source.
 */
package io.pridevo.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Helpers of the app.
 */
public class Utils {

    /**
     * Set by MyApplication from the application's debuggable flag.
     */
    private static boolean sRelease = true;

    public static boolean isRelease() {
        return sRelease;
    }

    /**
     * Package-private, so only code in io.pridevo.android, such as MyApplication, can change the
     * flag.
     */
    static void setRelease(boolean release) {
        sRelease = release;
    }

    /**
     * Null when the string is null or empty.
     */
    public static Uri stringToUri(String s) {
        return TextUtils.isEmpty(s) ? null : Uri.parse(s);
    }

    /**
     * Reads the whole stream as UTF-8 and closes it.
     */
    public static String inputStreamToString(InputStream inputStream) throws IOException {
        // try-with-resources closes the caller's stream even when read throws.
        try (InputStream in = inputStream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at end of stream; only the n bytes just read are copied, so a short
            // last read adds no stale buffer bytes.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Decoding once, after all bytes are gathered, keeps intact any multi-byte UTF-8
            // character split across two reads.
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    /**
     * URL-encoded query string, e.g. {"email": "a b@c.d"} gives "email=a+b%40c.d".
     */
    public static String query(Map<String, String> params) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // A separator goes before every entry except the first; an empty map yields "".
            if (sb.length() > 0) {
                sb.append('&');
            }
            // Both key and value are encoded, spaces becoming '+' and reserved characters %XX;
            // entries follow the map's iteration order.
            sb.append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8.name()))
                    .append('=')
                    .append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8.name()));
        }
        return sb.toString();
    }

    /**
     * A black on white QR code of value, size x size pixels.
     */
    public static Bitmap generateQrImage(String value, int size) throws WriterException {
        // Width and height are read back from the returned matrix rather than assumed to equal
        // size.
        BitMatrix matrix = new QRCodeWriter().encode(value, BarcodeFormat.QR_CODE, size, size);
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Row-major layout: pixel (x, y) sits at index y * width + x, so x=3, y=2 in a
                // 100-wide image is index 203.
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * A copy of source with watermark drawn in its right-bottom corner, a quarter of its width wide.
     */
    public static Bitmap addWaterMark(Context context, Bitmap source, Bitmap watermark) {
        Bitmap result = source.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);

        // An 8 dp margin converted to pixels: at density 2.0 it is 16 px.
        int margin = Math.round(8 * context.getResources().getDisplayMetrics().density);
        int width = result.getWidth() / 4;
        // Height keeps the watermark's aspect ratio: a 400 px wide source gives width 100, and a
        // 200x50 watermark then gets 50*100/200 = 25. Math.max avoids a division by zero for a
        // zero-width watermark.
        int height = watermark.getHeight() * width / Math.max(1, watermark.getWidth());
        Rect dst = new Rect(result.getWidth() - margin - width, result.getHeight() - margin - height,
                result.getWidth() - margin, result.getHeight() - margin);
        // A null source rect draws the whole watermark scaled into dst; a null paint uses default
        // drawing.
        canvas.drawBitmap(watermark, null, dst, null);

        return result;
    }
}
