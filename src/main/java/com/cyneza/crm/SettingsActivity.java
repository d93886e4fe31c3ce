/*
 * Settings screen that shows the installed version name, asks an update service whether a newer
 * build exists, and offers password change and logout. onCreate wires the click handlers, then
 * reads the version and starts the update check. The check's callback stores the returned agent in
 * mAgent and shows or hides the version tip. Tapping the version row reads the tip's visibility to
 * choose between running the upgrade through the stored agent and a toast saying no update is
 * needed, so the tip doubles as the has-update flag.
 */
package com.cyneza.crm;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.cyneza.crm.upgrade.OnVersionCheckListener;
import com.cyneza.crm.upgrade.UpdateAgent;
import com.cyneza.crm.upgrade.UpdateManager;
import com.cyneza.crm.utils.PrefsUtils;
import com.cyneza.crm.views.GiraffeSelectEntity;

/**
 * Settings activity
 */
public class SettingsActivity extends BaseActivity {
    TextView mLogoutBtn;
    View mVersionInfo;
    GiraffeSelectEntity mModifyPswView;
    TextView mVersionTxt;
    TextView mVersionTip;
    /**
     * Set only by the update-check callback and null until it runs, which is why the version row
     * click checks it before upgrading.
     */
    UpdateAgent mAgent;
    /**
     * Stays empty if the package lookup in initCurrVersion fails.
     */
    String mCurVersionName = "";
    String mApkUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithTBar(R.layout.settings_layout);
        initToolbar();

        //init views
        mModifyPswView = findViewById(R.id.mod_psw);
        mModifyPswView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingsActivity.this, VeriModeActivity.class));
            }
        });

        mVersionInfo = findViewById(R.id.version_info);
        mVersionInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tip is VISIBLE only after onChecked saw hasUpdate, so this visibility is the
                // only record of a pending update.
                if (mVersionTip.getVisibility() == View.VISIBLE) {
                    //to update
                    if (mAgent != null) {
                        mAgent.doUpgrade();
                    }
                } else {
                    //toast no need to update
                    Toast.makeText(SettingsActivity.this, R.string.tip_no_need_update,
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        mVersionTxt = findViewById(R.id.version_value);
        mVersionTip = findViewById(R.id.version_tip);
        mLogoutBtn = findViewById(R.id.logout);
        mLogoutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setLogout runs before the login screen opens; finish removes settings from the
                // back stack so Back cannot return here.
                PrefsUtils.setLogout();
                startActivity(new Intent(SettingsActivity.this, LoginActivity.class));
                finish();
            }
        });

        // Runs after mVersionTxt and mVersionTip are found, because initCurrVersion writes the
        // version text and the check's callback changes the tip.
        initCurrVersion();
        checkApkUpdate();
    }

    @Override
    void initToolbar() {
        super.initToolbar();
        setToolbarTitle(getResources().getString(R.string.myinfo_settings));
        setHomeAsUpVisible(true);
    }

    public void initCurrVersion() {
        PackageManager manager = getPackageManager();
        try {
            // Flag 0 asks for no extra data; versionName is part of the basic PackageInfo.
            PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
            mCurVersionName = info.versionName;
            mVersionTxt.setText(mCurVersionName);

            Log.d("SettingsActivity", "current version: " + mCurVersionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }

    public void checkApkUpdate() {
        // The checker is built on this activity with a fixed manifest address and
        // setWifiOnly(false), and its result goes to OnVersionCheckListenerImpl.
        UpdateManager.create(this).setUrl(
                "https://updates.example/app/weex/v2/apkupdate.json")
                .setWifiOnly(false).setOnVersionCheckListener(
                new OnVersionCheckListenerImpl()).simpleCheck();
    }

    class OnVersionCheckListenerImpl implements OnVersionCheckListener {

        @Override
        public void onChecked(UpdateAgent agent) {
            mAgent = agent;
            // When hasUpdate is false the tip is GONE, so a tap on the version row falls back to
            // the no-update toast.
            if (mAgent.getInfo().hasUpdate) {
                mVersionTip.setVisibility(View.VISIBLE);
            } else {
                mVersionTip.setVisibility(View.GONE);
            }
        }
    }


}
