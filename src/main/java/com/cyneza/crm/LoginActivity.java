/*
 * Shows an account and password form and sends the credentials as an OAuth2 password-grant login
 * request. When the response holds an access token, it chains a campus-list request before opening
 * the home screen. Text watchers on both fields keep the login button enabled only while neither
 * field is empty. Both requests share the loading overlay through showPageLoading and pass their
 * UI work to notifyUIUpdate. The token is stored in a per-account preferences file, and every
 * campus failure branch calls PrefsUtils.setLogout so that this stored login is cleared again.
 */
package com.cyneza.crm;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyneza.crm.data.UserDao;
import com.cyneza.crm.http.ResponseListener;
import com.cyneza.crm.receiver.WXDownloadReceiver;
import com.cyneza.crm.utils.PrefsUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = "LoginActivity";
    public static final int NEED_BACK = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        setContentView(R.layout.login_layout);
        initViews();
        // Registered before the update broadcast below is sent, and kept in mReceiver so that
        // onDestroy unregisters the same instance.
        mReceiver = new WXDownloadReceiver();
        registerReceiver(mReceiver, mReceiver.getIntentFilter());
        sendBroadcast(new Intent(WXDownloadReceiver.ACTION_UPDATE_BUNDLES));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so the receiver stays registered for the
        // activity's whole lifetime.
        unregisterReceiver(mReceiver);
    }

    // 初始化视图
    void initViews() {
        mAccountEdt = findViewById(R.id.account);
        mPswEdt = findViewById(R.id.password);
        // Both fields get the same watcher, so editing either one re-evaluates the button from the
        // two current texts.
        mAccountEdt.addTextChangedListener(new TextChangeLister());
        mPswEdt.addTextChangedListener(new TextChangeLister());
        mLoginBtn = findViewById(R.id.login_btn);
        // Starts disabled because both fields are empty on first show; TextChangeLister enables it
        // later.
        mLoginBtn.setEnabled(false);
        mLoginBtn.setOnClickListener(this);
        mPageLoading = findViewById(R.id.page_loading);
    }

    String getAccountTxt() {
        return mAccountEdt.getText().toString();
    }

    String getPswTxt() {
        return mPswEdt.getText().toString();
    }

    // 监听输入框文本
    class TextChangeLister implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Checks both fields rather than only the edited Editable, so the button always
            // reflects the pair. For example, account "a" with an empty password stays disabled,
            // and typing one password character enables it and swaps in the active background.
            if (!TextUtils.isEmpty(mAccountEdt.getText()) && !TextUtils.isEmpty(mPswEdt.getText())) {
                // Toggles only when the state actually changes, so the background resource is not
                // reset on every keystroke.
                if (!mLoginBtn.isEnabled()) {
                    mLoginBtn.setEnabled(true);
                    mLoginBtn.setBackgroundResource(R.drawable.login_btn_background);
                }
            } else if (mLoginBtn.isEnabled()) {
                mLoginBtn.setEnabled(false);
                mLoginBtn.setBackgroundResource(R.drawable.login_btn_disable_bg);
            }
        }
    }

    /**
     * Disables both inputs while a request runs, so the account text read again in onSuccess is
     * the same text that was sent. The login button itself is not changed here.
     */
    private void showPageLoading(boolean showLoadingView) {
        mAccountEdt.setEnabled(!showLoadingView);
        mPswEdt.setEnabled(!showLoadingView);
        // Tolerates a layout that has no page_loading view; the inputs are still locked.
        if (mPageLoading != null) {
            mPageLoading.setVisibility(showLoadingView ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.login_btn) {
            if (getAccountTxt().length() > 20 && getPswTxt().length() > 20) {
                Toast.makeText(this, getResources().getString(R.string.tip_psw_error), Toast.LENGTH_SHORT).show();
            }
            showPageLoading(true);
            // The form fields are username and password plus the fixed values scope "server" and
            // grant_type "password".
            Map<String, String> paraMaps = new HashMap<>();
            paraMaps.put("password", getPswTxt());
            paraMaps.put("username", getAccountTxt());
            paraMaps.put("scope", "server");
            paraMaps.put("grant_type", "password");
            UserDao.requestLogin(paraMaps, new ResponseListener(this) {
                @Override
                public void onFailure(IOException e) {
                    super.onFailure(e);
                    Log.d(TAG, "Request fail: " + e.toString());
                    // On a network failure this shows the connection-error tip and hides the
                    // overlay, which re-enables the inputs for a retry.
                    notifyUIUpdate(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(LoginActivity.this, getResources().getString(R.string.tip_connected_error), Toast.LENGTH_SHORT).show();
                            showPageLoading(false);
                        }
                    });
                }

                @Override
                public void onSuccess(int code, JsonObject result) throws IOException, JSONException {
                    super.onSuccess(code, result);
                    // A null body is reported as a general login failure, which is kept apart from
                    // a body that lacks a token (handled below).
                    if(result == null) {
                        notifyUIUpdate(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(LoginActivity.this, getResources().getString(R.string.tip_login_fail), Toast.LENGTH_SHORT).show();
                                showPageLoading(false);
                            }
                        });
                        Log.d(TAG, "Login failed！");
                        return;
                    }
                    // A body without access_token gets the password-error tip and unlocks the
                    // form.
                    if (result.get("access_token") == null) {
                        notifyUIUpdate(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(LoginActivity.this, getResources().getString(R.string.tip_psw_error), Toast.LENGTH_SHORT).show();
                                showPageLoading(false);
                            }
                        });
                    } else {
                        // Must run before setLogin so the token is written into the preferences
                        // file keyed by this account's text. The overlay stays visible, and
                        // loadCampusData decides the next step.
                        PrefsUtils.initPrefsByName(LoginActivity.this, getAccountTxt()); // 初始化 每个用户自己的 sp 数据文件
                        PrefsUtils.setLogin(result.get("access_token").getAsString());
                        loadCampusData();
                    }
                }
            });
        }
    }

    // 加载校区数据
    void loadCampusData() {
        // Second step of login. Each failure branch calls setLogout to drop the token that was
        // just stored, then hides the overlay so the user can try again.
        UserDao.getCampusList(new ResponseListener(this) {
            @Override
            public void onFailure(IOException e) {
                super.onFailure(e);
                Log.d(TAG, "Request fail: " + e.toString());
                PrefsUtils.setLogout(); // 清除所以登录数据
                notifyUIUpdate(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(LoginActivity.this, getResources().getString(R.string.tip_login_fail), Toast.LENGTH_SHORT).show();
                        showPageLoading(false);
                    }
                });
            }

            @Override
            public void onSuccess(int code, JsonObject result) throws IOException, JSONException {
                super.onSuccess(code, result);
                if (result == null) {
                    Log.d(TAG, "Campus information fail to get！");
                    PrefsUtils.setLogout(); // 清除所以登录数据
                    notifyUIUpdate(new Runnable() {
                        @Override
                        public void run() {
                            showPageLoading(false);
                            Toast.makeText(LoginActivity.this, getResources().getString(R.string.tip_login_fail), Toast.LENGTH_SHORT).show();
                        }
                    });
                    return;
                }
                if (result.getAsJsonObject("data") == null) {
                    // 加载校区信息出错
                    PrefsUtils.setLogout(); // 清除所以登录数据
                    notifyUIUpdate(new Runnable() {
                        @Override
                        public void run() {
                            showPageLoading(false);
                            Toast.makeText(LoginActivity.this, getResources().getString(R.string.tip_login_fail), Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    // Reads data.records as the array of campuses available to this user.
                    JsonArray campusList = result.getAsJsonObject("data").get("records").getAsJsonArray();
                    // An empty list logs the user out again and shows tip_campus_null instead of
                    // the generic failure tip.
                    if (campusList.size() == 0) {
                        PrefsUtils.setLogout(); // 清除所以登录数据
                        notifyUIUpdate(new Runnable() {
                            @Override
                            public void run() {
                                showPageLoading(false);
                                Toast.makeText(LoginActivity.this, getResources().getString(R.string.tip_campus_null), Toast.LENGTH_SHORT).show();
                            }
                        });
                        return;
                    }
                    if (campusList.size() > 0) {
                        // Cached for SelectCampusActivity, whose initData reads it back through
                        // getSchoolList before falling back to the network.
                        PrefsUtils.saveSchoolList(campusList.toString()); // 存储学校列表
                        Log.d(TAG, "The data of schools has been saved!");
                    }
                    // With exactly one campus, that campus becomes the current school
                    // automatically. With more than one, no current school is saved here.
                    if (campusList.size() == 1) {
                        PrefsUtils.saveCurrentSchool(campusList.get(0).toString());
                        Log.d(TAG, "The current school info has been saved!");
                    }
                    Log.d(TAG, "start home activity");
                    // Home is opened by intent action; finish then removes the login screen so it
                    // is not left under home.
                    startActivity(new Intent(PrefsUtils.HOME_ACTION));
                    finish();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back opens the launcher home screen instead of finishing this activity, so the login
        // screen stays in place underneath.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);
    }

    /**
     * View references are set in initViews; mReceiver lives from onCreate to onDestroy.
     */
    View mPageLoading;
    TextView mLoginBtn;
    EditText mAccountEdt, mPswEdt;
    WXDownloadReceiver mReceiver;
}
