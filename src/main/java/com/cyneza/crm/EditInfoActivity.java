/*
 * Shows the current user's profile in editable fields and sends the edited values back to the
 * server. initData takes the cached user from PrefsUtils, or fetches it with UserDao.getMyInfo and
 * parses its "data" member into mCurrUser, and then updateViews copies that user into the fields.
 * modifyInfo compares every field with mCurrUser and either reports that nothing changed or
 * submits the whole profile. A success response shows a toast, broadcasts MYINFO_UPDATE_ACTION and
 * closes the screen.
 */
package com.cyneza.crm;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.cyneza.crm.data.UserDao;
import com.cyneza.crm.http.ResponseListener;
import com.cyneza.crm.model.CurrentUser;
import com.cyneza.crm.utils.PrefsUtils;
import com.cyneza.crm.views.GiraffeAlternativeEntity;
import com.cyneza.crm.views.GiraffeEditEntity;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class EditInfoActivity extends BaseActivity {
	private final String TAG = "EditInfoActivity";
	
	GiraffeEditEntity mNameInput;
	GiraffeEditEntity mNiknameInput;
	GiraffeEditEntity mIdcardInput;
	GiraffeAlternativeEntity mSexView;
	GiraffeEditEntity mBankInput;
	GiraffeEditEntity mEmailInput;
	GiraffeEditEntity mQQInput;
	TextView mConfirmBtn;
	
	/**
	 * Profile as last loaded. It is both the source of the shown values and the baseline that
	 * modifyInfo compares against, and it stays null until loaded.
	 */
	CurrentUser mCurrUser;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The layout must be set first because initToolbar and initViews look up views in it.
		// initViews must run before initData because updateViews writes into the fields it finds.
		setContentViewWithTBar( R.layout.edit_info_layout );
		initToolbar();
		
		initViews();
		initData();
	}
	
	@Override
	void initToolbar(){
		super.initToolbar();
		setToolbarTitle(getResources().getString(R.string.myinfo_edit_bar));
		setHomeAsUpVisible(true);
	}
	
	void initViews(){
		mNameInput = findViewById(R.id.name_input);
		// The name is displayed but locked, so the value modifyInfo sends back for it is the
		// loaded truename.
		mNameInput.enabledEdit(false); // Can't modify name!
		mNiknameInput = findViewById(R.id.nikname_input);
		mIdcardInput = findViewById(R.id.idcard_input);
		mSexView = findViewById(R.id.sex);
		mBankInput = findViewById(R.id.bank_input);
		mEmailInput = findViewById(R.id.email_input);
		mQQInput = findViewById(R.id.qq_input);
		
		mConfirmBtn = findViewById(R.id.confirm_btn);
		mConfirmBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				modifyInfo();
			}
		});
	}
	
	void initData(){
		mCurrUser = PrefsUtils.getCurrentUser();
		// A cached user is shown at once, and only when the cache is empty does the screen wait
		// for a network request.
		if(mCurrUser==null){
			loadUserData();
		}
		else{
			updateViews();
		}
	}
	
	void loadUserData(){
		UserDao.getMyInfo(new ResponseListener(this) {
			@Override
			public void onFailure(IOException e) {
				super.onFailure(e);
				Log.d(TAG, "Request my information failed!");
			}

			@Override
			public void onSuccess(int resultCode, JsonObject respObject) throws
					IOException, JSONException{
				super.onSuccess(resultCode, respObject);
				
				Gson gson = new GsonBuilder()
						.enableComplexMapKeySerialization()
						.create();
				// Gson maps the members of "data" onto the CurrentUser fields by name.
				mCurrUser = gson.fromJson(respObject.get("data"), CurrentUser.class);
				// The fields are filled inside notifyUIUpdate rather than directly in the response
				// callback.
				notifyUIUpdate(new Runnable() {
					@Override
					public void run() {
						updateViews();
					}
				});
			}
		});
	}
	
	void updateViews(){
		// A refused request leaves no user to show.
		if(mCurrUser==null) return;
		mNameInput.setEntityText(mCurrUser.truename);
		mNiknameInput.setEntityText(mCurrUser.nickname);
		mIdcardInput.setEntityText(mCurrUser.idCard);
		// Sex is held as the selected option index, and modifyInfo compares and sends that same
		// int.
		mSexView.setSelected(mCurrUser.sex);
		mBankInput.setEntityText(mCurrUser.bankCard);
		mEmailInput.setEntityText(mCurrUser.email);
		mQQInput.setEntityText(mCurrUser.qq);
	}
	
	private void modifyInfo(){
		// Nothing to compare with until the user is loaded.
		if(mCurrUser==null) return;
		// Modified informations
		Map<String, String> params = new HashMap<String, String>();
		// The id identifies which record to update and goes with every request.
		params.put("id", String.valueOf(mCurrUser.id));
		
		// Check if something changed
		if( mNameInput.getEntityText().equals(mCurrUser.truename)
				&& mNiknameInput.getEntityText().equals(mCurrUser.nickname)
				&& mIdcardInput.getEntityText().equals(mCurrUser.idCard)
				&& mSexView.getSelectedIndex() == mCurrUser.sex
				&& mBankInput.getEntityText().equals(mCurrUser.bankCard)
				&& mEmailInput.getEntityText().equals(mCurrUser.email)
				&& mQQInput.getEntityText().equals(mCurrUser.qq)){
			// A toast is shown only when every field, including the sex index, equals the loaded
			// value, and in that case no request is made.
			Toast.makeText(this,getResources().getString(R.string.tip_no_change),Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Every field is sent, not just the changed ones, so the server always receives the full
		// profile.
		params.put("truename", mNameInput.getEntityText());
		params.put("nickname", mNiknameInput.getEntityText());
		params.put("idCard", mIdcardInput.getEntityText());
		params.put("sex", String.valueOf(mSexView.getSelectedIndex()));
		params.put("bankCard", mBankInput.getEntityText());
		params.put("email", mEmailInput.getEntityText());
		params.put("qq", mQQInput.getEntityText());
		
		if( params.size() > 0 ){
			UserDao.modifyMyInfo(params, new ResponseListener(this) {
				@Override
				public void onFailure(IOException e) {
					super.onFailure(e);
					Log.d(TAG, "modify my information failed!");
				}
				
				@Override
				public void onSuccess(int resultCode, JsonObject respObject) throws IOException, JSONException {
					super.onSuccess(resultCode, respObject);
					// Only a response whose "code" is 0 counts as success, and a missing code or
					// any other value takes the error path.
					if( respObject!=null && respObject.get("code")!=null && respObject.get("code").getAsInt()==0){
						// Inside this runnable the toast, the broadcast and finish run in that
						// order. HomeActivity's receiver reacts to the broadcast by fetching and
						// caching the profile again.
						notifyUIUpdate(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(EditInfoActivity.this,
										getResources().getString(R.string.tip_modify_sucess),Toast.LENGTH_SHORT).show();
								// Tell receivers that my info has changed.
								sendBroadcast(new Intent(HomeActivity.MYINFO_UPDATE_ACTION));
								finish();
							}
						});
					}
					else{
						// On failure the screen stays open with the user's edits intact, so they
						// can retry.
						notifyMessage(getResources().getString(R.string.tip_oper_error));
						Log.d(TAG, "Data load failed!" + " " + respObject );
					}
				}
			});
		}
	}
}
