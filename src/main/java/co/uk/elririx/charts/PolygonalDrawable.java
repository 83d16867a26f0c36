package co.uk.elririx.charts;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import co.uk.elririx.helper.MathHelper;

/**
 * A regular polygon filling its bounds: centred in them, with its corners on the largest circle
 * that fits once the stroke is allowed for. With no rotation the first corner points straight
 * up; the rotation turns it clockwise about the centre.
 */
public class PolygonalDrawable extends Drawable {

    private final int sides;
    private Paint paintFill;
    private Paint paintStroke;
    private int rotateAngle;

    public PolygonalDrawable(int sides) {
        this.sides = sides;
    }

    public void setPaintFill(Paint paintFill) {
        this.paintFill = paintFill;
        invalidateSelf();
    }

    public void setPaintStroke(Paint paintStroke) {
        this.paintStroke = paintStroke;
        invalidateSelf();
    }

    public void setRotateAngle(int rotateAngle) {
        this.rotateAngle = rotateAngle;
        invalidateSelf();
    }

    /**
     * The outline for the current bounds, rotation and stroke; BitmapHelper.getCroppedBitmap clips
     * to it.
     */
    public Path getPath() {
        Rect bounds = getBounds();
        float strokeWidth = (paintStroke == null) ? 0 : paintStroke.getStrokeWidth();
        float radius = Math.min(bounds.width(), bounds.height()) / 2f - strokeWidth / 2f;
        PointF centre = new PointF(bounds.exactCenterX(), bounds.exactCenterY());

        Path path = new Path();
        for (int i = 0; i < sides; i++) {
            // -90 degrees is straight up, since canvas y grows downward.
            PointF corner = MathHelper.pointOnCircle(radius, -90 + rotateAngle + i * 360f / sides, centre);
            if (i == 0) {
                path.moveTo(corner.x, corner.y);
            } else {
                path.lineTo(corner.x, corner.y);
            }
        }
        path.close();
        return path;
    }

    @Override
    public void draw(Canvas canvas) {
        Path path = getPath();
        // Either paint may be left unset, drawing only the fill or only the outline.
        if (paintFill != null) {
            Paint fill = new Paint(paintFill);
            fill.setStyle(Paint.Style.FILL);
            canvas.drawPath(path, fill);
        }
        if (paintStroke != null) {
            Paint stroke = new Paint(paintStroke);
            stroke.setStyle(Paint.Style.STROKE);
            canvas.drawPath(path, stroke);
        }
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
