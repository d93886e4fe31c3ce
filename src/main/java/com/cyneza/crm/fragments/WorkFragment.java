/*
 * Hosts a Weex page for the work screen inside a fragment. initView binds the container, and the
 * page loads when the activity is created, or on a visibility change once the container exists and
 * no page has loaded. loadWXPage builds the address once from the base URL and a fixed path, and
 * getUrl picks what loadUrl receives.
 */
package com.cyneza.crm.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;

import com.cyneza.crm.R;
import com.cyneza.crm.utils.Constants;

public class WorkFragment extends WXBaseFragment {

    public static WorkFragment newInstance() {
        return new WorkFragment();
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        mContainer = (ViewGroup) findViewById(R.id.container);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadWXPage();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // This can run before the view exists, so the null check waits for initView, and
        // weexLoaded skips a second load.
        if (mContainer !=null && !weexLoaded){
            loadWXPage();
        }

        // Fires switchSchool on every visibility change, shown or hidden, once a Weex instance
        // exists.
        if (mInstance != null) {
            mInstance.fireGlobalEventCallback("switchSchool", null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("WorkFragment","Work");
    }

    void loadWXPage(){
        if (mUri == null){
            mUri = Uri.parse(mWXBaseUrl+Constants.WX_WORK);
        }
        loadUrl(getUrl(mUri));
    }

    private String getUrl(Uri uri){
        String url = uri.toString();

        String scheme = uri.getScheme();
        if(uri.isHierarchical() && (TextUtils.equals(scheme, "http") ||TextUtils.equals(scheme, "https"))){
            url = uri.getQueryParameter(Constants.WEEX_TPL_KEY);
            if (TextUtils.isEmpty(url)){
                url = uri.toString();
            }
        }
        return url;
    }

    @Override
    protected int getContentView() {
        return R.layout.work_layout;
    }
}
