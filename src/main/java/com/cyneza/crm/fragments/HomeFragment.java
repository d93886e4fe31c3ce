/*
 * Shows a follow-up schedule: a horizontal strip of week rows and, below it, the follow-up entries
 * for the selected day. setUserVisibleHint and onResume ask shouldReloadedData whether to load.
 * fetchData then requests all entries from about 30 days before today to 30 days after, with both
 * ends snapped to a Sunday. The response is stored in mAllFollowUpData and grouped into per-day
 * counts in mFollowUpDayList. initCurrentCursor turns the selected day into a start index and a
 * count, which FollowUpAdapter reads to show that day's slice, while DayListAdapter marks which
 * days of each week have entries. Each row's action icon opens OperPopupDialog, whose buttons
 * depend on the entry type.
 */
package com.cyneza.crm.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.cyneza.crm.R;
import com.cyneza.crm.WXPageActivity;
import com.cyneza.crm.data.UserDao;
import com.cyneza.crm.http.ResponseListener;
import com.cyneza.crm.model.FollowUp;
import com.cyneza.crm.utils.Constants;
import com.cyneza.crm.utils.Logger;
import com.cyneza.crm.utils.PrefsUtils;
import com.cyneza.crm.views.BubbleLinearView;
import com.cyneza.crm.views.DayView;
import com.cyneza.crm.views.HorizontalListView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends BaseFragment {

    private final String TAG = HomeFragment.class.getSimpleName();

    View mLoadingLayout;
    View mEmptyLayout;
    View mEmptyRetry;
    View mFollowUpView;
    /**
     * Each row of this strip is one week, backed by the week-start date at the same index in
     * mCalendarData.
     */
    HorizontalListView mDayList;
    ListView mFollowList;
    DayListAdapter mDayAdapter;
    FollowUpAdapter mFollowAdapter;

    /**
     * Every loaded entry, in response order. The adapters, the popup and its listeners all index
     * into it by absolute position, so the per-day groups and the cursor must be rebuilt whenever
     * it is replaced.
     */
    List<FollowUp> mAllFollowUpData;

    /**
     * Shown in place of mFollowList whenever the selected day has no entries, that is when
     * mCursorCount is 0.
     */
    View mDayEmpty;
    /**
     * Argument values for setLoadedState. Any value other than EMPTY_STATE or LOADING_STATE hides
     * both overlays.
     */
    private final int EMPTY_STATE = 0;
    private final int LOADING_STATE = 1;
    private final int NORMAL_STATE = 2;

    TextView mCurrTxt;
    /**
     * Scratch calendar shared by getWeekByDate, getInitStartDate and getInitEndDate. Each call
     * overwrites its time, so it holds no lasting state between calls.
     */
    Calendar mCalendar;
    String[] mWeekArr;
    public static final String DATA_CHANGED_ACTION = "data_changed_action";
    /**
     * The same list object is handed to mDayAdapter, so when prepareDateInfo refills it the day
     * strip shows the new week starts on its next refresh.
     */
    List<Date> mCalendarData = new ArrayList<>();
    /**
     * Date last passed to updateCurrDate. It is handed to the highlighted day cell so the cell can
     * mark the chosen day.
     */
    Date mSelectedDate = null;
    SimpleDateFormat mDateFormat = null, mDisplayDateFormat = null;

    /**
     * Slice of mAllFollowUpData for the selected day: start index and number of entries. The start
     * is -1 and the count 0 when the day has none.
     */
    int mCursorInAll = -1, mCursorCount = 0;
    /**
     * One entry per run of same-day follow ups, in list order. Summing the counts of earlier runs
     * gives a day's start index in mAllFollowUpData.
     */
    List<DayFollowUp> mFollowUpDayList = new ArrayList<>();

    /* 0：没有加载过数据
    * 1：第一次加载数据或者Resume
    * 2：后续加载的 */
    int mFULoadedStatus = 0;
    /**
     * Day chosen in the strip. It is kept across reloads so a fresh response is sliced for the
     * same day, and it defaults to today on the first successful load.
     */
    Date mCurrSelectedDate = null;
    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    /**
     * Looks up the views and shows the loading overlay until the first response arrives. The day
     * adapter is attached later, in onActivityCreated, once the week names are available.
     */
    @Override
    protected void initView(Bundle savedInstanceState) {
        Logger.d(TAG, "onViewCreated---init views!");
        mLoadingLayout = findViewById(R.id.loading_layout);
        mEmptyLayout = findViewById(R.id.empty_layout);
        mEmptyRetry = findViewById(R.id.empty_retry);
        // Retry from the empty state shows the loading overlay and repeats the same date-range
        // request.
        mEmptyRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setLoadedState(LOADING_STATE);
                fetchData();
            }
        });
        mFollowUpView = findViewById(R.id.follow_up);
        mDayList = (HorizontalListView) findViewById(R.id.listview);
        mCurrTxt = (TextView) findViewById(R.id.currentDate);
        mFollowList = (ListView) findViewById(R.id.follow_list);

        mFollowAdapter = new FollowUpAdapter(getContext());
        mFollowList.setAdapter(mFollowAdapter);
        mDayEmpty = findViewById(R.id.day_empty);
        setLoadedState(LOADING_STATE);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Date currDate = new Date();
        // Week names must be loaded before getWeekByDate is called, because it indexes into this
        // array.
        mWeekArr = getResources().getStringArray(R.array.week_names);
        mCurrTxt.setText(getWeekByDate(currDate));
        mDayAdapter = new DayListAdapter(getContext(), mCalendarData);
        mDayList.setAdapter(mDayAdapter);
        // Scrolls the strip to the row of the current week. If mCalendarData has not been filled
        // yet, this gives -1.
        int selection = getSelectionByDate(new Date());
        Log.d(TAG, "selection: " + selection);
        mDayList.setSelection(selection);
    }

    private String getWeekByDate(Date date) {
        mCalendar = getInitCalendar();
        mCalendar.setTime(date);
        // DAY_OF_WEEK runs from SUNDAY = 1 to SATURDAY = 7, so subtracting 1 gives an index from 0
        // to 6. For example, a Wednesday is 4 and maps to mWeekArr[3]. The array therefore needs
        // at least seven names, starting with Sunday.
        int weekIndex = mCalendar.get(Calendar.DAY_OF_WEEK) - 1;
        return getDisplayDateFormat().format(date) + "  " + mWeekArr[weekIndex];
    }

    @Override
    public void onResume() {
        super.onResume();
        // Passing true goes through the load-status state machine. On the first pair of triggers
        // only one of them loads; after that, every resume while the fragment is visible loads.
        if (shouldReloadedData(true)) {
            setLoadedState(LOADING_STATE);
            fetchData();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (shouldReloadedData(true)) {
            // mCalendar must be set before prepareDateInfo, because prepareDateInfo calls
            // getInitStartDate and getInitEndDate, which reuse it.
            mCalendar = getInitCalendar();
            prepareDateInfo();
            // Not attached yet: the response would find no activity, so the load waits for
            // onResume. That resume is the second of the first two triggers; status 2 lets it
            // load and keeps every later trigger loading.
            if (!isAdded()) {
                mFULoadedStatus = 2;
                return;
            }
            fetchData();
        }
    }

    /**
     * Returns whether a trigger should load, and advances mFULoadedStatus. With checkHint true:
     * status 0 becomes 1 and returns true, status 1 becomes 2 and returns false, and status 2
     * returns true from then on.
     */
    boolean shouldReloadedData(boolean checkHint) {
        // While hidden, nothing loads and the status is left unchanged, so a trigger while
        // invisible does not use up the first-load pair.
        if (!getUserVisibleHint()) return false;
        // With checkHint false, the stored reload flag forces a load and resets the status to 1,
        // so the next trigger is skipped just like the second of the first pair.
        if (!checkHint && PrefsUtils.shouldReloadedData()) {
            mFULoadedStatus = 1;
            return true;
        }
        if (mFULoadedStatus == 0) {
            mFULoadedStatus = 1;
            return true;
        } else if (mFULoadedStatus == 1) {
            mFULoadedStatus = 2;
            return false;
        }
        // Reached only at status 2, where the result simply follows checkHint.
        return checkHint;
    }

    @Override
    protected int getContentView() {
        return R.layout.home_layout;
    }

    void setLoadedState(int index) {
        // Before initView has run there are no views to toggle, so the call does nothing.
        if (mEmptyLayout == null) return;
        if (index == EMPTY_STATE) {
            mEmptyLayout.setVisibility(View.VISIBLE);
            mLoadingLayout.setVisibility(View.GONE);
        } else if (LOADING_STATE == index) {
            mEmptyLayout.setVisibility(View.GONE);
            mLoadingLayout.setVisibility(View.VISIBLE);
        } else {
            mEmptyLayout.setVisibility(View.GONE);
            mLoadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Both range helpers reuse mCalendar, so it must already have been set by getWeekByDate or
     * setUserVisibleHint.
     */
    void fetchData() {
        Log.d(TAG, "start load data!!!");
        String startDate = getInitStartDate();
        String endDate = getInitEndDate();
        Logger.d(TAG, "start: " + startDate + "end: " + endDate);
        loadFollowUpData(startDate, endDate);
    }

    /**
     * mCalendar is shared with getInitEndDate and must be set before either is called. Setting
     * DAY_OF_WEEK to SUNDAY snaps both ends to the Sunday of their week, so the range lines up with the
     * week-start dates in mCalendarData.
     */
    String getInitStartDate() {
        mCalendar.setTime(new Date());
        mCalendar.add(Calendar.DATE, -30);
        mCalendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        return getDateFormat().format(mCalendar.getTime());
    }

    String getInitEndDate() {
        mCalendar.setTime(new Date());
        // The end is 30 days ahead, snapped to the Sunday of that week. The request range and
        // prepareDateInfo's week list are built from the same two helpers, so they always cover
        // the same weeks.
        mCalendar.add(Calendar.DATE, 30);
        mCalendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        return getDateFormat().format(mCalendar.getTime());
    }

    Calendar getInitCalendar() {
        // A fixed locale keeps the week rules used by DAY_OF_WEEK snapping the same whatever the
        // device locale is.
        return Calendar.getInstance(Locale.CHINA);
    }

    SimpleDateFormat getDateFormat() {
        if (mDateFormat == null) {
            // Created lazily and then shared by the range helpers, response parsing, cursor lookup
            // and week matching, so all of them agree on the day-only format.
            mDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        }
        return mDateFormat;
    }

    SimpleDateFormat getDisplayDateFormat() {
        if (mDisplayDateFormat == null) {
            mDisplayDateFormat = new SimpleDateFormat("yyyy/MM/dd");
        }
        return mDisplayDateFormat;
    }

    private void loadFollowUpData(final String startDate, final String endDate) {
        // Form-style query with both ends in yyyy-MM-dd form, matching what getDateFormat
        // produces.
        String params = "startNextFollowDate=" + startDate + "&endNextFollowDate=" + endDate;
        UserDao.getFollowList(params, new ResponseListener(getContext()) {
            @Override
            public void onFailure(IOException e) {
                super.onFailure(e);
                Log.d(TAG, "request fail!!!" + e.getMessage());
                // A network failure shows a message and switches to the empty layout, whose retry
                // button calls fetchData again.
                notifyMessage(getResources().getString(R.string.tip_connected_error));
                notifyUIUpdate(new Runnable() {
                    @Override
                    public void run() {
                        setLoadedState(EMPTY_STATE);
                    }
                });
            }

            @Override
            public void onSuccess(int statusCode, JsonObject data) throws IOException, JSONException {
                super.onSuccess(statusCode, data);

                // The lists and the cursor are read by the adapters on the UI thread, so they are
                // rebuilt there too. The normal state is set for every successful HTTP response,
                // including those whose code is not 0.
                notifyUIUpdate(new Runnable() {
                    @Override
                    public void run() {
                        setLoadedState(NORMAL_STATE);

                        // Only a body whose code is 0 replaces the data. Any other code leaves the
                        // previous lists untouched, so the cursor below is recomputed against the
                        // old entries.
                        if (data != null && data.get("code") != null && data.get("code").getAsInt() == 0) {
                            Gson gson = new Gson();
                            Type followListType = new TypeToken<List<FollowUp>>() {
                            }.getType();
                            mAllFollowUpData = null;
                            // The groups are cleared before refilling, so counts from an earlier
                            // response are never mixed with the new list.
                            mFollowUpDayList.clear();
                            mAllFollowUpData = gson.fromJson(data.get("data").getAsJsonArray(), followListType);

                            // Group the (date-ordered) follow ups into per-day counts
                            if (mAllFollowUpData != null && mAllFollowUpData.size() > 0) {
                                // Walks the list and counts runs of equal days. For days d1, d1,
                                // d2, the first entry starts a run (time is still -1, so nothing
                                // is added), the second raises the count to 2, and the third
                                // closes {d1, 2} and starts {d2, 1}, which is added as the last
                                // element. The result is [{d1, 2}, {d2, 1}].
                                DayFollowUp dayFollowUp = new DayFollowUp();
                                for (int i = 0; i < mAllFollowUpData.size(); i++) {
                                    try {
                                        // Parsing with "yyyy-MM-dd" reads only the leading date, so any
                                        // trailing time text is ignored and every entry of one day maps to
                                        // the same midnight value. mDateFormat has already been created by
                                        // getDateFormat in fetchData.
                                        long time = mDateFormat.parse(mAllFollowUpData.get(i).time).getTime();
                                        if (time != dayFollowUp.time) {
                                            // The -1 sentinel means no run has started yet, so
                                            // there is nothing to add before the first day.
                                            if (dayFollowUp.time != -1) {
                                                mFollowUpDayList.add(dayFollowUp);
                                                dayFollowUp = new DayFollowUp();
                                            }
                                            dayFollowUp.time = time;
                                            dayFollowUp.count = 1;
                                        } else {
                                            dayFollowUp.count++;
                                        }
                                        // The last entry's run is never closed by a following day,
                                        // so it has to be added here explicitly.
                                        if (i == mAllFollowUpData.size() - 1) {
                                            mFollowUpDayList.add(dayFollowUp);
                                        }
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                }
                                Logger.d(TAG, "follow up list date size: " + mFollowUpDayList.size());
                            }
                        } else {
                            notifyMessage(getResources().getString(R.string.tip_result_fail));
                            Log.d(TAG, "Data load failed! ");
                            Logger.d(TAG, "jsonResult:  " + data);
                        }
                        // The first successful load selects today. Later loads keep the day the
                        // user picked.
                        if (mCurrSelectedDate == null) {
                            mCurrSelectedDate = new Date();
                        }
                        initCurrentCursor(mCurrSelectedDate);
                        Logger.d(TAG, "follow up data loaded successfully!");
                        mFollowAdapter.notifyDataSetChanged();
                        // Switches the day adapter into dot mode, so every day cell redrawn from
                        // now on shows whether that day has follow ups.
                        mDayAdapter.notifyDataSetChanged(DayListAdapter.UPDATE_DOT);
                    }
                });
            }
        });

    }

    /**
     * Shows only the selected day's slice of mAllFollowUpData: list position p maps to absolute
     * index mCursorInAll + p. One popup instance is shared by all rows and reconfigured on each
     * tap.
     */
    class FollowUpAdapter extends BaseAdapter {

        LayoutInflater inflater;
        SimpleDateFormat timeFormat, dateTimeFormat;
        OperPopupDialog dialog;
        int popupWidth;
        int sharpCorner;
        /**
         * Absolute index of the row being bound. It is only meaningful during getView, so click
         * handlers capture it in the icon's tag or in a final copy instead.
         */
        int posInAll;
        public FollowUpAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            timeFormat = new SimpleDateFormat("HH:mm");
            dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            dialog = new OperPopupDialog(context);
            // The popup width and the position of the bubble's corner, in pixels. They are used to
            // line the bubble's corner up with the tapped icon.
            popupWidth = getResources().getDimensionPixelOffset(R.dimen.home_popup_width);
            sharpCorner = getResources().getDimensionPixelOffset(R.dimen.pop_sharp_corner_loc);
        }

        @Override
        public void notifyDataSetChanged() {
            // Toggles between the list and the empty-day view before refreshing, so a day with no
            // entries never shows an empty list.
            if (mCursorCount == 0) {
                mFollowList.setVisibility(View.GONE);
                mDayEmpty.setVisibility(View.VISIBLE);
            } else {
                mFollowList.setVisibility(View.VISIBLE);
                mDayEmpty.setVisibility(View.GONE);
            }
            super.notifyDataSetChanged();
            posInAll = 0;
        }

        @Override
        public int getCount() {
            return mCursorCount;
        }

        @Override
        public Object getItem(int position) {
            // Offsets by the cursor. For a day whose entries start at index 5, position 0 returns
            // entry 5.
            return mAllFollowUpData.get(mCursorInAll + position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {

            // For example, with a cursor of 2 and a count of 3, positions 0 to 2 bind entries 2, 3
            // and 4.
            posInAll = mCursorInAll + position;
            FollowViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.follow_up_item, null);
                holder = new FollowViewHolder();
                holder.timeTxt = convertView.findViewById(R.id.follow_time);
                holder.nameTxt = convertView.findViewById(R.id.follow_name);
                holder.stateTxt = convertView.findViewById(R.id.follow_state);
                holder.operImgV = convertView.findViewById(R.id.follow_oper);
                convertView.setTag(holder);
            } else {
                holder = (FollowViewHolder) convertView.getTag();
            }

            final View operImg = holder.operImgV;
            // The absolute index is stored on the icon because the row view is recycled. The click
            // reads the tag, so it always opens the popup for the entry currently bound to that
            // icon.
            operImg.setTag(posInAll);
            holder.operImgV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Rows more than 4 below the first visible row open the bubble above the icon,
                    // at BUBBLE_BOTTOM. The y offset is minus the popup height, minus the
                    // anchor height, minus 10. The x offset puts the bubble's corner at the icon
                    // centre: with a popup width of 300, a corner of 40 and an icon of 48, it is
                    // -300 + 40 + 24 = -236.
                    dialog.setDialog((int) operImg.getTag());
                    // Items far down the visible list open the bubble above the anchor
                    if (position - mFollowList.getFirstVisiblePosition() > 4)
                        dialog.showAsDropDownX(operImg, BubbleLinearView.BUBBLE_BOTTOM,
                                -popupWidth + sharpCorner + operImg.getWidth() / 2,
                                -dialog.getPopupHeight((int) operImg.getTag()) - view.getHeight() - 10);
                    else
                        dialog.showAsDropDownX(operImg, BubbleLinearView.BUBBLE_TOP,
                                -popupWidth + sharpCorner + operImg.getWidth() / 2, -10);
                }
            });

            try {
                // The stored time is parsed as yyyy-MM-dd HH:mm and only the HH:mm part is shown.
                // If the text does not parse, the row keeps whatever time its recycled view showed
                // before.
                holder.timeTxt.setText(timeFormat.format(dateTimeFormat.parse(mAllFollowUpData.get(posInAll).time)));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // Class entries show the class and room, and their name is not clickable. Clearing the
            // listener matters because a recycled view may still carry a student's click handler.
            if (OperPopupDialog.TYPE_CLASS.equals(mAllFollowUpData.get(posInAll).type)) {
                holder.nameTxt.setText(mAllFollowUpData.get(posInAll).className);
                holder.nameTxt.setOnClickListener(null);
                holder.stateTxt.setText(mAllFollowUpData.get(posInAll).roomName);
            } else {
                holder.nameTxt.setText(mAllFollowUpData.get(posInAll).studentName);
                // The index is copied into a final local because posInAll changes as other rows
                // are bound.
                final int studentPos = posInAll;
                holder.nameTxt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        JSONObject params = new JSONObject();
                        try {
                            params.put("studentId", mAllFollowUpData.get(studentPos).studentId);
                            String paramsStr = params.toString();
                            Logger.d(TAG, "params: " + paramsStr);
                            Intent intent = new Intent(getContext(), WXPageActivity.class);
                            // Opens the student's detail page in WXPageActivity, with the student
                            // id passed as a JSON string extra.
                            intent.setData(Uri.parse(mWXBaseUrl + Constants.WX_CUSTOMER_DETAIL));
                            intent.putExtra(Constants.WEEX_PARAMS, paramsStr);
                            getContext().startActivity(intent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                holder.stateTxt.setText(mAllFollowUpData.get(posInAll).statusName);
            }
            return convertView;
        }

    }

    /**
     * Bubble popup of actions for one entry. setDialog must run before showAsDropDownX, because it
     * chooses the visible buttons and rebinds their listeners for the entry at the given absolute
     * index.
     */
    public class OperPopupDialog extends PopupWindow {

        public static final String TYPE_CLASS = "class";
        public static final String TYPE_FOLLOW_UP = "follow-up";
        public static final String TYPE_PROMISE = "promise";
        BubbleLinearView popLayout;
        /**
         * Pixel heights used to place the bubble above its anchor. Each matches the number of
         * buttons a type shows.
         */
        int shortHeight, mediumHeight, longHeight;
        View newFollowBtn, callBtn, div1, div2;
        TextView signedBtn;
        String rollStr, visitedStr, notVisitStr;

        public OperPopupDialog(Context context) {
            super(context);
            setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            setWidth(context.getResources().getDimensionPixelOffset(R.dimen.x450));
            longHeight = getResources().getDimensionPixelOffset(R.dimen.bubble_long_height);
            mediumHeight = getResources().getDimensionPixelOffset(R.dimen.bubble_medium_height);
            shortHeight = getResources().getDimensionPixelOffset(R.dimen.bubble_short_height);
            rollStr = getResources().getString(R.string.home_popup_roll);
            visitedStr = getResources().getString(R.string.status_visited);
            notVisitStr = getResources().getString(R.string.status_not_visit);
            // A non-null background together with outside-touchable and focusable lets a tap
            // outside the popup, or the back key, dismiss it.
            setOutsideTouchable(true);
            setFocusable(true);
            setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.oper_popup_layout, null, false);
            popLayout = view.findViewById(R.id.pop_layout);
            initPopupViews();
            setContentView(popLayout);
        }


        /**
         * Follow-up entries use the medium height and promise entries the long one. Class entries,
         * and any other type, use the short one.
         */
        public int getPopupHeight(int dataPos) {
            FollowUp followUp = mAllFollowUpData.get(dataPos);
            String type = followUp.type;
            if (TYPE_FOLLOW_UP.equals(type)) return mediumHeight;
            else if (TYPE_PROMISE.equals(type)) return longHeight;
            else return shortHeight;
        }

        /**
         * The bubble's pointer side is set before showing, so the pointer faces the anchor whether
         * the bubble opens above or below it.
         */
        public void showAsDropDownX(View anchor, int bubbleLoc, int xoff, int yoff) {
            popLayout.setBubbleLoc(bubbleLoc);
            super.showAsDropDown(anchor, xoff, yoff);
        }

        public void setDialog(final int posInAll) {

            String type = mAllFollowUpData.get(posInAll).type;
            if (TYPE_FOLLOW_UP.equals(type)) {
                // The argument order is div1, div2, signed, new follow, call. Follow-up entries
                // hide the visit button and its divider.
                setBtnsVisible(View.GONE, View.VISIBLE, View.GONE, View.VISIBLE, View.VISIBLE);
            } else if (TYPE_PROMISE.equals(type)) {
                setBtnsVisible(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE);

                // A visit value of 1 shows the visited label and icon. Any other value shows the
                // not-visited pair.
                if (mAllFollowUpData.get(posInAll).visit == 1) {
                    signedBtn.setText(visitedStr);
                    signedBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.signed, 0, 0, 0);
                } else {
                    signedBtn.setText(notVisitStr);
                    signedBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.unsigned, 0, 0, 0);
                }
                signedBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Visit state toggles between 1 and 2
                        UserDao.updateVisitState(
                                getParamsStr(
                                        mAllFollowUpData.get(posInAll).id,
                                        mAllFollowUpData.get(posInAll).studentId,
                                        2 - mAllFollowUpData.get(posInAll).visit),
                                new ResponseListener(getContext()) {
                                    @Override
                                    public void onFailure(IOException e) {
                                        super.onFailure(e);
                                        Log.d(TAG, "Request fail!");
                                    }

                                    @Override
                                    public void onSuccess(int statusCode, JsonObject data) throws IOException, JSONException {
                                        super.onSuccess(statusCode, data);
                                        if (data == null || data.get("code") == null || data.get("code").getAsInt() != 0) {
                                            notifyMessage(getResources().getString(R.string.tip_oper_error));
                                            Log.d(TAG, "Data load failed! " + data);
                                            return;
                                        }
                                        // The visit value flips between 1 and 2: 1 becomes 2 and 2
                                        // becomes 1. This changes the shared entry itself, so the
                                        // popup shows the new state the next time it opens.
                                        mAllFollowUpData.get(posInAll).visit = 3 - mAllFollowUpData.get(posInAll).visit;
                                        Logger.d(TAG, "update visit state success！" + mAllFollowUpData.get(posInAll).visit);
                                        // The label update runs through notifyUIUpdate, because
                                        // this callback is not where the views are normally
                                        // updated.
                                        notifyUIUpdate(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (mAllFollowUpData.get(posInAll).visit == 2) {
                                                    signedBtn.setText(notVisitStr);
                                                    signedBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.unsigned, 0, 0, 0);
                                                    Toast.makeText(getContext(), getResources().getText(R.string.tip_visited), Toast.LENGTH_SHORT).show();
                                                } else {
                                                    signedBtn.setText(visitedStr);
                                                    signedBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.signed, 0, 0, 0);
                                                    Toast.makeText(getContext(), getResources().getText(R.string.tip_not_visit), Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                                    }
                                });
                        // Dismisses as soon as the request is sent. The label change in the
                        // callback is then seen the next time the popup opens.
                        dismiss();
                    }
                });
            } else if (TYPE_CLASS.equals(type)) {
                // Class entries show only the roll-call button, which opens the course detail page
                // for this period and school.
                setBtnsVisible(View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);
                signedBtn.setText(rollStr);
                signedBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.signed, 0, 0, 0);
                signedBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        JSONObject params = new JSONObject();
                        try {
                            params.put("schoolId", PrefsUtils.getSchoolID());
                            params.put("periodId", mAllFollowUpData.get(posInAll).id);
                            String paramStr = params.toString();
                            String url = mWXBaseUrl + Constants.WX_COURSE_DETAIL;
                            Intent intent = new Intent(getContext(), WXPageActivity.class);
                            intent.setData(Uri.parse(url));
                            intent.putExtra(Constants.WEEX_PARAMS, paramStr);
                            getContext().startActivity(intent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        dismiss();
                    }
                });
            }

            // Class entries never show these two buttons, so only the other types rebind their
            // listeners. Because the popup is shared, the listeners are replaced on every
            // setDialog to point at the current entry.
            if (!TYPE_CLASS.equals(type)) {
                newFollowBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getContext(), WXPageActivity.class);
                        intent.setData(Uri.parse(mWXBaseUrl + Constants.WX_FOLLOW_UP));
                        JSONObject params = new JSONObject();
                        try {
                            params.put("followId", mAllFollowUpData.get(posInAll).id);
                            params.put("studentId", mAllFollowUpData.get(posInAll).studentId);
                            intent.putExtra(Constants.WEEX_PARAMS, params.toString());
                            startActivity(intent);
                            dismiss();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                callBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Dials the entry's contact phone number.
                        call(mAllFollowUpData.get(posInAll).contactsPhone);
                        dismiss();
                    }
                });
            }
        }

        private void call(String phone) {
            // ACTION_DIAL opens the dialer with the number filled in. Placing the call is left to
            // the user.
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }

        private void setBtnsVisible(int div1Visible, int div2Visible, int signed, int newFollow, int call) {
            div1.setVisibility(div1Visible);
            div2.setVisibility(div2Visible);
            signedBtn.setVisibility(signed);
            newFollowBtn.setVisibility(newFollow);
            callBtn.setVisibility(call);
            // Redraws the bubble after the visibility changes, so the background drawn by
            // BubbleLinearView matches the new set of buttons.
            popLayout.invalidate();
        }

        void initPopupViews() {
            div1 = popLayout.findViewById(R.id.div1);
            div2 = popLayout.findViewById(R.id.div2);
            signedBtn = popLayout.findViewById(R.id.signed);
            newFollowBtn = popLayout.findViewById(R.id.new_follow);
            callBtn = popLayout.findViewById(R.id.call);
        }

        /**
         * Builds the form body for the visit update, for example id=7&studentId=3&isVisit=1.
         */
        String getParamsStr(int id, int studentId, int isVisit) {
            return "id=" + id + "&studentId=" + studentId + "&isVisit=" + isVisit;
        }
    }

    static class FollowViewHolder {
        TextView timeTxt;
        TextView nameTxt;
        TextView stateTxt;
        ImageView operImgV;
    }

    /**
     * One row per week-start date in mCalendarData. Dots are drawn only after the first successful
     * load has switched updateType to UPDATE_DOT.
     */
    class DayListAdapter extends BaseAdapter {

        public DayListAdapter(Context context, List<Date> data) {
            this.data = data;
            inflater = LayoutInflater.from(context);
        }

        /**
         * Once UPDATE_DOT is set it stays set, so every later redraw also refreshes the dots.
         */
        public void notifyDataSetChanged(int type) {
            super.notifyDataSetChanged();
            updateType = type;
        }

        /**
         * Remembers which row holds the selected day, so only that row is drawn with the
         * selection.
         */
        public void setSelectedInfo(int position, Date date) {
            selectedPos = position;
            selectedDate = date;
        }

        private List<Date> data;
        private LayoutInflater inflater;
        private int updateType = INIT_DATA;
        private int selectedPos = -1;
        private Date selectedDate = null;
        public final static int INIT_DATA = 0, UPDATE_DOT = 1;

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.daylist_item, null);
                holder = new ViewHolder();
                holder.dayView = convertView.findViewById(R.id.day_view);
                // The listener is added only when a cell is first created. A reused cell keeps it,
                // and the listener reaches the fragment through fields rather than through the row
                // position.
                holder.dayView.setOnSetSelectedListener(new DayView.OnSetSelectedListener() {
                    @Override
                    public void onSetSelected(Date date) {
                        mCurrSelectedDate = date;
                        updateCurrDate(date);
                    }
                });
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (UPDATE_DOT == updateType) {
                initDotSymbol(holder.dayView, position);
            }
            // Only the row at selectedPos passes mSelectedDate, so a recycled cell that is not
            // selected is redrawn without a selection.
            if (selectedPos == position) {
                holder.dayView.setViewContentWithSel(data.get(position), mSelectedDate);
            } else {
                holder.dayView.setViewContent(data.get(position));
            }
            return convertView;
        }
    }

    class ViewHolder {
        DayView dayView;
    }

    /**
     * Time is the midnight value in milliseconds of one day, with -1 meaning no day yet. Count is
     * the number of consecutive entries on that day.
     */
    class DayFollowUp {
        long time = -1;
        int count = 0;
    }

    /**
     * Runs when a day cell reports a selection. It updates the highlighted row, the header text
     * and the cursor, then refreshes the follow-up list.
     */
    void updateCurrDate(Date date) {
        mSelectedDate = date;
        mDayAdapter.setSelectedInfo(getSelectionByDate(mSelectedDate), mSelectedDate);
        mCurrTxt.setText(getWeekByDate(date));
        initCurrentCursor(date);
        mFollowAdapter.notifyDataSetChanged();
    }

    /**
     * Finds the start index by summing the counts of the groups before the matching day. For
     * groups [Mon:2, Tue:3, Wed:1] and Tuesday, the cursor is 2 and the count is 3.
     */
    void initCurrentCursor(Date date) {
        mCursorInAll = 0;
        mCursorCount = 0;
        try {
            // Formatting and then parsing with the day-only pattern drops the time of day, so the
            // date compares equal to the group times, which are midnight values.
            long currDate = getDateFormat().parse(getDateFormat().format(date)).getTime();
            for (int i = 0; i < mFollowUpDayList.size(); i++) {
                if (currDate == mFollowUpDayList.get(i).time) {
                    mCursorCount = mFollowUpDayList.get(i).count;
                    Logger.d(TAG, "mCursorInAll: " + mCursorInAll + " mCursorCount: " + mCursorCount);
                    break;
                } else {
                    mCursorInAll += mFollowUpDayList.get(i).count;
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // A day with no group, or a parse failure, leaves the count at 0. The start index is then
        // set to -1 to mark that the slice is empty.
        if (mCursorCount == 0) {
            mCursorInAll = -1;
        }
    }

    /**
     * Marks which of the seven days in this row's week have follow ups. The offset is the whole
     * number of days between the group day and the week start.
     */
    private void initDotSymbol(DayView dayView, int position) {
        dayView.resetDotSymbol();
        long currTime = mCalendarData.get(position).getTime();
        Calendar calendar = Calendar.getInstance(Locale.CHINA);
        for (int i = 0; i < mFollowUpDayList.size(); i++) {
            // Divides by the milliseconds in a day. For a Sunday-midnight week start and a
            // Wednesday group, the offset is 3. Groups outside 0 to 6 belong to other weeks.
            int offset = (int) ((mFollowUpDayList.get(i).time - currTime) / (1000 * 3600 * 24));
            calendar.setTimeInMillis(mFollowUpDayList.get(i).time);
            if (offset >= 0 && offset <= 6)
                dayView.mDotSymbol[offset] = true;
        }
    }

    /**
     * Builds the strip's week starts from the request range, from its start Sunday to its end
     * Sunday inclusive in steps of 7 days. That gives nine or ten weeks for the roughly 60-day
     * range.
     */
    private void prepareDateInfo() {
        // run() is called directly, so the body executes on the calling thread, and mCalendarData
        // is complete before setUserVisibleHint goes on to call fetchData.
        new Thread(new Runnable() {
            @Override
            public void run() {
                mCalendarData.clear();
                String fromDate = getInitStartDate();
                String toDate = getInitEndDate();
                try {
                    Date date1 = (Date) getDateFormat().parseObject(fromDate);
                    Date date2 = (Date) getDateFormat().parseObject(toDate);
                    Calendar fromCalendar = Calendar.getInstance(Locale.CHINA);
                    fromCalendar.setTime(date1);
                    fromCalendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                    // The end calendar is cloned from the start one, so the equality test in the
                    // loop compares only the time, not zone or week settings.
                    Calendar toCalendar = (Calendar) fromCalendar.clone();
                    toCalendar.setTime(date2);
                    toCalendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);

                    // Both ends fall on Sunday midnight, so adding 7 days at a time lands exactly
                    // on the end date.
                    while (!fromCalendar.equals(toCalendar)) {
                        mCalendarData.add(fromCalendar.getTime());
                        fromCalendar.add(Calendar.DAY_OF_WEEK, 7);
                    }
                    // The end week is added after the loop, which stops as soon as the two
                    // calendars are equal.
                    mCalendarData.add(toCalendar.getTime());
                    Logger.d(TAG, "Calendar data prepared!!");
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }).run();
    }

    /**
     * Maps a date to the index of its week row. The date is reduced to midnight, snapped to its
     * week's Sunday, and then matched by exact milliseconds against mCalendarData.
     */
    int getSelectionByDate(Date date) {
        String currDateStr = getDateFormat().format(date);
        Log.d(TAG, "current date: " + currDateStr);
        Calendar currDate = Calendar.getInstance(Locale.CHINA);
        try {
            currDate.setTime(getDateFormat().parse(currDateStr));
            currDate.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
            for (int i = 0; i < mCalendarData.size(); i++) {
                if (mCalendarData.get(i).getTime() == currDate.getTime().getTime()) {
                    return i;
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Returned when the week lies outside the loaded range or mCalendarData is still empty.
        return -1;
    }
}
