/*
 * Draws a text label over a filled rounded rectangle, reading text, colors and size from XML
 * attributes or setters. Measuring sizes the view to the text plus padding unless the parent fixes
 * a size, and also caches the font ascent that onDraw uses to place the baseline. The background
 * color setter is redirected to fill the rounded rectangle while the real view background stays
 * transparent.
 */
package com.welvavia.feedly.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.welvavia.feedly.R;

public class Counter extends View {
    private String fText = "";
    private Paint fTextPaint;
    private int fAscent;
    /**
     * Fill color of the rounded rectangle, set only through setBackgroundColor.
     */
    int fOvalColor = 0;

    public Counter(Context context) {
        super(context);
        initLabelView();
    }

    public Counter(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLabelView();

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Counter);
        CharSequence s = a.getString(R.styleable.Counter_text);
        if (s != null) {
            setText(s.toString());
        }

        // Both colors default to opaque black when the attribute is absent.
        setTextColor(a.getColor(R.styleable.Counter_textColor, 0xFF000000));
        setBackgroundColor(a.getColor(R.styleable.Counter_ovalColor, 0xFF000000));

        int textSize = a.getDimensionPixelOffset(R.styleable.Counter_textSize, 0);
        // A missing or zero size keeps the size of 30 set in initLabelView.
        if (textSize > 0) {
            setTextSize(textSize);
        }

        a.recycle();
    }

    private final void initLabelView() {
        fTextPaint = new Paint();
        fTextPaint.setAntiAlias(true);
        fTextPaint.setTextSize(30);
        fTextPaint.setFakeBoldText(true);
        fTextPaint.setColor(0xFFFFFFFF);
    }

    public void setText(String text) {
        fText = text;
        requestLayout();
        invalidate();
    }

    public void setTextSize(int size) {
        fTextPaint.setTextSize(size);
        requestLayout();
        invalidate();
    }

    public void setTextColor(int textColor) {
        fTextPaint.setColor(textColor);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }

    private int measureWidth(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {

        // Unmeasured width is the text width plus horizontal padding; until setText is called the
        // text is empty.
        result = (int)fTextPaint.measureText(fText) + getPaddingLeft() + getPaddingRight();
        if (specMode == MeasureSpec.AT_MOST) {
            result = Math.min(result, specSize);
        }
        }
        return result;
    }

    private int measureHeight(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        // Ascent is negative for Android fonts and is cached here for onDraw, so measuring must
        // happen before drawing.
        fAscent = (int) fTextPaint.ascent();

        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            // Height is the font's full line extent plus vertical padding; e.g. ascent -28 and
            // descent 7 with padding 4 and 4 give 43.
            result = (int) (-fAscent + fTextPaint.descent()) + getPaddingTop() + getPaddingBottom();
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    /**
     * Stores the color for the rounded rectangle and keeps the view's own background transparent
     * so only the rectangle shows.
     */
    @Override
    public void setBackgroundColor(int color) {
        fOvalColor = color;
        super.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        // The text starts at w - tw; e.g. w 100, text width 40 and padding 5 each side give tw 50
        // and x 45, so drawing starts at 50 and ends at 90.
        int tw = (int)fTextPaint.measureText(fText) + getPaddingLeft() + getPaddingRight();
        int x = w - getPaddingLeft() - tw;
        RectF rect = new RectF(0, 0, w, h);
        Paint paint = new Paint();
        paint.setColor(fOvalColor);
        canvas.drawRoundRect(rect, 2.0f, 2.0f, paint);    
        // Subtracting the negative ascent puts the baseline so the top of the glyphs sits at the
        // top padding.
        canvas.drawText(fText, getPaddingLeft() + x, getPaddingTop() - fAscent, fTextPaint);
    }
}
