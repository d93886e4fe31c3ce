/*
 * Checks PrefsUtils' timed rules, Gson parsing into FollowUp, how RequestCenter encodes requests
 * and reports replies, how the day and week views measure, and how ResponseListener treats code
 * 401. Time windows are probed by rewriting the stored timestamp through setTime rather than
 * moving a clock, with one value just inside and one just outside each edge. Request tests collect
 * listener callbacks in a bounded queue and poll it with a five-second timeout, because replies
 * may arrive after the call returns.
 */
package com.cyneza.crm;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.cyneza.crm.http.RequestCenter;
import com.cyneza.crm.http.ResponseListener;
import com.cyneza.crm.model.FollowUp;
import com.cyneza.crm.utils.PrefsUtils;
import com.cyneza.crm.views.DayView;
import com.cyneza.crm.views.WeekView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the jobs rest on: login expiry, check windows, follow-up parsing, requests, 401. */
public class RulesTest extends AppTest {
    /**
     * Milliseconds in a minute, typed as long, so the day-scale products below use long
     * arithmetic.
     */
    private static final long MINUTE = 60 * 1000L;

    /**
     * Backdates a stored timestamp to now minus agoMillis. commit writes synchronously, so the
     * next PrefsUtils read already sees the new value.
     */
    private static void setTime(String key, long agoMillis) {
        CRMApplication.getDSharedPreferences().edit()
                .putLong(key, System.currentTimeMillis() - agoMillis).commit();
    }

    @Test
    public void loginLastsAWeek() {
        assertFalse(PrefsUtils.hasLogin());
        PrefsUtils.setLogin("t1");
        assertTrue(PrefsUtils.hasLogin());
        assertEquals("bearer t1", PrefsUtils.getLoginBearer());
        // Six days after the first login still counts and eight days does not, so the expiry limit
        // lies between them.
        setTime(PrefsUtils.FIRST_LOGIN_TIME, 6 * 24 * 60 * MINUTE);
        assertTrue(PrefsUtils.hasLogin());
        setTime(PrefsUtils.FIRST_LOGIN_TIME, 8 * 24 * 60 * MINUTE);
        assertFalse(PrefsUtils.hasLogin());
        // expiry logs out: the token is gone
        assertEquals("bearer null", PrefsUtils.getLoginBearer());
        // After expiry, -1 marks the first-login time as cleared.
        assertEquals(-1, PrefsUtils.getFirstLoginTime());
    }

    @Test
    public void updateCheckHourlyAndReloadEveryFiveMinutes() {
        // A call that answers true also stores the current time, so an immediate second call is
        // false. Backdating by 30 and then 61 minutes places the hourly edge between those two
        // values.
        assertTrue(PrefsUtils.shouldCheckApkVersion());
        assertFalse(PrefsUtils.shouldCheckApkVersion());
        setTime(PrefsUtils.LAST_CHECK_TIME, 30 * MINUTE);
        assertFalse(PrefsUtils.shouldCheckApkVersion());
        setTime(PrefsUtils.LAST_CHECK_TIME, 61 * MINUTE);
        assertTrue(PrefsUtils.shouldCheckApkVersion());
        assertFalse(PrefsUtils.shouldCheckApkVersion());

        // Reloads follow the same pattern with a five-minute window: 4 minutes back is too soon
        // and 6 is enough.
        assertTrue(PrefsUtils.shouldReloadedData());
        assertFalse(PrefsUtils.shouldReloadedData());
        setTime(PrefsUtils.LAST_LOADED_TIME, 4 * MINUTE);
        assertFalse(PrefsUtils.shouldReloadedData());
        setTime(PrefsUtils.LAST_LOADED_TIME, 6 * MINUTE);
        assertTrue(PrefsUtils.shouldReloadedData());
    }

    @Test
    public void followUpsReadNumbersAsStringsAndSkipUnknownFields() {
        String json = "[{\"id\":\"7\",\"studentId\":\"12\",\"visit\":2,\"classId\":\"abc\",\"type\":\"promise\","
                + "\"extra\":{\"a\":[1,{\"b\":2}]},\"time\":\"2026-12-17 09:30\",\"studentName\":\"Tom\"},"
                + "{\"id\":8,\"classType\":\"x\",\"roomName\":\"R1\"}]";
        List<FollowUp> list = new Gson().fromJson(json, new TypeToken<List<FollowUp>>() {
        }.getType());
        assertEquals(2, list.size());
        FollowUp first = list.get(0);
        assertEquals(7, first.id);
        assertEquals(12, first.studentId);
        assertEquals(2, first.visit);
        assertEquals(0, first.classId);
        assertEquals("promise", first.type);
        assertEquals("2026-12-17 09:30", first.time);
        assertEquals("Tom", first.studentName);
        assertEquals(8, list.get(1).id);
        assertEquals(0, list.get(1).classType);
        assertEquals("R1", list.get(1).roomName);
    }

    @Test
    public void requestsSendJsonOrFormWithTheirHeaders() throws Exception {
        route("/json", "{\"code\":0}");
        route("/form", "");
        // Capacity two is enough, because each result is polled before the next request is made.
        final BlockingQueue<Object> results = new ArrayBlockingQueue<>(2);
        ResponseListener listener = new ResponseListener(RuntimeEnvironment.getApplication()) {
            @Override
            public void onSuccess(int code, JsonObject resp) {
                // A null body is turned into "empty " plus the status, for example "empty 200" for
                // the form route's blank reply.
                results.add(resp == null ? "empty " + code : resp);
            }

            @Override
            public void onFailure(java.io.IOException e) {
                results.add("failed");
            }
        };
        Map<String, String> params = new HashMap<>();
        params.put("content", "a b&c");
        Map<String, String> headers = new HashMap<>();
        headers.put("schoolId", "101");

        // The URL names the api.example host, yet take receives the request by path on the mock
        // server.
        RequestCenter.jsonPutRequest("https://api.example/json", params, headers, listener);
        RecordedRequest put = take("/json");
        assertEquals("PUT", put.getMethod());
        assertEquals("101", put.getHeader("schoolId"));
        assertTrue(put.getHeader("Content-Type").startsWith("application/json"));
        // PUT sends the params as a JSON object with the given headers. The space and ampersand in
        // the value stay raw.
        assertEquals("{\"content\":\"a b&c\"}", put.getBody().readUtf8());
        assertEquals(0, ((JsonObject) results.poll(5, TimeUnit.SECONDS)).get("code").getAsInt());

        RequestCenter.jsonLoginPostRequest("https://api.example/form", params, headers, listener);
        RecordedRequest post = take("/form");
        assertEquals("POST", post.getMethod());
        assertTrue(post.getHeader("Content-Type").startsWith("application/x-www-form-urlencoded"));
        // The login POST form-encodes the same params, so the space becomes %20 and & becomes %26.
        assertEquals("content=a%20b%26c", post.getBody().readUtf8());
        assertEquals("empty 200", results.poll(5, TimeUnit.SECONDS));

        // a body that is no JSON object fails the request
        route("/page", "<html>busy</html>");
        RequestCenter.jsonGetRequest("https://api.example/page", null, listener);
        assertEquals("failed", results.poll(5, TimeUnit.SECONDS));
        // A JSON array also fails, because success needs a JSON object.
        route("/list", "[1]");
        RequestCenter.jsonPostRequest("https://api.example/list", params, headers, listener);
        assertEquals("failed", results.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void weekStripTakesTheWidthItIsGiven() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int exactly = View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY);
        int atMost = View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.AT_MOST);
        for (View view : new View[]{new DayView(activity, null), new WeekView(activity, null)}) {
            view.measure(exactly, exactly);
            assertEquals(720, view.getMeasuredWidthAndState());
            view.measure(atMost, exactly);
            assertEquals(640, view.getMeasuredWidthAndState());
        }
    }

    @Test
    public void code401AsksToLogInAgainOnlyWhileLoggedIn() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        JsonObject expired = new JsonObject();
        expired.addProperty("code", 401);
        ResponseListener listener = new ResponseListener(activity) {
        };
        // While logged out, a 401 body shows no dialog.
        listener.onSuccess(200, expired);
        await(() -> true);
        assertNull(ShadowDialog.getLatestDialog());

        // Once logged in, the same body opens the login-timeout dialog.
        PrefsUtils.setLogin("t1");
        listener.onSuccess(200, expired);
        await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.tip_login_timeout),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
