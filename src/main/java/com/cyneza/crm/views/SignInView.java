/*
 * Draws a circular progress ring. It paints a light gray full track, then a colored arc clockwise
 * from the top for mProcessAngle degrees, with a filled dot one stroke wide at each end. onDraw
 * reuses one RectF and one Paint, resetting bounds and style before each shape. setProcessAngle
 * redraws at once, while the stroke setters take effect only on the next redraw.
 */
package com.cyneza.crm.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class SignInView extends View {

    RectF mRectF = new RectF();
    /**
     * Android measures arc angles clockwise from three o'clock, so -90 puts the start at the top.
     */
    int mStartAngle = -90;
    int mProcessAngle = 178;

    int mStrokeWidth = 10;
    int mStrokeColor =  0xff17A825;

    Paint mPaint;

    public SignInView(Context context) {
        super(context);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    public SignInView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Insetting by half the stroke keeps the ring inside the view; odd widths truncate, so a
        // stroke of 11 gives an inset of 5.
        mRectF.left = mStrokeWidth/2;
        mRectF.top = mStrokeWidth/2;
        mRectF.right = getWidth() - mStrokeWidth/2;
        mRectF.bottom = getHeight() - mStrokeWidth/2;

        // Offset in degrees where the arc and the start dot begin. With stroke 10 and width 110,
        // asin(0.01) ≈ 0.573°, so the arc starts at -90 and its sweep is (int)177.43 = 177.
        double circumferenceAngle = Math.asin(0.1*mStrokeWidth/(getWidth()-mStrokeWidth))*180/ Math.PI;
        double deltaAngle = mProcessAngle - circumferenceAngle;

        mPaint.setStrokeWidth(mStrokeWidth);
        mPaint.setStyle(Paint.Style.STROKE);

        // 底线
        mPaint.setColor(0xffEEEEEE);
        canvas.drawOval(mRectF, mPaint);
        if (mProcessAngle == 0) return;

        // 进度
        mPaint.setColor(mStrokeColor);
        canvas.drawArc(mRectF, mStartAngle + (int)circumferenceAngle, (int)deltaAngle,false, mPaint);


        int startDotCenterX = getDotCenterX(circumferenceAngle);
        int startDotCenterY = getDotCenterY(circumferenceAngle);
        // 起始点
        mPaint.setStyle(Paint.Style.FILL);
        mRectF.left =  startDotCenterX - mStrokeWidth/2;
        mRectF.top = startDotCenterY - mStrokeWidth/2;
        mRectF.right = startDotCenterX + mStrokeWidth/2;
        mRectF.bottom = startDotCenterY + mStrokeWidth/2;
        canvas.drawOval(mRectF, mPaint);

        int lastDotCenterX = getDotCenterX(deltaAngle);
        int lastDotCenterY = getDotCenterY(deltaAngle);

        // 终点 最后一个点
        mRectF.left =  lastDotCenterX - mStrokeWidth/2;
        mRectF.top = lastDotCenterY - mStrokeWidth/2;
        mRectF.right = lastDotCenterX + mStrokeWidth/2;
        mRectF.bottom = lastDotCenterY + mStrokeWidth/2;
        canvas.drawOval(mRectF, mPaint);
    }

    /**
     * Maps an angle measured clockwise from the top to a point on the ring's centerline, using
     * half the width minus half the stroke as the radius; getDotCenterY also uses the width. At 0°
     * with width 110 and stroke 10 this gives (55, 5).
     */
    int getDotCenterX(double deltaAngle) {
        return (int) (getWidth()*0.5 + (getWidth()*0.5 - mStrokeWidth*0.5)*Math.sin(deltaAngle*Math.PI/180));
    }
    int getDotCenterY(double deltaAngle) {
       return (int) (getWidth()*0.5 - (getWidth()*0.5 - mStrokeWidth*0.5)*Math.cos(deltaAngle*Math.PI/180));
    }

    public void setStrokeWidth(int width) {
        mStrokeWidth = width;
    }

    public void setStrokeColor(int color) {
        mStrokeColor = color;
    }

    public void setProcessAngle(int angle) {
        mProcessAngle = angle;
        invalidate();
    }
}
