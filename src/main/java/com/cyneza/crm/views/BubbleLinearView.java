/*
 * A LinearLayout that paints its own dark speech-bubble background: a rounded rectangle with a
 * small triangular pointer above or below it, near the right edge. onMeasure reserves a band of
 * mBubbleHeight at the top and bottom for the pointer. onLayout records the final height in
 * mHeight, and onDraw uses that height to place the rectangle between the bands and the pointer in
 * one of them. setBubbleLoc chooses which band gets the pointer.
 */
package com.cyneza.crm.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.cyneza.crm.R;

public class BubbleLinearView extends LinearLayout {

    public final static int BUBBLE_TOP = 0;
    public final static int BUBBLE_BOTTOM = 1;


    private static final String TAG = "BubbleLinearView";
    private int mBubbleWidth;
    private int mBubbleHeight;
    private int mBubbleLoc;
    private int mBubbleToSide;
    private int mRadius;
    /**
     * Copied into the paint once in the constructor, so changing this field afterwards would not
     * recolor the bubble.
     */
    private int mBgColor = 0xFF424242;
    private int mHeight;
    private RectF mBubbleRect;
    private Path mPath;
    Paint mPaint;

    public BubbleLinearView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBubbleLoc = BUBBLE_TOP;
        mBubbleRect = new RectF();
        mPath  = new Path();
        //允许布局调用onDraw()进行绘制
        setWillNotDraw(false);
        // All four sizes are read from resources as whole-pixel offsets.
        mBubbleWidth = context.getResources().getDimensionPixelOffset(R.dimen.bubble_width);
        mBubbleHeight = context.getResources().getDimensionPixelOffset(R.dimen.bubble_height);
        mBubbleToSide = context.getResources().getDimensionPixelOffset(R.dimen.bubble_to_side);
        mRadius = context.getResources().getDimensionPixelOffset(R.dimen.bubble_view_radius);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(mBgColor);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //自己计算高度用来设置尖锐的高度
        Log.d(TAG, "enter onMeasure");
        // Reserves a pointer band of mBubbleHeight both above and below, plus each visible child's
        // height from the previous layout pass; onLayout then takes the laid-out height for drawing.
        mHeight = mBubbleHeight * 2;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            //跳过不可见的子view
            if (child.getVisibility() != View.VISIBLE) {
                continue;
            }
            mHeight += child.getHeight();
        }
        Log.d(TAG, "BubbleView height: " + mHeight);
        // The sum is passed as the height spec itself; with no mode bits set, it reads as an
        // UNSPECIFIED spec whose size is mHeight.
        super.onMeasure( widthMeasureSpec, mHeight);
    }

    /**
     * Replacing the measured estimate with the laid-out height keeps onDraw in step with the real
     * bounds, and invalidate redraws after every layout.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        mHeight = b - t;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //绘制圆角背景
        mBubbleRect.left = 0;
        mBubbleRect.right = getMeasuredWidth();
        mBubbleRect.top = mBubbleHeight;
        mBubbleRect.bottom = mHeight - mBubbleHeight;
        canvas.drawRoundRect(mBubbleRect, mRadius, mRadius, mPaint);

        Log.d(TAG, "mBubbleLoc: " + mBubbleLoc);

        // The pointer's base sits mBubbleToSide from the right edge and is mBubbleWidth wide, with
        // the tip at its middle. For width 400, side 20, bubble width 30 and bubble height 10, the
        // base runs from x=380 to x=350 at y=10 and the tip is at (365, 0).
        if (mBubbleLoc == BUBBLE_TOP) {
            //绘制尖锐
            mPath.reset();
            mPath.moveTo(getMeasuredWidth() - mBubbleToSide, mBubbleHeight);
            mPath.lineTo(getMeasuredWidth() - mBubbleToSide - mBubbleWidth / 2, 0);
            mPath.lineTo(getMeasuredWidth() - mBubbleToSide - mBubbleWidth, mBubbleHeight);
            mPath.close();
            canvas.drawPath(mPath, mPaint);
        } else {
            //绘制尖锐
            mPath.reset();
            // The bottom pointer mirrors the top one, with its base on the rectangle's lower edge
            // and its tip at mHeight.
            mPath.moveTo(getMeasuredWidth() - mBubbleToSide, mHeight - mBubbleHeight);
            mPath.lineTo(getMeasuredWidth() - mBubbleToSide - mBubbleWidth / 2, mHeight);
            mPath.lineTo(getMeasuredWidth() - mBubbleToSide - mBubbleWidth, mHeight - mBubbleHeight);
            mPath.close();
            canvas.drawPath(mPath, mPaint);
        }
    }

    /**
     * Any value other than BUBBLE_TOP selects the bottom. Only a redraw is needed, since onMeasure
     * reserves both bands whatever the location.
     */
    public void setBubbleLoc(int loc) {
        if (loc == BUBBLE_TOP) {
            mBubbleLoc = BUBBLE_TOP;
        } else {
            mBubbleLoc = BUBBLE_BOTTOM;
        }
        invalidate();
    }

}
