/*
 * Lets the user pick a feedback type and write text, then submits both with the school id. The
 * type is chosen in OptionsActivity, started with request code 1, and onActivityResult stores the
 * returned index and shows its summary. TextChangeLister enables the submit button only while the
 * text is non-empty and a type is chosen. It runs on every text edit and again after a type is
 * picked. The submit click checks the same two conditions with specific toasts before
 * saveFeedback, which closes the screen when the response code is 0.
 */
package com.cyneza.crm;

import android.content.Intent;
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
import com.cyneza.crm.views.GiraffeSelectEntity;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class FeedbackActivity extends BaseActivity {
	private final String TAG = "FeedbackActivity";
	
	private final int DATA_LOADED = 0;
	private final int SEND_FB_SUCCESS = 1;
	
	GiraffeSelectEntity	mFbTypeView;
	TextView	mSubmitBtn;
	EditText	mFbInput;
	/**
	 * -1 means no type is chosen yet. Both the submit handler and the text watcher test for it.
	 */
	int mFbTypeSelected = -1;
	/**
	 * The watcher is kept in a field so onActivityResult can rerun its check after a type is
	 * picked.
	 */
	TextChangeLister	mFbTxtListener;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentViewWithTBar( R.layout.feedback_layout );
		initToolbar();
		
		mSubmitBtn = findViewById(R.id.submit);
		mFbTypeView = findViewById(R.id.fb_type);
		mFbInput = findViewById(R.id.fb_input);
		mFbTxtListener = new TextChangeLister();
		mFbInput.addTextChangedListener(mFbTxtListener);
		
		mFbTypeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FeedbackActivity.this, OptionsActivity.class);
				// Request code 1 must match the check in onActivityResult.
				intent.putExtra(OptionsActivity.OPTFRAG_PARAM, OptionsActivity.FEEDBACK_TYPE);
				// Request code 1 is the value onActivityResult filters on.
				startActivityForResult(intent, 1);
			}
		});
		
		mSubmitBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The type is checked before the text, so with both missing only the select-type
				// toast appears.
				if( mFbTypeSelected == -1 ){
					Toast.makeText(FeedbackActivity.this,
							getResources().getString(R.string.tip_select_fbtype),Toast.LENGTH_SHORT).show();
					return;
				}
				Log.d(TAG, "mFbInput.getText()" + mFbInput.getText().toString());
				if( TextUtils.isEmpty(mFbInput.getText().toString()) ){
					Toast.makeText(FeedbackActivity.this,
							getResources().getString(R.string.tip_input_fbinfo),Toast.LENGTH_SHORT).show();
					return;
				}
				saveFeedback();
			}
		});
	}
	
	@Override
	void initToolbar(){
		super.initToolbar();
		setToolbarTitle(getResources().getString(R.string.myinfo_feedback));
		setHomeAsUpVisible(true);
	}
	
	void saveFeedback(){
		Map<String, String> params = new HashMap<String, String>();
		// The school id comes from the saved preferences, not from this form.
		params.put("schoolId", String.valueOf(PrefsUtils.getSchoolID()));
		params.put("type", String.valueOf(mFbTypeSelected));
		params.put("content", mFbInput.getText().toString() );
		
		UserDao.addFeedback(params, new ResponseListener(this) {
			@Override
			public void onFailure(IOException e) {
				super.onFailure(e);
				Log.d(TAG, "Request fail!!!" + e.getMessage());
			}
			
			@Override
			public void onSuccess(int resultCode, JsonObject respObject) throws IOException, JSONException {
				super.onSuccess(resultCode, respObject);
				// Success needs a non-null response carrying a "code" of 0, and anything else
				// shows the error message and keeps the form open.
				if( respObject != null && respObject.get("code")!=null
						&& respObject.get("code").getAsInt() == 0){
					notifyUIUpdate(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(FeedbackActivity.this,
									getResources().getString(R.string.tip_submit_sucess),Toast.LENGTH_SHORT).show();
							finish();
						}
					});
				}
				else{
					notifyMessage(getResources().getString(R.string.tip_oper_error));
					Log.d(TAG, "feedback saved failed！");
					Log.d(TAG, "Result: " + respObject);
				}
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		// With no result data the previous selection is kept unchanged.
		if(data==null)
			return;
		if(1==requestCode ){
			// The default of -1 leaves the form in the "no type" state if the extra is missing.
			mFbTypeSelected = data.getIntExtra(OptionsActivity.OPT_RESULT, -1);
			String resultSummary = data.getStringExtra(OptionsActivity.OPT_RESULT_SUMMARY);
			// Update UI
			mFbTypeView.setEntityTitle(resultSummary);
			// This passes null because afterTextChanged reads mFbInput directly and ignores its
			// argument. The call re-evaluates the button now that a type may be set.
			mFbTxtListener.afterTextChanged(null);
		}
	}
	
	class TextChangeLister implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
		@Override
		public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
		@Override
		public void afterTextChanged(Editable editable) {
			// For example, text "slow" with type 2 enables the button, but emptying the text or
			// keeping type -1 disables it.
			if( !TextUtils.isEmpty(mFbInput.getText()) && mFbTypeSelected!=-1 ){
				// The state is only changed on a transition, so the background is not reset on
				// every keystroke.
				if( !mSubmitBtn.isEnabled() ){
					mSubmitBtn.setEnabled(true);
					mSubmitBtn.setBackgroundResource(R.drawable.confirm_bg_active);
				}
			}else{
				if( mSubmitBtn.isEnabled() ){
					mSubmitBtn.setEnabled(false);
					mSubmitBtn.setBackgroundResource(R.drawable.confirm_bg_silence);
				}
			}
		}
	}
}
