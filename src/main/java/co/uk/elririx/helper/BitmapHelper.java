package co.uk.elririx.helper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import co.uk.elririx.charts.PolygonalDrawable;

public class BitmapHelper {

    /**
     * A new bitmap the size of the given one, holding it clipped to the polygon's outline (the
     * polygon's bounds are taken in the bitmap's coordinates), drawn at the given alpha (0-255)
     * and scaled about the centre by scale (0.8 leaves a 10% margin each side). Outside the
     * polygon it is transparent.
     */
    public static Bitmap getCroppedBitmap(Bitmap bitmap, PolygonalDrawable polygon, int alpha, float scale) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        canvas.drawPath(polygon.getPath(), paint);

        // SRC_IN keeps the image only where the outline was painted.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        paint.setAlpha(alpha);
        paint.setFilterBitmap(true);
        float marginX = width * (1 - scale) / 2f;
        float marginY = height * (1 - scale) / 2f;
        canvas.drawBitmap(bitmap, null, new RectF(marginX, marginY, width - marginX, height - marginY), paint);
        return output;
    }
}
