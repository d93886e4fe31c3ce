/*
 * Password-change screen with two modes switched by a button: password mode, where the user types
 * old and new passwords, and telephone mode, which hides the old-password field and shows a
 * code-entry layout. A text watcher on both password fields enables the confirm button only while
 * both are non-empty. In password mode, confirm validates the input locally, then sends the
 * current user name with the old and new password through UserDao.updatePassword. A response whose
 * "code" is 0 shows a success toast and closes the screen; any other reply reports failure.
 * mCurrentMode is the state that both the confirm and the toggle handlers read.
 */
package com.cyneza.crm;

import android.os.Bundle;
import android.support.annotation.Nullable;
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
import com.cyneza.crm.utils.PrefsUtils;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * Password or telephone verificaiton activity
 */

public class VeriModeActivity extends BaseActivity{
    private final String TAG = "VeriModeActivity";
    private final int MODIFY_PSW_SUCCESS = 0;
    private final int MODIFY_PSW_FAIL = 1;
    private final int PSW_MODE = 0;
    private final int TEL_MODE = 1;

    /**
     * Starts in PSW_MODE; the toggle handler flips it between PSW_MODE and TEL_MODE, and the
     * confirm handler acts only in PSW_MODE.
     */
    int mCurrentMode = PSW_MODE;

    EditText mOldPswInput;
    EditText mNewPswInput;
    EditText mCodeInput;
    TextView mConfirmBtn;
    TextView mChangeModeBtn;
    View mTelModeLayout;

    /**
     * Loaded in initToolbar; the toggle button always shows the label of the mode a tap will
     * switch to.
     */
    String mPswModeStr;
    String mTelModeStr;
    String mNextStr;
    String mConfirmStr;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithTBar(R.layout.veri_mode_layout);
        initToolbar();
        initViews();
    }

    @Override
    void initToolbar() {
        super.initToolbar();
        mConfirmStr = getResources().getString(R.string.myinfo_confirm);
        mNextStr = getResources().getString(R.string.myinfo_next);
        mPswModeStr = getResources().getString(R.string.myinfo_psw_mode);
        mTelModeStr = getResources().getString(R.string.myinfo_tel_mode);
        setToolbarTitle(getResources().getString(R.string.settings_psw));
        setHomeAsUpVisible(true);
    }

    void initViews() {
        mOldPswInput = findViewById(R.id.old_input);
        mNewPswInput = findViewById(R.id.new_input);
        // Each field gets its own watcher, but every watcher reads both fields, so an edit in
        // either one re-evaluates the button.
        mOldPswInput.addTextChangedListener(new TextChangeLister());
        mNewPswInput.addTextChangedListener(new TextChangeLister());

        mTelModeLayout = findViewById(R.id.tel_mode);
        mConfirmBtn = findViewById(R.id.confirm_btn);
        // Disabled at start because both fields are empty; from then on the watcher switches its
        // state and background.
        mConfirmBtn.setEnabled(false);
        mConfirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCurrentMode == PSW_MODE) {
                    String oldPsw = mOldPswInput.getText().toString();
                    String newPsw = mNewPswInput.getText().toString();
                    // Checks run in order and stop at the first failure: empty old password, new
                    // length outside 6 to 16, then new equal to old. For old "abc123" and new
                    // "abc12" (5 chars), the length check stops it before the equality check.
                    if (TextUtils.isEmpty(oldPsw)) {
                        Toast.makeText(VeriModeActivity.this,
                                getResources().getString(R.string.tip_input_psw),
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Both bounds are inclusive: "abcdef" (6) passes, while a 17-character
                    // password is rejected.
                    if (newPsw.length() < 6 || newPsw.length() > 16) {
                        Toast.makeText(VeriModeActivity.this,
                                getResources().getString(R.string.tip_input_psw_error),
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (newPsw.equals(oldPsw)) {
                        Toast.makeText(VeriModeActivity.this,
                                getResources().getString(R.string.tip_new_psw_error),
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    modifyByPsw(oldPsw, newPsw);
                }
            }
        });

        mChangeModeBtn = findViewById(R.id.change_mode_btn);
        mChangeModeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCurrentMode == PSW_MODE) {
                    mCurrentMode = TEL_MODE;
                    // Only the old-password field is hidden; the new-password field stays visible
                    // in telephone mode.
                    mOldPswInput.setVisibility(View.GONE);
                    mTelModeLayout.setVisibility(View.VISIBLE);
                    mChangeModeBtn.setText(mPswModeStr);
                } else {
                    mCurrentMode = PSW_MODE;
                    mTelModeLayout.setVisibility(View.GONE);
                    mOldPswInput.setVisibility(View.VISIBLE);
                    mChangeModeBtn.setText(mTelModeStr);
                }
            }
        });

        mCodeInput = findViewById(R.id.code_input);
        mCodeInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    void modifyByPsw(String oldPsw, String newPsw) {
        // Request fields are login, oldPassword and password; login comes from the stored current
        // user name.
        Map<String, String> params = new HashMap<>();
        params.put("login", PrefsUtils.getCurrentUserName());
        params.put("oldPassword", oldPsw);
        params.put("password", newPsw);
        UserDao.updatePassword(params, new ResponseListener(VeriModeActivity.this) {
            @Override
            public void onFailure(IOException error) {
                // The base class handles the failure first; this override only adds a log line.
                super.onFailure(error);
                Log.d(TAG, "Request fail: " + error.getMessage());
            }

            @Override
            public void onSuccess(int code, final JsonObject json) throws IOException, JSONException {
                super.onSuccess(code, json);
                // Success needs a non-null body with a "code" member equal to 0; a null body, a
                // missing member or any other code takes the failure branch.
                if (json != null && json.get("code") != null && json.get("code").getAsInt() == 0) {
                    notifyUIUpdate(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(VeriModeActivity.this,
                                    getResources().getString(R.string.tip_psw_modify_sucess),
                                    Toast.LENGTH_SHORT)
                                    .show();
                            // Closing the screen after the toast returns the user to the screen
                            // that opened it.
                            VeriModeActivity.this.finish();
                        }
                    });
                } else {
                    notifyMessage(getResources().getString(R.string.tip_psw_modify_fail));
                    Log.d(TAG, "password changed failed！");
                    Log.d(TAG, "Result: " + json);
                }
            }
        });
    }

    class TextChangeLister implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Reads both fields instead of s, so the result is the same whichever field changed;
            // the isEnabled checks skip resetting the background when the state is unchanged.
            if (TextUtils.isEmpty(mOldPswInput.getText())
                    || TextUtils.isEmpty(mNewPswInput.getText())) {
                if (mConfirmBtn.isEnabled()) {
                    mConfirmBtn.setEnabled(false);
                    mConfirmBtn.setBackgroundResource(R.drawable.confirm_bg_silence);
                }
            } else {
                if (!mConfirmBtn.isEnabled()) {
                    mConfirmBtn.setEnabled(true);
                    mConfirmBtn.setBackgroundResource(R.drawable.confirm_bg_active);
                }
            }
        }
    }

}
