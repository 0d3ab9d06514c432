/*
 * Draws a row of page dots plus one filled dot that marks the current page. The owner supplies the
 * page count, current page and scroll offset. Every other setter invalidates so that onDraw
 * repaints, while setPageCount only stores the count and resets the offset. onMeasure sizes the
 * row from the page count and radius when no exact size is given, and onDraw places the dots at
 * spacing intervals, centered by default. With snap on, the filled dot jumps between whole pages
 * instead of following the offset.
 */
package com.elterio.me.hottel.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.elterio.me.hottel.R;
import com.elterio.me.hottel.resource.Styleable;

/** Circular ViewPager 위치에 따른 인디케이터.  */
public class CirclePageIndicator extends View {
    /**
     * Fills every page dot; onDraw skips it when its alpha is 0.
     */
    private final Paint pagePaint;
    /**
     * Outlines every dot, but only when its stroke width is above 0; the constructor sets neither
     * its color nor its width.
     */
    private final Paint strokePaint;
    /**
     * Paints the single dot that marks the current page.
     */
    private final Paint fillPaint;
    private boolean centered;
    private float radius;
    /**
     * Distance between neighbouring dot centers in onDraw.
     */
    private float spacing;
    private int pageCount;
    private int currentPage;
    /**
     * Added to currentPage in page units when snap is off.
     */
    private float pageOffset;
    private int snapPage;
    private boolean snap;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray a = getContext().obtainStyledAttributes(attrs, Styleable.CirclePageIndicator);
        // Colors come from styled attribute indexes 4 and 7, and a missing attribute gives 0,
        // which is transparent.
        final int pageColor = a.getColor(4, 0);
        final int fillColor = a.getColor(7, 0);

        pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        centered = true;        //인디케이터를 가운데 정렬

        //Setup paint objects
        pagePaint.setStyle(Paint.Style.FILL);
        pagePaint.setColor(pageColor);
        pagePaint.setAntiAlias(true);

        strokePaint.setStyle(Paint.Style.STROKE);

        strokePaint.setAntiAlias(true);

        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(fillColor);
        fillPaint.setAntiAlias(true);

        radius = getResources().getDimensionPixelSize(R.dimen.circle_indicator_radius);
        spacing = radius + getResources().getDimensionPixelSize(R.dimen.circle_indicator_space);
        // The radius dimension acts as a diameter here. If it is 10 and the space dimension is 6,
        // spacing becomes 16 and the radius 5.
        radius = (float)radius / 2;
    }

    /**
     * Without an exact size, the width is the padding plus one diameter per dot, a radius-wide gap
     * between dots, and 1 pixel. Three dots of radius 5 give 30 + 10 + 1 = 41 plus padding, capped
     * under AT_MOST.
     */
    private int measureWidth(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            //We were told how big to be
            result = specSize;
        } else {
            //Calculate the width according the views count
            result = (int) (getPaddingLeft() + getPaddingRight()
                    + (pageCount * 2 * radius) + (pageCount - 1) * radius + 1);
            //Respect AT_MOST value if that was what is called for by measureSpec
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    /**
     * The height is one diameter plus the vertical padding plus 1, which is 11 plus padding for
     * radius 5.
     */
    private int measureHeight(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            //We were told how big to be
            result = specSize;
        } else {
            //Measure the height
            result = (int) (2 * radius + getPaddingTop() + getPaddingBottom() + 1);
            //Respect AT_MOST value if that was what is called for by measureSpec
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    public int getFillColor() {
        return fillPaint.getColor();
    }

    public int getPageColor() {
        return pagePaint.getColor();
    }

    public float getRadius() {
        return radius;
    }

    public int getStrokeColor() {
        return strokePaint.getColor();
    }

    public float getStrokeWidth() {
        return strokePaint.getStrokeWidth();
    }

    public boolean isCentered() {
        return centered;
    }

    public boolean isSnap() {
        return snap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        //요소 표시 안함
        if (pageCount == 0) {
            // With zero pages nothing is drawn, not even the filled dot.
            return;
        }

        final int paddingLeft = getPaddingLeft();
        final int paddingRight = getPaddingRight();
        final int paddingTop = getPaddingTop();
        float dX, dY, dR;

        dY = paddingTop + radius;
        dR = radius;

        final int width = getWidth();
        dX = paddingLeft + radius;      //1번째 위치 설정
        if (centered) {
            // For example, with width 100, no padding, 3 pages, spacing 16 and radius 5: dX = 5 +
            // 50 - 24 = 31, so the dots sit at 31, 47 and 63.
            dX += ((width - paddingLeft - paddingRight) / 2.0f) - ((pageCount * spacing) / 2.0f);
        }

        //외곽선 두께 반영
        if (strokePaint.getStrokeWidth() > 0) {
            // Shrinks the dot so its outline stays inside the radius: a stroke of 2 on radius 5
            // gives 4.
            dR -= strokePaint.getStrokeWidth() / 2.0f;
        }
        //Draw stroked circles
        for (int iLoop = 0; iLoop < pageCount; iLoop++) {

            final float drawLong = dX + (iLoop * spacing);
            //Only paint fill if not completely transparent
            if (pagePaint.getAlpha() > 0) {
                canvas.drawCircle(drawLong, dY, dR, pagePaint);
            }

            //Only paint stroke if a stroke width was non-zero
            if (dR != radius) {
                // dR differs from radius only when the stroke width is above 0.
                canvas.drawCircle(drawLong, dY, dR, strokePaint);
            }
        }

        //Draw the filled circle according to the current scroll
        float cx = (snap ? snapPage : currentPage) * spacing;
        // With currentPage 1, offset 0.5 and spacing 16, cx is 24, so the fill sits halfway
        // between the second and third dots; with snap it stays at snapPage times 16.
        if (!snap) {
            //Calculate the scroll offset
            cx += pageOffset * spacing;
        }
        // The fill uses the full radius, so it covers that dot's outline.
        canvas.drawCircle(dX + cx, dY, radius, fillPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }

    public void setCentered(boolean centered) {
        this.centered = centered;
        invalidate();
    }

    public void setFillColor(int fillColor) {
        this.fillPaint.setColor(fillColor);
        invalidate();
    }

    public void setPageColor(int pageColor) {
        this.pagePaint.setColor(pageColor);
        invalidate();
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
        // The new count shows at the next measure or draw, since this call triggers neither.
        pageOffset = 0;
    }

    public void setRadius(float radius) {
        this.radius = radius;
        invalidate();
    }

    public void setSnap(boolean snap) {
        this.snap = snap;
        invalidate();
    }

    public void setStrokeColor(int strokeColor) {
        this.strokePaint.setColor(strokeColor);
        invalidate();
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokePaint.setStrokeWidth(strokeWidth);
        invalidate();
    }

    public void updateCurrentPage(int currentPage) {
        this.currentPage = currentPage;
        // Both the scrolling and snapping positions move to the new page, and the offset reset
        // redraws the view.
        this.snapPage = currentPage;
        updatePageOffset(0);
    }

    public void updatePageOffset(float offset) {
        this.pageOffset = offset;
        invalidate();
    }
}
