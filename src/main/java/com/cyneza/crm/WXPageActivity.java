/*
 * Hosts a Weex page inside the shared toolbar layout. onCreate takes the intent's data URI and a
 * parameter string, resolves the page address, rebases it onto the configured Weex base URL and
 * loads it. Pages can ask for toolbar buttons through showSearchButton and showAddButton; each
 * shows a toolbar icon that opens SearchActivity with the given URL.
 */
package com.cyneza.crm;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.cyneza.crm.utils.Constants;
import com.cyneza.crm.utils.Utils;

/**
 * weex pages as container
 */
public class WXPageActivity extends AbsWeexActivity{
    ImageView mSearchBtn;
    ImageView mAddBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithTBar(R.layout.wx_page_layout);
        initToolbar();
        // mContainer, mUri and mParams are AbsWeexActivity fields, filled here before loadUrl
        // runs.
        mContainer = findViewById(R.id.container);

        mUri = getIntent().getData();
        mParams = getIntent().getStringExtra(Constants.WEEX_PARAMS);

        String tempUrl = getUrl(mUri);
        tempUrl = Utils.getWXBaseUrl(this) + tempUrl.substring(tempUrl.indexOf(Constants.WEEX_DIST_DIR));
        loadUrl(tempUrl);

    }

    @Override
    void initToolbar() {
        super.initToolbar();

    }

    private String getUrl(Uri uri) {
        String str = uri.toString();
        String scheme = uri.getScheme();
        // 重定向的情况
        if (uri.isHierarchical() && (TextUtils.equals(scheme, "http") || TextUtils.equals(scheme, "https"))) {
            // Only for hierarchical http or https URIs: a non-empty template parameter replaces
            // the whole address, otherwise the URI string is kept.
            String wxTpl = uri.getQueryParameter(Constants.WEEX_TPL_KEY);
            if (!TextUtils.isEmpty(wxTpl)) {
                str = wxTpl;
            }
        }
        return str;
    }


    /**
     * show search button on the toolbar
     * @param url
     */
    @Override
    public void showSearchButton(final String url) {
        super.showSearchButton(url);
        if (getToolbar() != null) {
            // Each call finds the button again and replaces its click listener, so the most recent
            // URL is the one opened.
            mSearchBtn = getToolbar().findViewById(R.id.toolbar_right1);
            mSearchBtn.setVisibility(View.VISIBLE);
            mSearchBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent =new Intent(WXPageActivity.this,SearchActivity.class);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * show add button on the toolbar
     * @param url
     */
    @Override
    public void showAddButton(final String url) {
        super.showAddButton(url);
        if (getToolbar() != null) {
            mAddBtn = getToolbar().findViewById(R.id.toolbar_right2);
            mAddBtn.setVisibility(View.VISIBLE);
            mAddBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent =new Intent(WXPageActivity.this,SearchActivity.class);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                }
            });
        }
    }
}
