/*
 * Draws a 270-degree arc that steps round the view, one step per frame once start() has been
 * called. onDraw both paints the arc at mAngle and, when started, advances mAngle and asks for the
 * next frame.
 */
package com.velvevex.smartlock.Utility;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The spinning arc of the loading dialog. It turns from start() on.
 */
public class RotateLoading extends View
{
	/**
	 * Leaves a 90-degree gap that makes the turning visible.
	 */
	private static final int	ARC_SWEEP_DEGREES	= 270;
	private static final int	STEP_DEGREES		= 10;

	private final Paint	mPaint	= new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF	mArc	= new RectF();
	private int			mAngle;
	private boolean		mStarted;

	public RotateLoading(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(6 * getResources().getDisplayMetrics().density);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setColor(Color.WHITE);
	}

	public void setLoadingColor(int color)
	{
		mPaint.setColor(color);
		invalidate();
	}

	public void start()
	{
		mStarted = true;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		// Insets the arc by the stroke width so the thick rounded stroke is not clipped at the
		// view's edges.
		float inset = mPaint.getStrokeWidth();
		mArc.set(inset, inset, getWidth() - inset, getHeight() - inset);
		canvas.drawArc(mArc, mAngle, ARC_SWEEP_DEGREES, false, mPaint);
		if(mStarted)
		{
			// Ten degrees a frame makes a full turn in 36 frames; the modulo keeps mAngle between
			// 0 and 350.
			mAngle = (mAngle + STEP_DEGREES) % 360;
			// Drawing schedules the next drawing, so the loop keeps going for as long as mStarted
			// is true.
			postInvalidateOnAnimation();
		}
	}
}
