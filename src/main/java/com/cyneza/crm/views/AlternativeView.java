/*
 * A two-option segmented toggle: the view is split into left and right halves, each drawn as one
 * half of a rounded pill with its label centered. A touch sets selectedIndex to FIRST or SECOND
 * according to the half where the press started, redraws, and reports the choice to the registered
 * OnCheckedChangeListener. setSelectedIndex changes the selection in code without notifying the
 * listener. onDraw hands off to select, which draws both halves and both labels with one shared
 * Paint, so each step resets the style and color it needs. Labels come from the av_choices
 * attribute or setAlternativeValues, and fall back to "S1" and "S2" when fewer than two are given.
 */
package com.cyneza.crm.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.cyneza.crm.R;
import com.cyneza.crm.utils.Utils;

public class AlternativeView extends View {

    private final String TAG = "AlternativeView";
    private final int FIRST = 0;
    private final int SECOND = 1;
    private final int STROKE_WIDTH = 2;

    Context mContext;
    private Paint mPaint;

    /**
     * Holds only FIRST (0) or SECOND (1), and doubles as the index into mAlternativeValues.
     */
    private int selectedIndex = FIRST; //默认选中第一项

    CharSequence[] mAlternativeValues;

    private int mTextSize;

    /**
     * Reused for every rounded rectangle in select; each drawing step overwrites all four edges
     * before use.
     */
    private RectF mRoundRectF = new RectF();

    /**
     * Text bounds of the two labels, filled by getTextBounds in select.
     */
    private Rect rect1, rect2;

    public interface OnCheckedChangeListener {
        void onCheckedChanged(AlternativeView group, boolean isFirst);
    }

    OnCheckedChangeListener mListener;

    /**
     * A view built this way has no attributes, so mTextSize stays 0 and onDraw draws nothing until
     * setTextSize is called.
     */
    public AlternativeView(Context context) {
        super(context);
        mContext = context;
        if (mAlternativeValues == null || mAlternativeValues.length < 2) {
            mAlternativeValues = new CharSequence[]{"S1", "S2"};
        }
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setTextAlign(Paint.Align.CENTER);
        rect1 = new Rect();
        rect2 = new Rect();
    }

    public AlternativeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AlternativeView);

        mAlternativeValues = a.getTextArray(R.styleable.AlternativeView_av_choices);
        if (mAlternativeValues == null || mAlternativeValues.length < 2) {
            mAlternativeValues = new CharSequence[]{"S1", "S2"};
        }

        // Defaults to 20 px when the attribute is absent.
        mTextSize = a.getDimensionPixelSize(R.styleable.AlternativeView_av_textSize, 20);
        a.recycle();
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(mTextSize);

        rect1 = new Rect();
        rect2 = new Rect();
    }

    private float startX;

    /**
     * The side is chosen from where the press went down, not where it lifted: with a width of 300,
     * a down at x=120 selects FIRST even if released at x=250. Returning true for every event
     * keeps this view as the touch target, so ACTION_UP arrives. The listener fires on each
     * release, even when the selection does not change.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.d(TAG, "onTouchEvent" + startX + " " + getX() + " " + getWidth() / 2);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startX = event.getX();
                break;
            case MotionEvent.ACTION_UP:
                if (startX < getWidth() / 2) {
                    Log.d(TAG, "onTouchEvent");
                    selectedIndex = FIRST;
                    postInvalidate();
                    if (mListener != null) {
                        mListener.onCheckedChanged(this, true);
                    }
                } else {
                    selectedIndex = SECOND;
                    postInvalidate();
                    if (mListener != null) {
                        mListener.onCheckedChanged(this, false);
                    }
                }
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A zero size means setTextSize was never called after the code-only constructor, so
        // nothing is drawn.
        if (mTextSize == 0) {
            return;
        }

        mPaint.setTextSize(mTextSize);
        select(canvas);
    }


    public void select(Canvas canvas) {
        Log.d(TAG, "canvas " + selectedIndex);
        // 画布进行裁剪（从左侧开始）
        canvas.save();
        // Clipping to the left half while drawing a full-width rounded rectangle leaves only the
        // left corners rounded, with a straight edge at the middle.
        canvas.clipRect(0, 0, getWidth() / 2, getHeight());
        // 第一个按钮，不对称背景画笔
        mPaint.setColor(selectedIndex == SECOND ? Color.WHITE : 0xFFFF7734);
        mRoundRectF.left = 0;
        mRoundRectF.top = 0;
        mRoundRectF.right = getWidth();
        mRoundRectF.bottom = getHeight();
        canvas.drawRoundRect(mRoundRectF, 48.5f, 48.5f, mPaint);
        // 第一个按钮，不对称描边画笔
        if (selectedIndex == SECOND) {
            mPaint.setStrokeWidth(STROKE_WIDTH);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(0xFFDADADA);
            // The outline is inset so the 2 px stroke stays inside the view; with integer division
            // 1 / 2 is 0, so the inset works out to 1 on each side.
            mRoundRectF.left = STROKE_WIDTH / 2 + 1 / 2;
            mRoundRectF.top = STROKE_WIDTH / 2 + 1 / 2;
            mRoundRectF.right = getWidth() - STROKE_WIDTH / 2 + 1 / 2;
            mRoundRectF.bottom = getHeight() - STROKE_WIDTH / 2 + 1 / 2;
            canvas.drawRoundRect(mRoundRectF, 48.5f, 48.5f, mPaint);
        }
        // 恢复（清除裁剪）
        canvas.restore();
        // 画布进行裁剪（从右侧开始）
        canvas.save();
        // The right half mirrors the left: the same full-width shape, clipped so only the right
        // corners show.
        canvas.clipRect(getWidth() / 2, 0, getWidth(), getHeight());
        // 第二个按钮，不对称背景画笔
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(selectedIndex == FIRST ? Color.WHITE : 0xFFFF7734);
        mRoundRectF.left = 0;
        mRoundRectF.top = 0;
        mRoundRectF.right = getWidth();
        mRoundRectF.bottom = getHeight();
        canvas.drawRoundRect(mRoundRectF, 48.5f, 48.5f, mPaint);
        // 第二个按钮，不对称描边画笔
        if (selectedIndex != SECOND) {
            mPaint.setStrokeWidth(STROKE_WIDTH);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(0xFFDADADA);
            mRoundRectF.left = STROKE_WIDTH / 2 + 1 / 2;
            mRoundRectF.top = STROKE_WIDTH / 2 + 1 / 2;
            mRoundRectF.right = getWidth() - STROKE_WIDTH / 2 + 1 / 2;
            mRoundRectF.bottom = getHeight() - STROKE_WIDTH / 2 + 1 / 2;
            canvas.drawRoundRect(mRoundRectF, 48.5f, 48.5f, mPaint);
        }
        // 恢复（清除裁剪）
        canvas.restore();
        // 画文字画笔
        mPaint.setStyle(Paint.Style.FILL);
        // 计算字符串的边界
        mPaint.getTextBounds(mAlternativeValues[FIRST].toString(), 0, mAlternativeValues[FIRST].toString().length(), rect1);
        mPaint.getTextBounds(mAlternativeValues[SECOND].toString(), 0, mAlternativeValues[SECOND].toString().length(), rect2);
        // 第一个字符串画笔
        mPaint.setColor(selectedIndex == SECOND ? 0xFFBCBCBC : Color.WHITE);
        // Centered alignment puts each label at the middle of its half, at width / 4 and 3 * width
        // / 4. The baseline (height + text height) / 2 centers it vertically; for example, height
        // 80 and bounds height 20 give a baseline at 50.
        canvas.drawText(mAlternativeValues[FIRST].toString(), getWidth() / 4, (getHeight() + (rect1.bottom - rect1.top)) / 2, mPaint);
        // 第二个字符串画笔
        mPaint.setColor(selectedIndex == SECOND ? Color.WHITE : 0xFFBCBCBC);
        canvas.drawText(mAlternativeValues[SECOND].toString(), getWidth() * 3 / 4, (getHeight() + (rect1.bottom - rect1.top)) / 2, mPaint);
    }

    /**
     * Any positive index selects SECOND, and zero or a negative index selects FIRST. The view
     * redraws but does not call the listener, and invalidate must run on the UI thread.
     */
    public void setSelectedIndex(int index) {
        if (index > 0) {
            selectedIndex = SECOND;
        } else {
            selectedIndex = FIRST;
        }
        invalidate();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Returns the label of the selected half, using selectedIndex as the array index.
     */
    public String getSelectedOpt() {
        return mAlternativeValues[selectedIndex].toString();
    }

    public String getSelectedValue() {
        return mAlternativeValues[selectedIndex].toString();
    }

    /**
     * The array is used as given. select reads entries 0 and 1, so it needs at least two, and no
     * redraw is requested here.
     */
    public void setAlternativeValues(CharSequence[] alternativeValues) {
        mAlternativeValues = alternativeValues;
    }

    /**
     * Scales the size by the value from Utils.getDisplayWidth over 750 with integer math: 28 with
     * 1080 gives 28 * 1080 / 750 = 40. The context must be an Activity for the cast, and no redraw
     * is requested here.
     */
    public void setTextSize(int textSize) {
        mTextSize = textSize * Utils.getDisplayWidth((Activity) mContext) / 750;
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mListener = listener;
    }
}
