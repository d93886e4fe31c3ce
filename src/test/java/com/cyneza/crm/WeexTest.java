/*
 * Covers the weex side. Bundle zips are downloaded and unpacked into the JS cache, cached pages
 * render in the work tab and in the page and search screens, WXActionModule methods are called as
 * pages would call them, and the two custom components and the image adapter draw real pixels.
 * cache logs in and writes page files under dist in the cache dir, so the weex base becomes a file
 * URL and screens render from disk. rendered then waits for the container's child to be replaced
 * and checks that its text is the expected page URL. module builds a bare WXActionModule bound to
 * a given activity.
 */
package com.cyneza.crm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyneza.crm.fragments.WorkFragment;
import com.cyneza.crm.utils.Constants;
import com.cyneza.crm.utils.PrefsUtils;
import com.cyneza.crm.utils.Utils;
import com.cyneza.crm.weex.ImageAdapter;
import com.cyneza.crm.weex.WXActionModule;
import com.cyneza.crm.weex.WXAlternativeView;
import com.cyneza.crm.weex.WXSignInView;
import com.cyneza.crm.wxcache.CacheManager;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXImageStrategy;
import com.taobao.weex.ui.action.BasicComponentData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.time.Duration;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics, so the pixel assertions on drawn views and decoded images see real colours.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeexTest extends AppTest {

    @Test
    public void loginUpdatesBundlesIntoCacheOnce() throws Exception {
        // An in-memory zip of two bundle files, each holding its own path as content, so reading a
        // file back proves the right entry landed in the right place.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : new String[]{"dist/views/workstation/index.js", "dist/views/customer/detail.js"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.getBytes("UTF-8"));
            }
        }
        final byte[] body = bytes.toByteArray();
        // Hex MD5 of the zip bytes, zero-padded to 32 digits because BigInteger drops leading
        // zeros. The version file advertises it, and the stored value is awaited below.
        final String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(body)));
        final AtomicInteger downloads = new AtomicInteger();
        // A dispatcher rather than routes, so both paths answer any number of times and downloads
        // counts the zip fetches. Any other path gets 404.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getRequestUrl().encodedPath();
                if (path.equals("/app/weex/v2/wxversion.json")) {
                    return new MockResponse().setBody("{\"md5\":\"" + md5 + "\",\"bundle_url\":\""
                            + server.url("/app/weex/v2/bundles.zip") + "\"}");
                } else if (path.equals("/app/weex/v2/bundles.zip")) {
                    downloads.incrementAndGet();
                    return new MockResponse().setBody(new Buffer().write(body));
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        Context app = RuntimeEnvironment.getApplication();
        // Before any bundles are unpacked, the base URL is the constant. Afterwards it is a file
        // URL of the cache dir.
        assertEquals(Constants.WX_BASE_URL, Utils.getWXBaseUrl(app));

        // Setting up LoginActivity starts the bundle check. The wait ends when the stored MD5
        // equals the advertised one.
        Robolectric.buildActivity(LoginActivity.class).setup();
        await(() -> md5.equals(PrefsUtils.getWeexMD5()));
        File dir = CacheManager.getInstance().getJSCacheDir(app);
        assertEquals("dist/views/customer/detail.js",
                new String(Files.readAllBytes(new File(dir, "dist/views/customer/detail.js").toPath()), "UTF-8"));
        assertTrue(new File(dir, "dist/views/workstation/index.js").isFile());
        assertEquals("file://" + dir.getPath(), Utils.getWXBaseUrl(app));

        // the same md5 again: nothing is downloaded
        ShadowLog.clear();
        // Sent as an application-wide broadcast. The wait is on the up-to-date log line, and the
        // count of one then shows there was no second fetch.
        app.sendBroadcast(new Intent("update_bundles"));
        await(() -> logged("The current version is newest!") != null);
        assertEquals(1, downloads.get());
    }

    @Test
    public void workTabRendersWorkstationAndReloadsOnBroadcasts() throws Exception {
        String url = cache("views/workstation/index.js") + "/dist/views/workstation/index.js";
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The WorkFragment and its view appear only later, so both are awaited.
        await(() -> work(home) != null && work(home).getView() != null);
        ViewGroup container = (ViewGroup) work(home).getView();
        View first = rendered(container, null, url);

        ShadowLog.clear();
        // Tapping the work tab fires the switchSchool global event. The logged message ends with
        // the instance that received it, and that message is kept for comparison.
        home.findViewById(R.id.menu_work).performClick();
        String event = logged("global event switchSchool -> instance ");
        assertTrue(event != null);

        // DEBUG_INSTANCE_REFRESH on the local broadcast manager renders the page again into a new
        // root. The next switchSchool event then names a different instance.
        LocalBroadcastManager.getInstance(home).sendBroadcast(new Intent("DEBUG_INSTANCE_REFRESH"));
        View second = rendered(container, first, url);
        ShadowLog.clear();
        home.findViewById(R.id.menu_home).performClick();
        String again = logged("global event switchSchool -> instance ");
        assertTrue(again != null && !again.equals(event));

        // js_framework_reload also replaces the rendered root.
        LocalBroadcastManager.getInstance(home).sendBroadcast(new Intent("js_framework_reload"));
        rendered(container, second, url);
    }

    @Test
    public void pageScreenRendersOnCacheWithParamsAndShowsButtons() throws Exception {
        String base = cache("views/customer/detail.js");
        // The data URI is on another host, but its dist path is re-based onto the cache, so the
        // cached detail.js renders. The params string comes back as the root view's tag.
        WXPageActivity page = page("https://host/x/dist/views/customer/detail.js", "{\"studentId\":7}");
        TextView root = (TextView) rendered(page.findViewById(R.id.container), null,
                base + "/dist/views/customer/detail.js");
        assertEquals("{\"studentId\":7}", root.getTag());

        WXActionModule module = module(page);
        // Each show call makes a toolbar button visible. Button right1 opens SearchActivity with
        // the search URL as data, and right2 with the add URL.
        module.showSearchButton("https://host/x/dist/views/customer/search.js");
        module.showAddButton("https://host/x/dist/views/customer/add.js");
        String[] opened = {"search", "add"};
        int[] buttons = {R.id.toolbar_right1, R.id.toolbar_right2};
        for (int i = 0; i < 2; i++) {
            View button = page.findViewById(buttons[i]);
            assertEquals(View.VISIBLE, button.getVisibility());
            button.performClick();
            Intent next = shadowOf(page).getNextStartedActivity();
            assertEquals(SearchActivity.class.getName(), next.getComponent().getClassName());
            assertEquals("https://host/x/dist/views/customer/" + opened[i] + ".js", next.getDataString());
        }
    }

    @Test
    public void searchRendersDefaultPageOrTheGivenTemplate() throws Exception {
        String base = cache("views/classes/search.js");
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        rendered(search.findViewById(R.id.container), null, base + "/dist/views/classes/search.js");

        route("/bundles/find.js", "find");
        String tpl = server.url("/bundles/find.js").toString();
        // With a _wx_tpl query parameter, the screen renders that URL exactly as given, here
        // find.js on the mock server, without re-basing.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://t.cn/s?_wx_tpl=" + tpl));
        search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        rendered(search.findViewById(R.id.container), null, tpl);
    }

    @Test
    public void pushWebViewOpensWebPage() throws Exception {
        cache("views/a.js");
        // A plain URL is loaded as it is, while a URL carrying _wx_tpl loads the tpl value
        // instead.
        String[][] cases = {{"https://www.example.com/help?id=3", "https://www.example.com/help?id=3"},
                {"http://t.cn/r?_wx_tpl=https://www.example.com/news", "https://www.example.com/news"}};
        for (String[] c : cases) {
            WXPageActivity page = page("https://host/dist/views/a.js", null);
            // The second argument becomes the toolbar title. JavaScript is enabled, and the up
            // button finishes the web screen.
            module(page).pushWebView(c[0], "Help " + c[1]);
            WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class,
                    shadowOf(page).getNextStartedActivity()).setup().get();
            WebView webView = web.findViewById(R.id.webview);
            assertEquals(c[1], shadowOf(webView).getLastLoadedUrl());
            assertTrue(webView.getSettings().getJavaScriptEnabled());
            assertEquals("Help " + c[1], ((TextView) web.findViewById(R.id.toolbar_title)).getText().toString());
            web.findViewById(R.id.home_as_up).performClick();
            assertTrue(web.isFinishing());
        }
    }

    @Test
    public void moduleOpensPagesAndScreens() throws Exception {
        cache("views/a.js");
        WXPageActivity page = page("https://host/dist/views/a.js", null);
        WXActionModule module = module(page);
        // An empty URL starts nothing.
        module.openURL("", "{}");
        assertNull(shadowOf(page).getNextStartedActivity());

        // A page URL opens WXPageActivity with the URL as data and the params string as the params
        // extra. presentURL does the same for a file URL.
        module.openURL("https://host/dist/views/b.js", "{\"id\":1}");
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(WXPageActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://host/dist/views/b.js", next.getDataString());
        assertEquals("{\"id\":1}", next.getStringExtra("params"));
        module.presentURL("file:///sdcard/dist/views/c.js", null);
        next = shadowOf(page).getNextStartedActivity();
        assertEquals(WXPageActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("file:///sdcard/dist/views/c.js", next.getDataString());
        // a path with no scheme is a page, re-based like any other
        module.openURL("/dist/views/a.js", "{}");
        rendered(Robolectric.buildActivity(WXPageActivity.class, shadowOf(page).getNextStartedActivity()).setup().get()
                .findViewById(R.id.container), null, Utils.getWXBaseUrl(page) + "/dist/views/a.js");
        // presentURL passes a scheme-less path through unchanged as the intent data.
        module.presentURL("/dist/views/a.js", null);
        assertEquals("/dist/views/a.js", shadowOf(page).getNextStartedActivity().getDataString());
        // A non-page scheme such as tel goes out as a plain ACTION_VIEW intent with the URL as
        // data.
        module.openURL("tel:10086", null);
        next = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("tel:10086", next.getDataString());

        // switchSchool with an empty argument opens SelectCampusActivity with the switch extra set
        // to true.
        module.switchSchool("");
        next = shadowOf(page).getNextStartedActivity();
        assertEquals(SelectCampusActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("switch", false));
        module.logBackIn();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        // phoneCall prefixes the number with tel: and uses ACTION_DIAL, not ACTION_VIEW.
        module.phoneCall("13800000000");
        next = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, next.getAction());
        assertEquals("tel:13800000000", next.getDataString());

        module.setNavigatorTitle("Students");
        assertEquals("Students", ((TextView) page.findViewById(R.id.toolbar_title)).getText().toString());
        module.beginLogPage("students");
        module.endLogPage("students");
        // Both the page start and the page end lines must have been logged.
        assertTrue(logged("page start students") != null && logged("page end students") != null);
        module.exitCurrentPage();
        assertTrue(page.isFinishing());
    }

    @Test
    public void moduleAnswersSessionValues() throws Exception {
        cache("views/a.js");
        WXActionModule module = module(page("https://host/dist/views/a.js", null));
        List<Object> answers = new ArrayList<>();
        // Every answer is appended to one list in call order, so the expected list checks each
        // method's value by position.
        JSCallback callback = answers::add;
        module.token(callback);
        module.currentSchool(callback);
        module.schoolList(callback);
        module.getSchoolID(callback);
        module.hasLogin(callback);
        PrefsUtils.setLogout();
        module.hasLogin(callback);
        // token gives the bearer string and currentSchool gives CAMPUS. schoolList gives a
        // one-element array of CAMPUS, getSchoolID gives the number 101, and hasLogin gives true
        // and then false after setLogout.
        assertEquals(Arrays.asList("bearer token1", CAMPUS, "[" + CAMPUS + "]", 101, true, false), answers);
    }

    @Test
    public void componentsDrawTheirPropsAndImagesLoad() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WXSignInView signIn = new WXSignInView(new WXSDKInstance(activity), null, new BasicComponentData());
        // With a 20 px stroke and a 180 angle, the ring point at (190,100) takes the stroke
        // colour. The point at (10,100) shows the light grey 0xffeeeeee.
        signIn.setStrokeWidth(20);
        signIn.setStrokeColor(0xff2255cc);
        signIn.setProcessAngle(180);
        Bitmap ring = draw(signIn.getHostView(), 200, 200);
        assertEquals(0xff2255cc, ring.getPixel(190, 100));
        assertEquals(0xffeeeeee, ring.getPixel(10, 100));

        WXAlternativeView alternative = new WXAlternativeView(new WXSDKInstance(activity), null,
                new BasicComponentData());
        alternative.setAlternativeValues(new String[]{"Day", "Week"});
        // Before a text size is set, the toggle leaves the pixel at (90,30) fully transparent.
        // With size 28 that pixel is 0xffff7734 and (110,30) is white, and the first value is the
        // one selected.
        assertEquals(0, draw(alternative.getHostView(), 200, 60).getPixel(90, 30));
        alternative.setTextSize(28);
        Bitmap toggle = draw(alternative.getHostView(), 200, 60);
        assertEquals(0xffff7734, toggle.getPixel(90, 30));
        assertEquals(Color.WHITE, toggle.getPixel(110, 30));
        assertEquals("Day", alternative.getHostView().getSelectedValue());

        // Builds a 20 by 20 image with a hard vertical edge. i % 20 is the column of a row-major
        // pixel, so columns 0 to 9 are black and columns 10 to 19 are white.
        int[] pixels = new int[400];
        for (int i = 0; i < 400; i++) {
            pixels[i] = i % 20 < 10 ? Color.BLACK : Color.WHITE;
        }
        Bitmap edge = Bitmap.createBitmap(pixels, 20, 20, Bitmap.Config.ARGB_8888);
        File png = new File(activity.getCacheDir(), "edge.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            edge.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        WXImageStrategy blur = new WXImageStrategy();
        // With blur radius 2, the blurred copy must turn column 9 grey while the sharp copy keeps
        // it black.
        blur.blurRadius = 2;
        ImageView sharp = new ImageView(activity);
        ImageView blurred = new ImageView(activity);
        ImageView none = new ImageView(activity);
        none.setImageBitmap(edge);
        new ImageAdapter().setImage("file://" + png.getPath(), sharp, null, new WXImageStrategy());
        new ImageAdapter().setImage("file://" + png.getPath(), blurred, null, blur);
        // A null URL clears the view even when it already holds a bitmap.
        new ImageAdapter().setImage(null, none, null, null);
        assertNull(none.getDrawable());
        // Picasso delivers its results in batches after a delay on the (fake) clock
        await(() -> {
            // Each poll moves the main looper's fake clock on by 100 ms, so that delayed
            // deliveries can land.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return sharp.getDrawable() != null && blurred.getDrawable() != null;
        });
        assertEquals(Color.BLACK, ((BitmapDrawable) sharp.getDrawable()).getBitmap().getPixel(9, 10));
        // The red channel of the blurred edge pixel must lie strictly between 0 and 255.
        int gray = Color.red(((BitmapDrawable) blurred.getDrawable()).getBitmap().getPixel(9, 10));
        assertTrue(gray > 0 && gray < 255);
    }

    private static Bitmap draw(View view, int width, int height) {
        // The view is measured and laid out at an exact size before drawing into a fresh ARGB
        // bitmap. Pixels the view does not paint stay transparent 0.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** A logged-in user and bundles in the JS cache dir, so pages are read from there; returns the base URL. */
    private static String cache(String... pages) throws Exception {
        loggedIn(CAMPUS, USER);
        // Pages live under dist inside the JS cache dir.
        File dist = new File(CacheManager.getInstance().getJSCacheDir(RuntimeEnvironment.getApplication()), "dist");
        for (String page : pages) {
            File file = new File(dist, page);
            // Parent directories are created as needed. Each file holds its own relative path, and
            // an existing file is overwritten.
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), page.getBytes("UTF-8"));
        }
        // Returns the cache dir itself, the parent of dist, as a file URL, so callers append
        // /dist/... themselves.
        return "file://" + dist.getParent();
    }

    private static WXPageActivity page(String uri, String params) {
        // A null params value is still put as the params extra.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).putExtra("params", params);
        return Robolectric.buildActivity(WXPageActivity.class, intent).setup().get();
    }

    private static WXActionModule module(Activity activity) {
        WXActionModule module = new WXActionModule();
        // The instance is set directly on the field, so the module's calls act on that activity's
        // screen.
        module.mWXSDKInstance = new WXSDKInstance(activity);
        return module;
    }

    private static Fragment work(HomeActivity home) {
        // Returns the first WorkFragment among the added fragments, or null while none is added;
        // callers poll this.
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof WorkFragment) {
                return fragment;
            }
        }
        return null;
    }

    /** The stand-in's root view, once it replaced old in the container; its text is the page. */
    private static View rendered(ViewGroup container, View old, String url) throws Exception {
        // Waits for exactly one child that is not old. A null old accepts the first render, and
        // the child's text must equal url.
        await(() -> container.getChildCount() == 1 && container.getChildAt(0) != old);
        assertEquals(url, ((TextView) container.getChildAt(0)).getText().toString());
        return container.getChildAt(0);
    }

    /** The last log message starting with prefix, or null. */
    private static String logged(String prefix) {
        String found = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // found is overwritten on each match, so the latest wins; with two switchSchool
            // events, the second is returned.
            if (item.msg.startsWith(prefix)) {
                found = item.msg;
            }
        }
        return found;
    }
}
