/*
 * Stand-in for ArcProgress of the circle-progress library (com.github.lzyzsd.circleprogress).
 * The published library is not on the package registries available here and lacks members the
 * app calls (min, thresholds, the progress indicator and the animated setProgress), so this is
 * a View of its own with just what the app uses: an arc open at the bottom, coloured in the
 * unfinished colour between the thresholds and the threshold colours outside them, the
 * progress in the finished colour, the value as centred text with its suffix, and the bottom
 * text in the arc's opening.
 */
package com.github.lzyzsd.circleprogress;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.view.View;

public class ArcProgress extends View {

    /**
     * Turns the shown value into the centre text.
     */
    public interface ProgressTextFormatter {
        String format(float value);
    }

    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();

    private float progress = 0;
    private int min = 0;
    private int max = 100;
    private int thresholdMinValue = Integer.MIN_VALUE;
    private int thresholdMaxValue = Integer.MAX_VALUE;
    private float arcAngle = 288;
    private float strokeWidth = 10;
    private Paint.Cap strokeCap = Paint.Cap.ROUND;
    private boolean fillProgress = true;
    private int unfilledProgressIndicatorWidth = 5;
    private int finishedStrokeColor = Color.WHITE;
    private int unfinishedStrokeColor = Color.rgb(72, 106, 176);
    private int thresholdMinStrokeColor = Color.RED;
    private int thresholdMaxStrokeColor = Color.RED;
    private int textColor = Color.WHITE;
    private float textSize = 40;
    private String suffixText = "%";
    private float suffixTextSize = 15;
    private String bottomText = "";
    private float bottomTextSize = 15;
    private ProgressTextFormatter formatter;
    private ValueAnimator progressAnimator;

    public ArcProgress(Context context) {
        super(context);
    }

    public void setSuffixText(String suffixText) {
        this.suffixText = suffixText;
        invalidate();
    }

    public void setBottomText(String bottomText) {
        this.bottomText = bottomText;
        invalidate();
    }

    public float getTextSize() {
        return textSize;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
        invalidate();
    }

    public void setBottomTextSize(float bottomTextSize) {
        this.bottomTextSize = bottomTextSize;
        invalidate();
    }

    public void setSuffixTextSize(float suffixTextSize) {
        this.suffixTextSize = suffixTextSize;
        invalidate();
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        invalidate();
    }

    public void setMin(int min) {
        this.min = min;
        invalidate();
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setFinishedStrokeColor(int finishedStrokeColor) {
        this.finishedStrokeColor = finishedStrokeColor;
        invalidate();
    }

    public void setUnfinishedStrokeColor(int unfinishedStrokeColor) {
        this.unfinishedStrokeColor = unfinishedStrokeColor;
        invalidate();
    }

    /**
     * True draws the progress as an arc from the start to the value; false draws only an
     * indicator at the value, unfilledProgressIndicatorWidth degrees wide.
     */
    public void setFillProgress(boolean fillProgress) {
        this.fillProgress = fillProgress;
        invalidate();
    }

    public void setUnfilledProgressIndicatorWidth(int unfilledProgressIndicatorWidth) {
        this.unfilledProgressIndicatorWidth = unfilledProgressIndicatorWidth;
        invalidate();
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        invalidate();
    }

    public void setStrokeCap(Paint.Cap strokeCap) {
        this.strokeCap = strokeCap;
        invalidate();
    }

    /**
     * The arc's sweep in degrees, centred on the top, so 220 leaves a 140 degree opening at the
     * bottom.
     */
    public void setArcAngle(float arcAngle) {
        this.arcAngle = arcAngle;
        invalidate();
    }

    /**
     * Values from min up to this one are drawn in the threshold-min colour.
     */
    public void setThresholdMinValue(int thresholdMinValue) {
        this.thresholdMinValue = thresholdMinValue;
        invalidate();
    }

    /**
     * Values from this one up to max are drawn in the threshold-max colour.
     */
    public void setThresholdMaxValue(int thresholdMaxValue) {
        this.thresholdMaxValue = thresholdMaxValue;
        invalidate();
    }

    public void setThresholdMinStrokeColor(int thresholdMinStrokeColor) {
        this.thresholdMinStrokeColor = thresholdMinStrokeColor;
        invalidate();
    }

    public void setThresholdMaxStrokeColor(int thresholdMaxStrokeColor) {
        this.thresholdMaxStrokeColor = thresholdMaxStrokeColor;
        invalidate();
    }

    /**
     * Moves the shown value from where it is to value over durationMs, in steps of stepMs (the
     * app passes 200 and 50: four steps, one every 50 ms), formatting the text with formatter.
     * onUpdate runs each time the shown value changes, for a parent that draws this view itself.
     * A new call replaces an animation still running, starting from the value shown at that
     * moment.
     */
    public void setProgress(float value, int durationMs, int stepMs, ProgressTextFormatter formatter, Runnable onUpdate) {
        this.formatter = formatter;
        if (progressAnimator != null) {
            progressAnimator.cancel();
        }
        final float from = progress;
        final int steps = Math.max(1, durationMs / Math.max(1, stepMs));
        progressAnimator = ValueAnimator.ofFloat(0f, 1f);
        progressAnimator.setDuration(durationMs);
        progressAnimator.addUpdateListener(animation -> {
            float steppedFraction = (float) Math.floor(animation.getAnimatedFraction() * steps) / steps;
            float shown = from + (value - from) * steppedFraction;
            if (shown != progress) {
                progress = shown;
                invalidate();
                if (onUpdate != null) {
                    onUpdate.run();
                }
            }
        });
        progressAnimator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float inset = strokeWidth / 2f;
        arcRect.set(inset, inset, getWidth() - inset, getHeight() - inset);
        float startAngle = 270 - arcAngle / 2f;

        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(strokeWidth);
        arcPaint.setStrokeCap(strokeCap);

        drawArc(canvas, min, max, unfinishedStrokeColor, startAngle);
        if (thresholdMinValue > min) {
            drawArc(canvas, min, thresholdMinValue, thresholdMinStrokeColor, startAngle);
        }
        if (thresholdMaxValue < max) {
            drawArc(canvas, thresholdMaxValue, max, thresholdMaxStrokeColor, startAngle);
        }
        if (fillProgress) {
            drawArc(canvas, min, progress, finishedStrokeColor, startAngle);
        } else {
            float at = startAngle + angleOf(progress);
            arcPaint.setColor(finishedStrokeColor);
            canvas.drawArc(arcRect, at - unfilledProgressIndicatorWidth / 2f, unfilledProgressIndicatorWidth, false, arcPaint);
        }

        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;

        String text = (formatter == null) ? String.valueOf(progress) : formatter.format(progress);
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
        float textWidth = textPaint.measureText(text);
        float textBaseline = cy - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(text, cx - textWidth / 2f, textBaseline, textPaint);
        if (suffixText != null && !suffixText.isEmpty()) {
            textPaint.setTextSize(suffixTextSize);
            canvas.drawText(suffixText, cx + textWidth / 2f, textBaseline, textPaint);
        }

        if (bottomText != null && !bottomText.isEmpty()) {
            // Centred on the chord across the arc's opening.
            float radius = arcRect.width() / 2f;
            float openingHalfAngle = (360 - arcAngle) / 2f;
            float chordY = cy + radius * (float) Math.cos(Math.toRadians(openingHalfAngle));
            textPaint.setTextSize(bottomTextSize);
            float bottomWidth = textPaint.measureText(bottomText);
            float bottomBaseline = chordY - (textPaint.descent() + textPaint.ascent()) / 2f;
            canvas.drawText(bottomText, cx - bottomWidth / 2f, bottomBaseline, textPaint);
        }
    }

    private void drawArc(Canvas canvas, float from, float to, int color, float startAngle) {
        float fromAngle = angleOf(from);
        float toAngle = angleOf(to);
        if (toAngle <= fromAngle) {
            return;
        }
        arcPaint.setColor(color);
        canvas.drawArc(arcRect, startAngle + fromAngle, toAngle - fromAngle, false, arcPaint);
    }

    /**
     * Degrees from the arc's start for a value, kept on the arc.
     */
    private float angleOf(float value) {
        if (max <= min) {
            return 0;
        }
        float fraction = (value - min) / (max - min);
        return Math.max(0, Math.min(1, fraction)) * arcAngle;
    }
}
