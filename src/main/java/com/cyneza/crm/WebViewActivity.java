/*
 * Shows a web page in a WebView under a custom toolbar and status bar. The intent's data URI gives
 * the address, which is replaced by the template query parameter when an http or https link
 * carries one. The TB_TITLE extra gives the toolbar title. setContentViewWithTBar has to run
 * before initToolbar and setToolbarTitle, since those find views in the layout it sets.
 */
package com.cyneza.crm;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyneza.crm.utils.Constants;

public class WebViewActivity extends AppCompatActivity {
    WebView mWebView;
    /**
     * Intent extra key holding the toolbar title text.
     */
    public static final String TB_TITLE = "tb_title";
    private final String TAG = "WebViewActivity";
    View mActivityLayout;
    /**
     * Makes the status bar styling in the layout listener run once; later layout changes skip it.
     */
    boolean hasSBInit = false;
    View statusBarView;

    private ImageView mHomeAsUpView;
    private RelativeLayout mToolbar;
    private TextView mTbTitle;

    protected Uri mUri;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithTBar(R.layout.web_view_layout);
        initToolbar();

        mWebView = findViewById(R.id.webview);
        mUri = getIntent().getData();
        setToolbarTitle(getIntent().getStringExtra(TB_TITLE));
        String url = getUrl(mUri);
        mWebView.loadUrl(url);
        // Text zoom 100 renders page text at its normal size.
        WebSettings mWebSettings = mWebView.getSettings();
        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setTextZoom(100);

    }

    public void setContentViewWithTBar(int layoutId) {
        super.setContentView(layoutId);
        initStatusBar();
        mActivityLayout = findViewById(R.id.root_layout);
        // On Lollipop and later this keeps the root layout from drawing under the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mActivityLayout.setFitsSystemWindows(true);
        }
    }

    void initStatusBar() {
        getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimary));
        // The status bar background view is styled on the first layout pass, once the decor view
        // has been laid out.
        getWindow().getDecorView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (!hasSBInit) {
                    setStatusBar();
                    hasSBInit = true;
                    Log.d(TAG, "set status color!");
                }
            }
        });
    }

    private void setStatusBar() {
        if (statusBarView == null) {
            // Finds the framework's status bar background view by its resource name in the android
            // package; if none is found, the null check below skips the styling.
            int statusBarId = getResources().getIdentifier(
                    "statusBarBackground", "id", "android");
            statusBarView = getWindow().findViewById(statusBarId);
        }

        if (statusBarView != null) {
            statusBarView.setBackgroundResource(R.drawable.tpv_statusbar_background);
        }
    }

    void initToolbar () {
        mToolbar = findViewById(R.id.toolbar_layout);
        mTbTitle = findViewById(R.id.toolbar_title);
        // The back arrow is always shown, and a tap just finishes the activity.
        mHomeAsUpView = mToolbar.findViewById(R.id.home_as_up);
        mHomeAsUpView.setVisibility(View.VISIBLE);
        mHomeAsUpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    public void setToolbarTitle(String title) {
        mTbTitle.setText(title);
    }

    private String getUrl(Uri uri) {
        // Same rule as in WXPageActivity: a non-empty template parameter on a hierarchical http or
        // https link replaces the address, otherwise the URI string is used unchanged.
        String str = uri.toString();
        String scheme = uri.getScheme();
        // 重定向的情况
        if (uri.isHierarchical() && (TextUtils.equals(scheme, "http") || TextUtils.equals(scheme, "https"))) {
            String wxTpl = uri.getQueryParameter(Constants.WEEX_TPL_KEY);
            if (!TextUtils.isEmpty(wxTpl)) {
                str = wxTpl;
            }
        }
        return str;
    }
}
