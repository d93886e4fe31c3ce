/*
 * Draws one week, Sunday to Saturday, as seven day-of-month numbers spaced evenly across the view.
 * Today gets one filled circle, the selected day another, and any day whose mDotSymbol flag is set
 * gets a small dot below. setViewContent or setViewContentWithSel must run before the first draw:
 * it fills dateInfoList and finds the today and selected slots. doDraw then recomputes the seven
 * horizontal centres that the tap handler also uses. A single tap near a centre selects that slot,
 * redraws and passes its date to the registered listener.
 */
package com.cyneza.crm.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.cyneza.crm.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DayView extends AppCompatTextView {

    private final String TAG = "DayView";

    private final String DEFAULT_WIDTH_NUMBER = "00";
    private final int DEFAULT_WEEK_COUNT = 7;

    /**
     * Seven entries, Sunday first, rebuilt by updateData; onDraw reads all seven, so it stays
     * empty only until content is set.
     */
    List<DateInfo> dateInfoList = new ArrayList<>();

    /**
     * Slot index 0 to 6, or -1 when no slot is selected; mToday uses the same range for today's
     * slot.
     */
    int mSelectedIndex = -1;
    int mToday = -1;

    private GestureDetector mGestureDetector;

    //圆半径
    int mDayRadius;
    //文本大小
    int mTextSize;
    int mDefaultWidth;
    int mDefaultHeight;
    int mDotPadding;
    int mDotDiameter;

    //x轴方向左右两端
    int mPadding;

    Paint mPaint;

    //日期偏移量，index 0， 6，
    float mNumberOrigins[];

    //日期文本的宽度
    float mNumbersWidth[];

    //文本间隔
    int mSeparation;

    /**
     * Per-slot dot flags set directly by callers; drawn on the next onDraw.
     */
    public boolean mDotSymbol[] = new boolean[DEFAULT_WEEK_COUNT];

    Calendar mCalendar;
    SimpleDateFormat mFormat;

    /**
     * Midnight of the current day in the default time zone, computed once by initData when the
     * view is built.
     */
    long mTodayMillis;

    private RectF mOvalRectF = new RectF();

    public DayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.DayView);
        // Defaults are raw pixels.
        mPadding = ta.getDimensionPixelOffset(R.styleable.DayView_dv_padding, 60);
        mDayRadius = ta.getDimensionPixelOffset(R.styleable.DayView_dv_dayRadius,42);
        mTextSize = ta.getDimensionPixelOffset(R.styleable.DayView_dv_textSize, 45);
        mDotPadding = ta.getDimensionPixelOffset(R.styleable.DayView_dv_dotPadding, 12);
        mDotDiameter = ta.getDimensionPixelOffset(R.styleable.DayView_dv_dotDiameter, 9);
        ta.recycle();

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setColor(Color.WHITE);
        mPaint.setTextSize(mTextSize);
        Rect rect = new Rect();
        // Bounds of the two-digit sample string give mDefaultHeight, which centres every number
        // vertically around the circle centre.
        mPaint.getTextBounds(DEFAULT_WIDTH_NUMBER, 0, DEFAULT_WIDTH_NUMBER.length(), rect);
        mDefaultWidth = rect.right - rect.left;
        mDefaultHeight = rect.bottom - rect.top;

        mGestureDetector = new GestureDetector(context, new DVGestureListener());

        mNumberOrigins = new float[DEFAULT_WEEK_COUNT];
        mNumbersWidth = new float[DEFAULT_WEEK_COUNT];

        mCalendar = Calendar.getInstance(Locale.CHINA);
        mFormat = new SimpleDateFormat("yyyy-MM-dd");

        initData();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Always returning true keeps the whole gesture coming to this view, so the detector sees
        // the up event that onSingleTapUp needs.
        mGestureDetector.onTouchEvent(event);

        return true;
    }



    class DVGestureListener extends GestureDetector.SimpleOnGestureListener{

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            setSelected(e.getX(), e.getY());

            return true;
        }
    }

    /**
     * A tap hits slot i when it lies within mDayRadius of that slot's centre horizontally and
     * within mDayRadius of the number's baseline vertically. The first match wins and is returned;
     * -1 is returned when no slot matches.
     */
    private int setSelected(float x, float y) {
        for (int i = 0; i < mNumberOrigins.length; i++) {
            if (
                    Math.abs(mNumberOrigins[i] - x) <= mDayRadius
                    &&
                    Math.abs((getHeight() - mDotPadding - mDotDiameter + mDefaultHeight)/2 - y) <= mDayRadius
                    ) {
                mSelectedIndex = i;
                invalidate();
                mListener.onSetSelected(getSelectedDate());
                return i;
            }
        }
        return -1;
    }

    public Date getSelectedDate() {
        return dateInfoList.get(mSelectedIndex).getDate();
    }

    OnSetSelectedListener mListener;

    public interface  OnSetSelectedListener{
        void onSetSelected(Date date);
    }

    private static class DateInfo {
        private final static int PRE_MONTH = 1;
        private final static int CURRENT_MONTH = 2;
        private final static int AFTER_MONTH = 3;
        private final static int WEEK_TITLE = 4;
        private Date date;
        private int type;
        private String dayOfMonth;

        public DateInfo() {
        }

        public Date getDate() {
            return date;
        }

        public void setDate(Date date) {
            this.date = date;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public void setDayofMonth(String dayOfMonth) {
            this.dayOfMonth = dayOfMonth;
        }

        public String getDayofMonth() {
            return dayOfMonth;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width comes from the parent; height is the circle diameter plus the gap and dot below
        // it. With the defaults that is 84 + 12 + 9 = 105 px.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), mDayRadius*2 + mDotPadding + mDotDiameter);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        doDraw(canvas);
    }

    private void doDraw(Canvas canvas) {
        // Integer division spreads the width left after both side paddings over seven columns,
        // each centred in its column. Example: width 1080 and padding 60 give separation 137, so
        // slot 0 sits at 128 and slot 6 at 950.
        mSeparation = (getWidth() - mPadding * 2) / DEFAULT_WEEK_COUNT;

        for (int i = 0; i < mNumberOrigins.length; i++) {
            mNumberOrigins[i] = mPadding + mSeparation / 2 + mSeparation * i;
        }

        if (mToday != -1) {
            mPaint.setColor(0xFFFF7734);
            mOvalRectF.left = mNumberOrigins[mToday] - mDayRadius;
            // (height - dotPadding - dotDiameter) / 2 is the circle centre; with the measured
            // height it equals mDayRadius, e.g. (105 - 21) / 2 = 42.
            mOvalRectF.top = (getHeight() - mDotPadding - mDotDiameter)/2 - mDayRadius;
            mOvalRectF.right = mNumberOrigins[mToday] + mDayRadius;
            mOvalRectF.bottom = (getHeight() - mDotPadding - mDotDiameter)/2 + mDayRadius;
            canvas.drawOval(mOvalRectF, mPaint);
        }

        // Drawn after the today circle, so when the selected day is today the selection colour
        // covers it.
        if (mSelectedIndex != -1) {
            mPaint.setColor(0XFF02C08F);
            mOvalRectF.left = mNumberOrigins[mSelectedIndex] - mDayRadius;
            mOvalRectF.top = (getHeight() - mDotPadding - mDotDiameter)/2 - mDayRadius;
            mOvalRectF.right = mNumberOrigins[mSelectedIndex] + mDayRadius;
            mOvalRectF.bottom = (getHeight() - mDotPadding - mDotDiameter)/2 + mDayRadius;
            canvas.drawOval(mOvalRectF, mPaint);
        }


        for (int i = 0; i < DEFAULT_WEEK_COUNT; i++) {
            // Numbers on a highlighted circle are white; all others use the grey shade.
            if (mSelectedIndex != i && mToday != i) {
                mPaint.setColor(0XFFBCBCBC);
            } else {
                mPaint.setColor(Color.WHITE);
            }
            canvas.drawText(dateInfoList.get(i).getDayofMonth(), mNumberOrigins[i], (getHeight() - mDotPadding - mDotDiameter + mDefaultHeight)/2, mPaint);
            // Reset to grey so the dot never takes the white used for highlighted numbers.
            mPaint.setColor(0XFFBCBCBC);
            if (mDotSymbol[i]) {
                mOvalRectF.left = mNumberOrigins[i] - mDotDiameter/2;
                // The dot sits mDotPadding below the circle. With the defaults its top is (105 +
                // 12 - 9) / 2 + 42 = 96 and its bottom is (105 + 12 + 9) / 2 + 42 = 105, the
                // view's bottom edge.
                mOvalRectF.top = (getHeight() + mDotPadding - mDotDiameter)/2 +  mDayRadius;
                mOvalRectF.right = mNumberOrigins[i] + mDotDiameter/2;
                mOvalRectF.bottom = (getHeight() + mDotPadding + mDotDiameter)/2 +  mDayRadius;
                canvas.drawOval(mOvalRectF, mPaint);
            }
        }
    }

    private void initData() {
        Date nowDate = new Date();
        try {
            // Formatting to yyyy-MM-dd and parsing back drops the time of day, leaving midnight.
            mTodayMillis = mFormat.parse(mFormat.format(nowDate)).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the flags without calling invalidate, so dots vanish only when the view next redraws.
     */
    public void resetDotSymbol() {
        for (int i = 0; i < mDotSymbol.length; i++) {
            mDotSymbol[i] = false;
        }
    }

    public void setViewContent(Date startDate) {
        updateData(startDate, null);
    }

    public void setViewContentWithSel(Date startDate, Date dateSelected) {
        updateData(startDate, dateSelected);
    }

    /**
     * startDate may be any day of the week. Today and the selection are matched by exact
     * milliseconds, and the cloned calendar keeps startDate's time of day. So a slot matches only
     * when startDate is at midnight and dateSelected equals that slot's midnight.
     */
    void updateData(Date startDate, Date dateSelected) {
        mToday = -1;
        mSelectedIndex = -1;
        dateInfoList.clear();

        mCalendar.setTime(startDate);
        // Working on a clone leaves mCalendar at startDate while dayCalendar walks the week.
        Calendar dayCalendar = (Calendar) mCalendar.clone();

        // Moves back or forward to the Sunday of the calendar week containing startDate, so slot 0
        // is always Sunday.
        dayCalendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        for (int i = 0; i < DEFAULT_WEEK_COUNT; i++) {
            DateInfo dateInfo = new DateInfo();
            dateInfo.setDate(dayCalendar.getTime());
            dateInfo.setType(DateInfo.PRE_MONTH);
            dateInfo.setDayofMonth(String.valueOf(dayCalendar.get(Calendar.DAY_OF_MONTH)));
            dateInfoList.add(dateInfo);
            if (mTodayMillis == dayCalendar.getTimeInMillis()) {
                mToday = i;
                Log.d(TAG, "Find today!!!");
            }

            if (dateSelected != null && dateSelected.getTime() == dayCalendar.getTimeInMillis()) {
                mSelectedIndex = i;
                Log.d(TAG, "Find selected!!!");
            }

            // Adding one day rolls over month and year ends, so a week such as 29, 30, 31, 1, 2,
            // 3, 4 is built correctly.
            dayCalendar.add(Calendar.DAY_OF_WEEK, 1);
        }

        for (int i = 0; i < mNumbersWidth.length; i++) {
            mNumbersWidth[i] = mPaint.measureText(dateInfoList.get(i).getDayofMonth());
        }

        invalidate();
    }

    public void setOnSetSelectedListener(OnSetSelectedListener listener) {
        this.mListener = listener;
    }
}
