/*
 * Drives the home screen's follow-up calendar through a Robolectric HomeActivity against a routed
 * record/followUp response. start routes a sorted list of items dated relative to today and builds
 * the activity. Each test then waits on the list rows, the week strip's dots or the fragment's
 * cursors. Helpers read rows as "time name state" strings, tap a day column with real touch events
 * on the strip, open a row's popup and check the WXPageActivity intents it starts. home and f are
 * only set by start, so every test calls it first.
 */
package com.cyneza.crm.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.cyneza.crm.AppTest;
import com.cyneza.crm.HomeActivity;
import com.cyneza.crm.R;
import com.cyneza.crm.WXPageActivity;
import com.cyneza.crm.utils.Utils;
import com.cyneza.crm.views.DayView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.time.Duration;
import java.util.List;

import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeFragmentTest extends AppTest {
    /**
     * Each constant holds the JSON fields of one item without its time, which item adds. A promise
     * row reads as name and status, for example "Tom Invited", and a class row as class and room,
     * for example "Piano Room 2".
     */
    static final String PROMISE = "\"id\":7,\"type\":\"promise\",\"studentId\":70,\"studentName\":\"Tom\","
            + "\"statusName\":\"Invited\",\"visit\":1,\"contactsPhone\":\"13800\"";
    static final String CLASS = "\"id\":8,\"type\":\"class\",\"className\":\"Piano\",\"roomName\":\"Room 2\"";
    static final String FOLLOW = "\"id\":9,\"type\":\"follow-up\",\"studentId\":90,\"studentName\":\"Ann\","
            + "\"statusName\":\"Visited\"";
    /**
     * These are the rows expected for today's 09:30 promise and 14:00 class, in that order.
     */
    static final List<String> TODAY = Arrays.asList("09:30 Tom Invited", "14:00 Piano Room 2");

    HomeActivity home;
    HomeFragment f;
    // columns of today, of another day of this week and of an empty one
    int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1, other = (today + 1) % 7, empty = (today + 2) % 7;

    @Test
    public void calendarListsTodayMarksDaysAndSwitchesDay() throws Exception {
        // other - today keeps the item inside this week: on a Saturday today is 6 and other is 0,
        // so the follow-up lands 6 days back, on this week's Sunday.
        start(item(0, "09:30", PROMISE), item(0, "14:00", CLASS), item(other - today, "10:15", FOLLOW));
        // Waits for both the rows and the dot of the other column, since both come from the same
        // load.
        await(() -> rows().equals(TODAY) && week().mDotSymbol[other]);
        assertTrue(week().mDotSymbol[today]);
        assertFalse(week().mDotSymbol[empty]);

        tap(other);
        await(() -> rows().equals(Arrays.asList("10:15 Ann Visited")));
        // The empty state is checked straight after the tap, without waiting.
        tap(empty);
        assertEquals(View.VISIBLE, f.mDayEmpty.getVisibility());
        assertEquals(View.GONE, f.mFollowList.getVisibility());
    }

    @Test
    public void dragOverTheStripShowsAnotherWeekWhoseDaysStillTap() throws Exception {
        // Seven days ahead puts the only item in next week's row of the strip.
        start(item(7, "10:15", FOLLOW));
        await(() -> week().getWidth() > 0 && f.mFollowUpDayList.size() == 1);
        // thisWeek is the strip position before the drag, and y is the middle of the week row.
        int thisWeek = f.mDayList.getSelectedItemPosition(), w = f.mDayList.getWidth(), y = week().getHeight() / 2;
        // A drag from right to left over most of the strip, moves 20 ms apart, that rests before the lift: no fling.
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i <= 10; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // With w = 1000 the finger goes 900, 800 and so on down to 100, then stays at 100 for
            // the last move and the lift.
            int x = w * (9 - Math.min(i, 8)) / 10;
            // The first nine events are 20 ms apart (0 to 160 ms), and the last two come at 400
            // ms, so the finger rests 240 ms before lifting.
            f.mDayList.dispatchTouchEvent(MotionEvent.obtain(now, now + (i < 9 ? i * 20 : 400), action, x, y, 0));
        }
        // The strip's scroller reposts itself at once until its time is up, so time passes between frames.
        for (int i = 0; i < 100; i++) {
            // 100 steps of 10 ms give the settle one second of clock time, running one queued task
            // per step.
            SystemClock.sleep(10);
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // The strip must settle exactly one week on, with that week's left edge aligned to 0.
        assertEquals(thisWeek + 1, f.mDayList.getSelectedItemPosition());
        assertEquals(0, week().getLeft());

        // The today column of next week is exactly seven days ahead, where the follow-up is.
        tap(today);
        await(() -> rows().equals(Arrays.asList("10:15 Ann Visited")));
    }

    @Test
    public void serverErrorShowsRetryThatReloads() throws Exception {
        // With the server down the first load fails, and the fragment shows its retry layout.
        server.shutdown();
        start(item(0, "09:30", PROMISE), item(0, "14:00", CLASS));
        await(() -> f.mEmptyLayout.getVisibility() == View.VISIBLE);

        // A new server is started so that the retry's request can succeed.
        startServer();
        f.mEmptyRetry.performClick();
        // The loading layout shows at once on the click, before any response arrives.
        assertEquals(View.VISIBLE, f.mLoadingLayout.getVisibility());
        await(() -> rows().equals(TODAY));
        assertEquals(View.GONE, f.mEmptyLayout.getVisibility());
    }

    @Test
    public void rowActionsToggleVisitOpenPagesAndDial() throws Exception {
        start(item(0, "09:30", PROMISE), item(0, "14:00", CLASS));
        await(() -> rows().equals(TODAY));
        // A code of 1 makes the visit call fail.
        route(GPRO + "record/actualVisitDay", "{\"code\":1}");
        toggle("1", R.string.status_visited, R.drawable.signed, R.string.tip_oper_error);
        route(GPRO + "record/actualVisitDay", "{\"code\":0}");
        // The label is still the same after the failed call, so a failure leaves the button's
        // state as it was.
        toggle("1", R.string.status_visited, R.drawable.signed, R.string.tip_visited);
        // After the successful call, the next opening shows the other state and sends isVisit=0.
        toggle("0", R.string.status_not_visit, R.drawable.unsigned, R.string.tip_not_visit);

        open(0).findViewById(R.id.new_follow).performClick();
        // followId is the promise's id and studentId is its studentId.
        started("customer/followup.js", "{\"followId\":7,\"studentId\":70}");
        open(0).findViewById(R.id.call).performClick();
        Intent dial = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // Dialling uses the promise's contactsPhone.
        assertEquals("tel:13800", dial.getDataString());

        // For a class row the same button reads as roll call, and there is no new follow-up entry.
        View pop = open(1);
        TextView roll = pop.findViewById(R.id.signed);
        assertEquals(home.getString(R.string.home_popup_roll), roll.getText().toString());
        assertEquals(View.GONE, pop.findViewById(R.id.new_follow).getVisibility());
        roll.performClick();
        // periodId is the class item's id.
        started("courses/course-detail.js", "{\"schoolId\":101,\"periodId\":8}");
        // Tapping a row's name opens that student's detail page.
        f.mFollowList.getChildAt(0).findViewById(R.id.follow_name).performClick();
        started("customer/detail.js", "{\"studentId\":70}");
    }

    @Test
    public void groupsFollowUpsByDayAndFindsTheDaySlice() throws Exception {
        // Two items yesterday, one today at 00:10 and three tomorrow give three day groups.
        start(item(-1, "08:00", FOLLOW), item(-1, "23:30", FOLLOW), item(0, "00:10", PROMISE),
                item(1, "09:00", CLASS), item(1, "10:00", CLASS), item(1, "11:00", CLASS));
        // A cursor count of 1 after the load is today's slice.
        await(() -> f.mFollowUpDayList.size() == 3 && f.mCursorCount == 1);
        // Each row is {day offset, expected mCursorInAll, expected mCursorCount}. Yesterday starts
        // at index 0 with 2 items, today at 2 with 1, and tomorrow at 3 with 3. A day five days on
        // has no items, so it gives -1 and 0.
        int[][] cursors = {{-1, 0, 2}, {0, 2, 1}, {1, 3, 3}, {5, -1, 0}};
        for (int[] c : cursors) {
            Calendar day = Calendar.getInstance();
            day.add(Calendar.DATE, c[0]);
            f.initCurrentCursor(day.getTime());
            assertEquals(c[1] + "/" + c[2], f.mCursorInAll + "/" + f.mCursorCount);
        }
    }

    @Test
    public void homeTabReloadsOnEachReturnWithoutDuplicatingWeeks() throws Exception {
        start(item(0, "09:30", PROMISE));
        // Setup alone triggers exactly one load.
        assertEquals(1, loads());
        await(() -> rows().size() == 1);
        // This copies the weeks, so the later comparison checks the field and not the same list
        // object.
        List<Date> weeks = new ArrayList<>(f.mCalendarData);
        // From now on each load returns two items for today.
        route(GPRO + "record/followUp", "{\"code\":0,\"data\":[" + item(0, "09:30", PROMISE) + ","
                + item(0, "14:00", CLASS) + "]}");
        for (int i = 2; i <= 3; i++) {
            // Each switch away from and back to the home tab adds one load, so the count goes to
            // 2, then 3.
            home.findViewById(R.id.menu_work).performClick();
            home.findViewById(R.id.menu_home).performClick();
            assertEquals(i, loads());
        }
        // Reloading keeps the same weeks instead of appending them again.
        assertEquals(weeks, f.mCalendarData);
        // the reloaded list replaces what the adapters read only on the UI thread
        awaitCalls();
        // The calls are done, but the field still holds the first load's single item.
        assertEquals(1, f.mAllFollowUpData.size());
        await(() -> rows().equals(TODAY));
    }

    private void start(String... items) {
        // Each item string starts with its "yyyy-MM-dd HH:mm" time, so a plain string sort orders
        // the items by date and time.
        Arrays.sort(items);
        route(GPRO + "record/followUp", "{\"code\":0,\"data\":[" + String.join(",", items) + "]}");
        loggedIn(CAMPUS, USER);
        // setup() runs create, start and resume, which makes the fragment start its first load.
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        f = (HomeFragment) home.getSupportFragmentManager().getFragments().get(0);
    }

    /**
     * item(-1, "08:00", FOLLOW) gives a follow-up dated yesterday at 08:00.
     */
    private static String item(int days, String time, String fields) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, days);
        return "{\"time\":\"" + new SimpleDateFormat("yyyy-MM-dd").format(day.getTime()) + " " + time + "\","
                + fields + "}";
    }

    /**
     * Only the list's current child views are read, one string per row.
     */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < f.mFollowList.getChildCount(); i++) {
            View row = f.mFollowList.getChildAt(i);
            rows.add(text(row, R.id.follow_time) + " " + text(row, R.id.follow_name) + " "
                    + text(row, R.id.follow_state));
        }
        return rows;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * The strip's selected view is the week row currently shown.
     */
    private DayView week() {
        return (DayView) f.mDayList.getSelectedView();
    }

    /** A real tap, through the strip, on a day column of the shown week's row, once drawn (the columns are laid out in onDraw). */
    private void tap(int column) {
        DayView week = week();
        // Drawing into a throwaway bitmap makes the DayView lay out its columns before they are
        // hit-tested.
        week.draw(new Canvas(Bitmap.createBitmap(week.getWidth(), week.getHeight(), Bitmap.Config.ARGB_8888)));
        int padding = home.getResources().getDimensionPixelOffset(R.dimen.calendar_padding);
        int separation = (week.getWidth() - padding * 2) / 7;
        // Width 720 and padding 20 give a separation of (720 - 40) / 7 = 97, so column 3 is hit at
        // x = 20 + 48 + 291 = 359.
        float x = padding + separation / 2 + separation * column, y = week.getHeight() / 2f;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same time and point form a tap, not a drag.
        f.mDayList.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        f.mDayList.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    private View open(int row) {
        f.mFollowList.getChildAt(row).findViewById(R.id.follow_oper).performClick();
        // The popup is the adapter's dialog, and the caller reads its buttons from the returned
        // content view.
        assertTrue(f.mFollowAdapter.dialog.isShowing());
        return f.mFollowAdapter.dialog.getContentView();
    }

    /** Taps the promise's visit button (shown with label and icon): it asks isVisit, then tip. */
    private void toggle(String isVisit, int label, int icon, int tip) throws Exception {
        TextView signed = open(0).findViewById(R.id.signed);
        assertEquals(home.getString(label), signed.getText().toString());
        assertEquals(icon, shadowOf(signed.getCompoundDrawables()[0]).getCreatedFromResId());
        signed.performClick();
        // The click closes the popup before the request is checked.
        assertFalse(f.mFollowAdapter.dialog.isShowing());
        RecordedRequest request = take(GPRO + "record/actualVisitDay");
        // The query carries the promise's id and studentId along with the new visit flag.
        assertEquals("id=7&studentId=70&isVisit=" + isVisit, request.getRequestUrl().encodedQuery());
        awaitToast(home.getString(tip));
    }

    private void started(String page, String params) {
        // This takes the next started intent, so each call must follow the click that started it,
        // in order.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(WXPageActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Utils.getWXBaseUrl(home) + "/dist/views/" + page, intent.getDataString());
        assertEquals(params, intent.getStringExtra("params"));
    }

    private static long loads() {
        // Counts the HomeFragment log lines that mark a load start; the count grows over the whole
        // test.
        return ShadowLog.getLogsForTag("HomeFragment").stream().filter(l -> l.msg.equals("start load data!!!")).count();
    }
}
