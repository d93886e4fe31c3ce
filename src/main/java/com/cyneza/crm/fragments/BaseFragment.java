/*
 * Base for fragments that inflate their layout once and cache the root in mContentView. Later
 * onCreateView calls return that same view object. Subclasses give the layout id and initView,
 * which runs from onViewCreated every time a view is handed out. findViewById searches only the
 * cached root, so it works only after onCreateView. The notify helpers post work to the UI thread
 * through the host activity.
 */
package com.cyneza.crm.fragments;

import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.cyneza.crm.utils.Utils;

public abstract class BaseFragment extends Fragment {
    private final String TAG = "BaseFragment";
    public View mContentView;
    public String mWXBaseUrl = "";

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs on every view creation, including when the cached view is reused, so listeners set
        // in initView are set again.
        initView(savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Re-read on each activity creation, so the value is "" until this runs.
        mWXBaseUrl = Utils.getWXBaseUrl(getContext());
    }

    @LayoutRes
    protected abstract int getContentView();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (mContentView == null) {
            // Inflated without a parent, so the root's layout_* attributes are not resolved
            // against the container.
            mContentView = inflater.inflate(getContentView(), null);
        }

        return mContentView;
    }

    protected abstract void initView(Bundle savedInstanceState);

    protected View findViewById(@IdRes int resId) {
        return mContentView.findViewById(resId);
    }

    public void notifyMessage(final String msg) {
        // Needs the fragment attached; getActivity() is null otherwise and this throws
        // NullPointerException.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void notifyUIUpdate(Runnable runnable) {
        getActivity().runOnUiThread(runnable);
    }
}
