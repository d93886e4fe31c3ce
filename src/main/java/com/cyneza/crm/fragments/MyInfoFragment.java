/*
 * Profile screen that shows the current user's name from PrefsUtils. The edit, feedback and
 * settings entries each open their own activity. The name is set in initView and read again in
 * setUserVisibleHint, because a pager may keep this page created while switching away and back.
 * The remaining lifecycle overrides call super, and most of them also log their own name to trace
 * call order.
 */
package com.cyneza.crm.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.cyneza.crm.EditInfoActivity;
import com.cyneza.crm.FeedbackActivity;
import com.cyneza.crm.R;
import com.cyneza.crm.SettingsActivity;
import com.cyneza.crm.utils.PrefsUtils;
import com.cyneza.crm.views.GiraffeSelectEntity;

public class MyInfoFragment extends BaseFragment {
    private final String TAG = "MyInfoFragment";

    TextView mMyName;
    GiraffeSelectEntity mHelpEntity;
    GiraffeSelectEntity mFbEntity;
    GiraffeSelectEntity mSettingsEntity;

    public static MyInfoFragment newInstance() {
        return new MyInfoFragment();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        // Each id must exist in my_info_layout; a missing one returns null and the setText or
        // setOnClickListener call on it throws.
        View editView = findViewById(R.id.my_edit);
        mMyName = (TextView) findViewById(R.id.name);
        // Read once here; later changes reach the screen only through setUserVisibleHint.
        mMyName.setText(PrefsUtils.getCurrentUserName());
        mHelpEntity = (GiraffeSelectEntity) findViewById(R.id.help_entity);
        mFbEntity = (GiraffeSelectEntity) findViewById(R.id.fb_entity);
        mSettingsEntity = (GiraffeSelectEntity) findViewById(R.id.settings);
        editView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Launched from the fragment, so a result would come back through this fragment's
                // onActivityResult.
                Intent intent = new Intent(getContext(), EditInfoActivity.class);
                startActivity(intent);
            }
        });
        mHelpEntity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        mFbEntity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), FeedbackActivity.class);
                startActivity(intent);
            }
        });
        mSettingsEntity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), SettingsActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (mMyName != null) {
            mMyName.setText(PrefsUtils.getCurrentUserName());
        }
    }

    @Override
    protected int getContentView() {
        // Inflated once by BaseFragment.onCreateView and cached.
        return R.layout.my_info_layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "enter -----onResume-----");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "enter -----onStart-----");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "enter -----onPause-----");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "enter -----onStop-----");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "enter -----onCreate-----");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d(TAG, "enter -----onAttach-----");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(TAG, "enter -----onSaveInstanceState-----");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // super runs initView first, so this log follows the views being bound.
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, "enter -----onViewCreated-----");
    }

    @Override
    public void onAttachFragment(Fragment childFragment) {
        super.onAttachFragment(childFragment);
        Log.d(TAG, "enter -----onAttachFragment-----");
    }
}
