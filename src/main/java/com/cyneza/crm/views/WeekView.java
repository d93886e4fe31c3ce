/*
 * Draws a row of weekday labels from the week_values string array, spaced evenly across the view's
 * width inside a padding on each side. The constructor reads padding and text size from XML, using
 * 60 and 46 px when they are absent. It also measures the first label to fix the view's height.
 */
package com.cyneza.crm.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.cyneza.crm.R;

public class WeekView extends View {

    Paint mPaint;
    float[] mNumberOrigins;

    int mDefaultWidth;
    int mDefaultHeight;
    int mPadding;

    int mTextSize;
    String[] mWeekValues;
    int mSeparation;

    public WeekView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.WeekView);
        mPadding = typedArray.getDimensionPixelOffset(R.styleable.WeekView_wv_padding, 60);
        mTextSize = typedArray.getDimensionPixelOffset(R.styleable.WeekView_wv_textSize, 46);
        typedArray.recycle();
        mWeekValues = context.getResources().getStringArray(R.array.week_values);


        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setColor(Color.GRAY);
        mPaint.setTextSize(mTextSize);

        Rect r = new Rect();
        // Text bounds of the first label set the height used by onMeasure and onDraw; an empty
        // array would throw here.
        mPaint.getTextBounds(mWeekValues[0], 0, mWeekValues[0].length(), r);
        mDefaultWidth = r.right - r.left;
        mDefaultHeight = r.bottom - r.top;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), mDefaultHeight + 5);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Integer cell width: with width 1000, padding 60 and seven labels this gives 880/7 = 125,
        // so label 0 is centered at x = 60 + 62 = 122.
        mSeparation = (getWidth()-mPadding*2) / mWeekValues.length;

        for (int i=0; i<mWeekValues.length; ++i) {
            canvas.drawText(mWeekValues[i],
                    mPadding + mSeparation/2 + mSeparation*i,
                    (getHeight()+mDefaultHeight)/2, mPaint);
        }
    }
}
