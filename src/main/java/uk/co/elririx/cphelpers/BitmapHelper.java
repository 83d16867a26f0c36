package uk.co.elririx.cphelpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapHelper {

    /**
     * Writes the image at sourcePath to destinationPath, scaled to fit within maxWidth x maxHeight
     * with its proportions kept (4000x3000 into 1280x1280 gives 1280x960). An image that already
     * fits keeps its size.
     */
    public static void createScaledBitmapProportional(String sourcePath, String destinationPath,
                                                      int maxWidth, int maxHeight,
                                                      Bitmap.CompressFormat format, int quality) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        decode(sourcePath, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("Could not read image " + sourcePath);
        }

        double ratio = Math.min(1d, Math.min((double) maxWidth / bounds.outWidth, (double) maxHeight / bounds.outHeight));
        int width = (int) Math.round(bounds.outWidth * ratio);
        int height = (int) Math.round(bounds.outHeight * ratio);

        // Decoding at a power-of-two fraction no smaller than the target keeps a camera photo
        // from being held in memory at full size.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (bounds.outWidth / (options.inSampleSize * 2) >= width && bounds.outHeight / (options.inSampleSize * 2) >= height) {
            options.inSampleSize *= 2;
        }
        Bitmap source = decode(sourcePath, options);
        if (source == null) {
            throw new IOException("Could not decode image " + sourcePath);
        }

        Bitmap scaled = Bitmap.createScaledBitmap(source, width, height, true);
        try (FileOutputStream out = new FileOutputStream(destinationPath)) {
            if (!scaled.compress(format, quality, out)) {
                throw new IOException("Could not write image " + destinationPath);
            }
        } finally {
            if (scaled != source) {
                scaled.recycle();
            }
            source.recycle();
        }
    }

    private static Bitmap decode(String path, BitmapFactory.Options options) throws IOException {
        try (InputStream in = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }
}
