package com.cyneza.crm;

import android.os.Looper;

import com.cyneza.crm.utils.PrefsUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: a MockWebServer answers as the backend through the app's crm.server setting,
 * by path; a path with no answer gets 404 with no body.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    public static final String GPRO = "/mobile/gpro/v2/";
    public static final String CAMPUS = "{\"id\":11,\"schoolId\":101,\"schoolName\":\"Riverside\",\"name\":\"Main\"}";
    public static final String USER = "{\"id\":501,\"truename\":\"Alice Wang\",\"nickname\":\"Ali\",\"sex\":1,"
            + "\"idCard\":\"1101\",\"bankCard\":\"6222\",\"email\":\"a@example.com\",\"qq\":\"1001\"}";

    protected MockWebServer server;
    private final Map<String, MockResponse> routes = new ConcurrentHashMap<>();

    /** A fresh install has no user prefs; the static of an earlier test's app must not leak in. */
    @Before
    public void freshInstall() {
        CRMApplication.setSharedPreferences(null);
    }

    @Before
    public void startServer() throws IOException {
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                MockResponse response = routes.get(request.getRequestUrl().encodedPath());
                return response != null ? response : new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        System.setProperty("crm.server", server.url("/").toString());
    }

    @After
    public void stopServer() throws IOException {
        System.clearProperty("crm.server");
        server.shutdown();
    }

    protected void route(String path, String json) {
        routes.put(path, new MockResponse().setBody(json));
    }

    /** The next request to path (others are passed over), waiting up to 5 s. */
    protected RecordedRequest take(String path) throws InterruptedException {
        for (RecordedRequest r; (r = server.takeRequest(5, TimeUnit.SECONDS)) != null; ) {
            if (r.getRequestUrl().encodedPath().equals(path)) {
                return r;
            }
        }
        fail("no request to " + path);
        return null;
    }

    /** Runs the main looper until the condition holds: OkHttp answers on its own threads. */
    protected static void await(Condition condition) throws Exception {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.holds()) {
                return;
            }
        }
        fail("condition not met in time");
    }

    /** Waits, without running the main looper, until OkHttp has no call left in its callbacks. */
    protected static void awaitCalls() throws InterruptedException {
        okhttp3.Dispatcher calls = CRMApplication.getOkHttpClient().dispatcher();
        for (long end = System.currentTimeMillis() + 5000; calls.runningCallsCount() > 0; Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                fail("calls still running");
            }
        }
    }

    protected static void awaitToast(final String text) throws Exception {
        await(new Condition() {
            @Override
            public boolean holds() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /** The state a login leaves: user prefs, token, and the given current school and user. */
    protected static void loggedIn(String school, String user) {
        PrefsUtils.initPrefsByName(org.robolectric.RuntimeEnvironment.getApplication(), "alice");
        PrefsUtils.setLogin("token1");
        PrefsUtils.saveSchoolList("[" + CAMPUS + "]");
        if (school != null) {
            PrefsUtils.saveCurrentSchool(school);
        }
        if (user != null) {
            PrefsUtils.saveCurrentUser(user);
        }
    }

    public interface Condition {
        boolean holds() throws Exception;
    }
}
