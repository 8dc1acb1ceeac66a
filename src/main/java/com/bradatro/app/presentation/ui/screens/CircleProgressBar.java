/*
 * Draws a round progress indicator: setProgress stores a fraction and invalidates, and onDraw
 * paints a full faint ring, then a white round-capped arc over it that starts at the top and
 * sweeps that fraction of a full turn.
 */
package com.bradatro.app.presentation.ui.screens;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A circular progress: a faint ring with an arc from the top, clockwise, over the done part.
 */
public class CircleProgressBar extends View {

    private static final float STROKE_WIDTH = 12f;

    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();
    private float mProgress;

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTrackPaint.setStyle(Paint.Style.STROKE);
        mTrackPaint.setStrokeWidth(STROKE_WIDTH);
        mTrackPaint.setColor(Color.argb(80, 255, 255, 255));
        mArcPaint.setStyle(Paint.Style.STROKE);
        mArcPaint.setStrokeWidth(STROKE_WIDTH);
        mArcPaint.setStrokeCap(Paint.Cap.ROUND);
        mArcPaint.setColor(Color.WHITE);
    }

    /**
     * progress runs from 0 to 1.
     */
    public void setProgress(float progress) {
        mProgress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Both strokes are centred on the oval's edge, so the oval is pulled in by half the stroke
        // width on every side to keep the stroke inside the view.
        float inset = STROKE_WIDTH / 2;
        mBounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawOval(mBounds, mTrackPaint);
        // -90 degrees is the top, since zero lies at three o'clock; a progress of 0.25 sweeps 90
        // degrees clockwise, ending at three o'clock.
        canvas.drawArc(mBounds, -90, 360 * mProgress, false, mArcPaint);
    }
}
