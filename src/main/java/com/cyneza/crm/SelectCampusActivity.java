/*
 * Lists the user's campuses and saves the tapped one as the current school. The list comes from
 * the copy cached in preferences at login. When that cache is empty or holds an empty array, the
 * list is fetched again and cached, and the adapter is built through notifyUIUpdate. The adapter
 * marks the row whose schoolId equals the saved school ID, and a tap stores that campus as JSON,
 * opens home unless the "switch" extra is true, and finishes.
 */
package com.cyneza.crm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyneza.crm.data.UserDao;
import com.cyneza.crm.http.ResponseListener;
import com.cyneza.crm.model.Campus;
import com.cyneza.crm.utils.PrefsUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONException;

/**
 * 选择校区列表界面
 */

public class SelectCampusActivity extends BaseActivity {

    private final String TAG = "SelectCampusActivity";
    private final int MSG_LOADED = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithTBar(R.layout.select_campus_layout);
        // When the "switch" extra is true, a tap only saves the campus and finishes, without
        // starting home.
        isSwitch = getIntent().getBooleanExtra("switch", false);
        initToolbar();
        initViews();
        initData();
    }

    @Override
    void initToolbar() {
        super.initToolbar();
        mBarTitle = getResources().getString(R.string.select_campus_bar);
        setToolbarTitle(mBarTitle);
        setHomeAsUpVisible(true);
    }

    //初始化视图
    void initViews() {
        mCampusList = findViewById(R.id.campus_list);
    }

    // 初始化校区数据
    void initData() {
        String schoolList = PrefsUtils.getSchoolList(); // 缓存数据
        // No cached list, so the campuses are loaded from the network instead.
        if (TextUtils.isEmpty(schoolList)) {
            reloadCampusData();
            return;
        }
        JsonParser parser = new JsonParser();
        JsonArray jArray = parser.parse(schoolList).getAsJsonArray();
        // A cached empty array also falls back to a network load.
        if (jArray.size() == 0) {
            reloadCampusData();
            return;
        }
        // Set here as well as in reloadCampusData, because the row click listener serialises the
        // chosen campus with mGson.
        mGson = new Gson();
        Type listType = new TypeToken<List<Campus>>() {
        }.getType();
        mData = mGson.fromJson(jArray, listType);
        initAdapter();
        Log.d(TAG, "schoos mData: " + mData.size());
    }

    // 初始化适配器
    void initAdapter() {
        // Read each time the adapter is built, so the check mark follows the school saved at that
        // moment.
        mSchoolId = PrefsUtils.getSchoolID();// 获取当前学校ID
        mAdapter = new CampusAdatper(this, mData);
        mCampusList.setAdapter(mAdapter);
    }


    // 重新加载校区数据
    void reloadCampusData() {
        UserDao.getCampusList(new ResponseListener(this) {
            @Override
            public void onFailure(IOException e) {
                super.onFailure(e);
                Log.d(TAG, e.toString());
            }

            @Override
            public void onSuccess(int code, JsonObject result) throws IOException, JSONException {
                super.onSuccess(code, result);
                // A missing or non-zero code shows the load-fail message, and the list stays
                // unbuilt.
                if (result == null || result.get("code") == null || result.get("code").getAsInt() != 0) {
                    notifyMessage(getResources().getString(R.string.tip_campus_load_fail));
                    Log.d(TAG, "Campus list load fail！");
                    Log.d(TAG, "Result: " + result);
                    return;
                }
                // A missing data object returns silently, without a message.
                if (result.getAsJsonObject("data") == null) return;
                JsonArray campusList = result.getAsJsonObject("data").get("records").getAsJsonArray();
                // Only a non-empty list is cached, so after an empty response the next open of
                // this screen fetches again.
                if (campusList.size() > 0) {
                    PrefsUtils.saveSchoolList(campusList.toString()); // 存储学校列表
                    Log.d(TAG, "The data of schools has been saved!");
                }
                mGson = new Gson();
                Type listType = new TypeToken<List<Campus>>() {
                }.getType();
                mData = mGson.fromJson(result.getAsJsonObject("data").get("records"), listType);
                // Adapter creation is passed to notifyUIUpdate rather than done directly in the
                // callback, unlike the cached path, which builds it inline during onCreate.
                notifyUIUpdate(new Runnable() {
                    @Override
                    public void run() {
                        initAdapter();
                    }
                });
            }
        });
    }

    private ListView mCampusList;
    private List<Campus> mData;
    private int mSchoolId = -1;
    private Gson mGson;
    private CampusAdatper mAdapter;
    private boolean isSwitch = false;

    static class ViewHolder {
        TextView campusTxt;
        ImageView selectState;
    }

    /**
     * Backgrounds are picked by i % 4. Rows 0 to 3 get blue, purple, red and yellow, and row 4
     * starts again at blue.
     */
    private int[] mCampusBg = {
            R.drawable.campus_blue, R.drawable.campus_purple, R.drawable.campus_red, R.drawable.campus_yellow
    };

    class CampusAdatper extends BaseAdapter {

        public CampusAdatper(Context context, List<Campus> campusList) {
            inflater = LayoutInflater.from(context);
            this.data = campusList;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int i) {
            return data.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int i, View convertView, ViewGroup viewGroup) {
            ViewHolder holder;
            // Recycled rows reuse their holder, so findViewById runs only once per inflated row.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.select_campus_item, null);
                holder = new ViewHolder();
                holder.campusTxt = convertView.findViewById(R.id.campus);
                holder.selectState = convertView.findViewById(R.id.select_state);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.campusTxt.setText(data.get(i).name);
            // A row shows as selected only when its schoolId equals the ID read in initAdapter.
            holder.selectState.setSelected(mSchoolId == data.get(i).schoolId);
            convertView.setBackgroundResource(mCampusBg[i % 4]);
            // A new listener is set on every bind, because the position i it captures changes when
            // a row is recycled.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setSelected(!v.isSelected());
                    // Saves the tapped campus as JSON produced by mGson before leaving the screen.
                    PrefsUtils.saveCurrentSchool(mGson.toJson(data.get(i))); // 当前选中的校区
                    if (!isSwitch) {
                        // 跳转到首页面
                        startActivity(new Intent(PrefsUtils.HOME_ACTION));
                    }
                    finish();
                }
            });
            return convertView;
        }

        List<Campus> data;
        LayoutInflater inflater;
    }

    String mBarTitle;
}
