/*
 * Draws a circular gauge: a stroked ring, one polygon-shaped bolt per BoltData placed at equal
 * angles clockwise from 12 o'clock, optional number labels outside the ring, and an optional child
 * view in the centre. setBoltData derives the angle step, the tightening sequence and the default
 * labels. onMeasure sizes the ring oval and its stroke, onSizeChanged fixes the centre point, and
 * onDraw then paints the ring, the bolts and the inner view in that order. One bolt can be marked
 * active, which swaps its paints and label colour. The animated variants spin the active bolt
 * endlessly by writing angles back into its BoltData.
 */
package co.uk.elririx.charts;

import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.annotation.Nullable;

import co.uk.elririx.helper.BitmapHelper;
import co.uk.elririx.helper.DrawableHelper;
import co.uk.elririx.helper.MathHelper;

import java.util.Arrays;
import java.util.List;

/**
 * setBoltData has to be called before the view is first drawn, because drawing and
 * calculateTorqueOrder read boltData.length.
 */
public class TorqueGauge extends View {
    public static final int SIDES_HEXAGON = 6;
    public static final int SELECTED_BOLT_NONE = -1;
    /**
     * A single static instance, shared by every BoltData of every gauge, used when a bolt has no
     * inner drawable.
     */
    private static Drawable DRAWABLE_TRANSPARENT = new ColorDrawable(Color.TRANSPARENT);
    private BoltData[] boltData;

    private PointF viewOrigin;
    private Paint paintOuterRing;
    private int outerRingStrokeSDR; // Outer ring stroke width as a divisor of the outer ring diameter
    /**
     * torqueOrder[i] is the 1-based step at which bolt i is tightened. With 4 bolts, {1,3,2,4}
     * tightens the top bolt first, then the bottom one (index 2), then the right, then the left.
     */
    private int[] torqueOrder;
    /**
     * Degrees between neighbouring bolts, 360 divided by the bolt count; 8 bolts give 45.
     */
    private float boltAngleStepping;
    /**
     * Pixels between the outer edge of the ring stroke and a label; also part of the margin
     * reserved in onMeasure.
     */
    private int outerRingTextPadding;
    /**
     * Margin kept free on every side of the ring oval for labels; recomputed at the start of each
     * measure pass.
     */
    private float outerRingTextSpaceRequired;
    /**
     * Held so that a later setActiveBoltIndex call can cancel the spin before the active bolt
     * changes.
     */
    private ValueAnimator activeBoltAnimator;
    private TextPaint outerRingTextPaint;
    private int outerRingLabelTextColourActive;
    private int outerRingLabelTextColourInActive;
    private View innerView;
    /**
     * Fraction of the largest square that fits inside the ring which the inner view fills; 1 fills
     * that square.
     */
    private float innerViewSquareSizeMultiplier;
    private boolean drawOuterRingText;
    /**
     * SELECTED_BOLT_NONE (-1) matches no loop index in drawBolts, so no bolt is drawn as active.
     */
    private int activeBoltIndex = SELECTED_BOLT_NONE;
    /**
     * Set in onMeasure and read by every draw step; reused rather than reallocated.
     */
    private RectF outerRingOvalPosition = new RectF();
    private Rect innerCircleRect = new Rect();
    /**
     * One label per bolt index. setBoltData replaces these with the tightening step numbers.
     */
    private String[] boltLabels;

    public TorqueGauge(Context context) {
        super(context);
        initialise();
    }

    public TorqueGauge(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialise();
    }

    public TorqueGauge(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialise();
    }

    /**
     * The defaults go through the public setters, so they also request layout. The text size is 16
     * times the display density, i.e. 16dp.
     */
    private void initialise() {
        setOuterRingStrokeSDR(150);
        setOuterRingTextPadding(30);
        paintOuterRing = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintOuterRing.setColor(Color.rgb(63, 81, 181));
        paintOuterRing.setStyle(Paint.Style.STROKE);
        paintOuterRing.setStrokeCap(Paint.Cap.ROUND);

        outerRingTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        final float scale = getResources().getDisplayMetrics().density;
        outerRingTextPaint.setTextSize(scale * 16);
        outerRingTextPaint.setTypeface(Typeface.DEFAULT_BOLD);

        outerRingLabelTextColourActive = Color.BLACK;
        outerRingLabelTextColourInActive = Color.argb(64, 0, 0, 0);
    }

    /**
     * Define the stroke width of the outer ring as the outer ring diameter divided by this value.
     */
    public void setOuterRingStrokeSDR(int outerRingStrokeSDR) {
        this.outerRingStrokeSDR = outerRingStrokeSDR;
        // Layout is requested because onMeasure derives the stroke width from this divisor; for
        // example, a 600px oval with 150 gives a 4px stroke.
        requestLayout();
        invalidate();
    }

    public void setOuterRingTextPadding(int outerRingTextPadding) {
        this.outerRingTextPadding = outerRingTextPadding;
        // The padding changes the margin reserved for text, and so the ring size, hence the new
        // layout pass.
        requestLayout();
        invalidate();
    }

    public void setOuterRingLabelTextColourActive(int outerRingLabelTextColourActive) {
        this.outerRingLabelTextColourActive = outerRingLabelTextColourActive;
        invalidate();
    }

    public void setOuterRingLabelTextColourInActive(int outerRingLabelTextColourInActive) {
        this.outerRingLabelTextColourInActive = outerRingLabelTextColourInActive;
        invalidate();
    }

    /**
     * Needs a non-null, non-empty array, since the length sets the step (0 bolts would make it
     * infinite) and selects the torque order. Any labels set earlier with setBoltLabels are
     * overwritten.
     */
    public void setBoltData(BoltData[] boltData) {
        this.boltData = boltData;
        boltAngleStepping = 360F / boltData.length;
        // The order is computed before the labels because the labels are built from torqueOrder.
        calculateTorqueOrder();
        calculateBoltLabels();
        invalidate();
    }

    public BoltData getBoltData(int index) {
        if (index > getNumberBolts())
            throw new IndexOutOfBoundsException("Invalid bolt index " + index);
        return boltData[index];
    }

    public int[] getTorqueOrder() {
        return torqueOrder;
    }

    /**
     * Places bolt i in slot torqueOrder[i] - 1, so the list follows the tightening sequence. With
     * 4 bolts and {1,3,2,4}, the result is bolt0, bolt2, bolt1, bolt3.
     */
    public List<BoltData> getTorqueOrderOrderedBoltData() {
        if (torqueOrder == null) {
            calculateTorqueOrder();
        }
        BoltData[] b = new BoltData[torqueOrder.length];
        for (int i = 0; i < torqueOrder.length; i++) {
            b[torqueOrder[i] - 1] = boltData[i];
        }
        // Arrays.asList gives a fixed-size list backed by b.
        return Arrays.asList(b);
    }

    public int getNumberBolts() {
        return (boltData == null) ? 0 : boltData.length;
    }

    public void setBoltLabels(String[] boltLabels) {
        this.boltLabels = boltLabels;
        invalidate();
    }

    public String[] getBoltLabels() {
        return boltLabels;
    }

    /**
     * The spin is cancelled before the index is checked, so even a rejected index stops it; the
     * spun bolt keeps its last angle. Passing SELECTED_BOLT_NONE clears the selection, and any
     * index at or above the bolt count throws.
     */
    public void setActiveBoltIndex(int activeBoltIndex) {
        if (activeBoltAnimator != null) {
            activeBoltAnimator.cancel();
        }
        if (activeBoltIndex >= getNumberBolts()) {
            throw new IndexOutOfBoundsException("Invalid bolt index");
        }
        this.activeBoltIndex = activeBoltIndex;
        invalidate();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void setActiveBoltAnimated(BoltData boltData, long durationMilliseconds, long startDelayMilliseconds) {
        // The bolt is located with equals on the gauge's own array.
        setActiveBoltIndexAnimated(Arrays.asList(this.boltData).indexOf(boltData), durationMilliseconds, startDelayMilliseconds);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public ValueAnimator setActiveBoltIndexAnimated(int activeBoltIndex, long durationMilliseconds, long startDelayMilliseconds) {
        setActiveBoltIndex(activeBoltIndex);

        // Starting from the bolt's current angle avoids a visible jump when the spin begins.
        final int startAngle = boltData[this.activeBoltIndex].getRotationAngle();
        activeBoltAnimator = ValueAnimator.ofObject(new TypeEvaluator<Integer>() {
            public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
                // The angle is wrapped into one turn and rounded. For example, start 300, end 659
                // and fraction 0.5 give 479.5 % 360 = 119.5, which rounds to 120.
                Float newValue = (startValue + (endValue - startValue) * fraction) % 360;
                return Math.round(newValue);
            }
        }, startAngle, startAngle + 359);
        activeBoltAnimator.setRepeatCount(ValueAnimator.INFINITE);
        activeBoltAnimator.setRepeatMode(ValueAnimator.RESTART);
        activeBoltAnimator.setDuration(durationMilliseconds);
        activeBoltAnimator.setStartDelay(startDelayMilliseconds);
        activeBoltAnimator.setInterpolator(new LinearInterpolator());
        activeBoltAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                // The index is read on every frame instead of being captured. setActiveBoltIndex
                // cancels this animator before changing the index, so frames keep going to the
                // bolt they started on.
                if (value != null) setBoltRotationAngle(TorqueGauge.this.activeBoltIndex, value);
            }
        });
        activeBoltAnimator.start();
        return activeBoltAnimator;
    }

    private void setBoltRotationAngle(int boltIndex, Integer rotationAngle) {
        if (boltIndex >= getNumberBolts()) {
            throw new IndexOutOfBoundsException("Invalid bolt index " + boltIndex);
        }
        // The int and the Integer are compared by value after unboxing. Frames whose rounded angle
        // equals the stored one cause no redraw.
        if (boltData[boltIndex].getRotationAngle() != rotationAngle) {
            boltData[boltIndex].setRotationAngle(rotationAngle);
            invalidate();
        }
    }

    public void setDrawOuterRingText(boolean drawOuterRingText) {
        this.drawOuterRingText = drawOuterRingText;
        invalidate();
    }

    /**
     * The inner view is not added as a child. drawInnerView measures, lays out and draws it on
     * each frame.
     */
    public void setInnerView(View innerView, float sizeMultiplier) {
        this.innerView = innerView;
        this.innerViewSquareSizeMultiplier = sizeMultiplier;
        requestLayout();
        invalidate();
    }

    /**
     * Each label is the bolt's step number as text. 8 bolts give "1","5","3","7","2","6","4","8"
     * clockwise from the top.
     */
    public void calculateBoltLabels() {
        if (torqueOrder == null) {
            calculateTorqueOrder();
        }
        boltLabels = new String[torqueOrder.length];
        for (int i = 0; i < torqueOrder.length; i++) {
            boltLabels[i] = String.valueOf(torqueOrder[i]);
        }
        invalidate();
    }

    /**
     * There are fixed sequences for 1, 2, 4, 5, 8, 12, 16, 20 and 24 bolts; any other count, 3 or
     * 6 included, gets 1..n in ring order. In the 8-bolt table the bolt at index 4 (6 o'clock) has
     * step 2, so the bottom bolt follows the top one.
     */
    public void calculateTorqueOrder() {
        switch (boltData.length) {
            case 1:
                torqueOrder = new int[]{1};
                break;
            case 2:
                torqueOrder = new int[]{1, 2};
                break;
            case 4:
                torqueOrder = new int[]{1, 3, 2, 4};
                break;
            case 5:
                torqueOrder = new int[]{1, 3, 5, 2, 4};
                break;
            case 8:
                torqueOrder = new int[]{1, 5, 3, 7, 2, 6, 4, 8};
                break;
            case 12:
                torqueOrder = new int[]{1, 5, 9, 3, 7, 11, 2, 6, 10, 4, 8, 12};
                break;
            case 16:
                torqueOrder = new int[]{1, 5, 9, 13, 3, 7, 11, 15, 2, 6, 10, 14, 4, 8, 12, 16};
                break;
            case 20:
                torqueOrder = new int[]{1, 5, 9, 13, 17, 3, 7, 11, 15, 19, 2, 6, 10, 14, 18, 4, 8, 12, 16, 20};
                break;
            case 24:
                torqueOrder = new int[]{1, 5, 9, 13, 17, 21, 3, 7, 11, 15, 19, 23, 2, 6, 10, 14, 18, 22, 4, 8, 12, 16, 20, 24};
                break;
            default:
                torqueOrder = new int[boltData.length];
                for (int i = 0; i < torqueOrder.length; i++) {
                    torqueOrder[i] = i + 1;
                }
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Bolt positions and the inner view square are measured from this centre.
        viewOrigin = new PointF(getWidth() / 2f, getHeight() / 2f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The ring is painted first so the bolts cover it, and the inner view last so it sits on
        // top.
        drawOuterRing(canvas);
        drawBolts(canvas);
        drawInnerView(canvas);
    }

    private void drawInnerView(Canvas canvas) {
        if (innerView == null) return;

        // Measure half the side of a square placed within the inner gauge circle
        int innerSquareHalfSide = (int) Math.round((outerRingOvalPosition.width() / 2 - paintOuterRing.getStrokeWidth() / 2) / Math.sqrt(2));
        // With a 400px oval and a 4px stroke, (200 - 2) / √2 rounds to 140; a multiplier of 0.8
        // then gives a half size of 112, a 224px square centred on viewOrigin.
        int innerViewHalfSize = (int) (innerSquareHalfSide * innerViewSquareSizeMultiplier);
        innerCircleRect.set(
                Math.round(viewOrigin.x - innerViewHalfSize),
                Math.round(viewOrigin.y - innerViewHalfSize),
                Math.round(viewOrigin.x + innerViewHalfSize),
                Math.round(viewOrigin.y + innerViewHalfSize)
        );

        // EXACTLY forces the inner view to the square's size, whatever it asks for.
        int innerViewWidthMeasureSpec = MeasureSpec.makeMeasureSpec(innerCircleRect.width(),
                MeasureSpec.EXACTLY);
        int innerViewHeightMeasureSpec = MeasureSpec.makeMeasureSpec(innerCircleRect.height(),
                MeasureSpec.EXACTLY);
        innerView.measure(innerViewWidthMeasureSpec, innerViewHeightMeasureSpec);
        // It is laid out at 0,0 because the canvas is moved to the square's top-left corner before
        // the view is drawn.
        innerView.layout(0, 0, innerCircleRect.width(), innerCircleRect.height());
        canvas.save();
        canvas.translate(innerCircleRect.left, innerCircleRect.top);
        innerView.draw(canvas);
        canvas.restore();

    }

    private void drawOuterRing(Canvas canvas) {
        // A full 0 to 360 degree sweep. The stroke is centred on the oval's edge, so half of it
        // lies outside the oval.
        canvas.drawArc(outerRingOvalPosition, 0, 360, false, paintOuterRing);
    }

    private void drawBolts(Canvas canvas) {
        // Bolts are centred on the oval's path, i.e. the middle of the ring stroke.
        final float circleRadius = outerRingOvalPosition.width() / 2;
        int i = 0;
        // Starts at -90 degrees, which is 12 o'clock because canvas y grows downward, and steps
        // clockwise; i counts the bolts in the same order as boltData and ends the loop.
        for (float ang = -90F; i < this.boltData.length; ang += boltAngleStepping) {
            BoltData boltData = this.boltData[i];

            // The bolt's one PolygonalDrawable has its paints swapped on every frame, so only
            // activeBoltIndex decides which bolt looks active.
            final PolygonalDrawable poly = boltData.getPolygonalDrawable();
            final boolean thisBoltSelected = i == activeBoltIndex;

            PointF offset = MathHelper.pointOnCircle(circleRadius, ang, viewOrigin);
            if (i == activeBoltIndex) {
                poly.setPaintFill(boltData.getFillPaintActive());
                poly.setPaintStroke(boltData.getStrokePaintActive());
            } else {
                poly.setPaintFill(boltData.getFillPaint());
                poly.setPaintStroke(boltData.getStrokePaint());
            }
            canvas.save();
            Rect boltBounds = boltData.getBoltBounds();
            // Bolt bounds start at 0,0, so this shift centres the bolt on its point. A 100px bolt
            // at (300, 50) is drawn from (250, 0).
            canvas.translate(offset.x - boltBounds.width() / 2F, offset.y - boltBounds.height() / 2F);
            poly.draw(canvas);
            // The cached bitmap is reused until setRotationAngle or invalidate clears it.
            Bitmap innerBitmap = boltData.getInnerDrawableBitmap();
            // The bitmap built from the inner image, the polygon, alpha and scale is drawn into
            // boltBounds and recycled right after, so it serves only this frame.
            Bitmap croppedInnerBitmap = BitmapHelper.getCroppedBitmap(innerBitmap, poly, boltData.getInnerDrawableAlpha(), boltData.getInnerDrawableScale());
            canvas.drawBitmap(croppedInnerBitmap, null, boltBounds, null);
            croppedInnerBitmap.recycle();
            canvas.restore();

            if (drawOuterRingText) {

                if (thisBoltSelected) {
                    outerRingTextPaint.setColor(outerRingLabelTextColourActive);
                } else {
                    outerRingTextPaint.setColor(outerRingLabelTextColourInActive);
                }

                // The label uses the bolt's own angle. boltLabels needs an entry for every bolt
                // index.
                drawTextOnArc(canvas, outerRingTextPaint, circleRadius, boltLabels[i], ang);
            }
            i++;

        }
    }

    /**
     * The anchor point lies on a circle out to the stroke's outer edge plus the padding, at
     * angleDegrees clockwise from 3 o'clock. The text is moved left by half its width and up by
     * half the text size to centre it. With radius 200, stroke 4 and padding 30, the label sits
     * 232px from the centre.
     */
    private void drawTextOnArc(Canvas canvas, TextPaint textPaint, float radius, String text, double angleDegrees) {
        final int textWidthPx = (int) textPaint.measureText(text);
        double rad = radius + paintOuterRing.getStrokeWidth() / 2 + outerRingTextPadding;
        double radians = (Math.PI * angleDegrees / 180);

        final float x = (float) (rad * Math.cos(radians)) + (getWidth() / 2) - (textWidthPx / 2);
        final float y = (float) (rad * Math.sin(radians)) + (getHeight() / 2) - outerRingTextPaint.getTextSize() / 2;

        // The layout width is the measured text width, centre-aligned.
        final StaticLayout staticLayout = new StaticLayout(text, textPaint, textWidthPx, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
        canvas.save();
        canvas.translate(x, y);
        staticLayout.draw(canvas);
        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The text margin is computed first because the oval's inset below uses it.
        measureOuterRingTextSpaceRequired();

        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        // The smaller of the two sizes is used, so the gauge is sized as a square.
        if (widthSize > heightSize) {
            widthSize = heightSize;
        }

        // Calculate oval for outer ring circle, height to allow for text
        float squareSideLength = widthSize - paintOuterRing.getStrokeWidth() / 2f;
        // Each side is inset by half the stroke, the padding and the text margin. The stroke width
        // read here is the one set on the previous pass, because it is updated only after the
        // oval.
        outerRingOvalPosition.set(
                paintOuterRing.getStrokeWidth() / 2 + getPaddingLeft() + outerRingTextSpaceRequired,
                paintOuterRing.getStrokeWidth() / 2 + getPaddingTop() + outerRingTextSpaceRequired,
                widthSize - paintOuterRing.getStrokeWidth() / 2 - getPaddingRight() - outerRingTextSpaceRequired,
                (int) squareSideLength - getPaddingBottom() - outerRingTextSpaceRequired); // keep aspect ratio 1:1 for outer ring bounds

        // For example, an oval 500px wide with divisor 150 gives a stroke of about 3.33px.
        paintOuterRing.setStrokeWidth(outerRingOvalPosition.width() / outerRingStrokeSDR);

        int measuredWidth = widthSize - getPaddingLeft() - getPaddingRight();
        int measuredHeight = widthSize - getPaddingTop() - getPaddingBottom();
        // The smaller content side is kept, and each axis's own padding is added back.
        int measuredThisViewSize = (measuredWidth <= measuredHeight) ? measuredWidth : measuredHeight;
        setMeasuredDimension(getPaddingLeft() + measuredThisViewSize + getPaddingRight(), getPaddingTop() + measuredThisViewSize + getPaddingBottom());

    }

    /**
     * Sized from the bounds of "99" in the label paint: half its larger side plus the padding.
     */
    private void measureOuterRingTextSpaceRequired() {
        Rect bounds = new Rect();
        outerRingTextPaint.getTextBounds("99", 0, 2, bounds);
        float largestTextSide = (bounds.width() > bounds.height()) ? bounds.width() : bounds.height();
        outerRingTextSpaceRequired = largestTextSide / 2 + outerRingTextPadding;
    }

    /**
     * Appearance and state of one bolt: a polygon, normal and active fill and stroke paints, a
     * square size in pixels, and an inner drawable rendered into a cached bitmap.
     */
    public static class BoltData {
        PolygonalDrawable polygonalDrawable;

        int rotationAngle;
        float boltSize;
        Paint fillPaint;
        Paint strokePaint;
        Paint fillPaintActive;
        Paint strokePaintActive;
        private Rect boltBounds; // Only calculate first time or when need to redraw
        @Nullable Drawable innerDrawable;
        /**
         * The inner drawable rendered at boltSize by boltSize. setRotationAngle and invalidate
         * clear it so the next draw rebuilds it.
         */
        private Bitmap innerDrawableBitmap;
        private int innerDrawableAlpha;
        public float innerDrawableScale;

        /**
         * Defaults are 100px, a transparent inner image, scale 1 and alpha 255. The paints start
         * null and are handed to the polygon as they are when drawn.
         */
        public BoltData(PolygonalDrawable polygonalDrawable) {
            this.polygonalDrawable = polygonalDrawable;
            boltSize = 100;
            innerDrawable = DRAWABLE_TRANSPARENT;
            innerDrawableScale = 1f;
            innerDrawableAlpha = 255;
        }



        public PolygonalDrawable getPolygonalDrawable() {
            return polygonalDrawable;
        }

        public void setPolygonalDrawable(PolygonalDrawable polygonalDrawable) {
            this.polygonalDrawable = polygonalDrawable;
        }

        public int getRotationAngle() {
            return rotationAngle;
        }

        public void setRotationAngle(int rotationAngle) {
            // The stored angle is reduced modulo 360: 370 becomes 10, while -10 stays -10 under
            // Java's %. The polygon receives the value as passed.
            this.rotationAngle = rotationAngle % 360;
            polygonalDrawable.setRotateAngle(rotationAngle);
            innerDrawableBitmap = null;
        }

        public float getBoltSize() {
            return boltSize;
        }

        public void setBoltSize(float boltSize) {
            this.boltSize = boltSize;
            // This calls BoltData.invalidate, which drops the cached bounds and bitmap; it does
            // not redraw the gauge view.
            invalidate();
        }

        public Paint getFillPaint() {
            return fillPaint;
        }

        public void setFillPaint(Paint fillPaint) {
            this.fillPaint = fillPaint;
        }

        public Paint getStrokePaint() {
            return strokePaint;
        }

        public void setStrokePaint(Paint strokePaint) {
            this.strokePaint = strokePaint;
        }

        public Paint getFillPaintActive() {
            return fillPaintActive;
        }

        public void setFillPaintActive(Paint fillPaintActive) {
            this.fillPaintActive = fillPaintActive;
        }

        public Paint getStrokePaintActive() {
            return strokePaintActive;
        }

        public void setStrokePaintActive(Paint strokePaintActive) {
            this.strokePaintActive = strokePaintActive;
        }

        @Nullable
        public Drawable getInnerDrawable() {
            return innerDrawable;
        }

        public void setInnerDrawable(@Nullable Drawable innerDrawable) {
            // A null drawable is replaced by the shared transparent one, so the bitmap conversion
            // always has a drawable to render.
            if (innerDrawable == null) {
                this.innerDrawable = DRAWABLE_TRANSPARENT;
            } else {
                this.innerDrawable = innerDrawable;
            }
            invalidate();
        }

        public float getInnerDrawableScale() {
            return innerDrawableScale;
        }

        public void setInnerDrawableScale(float innerDrawableScale) {
            this.innerDrawableScale = innerDrawableScale;
        }

        public int getInnerDrawableAlpha() {
            return innerDrawableAlpha;
        }

        public void setInnerDrawableAlpha(int innerDrawableAlpha) {
            this.innerDrawableAlpha = innerDrawableAlpha;
        }

        public Bitmap getInnerDrawableBitmap() {
            // Built lazily: the drawable is converted to a bitmap, then scaled to a boltSize
            // square (99.6 rounds to 100) without filtering.
            if (innerDrawableBitmap == null) {
                Bitmap bmp = DrawableHelper.drawableToBitmap(innerDrawable);
                this.innerDrawableBitmap = Bitmap.createScaledBitmap(bmp, Math.round(boltSize), Math.round(boltSize), false);
            }
            return innerDrawableBitmap;
        }

        public Rect getBoltBounds() {
            // The polygon's bounds are set only when this square is rebuilt, after invalidate.
            if (boltBounds == null) {
                boltBounds = new Rect(0, 0, Math.round(boltSize), Math.round(boltSize));
                polygonalDrawable.setBounds(boltBounds);
            }
            return boltBounds;
        }

        /**
         * Clears both caches so they are rebuilt on the next draw. Only the gauge view's own
         * invalidate schedules that draw.
         */
        public void invalidate() {
            innerDrawableBitmap = null;
            boltBounds = null;
        }
    }
}
