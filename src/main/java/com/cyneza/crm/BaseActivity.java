/*
 * Base activity that screens extend to get a shared custom toolbar, a styled status bar and
 * helpers that run work or toasts on the UI thread. setContentViewWithTBar inflates the layout and
 * registers a layout listener that paints the system status bar background on the first layout
 * pass. initToolbar then binds the toolbar views from that layout, and the title and back-button
 * helpers depend on those bindings. notifyMessage and notifyUIUpdate can be called from any
 * thread.
 */
package com.cyneza.crm;

import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class BaseActivity extends AppCompatActivity {

    private final String TAG = "BaseActivity";
    private RelativeLayout mToolbar;
    private TextView mTbTitle;
    private ImageView mHomeAsUpView;
    View statusBarView;
    /**
     * Set after the first layout callback so the status bar is painted once per activity instance,
     * even though the listener fires on every layout.
     */
    boolean hasSBInit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private boolean isNavigationBarShow() {
        final int sdkInt = Build.VERSION.SDK_INT;
        final boolean result;
        if (sdkInt >= Build.VERSION_CODES.JELLY_BEAN_MR1) // compare usable size with real screen size
        {
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            Point realSize = new Point();
            display.getSize(size);
            display.getRealSize(realSize);
            // A bar counts as shown when the real height exceeds the usable height; real 1920
            // against usable 1794 gives true.
            result = realSize.y != size.y;
        } else {
            boolean menu = ViewConfiguration.get(this).hasPermanentMenuKey();
            boolean back = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
            // On older devices, having no hardware menu key and no back key is taken to mean the
            // keys are on screen.
            result = !(menu || back);
        }

        return result;
    }

    public void setContentViewWithTBar(int layoutResID) {
        super.setContentView(layoutResID);
        initStatusBar();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Every layout passed here needs a view with id root_layout, because findViewById
            // would otherwise return null on these versions.
            findViewById(R.id.root_layout).setFitsSystemWindows(true);
        }
    }

    /**
     * Must run after the content view is set. mToolbar is assigned before the lookup below reads
     * it through getToolbar(), and the back view closes the activity.
     */
    void initToolbar() {

        mToolbar = findViewById(R.id.toolbar_layout);
        mTbTitle = findViewById(R.id.toolbar_title);
        mHomeAsUpView = getToolbar().findViewById(R.id.home_as_up);
        mHomeAsUpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    void initStatusBar() {
        getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimary));
        // The listener stays attached for the activity's lifetime. It runs after the decor has
        // been laid out, so the framework's status bar background view can be found by then.
        getWindow().getDecorView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right,
                                       int bottom, int oldLeft, int oldTop, int oldRight,
                                       int oldBottom) {
                if(false == hasSBInit) {
                    setStatusBar();
                    hasSBInit = true;
                    Log.d(TAG, "set status color!");
                }
            }

        });
    }

    private void setStatusBar() {

        if(statusBarView == null) {
            // Looks up the framework id by name at runtime and caches the view, so the lookup runs
            // only while nothing has been found.
            int statusBarId = getResources().getIdentifier("statusBarBackground", "id", "android");
            statusBarView = getWindow().findViewById(statusBarId);
        }

        // If no such view exists, only the color set in initStatusBar applies.
        if (statusBarView != null) {
            statusBarView.setBackgroundResource(R.drawable.tpv_statusbar_background);
        }
    }

    RelativeLayout getToolbar() {
        return mToolbar;
    }

    View getHomeAsUpView() {
        return mHomeAsUpView;
    }

    /**
     * Does nothing before initToolbar. GONE also frees the space the view occupied.
     */
    void setHomeAsUpVisible(boolean val) {
        if (mHomeAsUpView != null) {
            mHomeAsUpView.setVisibility(val ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A null title keeps the current text. initToolbar must have run first so mTbTitle is bound.
     */
    public void setToolbarTitle(String title) {
        if (title != null) {
            mTbTitle.setText(title);
        }
    }

    /**
     * runOnUiThread runs the toast at once when already on the UI thread and posts it otherwise.
     */
    public void notifyMessage(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void notifyUIUpdate(Runnable runnable) {
        runOnUiThread(runnable);
    }
}
