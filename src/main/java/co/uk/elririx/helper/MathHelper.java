package co.uk.elririx.helper;

import android.graphics.PointF;

public class MathHelper {

    /**
     * The point at angleDegrees on the circle of the given radius round origin, in canvas
     * coordinates: 0 degrees is to the right of the origin and angles grow clockwise, so -90 is
     * straight up.
     */
    public static PointF pointOnCircle(float radius, float angleDegrees, PointF origin) {
        double radians = Math.toRadians(angleDegrees);
        return new PointF(
                origin.x + (float) (radius * Math.cos(radians)),
                origin.y + (float) (radius * Math.sin(radians)));
    }
}
