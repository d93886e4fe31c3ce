/*
 * Draws a header band behind the layout's children: a circle of radius mRadius, centred
 * horizontally, whose bottom touches mHeaderHeight, clipped to the header strip and filled with a
 * left-to-right gradient. The constructor reads arc colour, radius and header height from XML
 * attributes once. onDraw recomputes the circle's bounds from the current width on every pass.
 */
package com.cyneza.crm.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;

import com.cyneza.crm.R;

public class WishLinearLayout extends LinearLayout {
    private static final String TAG = "WishLinearLayout";
    private int mHeaderArcColor;
    private int mRadius;
    private int mHeaderHeight;

    private RectF mArcRectF;
    Paint mPaint;
    public WishLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mArcRectF = new RectF();
        // A LinearLayout skips onDraw by default, so without this the header arc would never be
        // painted.
        setWillNotDraw(false);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Attributes are read only here, so later changes to them need a new view; recycle()
        // returns the TypedArray for reuse.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.WishLinearLayout);
        mHeaderArcColor = a.getColor(R.styleable.WishLinearLayout_wish_arcColor, 0xFFFF7734);
        mRadius = a.getDimensionPixelSize(R.styleable.WishLinearLayout_wish_radius, 1537);
        mHeaderHeight = a.getDimensionPixelSize(R.styleable.WishLinearLayout_wish_headerHeight, 1537);
        a.recycle();

        Log.d(TAG, "mRadius: " + mRadius);

        mPaint.setColor(mHeaderArcColor);

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The bounds form a square of side 2*mRadius. For example, width 1000, radius 1537 and
        // header 300 give left -1037, right 2037, top -2774 and bottom 300.
        mArcRectF.left = -(mRadius - (getWidth() / 2));
        mArcRectF.top = -((mRadius * 2) - mHeaderHeight);
        mArcRectF.right = (mRadius + (getWidth() / 2));
        mArcRectF.bottom = mHeaderHeight;

        // The gradient spans the measured width with two fixed colours; the shader takes over the
        // fill from the colour set in the constructor.
        LinearGradient linearGradient = new LinearGradient(0, 0, getMeasuredWidth(), 0, 0xFFFF7734, 0xFFFF6060, Shader.TileMode.MIRROR);
        mPaint.setShader(linearGradient);

        // The clip limits the circle to the header strip, and save/restore keeps it from clipping
        // the children drawn afterwards.
        canvas.save();
        canvas.clipRect(0, 0, getMeasuredWidth(), mHeaderHeight);
        canvas.drawOval(mArcRectF, mPaint);
        canvas.restore();
    }
}
