/*
 * Frame layout that paints a gradient header beneath its children, with the header's bottom edge
 * shaped as a shallow downward arc. onDraw places an oval of radius mRadius, centered
 * horizontally, with its lowest point at mHeaderHeight. It then clips the oval to the header band
 * so only the bottom cap shows.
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
import android.widget.FrameLayout;

import com.cyneza.crm.R;

public class WishFrameLayout extends FrameLayout {

    private static final String TAG = "WishFrameLayout";

    private int mHeaderArcColor;
    // 弧形的半径
    private int mRadius;
    // 头部高度
    private int mHeaderHeight;
    private RectF mArcRectF = new RectF();

    Paint mPaint;

    public WishFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // ViewGroups skip onDraw by default; without this the header is never painted.
        setWillNotDraw(false);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // Reads the WishLinearLayout styleable. Sizes default to 1537 px.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.WishLinearLayout);
        mHeaderArcColor = typedArray.getColor(R.styleable.WishLinearLayout_wish_arcColor, 0xffff7734);
        mRadius = typedArray.getDimensionPixelSize(R.styleable.WishLinearLayout_wish_radius, 1537);
        mHeaderHeight = typedArray.getDimensionPixelSize(R.styleable.WishLinearLayout_wish_headerHeight, 1537);
        typedArray.recycle();

        Log.d(TAG, "mRadius: "+mRadius);

        mPaint.setColor(mHeaderArcColor);
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        mArcRectF.left = - (mRadius - getWidth()/2);
        // With width 1080, radius 1537 and header 600, the circle's center sits at y = -937, so
        // the visible edge lies near y = 502 at both sides and at 600 in the middle.
        mArcRectF.top = -(2*mRadius - mHeaderHeight);
        mArcRectF.right = mRadius + getWidth()/2;
        mArcRectF.bottom = mHeaderHeight;

        LinearGradient linearGradient = new LinearGradient(0, 0, getMeasuredWidth(), 0, 0xffff7734, 0xffff6060, Shader.TileMode.MIRROR);
        mPaint.setShader(linearGradient);

        // Saving and restoring keeps the clip from cutting off the children, which are drawn after
        // onDraw.
        canvas.save();
        canvas.clipRect(0, 0, getMeasuredWidth(), mHeaderHeight);
        canvas.drawOval(mArcRectF, mPaint);
        canvas.restore();
    }
}
