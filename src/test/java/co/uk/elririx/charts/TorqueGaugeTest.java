/*
 * Tests TorqueGauge in native graphics mode, so drawing is rasterised into a bitmap whose pixels
 * can be read back. Eight hexagon bolts are set and their torque order and labels checked. The
 * gauge is then measured, laid out and drawn at 600 by 600 with the first bolt active. The centre
 * column must show the active colour near the top and only the inactive colour near the bottom.
 * Three and then eleven bolts follow.
 */
package co.uk.elririx.charts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TorqueGaugeTest {

    private static final int ACTIVE = Color.RED;
    private static final int INACTIVE = Color.BLUE;

    @Test
    public void boltsAreOrderedAcrossTheRingLabelledWithTheirStepAndDrawnClockwiseFromTheTop() {
        TorqueGauge gauge = new TorqueGauge(RuntimeEnvironment.getApplication());
        TorqueGauge.BoltData[] bolts = bolts(8);
        gauge.setBoltData(bolts);

        // Both arrays are indexed by position round the ring and hold that bolt's step. Position 0
        // is step 1 and position 4, opposite it, is step 2. Positions 2 and 6 take steps 3 and 4,
        // then positions 1, 5, 3 and 7 take steps 5 to 8.
        assertArrayEquals(new int[]{1, 5, 3, 7, 2, 6, 4, 8}, gauge.getTorqueOrder());
        assertArrayEquals(new String[]{"1", "5", "3", "7", "2", "6", "4", "8"}, gauge.getBoltLabels());
        // Step 2 is the bolt opposite the first (index 4 of 8).
        assertSame(bolts[4], gauge.getTorqueOrderOrderedBoltData().get(1));

        // The first bolt sits at 12 o'clock and the fifth opposite it at 6 o'clock.
        gauge.setActiveBoltIndex(0);
        // The inner view is attached before measuring so that layout gives it real bounds; its
        // width is checked after drawing.
        View inner = new View(RuntimeEnvironment.getApplication());
        gauge.setInnerView(inner, 1f);
        // EXACTLY specs force a 600 by 600 square. Layout has to follow measure so the ring and
        // the inner view have bounds before draw.
        gauge.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        gauge.layout(0, 0, 600, 600);
        Bitmap frame = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888);
        gauge.draw(new Canvas(frame));
        // Column 300 is the vertical centre line. Red, the active paint, must appear in rows 0 to
        // 149, where position 0 sits. Only blue may appear in rows 450 to 599, where position 4
        // sits.
        assertTrue(columnHas(frame, 300, 0, 150, ACTIVE));
        assertFalse(columnHas(frame, 300, 450, 600, ACTIVE));
        assertTrue(columnHas(frame, 300, 450, 600, INACTIVE));
        // The inner view fills the square inside the ring
        assertTrue(String.valueOf(inner.getWidth()), inner.getWidth() > 300);

        // A count without a pattern is numbered round the ring.
        gauge.setBoltData(bolts(3));
        // Three bolts have no alternating pattern, so each position's step is its position plus
        // one.
        assertArrayEquals(new int[]{1, 2, 3}, gauge.getTorqueOrder());
        assertArrayEquals(new String[]{"1", "2", "3"}, gauge.getBoltLabels());
        // Eleven steps of 360/11 degrees, added up in float, draw eleven bolts
        gauge.setBoltData(bolts(11));
        // Only a drawing that finishes without throwing is required here; no pixels are checked.
        gauge.draw(new Canvas(frame));
    }

    /**
     * Scans one pixel column from fromY inclusive to toY exclusive and returns true at the first
     * exact ARGB match. An empty range gives false. A single matching pixel is enough, so blended
     * edge pixels do no harm.
     */
    private static boolean columnHas(Bitmap bitmap, int x, int fromY, int toY, int colour) {
        for (int y = fromY; y < toY; y++) {
            if (bitmap.getPixel(x, y) == colour) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each bolt gets its own inactive and active paint, so the colour drawn shows which bolt is
     * active.
     */
    private static TorqueGauge.BoltData[] bolts(int count) {
        TorqueGauge.BoltData[] bolts = new TorqueGauge.BoltData[count];
        for (int i = 0; i < count; i++) {
            bolts[i] = new TorqueGauge.BoltData(new PolygonalDrawable(TorqueGauge.SIDES_HEXAGON));
            bolts[i].setFillPaint(paint(INACTIVE));
            bolts[i].setFillPaintActive(paint(ACTIVE));
        }
        return bolts;
    }

    private static Paint paint(int colour) {
        Paint paint = new Paint();
        paint.setColor(colour);
        return paint;
    }
}
