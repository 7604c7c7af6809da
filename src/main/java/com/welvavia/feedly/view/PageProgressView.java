/*
 * Draws a bar across the view's full height whose width is the progress's share of MAX.
 */
package com.welvavia.feedly.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A thin bar showing how far a page has loaded, from 0 to 10000.
 */
public class PageProgressView extends View {

	public static final int MAX = 10000;

	private int fProgress;
	private final Paint fPaint = new Paint();

	public PageProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		fPaint.setColor(Color.rgb(0x2B, 0xB2, 0x4C));
	}

	public void setProgress(int progress) {
		// Clamped so the bar stays inside the view: 12000 becomes 10000, -5 becomes 0.
		fProgress = Math.max(0, Math.min(MAX, progress));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Float division: 2500 on a 400px-wide view fills 100px.
		canvas.drawRect(0, 0, getWidth() * (fProgress / (float) MAX), getHeight(), fPaint);
	}
}
