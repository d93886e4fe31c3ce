/*
 * Opens a Weex page under a toolbar. The URL comes from the launching intent's data, or else from
 * the base Weex URL plus the search path, and for an http or https link a non-empty template query
 * parameter replaces the whole URL.
 */
package com.cyneza.crm;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.cyneza.crm.utils.Constants;
import com.cyneza.crm.utils.Utils;

/**
 * 搜索界面
 */

public class SearchActivity extends AbsWeexActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithTBar(R.layout.search_layout);
        initToolbar();
        mContainer = findViewById(R.id.container);
        mUri = getIntent().getData();
        mParams = getIntent().getStringExtra(Constants.WEEX_PARAMS);
        if (mUri == null) {
            mUri = Uri.parse(Utils.getWXBaseUrl(this) + Constants.WX_SEARCH);
        }
        loadUrl(getUrl(mUri));
    }

    private String getUrl(Uri uri) {
        String url = uri.toString();
        String scheme = uri.getScheme();
        // isHierarchical is checked first because getQueryParameter throws on opaque URIs such as
        // mailto links.
        if (uri.isHierarchical()
                && (TextUtils.equals(scheme, "http") || TextUtils.equals(scheme, "https"))) {
            String tpl = uri.getQueryParameter(Constants.WEEX_TPL_KEY);
            if (!TextUtils.isEmpty(tpl)) {
                url = tpl;
            }
        }
        return url;
    }

}
