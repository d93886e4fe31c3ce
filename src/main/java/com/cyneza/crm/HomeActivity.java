/*
 * Main screen with a three-page ViewPager (home, work, info) switched by bottom menu buttons.
 * onCreate sends the user to login when there is no login name or no valid login, and to campus
 * selection when no school id is stored. Only otherwise does it build the views and register the
 * two receivers, which onDestroy unregisters. initUserData fetches the profile and caches its
 * "data" JSON in PrefsUtils; it runs at start when nothing is cached and again whenever
 * MyInfoReceiver gets MYINFO_UPDATE_ACTION. onResume rechecks the login and may start an apk
 * update check and a bundle update broadcast.
 */
package com.cyneza.crm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.cyneza.crm.adapter.HomePagesAdapter;
import com.cyneza.crm.data.UserDao;
import com.cyneza.crm.fragments.BaseFragment;
import com.cyneza.crm.fragments.HomeFragment;
import com.cyneza.crm.fragments.MyInfoFragment;
import com.cyneza.crm.fragments.WorkFragment;
import com.cyneza.crm.http.ResponseListener;
import com.cyneza.crm.receiver.WXDownloadReceiver;
import com.cyneza.crm.upgrade.UpdateManager;
import com.cyneza.crm.utils.Logger;
import com.cyneza.crm.utils.PrefsUtils;
import com.google.gson.JsonObject;
import com.taobao.weex.WXSDKInstance;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class HomeActivity extends BaseActivity implements View.OnClickListener {
	private final String TAG = "HomeActivity";
	/**
	 * EditInfoActivity broadcasts this action after a successful profile change.
	 */
	public static final String MYINFO_UPDATE_ACTION = "myinfo.update.action";

	/**
	 * These indexes must match the order in which initFragments adds the fragments.
	 */
	private final int HOME_PAGE = 0;
	private final int WORK_PAGE = 1;
	private final int INFO_PAGE = 2;

	List<BaseFragment> mFragments;
	FragmentManager mFragmentManager;
	FragmentPagerAdapter mPagerAdapter;
	ViewPager mViewPager;
	TextView mHomeMenuBtn;
	TextView mWorkMenuBtn;
	TextView mInfoMenuBtn;

	String mHomeTitle;
	String mWorkTitle;
	String mInfoTitle;

	MyInfoReceiver mMyInfoReceiver;
	WXDownloadReceiver mWxDownloadReceiver;

	WXSDKInstance	mWXSDKInstance;

	String mApkUrl = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Drop the window background
		getWindow().getDecorView().setBackground(null);

		// Each redirect calls finish so that Back cannot return to an uninitialized home screen.
		if (PrefsUtils.getLoginName(this) == null || !PrefsUtils.hasLogin()) {
			Log.d(TAG, "Start to login!!");
			startActivity(new Intent(this, LoginActivity.class));
			finish();
		} else if (!PrefsUtils.existSchoolID()) {
			Log.d(TAG, "Start to select campus!!");
			startActivity(new Intent(this, SelectCampusActivity.class));
			finish();
		} else {
			// Views, fragments and receivers exist only in this branch, so after a redirect they
			// stay null.
			setContentViewWithTBar(R.layout.crm_main);
			initToolbar();
			initViews();
			initFragments();
			initViewPager();

			mWXSDKInstance = new WXSDKInstance(this);

			// The profile is fetched only when none is cached. EditInfoActivity reads this same
			// cache.
			if( PrefsUtils.getCurrentUser() == null ) {
				initUserData();
			}
		}
	}

	@Override
	void initToolbar(){
		super.initToolbar();
		mHomeTitle = getResources().getString(R.string.home_bar_title);
		mWorkTitle = getResources().getString(R.string.work_bar_title);
		mInfoTitle = getResources().getString(R.string.info_bar_title);

		setToolbarTitle(PrefsUtils.getSchoolName());
		// The up arrow is hidden because this screen has no parent to navigate up to.
		getHomeAsUpView().setVisibility(View.GONE);
	}

	void initViews() {
		mViewPager = findViewById(R.id.home_viewpager);
		mHomeMenuBtn = findViewById(R.id.menu_home);
		// Home starts selected, matching the pager's initial item 0.
		mHomeMenuBtn.setSelected(true);
		mWorkMenuBtn = findViewById(R.id.menu_work);
		mInfoMenuBtn = findViewById(R.id.menu_info);

		mHomeMenuBtn.setOnClickListener(this);
		mWorkMenuBtn.setOnClickListener(this);
		mInfoMenuBtn.setOnClickListener(this);

		mMyInfoReceiver = new MyInfoReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(MYINFO_UPDATE_ACTION);
		// This receiver is registered here and unregistered in onDestroy.
		registerReceiver(mMyInfoReceiver,filter);

		mWxDownloadReceiver = new WXDownloadReceiver();
		registerReceiver(mWxDownloadReceiver, mWxDownloadReceiver.getIntentFilter());
	}

	void initFragments() {
		mFragments = new ArrayList<BaseFragment>();
		HomeFragment homeFrag = HomeFragment.newInstance();
		WorkFragment workFrag = WorkFragment.newInstance();
		MyInfoFragment infoFrag = MyInfoFragment.newInstance();

		mFragments.add(homeFrag);
		mFragments.add(workFrag);
		mFragments.add(infoFrag);
	}

	void initViewPager() {
		// With three pages, a limit of 3 keeps every fragment alive when switching.
		mViewPager.setOffscreenPageLimit(3);
		mFragmentManager = getSupportFragmentManager();
		mPagerAdapter = new HomePagesAdapter(mFragmentManager,mFragments);
		mViewPager.setAdapter(mPagerAdapter);
	}

	void initUserData(){
		Log.d(TAG,"init user data!!");
		UserDao.getMyInfo(new ResponseListener(this) {
			@Override
			public void onFailure(IOException e) {
				super.onFailure(e);
				Logger.d(TAG, "Init user data failed!!");
			}
			
			@Override
			public void onSuccess(int resultCode, JsonObject respObject) throws IOException, JSONException {
				super.onSuccess(resultCode, respObject);
				if( respObject!=null && respObject.get("code")!=null && respObject.get("code").getAsInt()==0 ){
					// The raw JSON of "data" is stored, so later getCurrentUser calls return the
					// fresh profile.
					PrefsUtils.saveCurrentUser(respObject.getAsJsonObject("data").toString());
				}else {
					Log.d(TAG, "init user data failed!!");
				}
			}
		});
	}

	protected void onResume(){
		super.onResume();
		// Check if expired
		if( !PrefsUtils.hasLogin() ){
			Log.d(TAG, "Timeout!Need relogin!");
			startActivity(new Intent(this, LoginActivity.class));
			finish();
		}

		// Check apk version
		if( PrefsUtils.isForceVersion() || PrefsUtils.shouldCheckApkVersion()){
			Log.d(TAG, "Start to check apk version!!!");

			UpdateManager.create(this)
					.setUrl("https://download.example/app/weex/v2/apkupdate.json")
					.setWifiOnly(false)
					.check();

			// Ask for a bundle update
			sendBroadcast(new Intent(WXDownloadReceiver.ACTION_UPDATE_BUNDLES));
		}
	}

	@Override
	public void onClick(View v) {
		if (R.id.menu_home == v.getId()) {
			// Each branch acts only if its page is not already shown. It then selects its own
			// button alone, switches the page without animation and sets the title, using the
			// school name for home.
			if (mViewPager.getCurrentItem() != HOME_PAGE) {
				mHomeMenuBtn.setSelected(true);
				mWorkMenuBtn.setSelected(false);
				mInfoMenuBtn.setSelected(false);
				mViewPager.setCurrentItem(HOME_PAGE, false);
				setToolbarTitle( PrefsUtils.getSchoolName() );
			}
		} else if (R.id.menu_work == v.getId()) {
			if (!mWorkMenuBtn.isSelected()) {
				mWorkMenuBtn.setSelected(true);
				mHomeMenuBtn.setSelected(false);
				mInfoMenuBtn.setSelected(false);
				mViewPager.setCurrentItem(WORK_PAGE, false);
				setToolbarTitle( mWorkTitle );
			}
		} else if (R.id.menu_info == v.getId()) {
			if (!mInfoMenuBtn.isSelected()) {
				mInfoMenuBtn.setSelected(true);
				mWorkMenuBtn.setSelected(false);
				mHomeMenuBtn.setSelected(false);
				mViewPager.setCurrentItem(INFO_PAGE, false);
				setToolbarTitle( mInfoTitle );
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back sends the user to the launcher instead of finishing, so this activity stays in its
		// task.
		Intent i = new Intent(Intent.ACTION_MAIN);  
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
		i.addCategory(Intent.CATEGORY_HOME);  
		startActivity(i);  
		
	}
	
	protected void onDestroy(){
		super.onDestroy();
		// The null checks cover the redirect paths, where the receivers were never registered.
		if(mMyInfoReceiver!=null){
			unregisterReceiver(mMyInfoReceiver);
		}

		if(mWxDownloadReceiver!=null){
			unregisterReceiver(mWxDownloadReceiver);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data != null) {
			Log.d("giraffe.update", data.getAction()+data.getDataString());
		}
	}

	class MyInfoReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The profile is re-fetched so the cache reflects the edit just made.
			if(MYINFO_UPDATE_ACTION.equals(intent.getAction())){
				initUserData();
			}
		}
	}

}
