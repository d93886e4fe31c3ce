/*
 * Shows a single-choice option list and returns the picked entry to the caller. The OPTFRAG_PARAM
 * extra selects the data type, and only FEEDBACK_TYPE starts a load. That load parses data.records
 * into mFbTypeList with Gson and posts DATA_LOADED to a Handler created in onCreate, which then
 * builds the rows. Tapping a row marks it, stores its position in mSelectedIndex and finishes. The
 * up button and the back key also go through prepareResult, which sets a result only when
 * something was chosen.
 */
package com.cyneza.crm;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyneza.crm.data.UserDao;
import com.cyneza.crm.http.ResponseListener;
import com.cyneza.crm.model.FeedbackType;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * @Description: 设置常用选项  - 反馈类型 、沟通类型等
 */
public class OptionsActivity extends BaseActivity {

    private final String TAG = "OptionsActivity";

    public static final String OPT_RESULT = "opt_result";
    public static final String OPT_RESULT_SUMMARY = "opt_result_summary";
    public static final int OPT_RESULT_CODE = 110;

    // 视图类型
    public static final int TYPE_COMMUNI_TYPE = 4; // 沟通类型
    public static final int TYPE_CUSTOMER_STATE = 5; // 客户状态

    public static final String OPTFRAG_PARAM = "optfrag_param";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithTBar(R.layout.options_frag_layout);
        // The default of -1 matches no type constant, so the title stays "Title" and nothing is
        // loaded.
        mDataType = getIntent().getIntExtra(OPTFRAG_PARAM, -1);
        mLayoutView = findViewById(R.id.root_layout);
        mInflater = LayoutInflater.from(this);
        // Created on the main thread in onCreate, so handleMessage and loadOptionItems run there
        // whatever thread the response callback uses.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == DATA_LOADED) {
                    loadOptionItems();
                }
            }
        };
        // Called after mHandler exists, because it may start the request whose callback posts to
        // mHandler.
        initToolbar();
    }


    @Override
    void initToolbar() {
        super.initToolbar();
        String barTitle = "Title";
        if (FEEDBACK_TYPE == mDataType) {
            barTitle = getResources().getString(R.string.myinfo_fb_type);
            getFbTypeList(); // 请求反馈类型数据
        }
        setToolbarTitle(barTitle);
        setHomeAsUpVisible(true);
        // Routes the up button through prepareResult so it returns a chosen option the same way
        // the back key does.
        getHomeAsUpView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prepareResult();
            }
        });
    }

    public static final int DATA_LOADED = 0;

    void getFbTypeList() {
        // Success requires code 0; any other response is only logged, and no rows are shown.
        UserDao.getFeedbackType("type=50", new ResponseListener(this) {
            @Override
            public void onFailure(IOException e) {
                super.onFailure(e);
                Log.d(TAG, "Request fail: " + e.getMessage());
            }

            @Override
            public void onSuccess(int code, JsonObject result) throws IOException, JSONException {
                super.onSuccess(code, result);
                if (result != null && result.get("code") != null && result.get("code").getAsInt() == 0) {
                    Gson gson = new GsonBuilder().enableComplexMapKeySerialization().create();
                    Type listType = new TypeToken<List<FeedbackType>>() {
                    }.getType();
                    // Assigned inside the response callback and read by loadOptionItems after the
                    // message hand-off.
                    mFbTypeList = gson.fromJson(result.getAsJsonObject("data").get("records"), listType);
                    // 数据加载完毕
                    Message msg = Message.obtain();
                    msg.what = DATA_LOADED;
                    mHandler.sendMessage(msg);
                } else {
                    Log.d(TAG, "feedback type load failed！");
                    Log.d(TAG, "Result: " + result);
                }
            }
        });
    }

    // 加载选项内容
    void loadOptionItems() {
        // Returns with no rows added if no list has been parsed.
        if(mFbTypeList == null) return;
        for (int i = 0; i < mFbTypeList.size(); i++) {
            // The row position i becomes the tag, and the first row gets no divider. For example,
            // three types give tags 0, 1 and 2, with dividers shown on rows 1 and 2.
            addOptionItem(mFbTypeList.get(i).name, i, i != 0);
        }
    }

    // 添加每一项函数
    void addOptionItem(String name, int tag, boolean hasDiv) {
        View item = mInflater.inflate(R.layout.option_item_layout, null);
        TextView txt = item.findViewById(R.id.option_title);
        txt.setText(name);
        txt.setSelected(false);
        if (hasDiv) {
            item.findViewById(R.id.div).setVisibility(View.VISIBLE);
        }
        item.setTag(tag); // 设置标识
        item.setOnClickListener(new OnOptSelectedListener());
        // Records the child index within mLayoutView, which can also hold other views, so
        // setItemSelected reaches only option rows.
        mItemsIndex.add(mLayoutView.getChildCount()); // 保存项目索引
        mLayoutView.addView(item);
    }

    // 点击选项事件
    class OnOptSelectedListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // 设置选择状态
            setItemSelected((ViewGroup) view, true);
        }
    }

    // 沟通类型选项
    void layoutCommuType() {

    }

    // 设置选项选中状态
    void setItemSelected(ViewGroup item, boolean needFinish) {
        for (int i = 0; i < mItemsIndex.size(); i++) {
            // Clears every mark first so that exactly one row shows a mark.
            mLayoutView.getChildAt(mItemsIndex.get(i)).findViewById(R.id.option_mark).setVisibility(View.GONE);
        }
        item.findViewById(R.id.option_mark).setVisibility(View.VISIBLE);
        // The tag is the list position, so it indexes mFbTypeList directly in prepareResult.
        mSelectedIndex = (int) item.getTag();
        prepareResult();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 reacts only to the first press of a held key, and returning true
        // skips the default back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            Log.d(TAG, "onKeyDown: " + keyCode);
            prepareResult();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * With no selection, setResult is never called, so the caller gets the default canceled
     * result. Otherwise the result code is OPT_RESULT_CODE and the extras carry the chosen id and
     * name.
     */
    void prepareResult() {
        if (mSelectedIndex != -1) {
            Intent it = new Intent();
            // 选项名称
            it.putExtra(OPT_RESULT, mFbTypeList.get(mSelectedIndex).id);
            it.putExtra(OPT_RESULT_SUMMARY, mFbTypeList.get(mSelectedIndex).name);
            setResult(OPT_RESULT_CODE, it);
        }
        finish();
    }

    private int mDataType; // 数据类型
    private int[] mDataIntegers;
    // 常量标识
    public static final int FEEDBACK_TYPE = 1; // 初始的反馈信息

    LinearLayout mLayoutView; // 选项容器
    Handler mHandler;

    List<FeedbackType> mFbTypeList; // 反馈类型;

    LayoutInflater mInflater;

    /**
     * Child indices of the option rows within mLayoutView, in the order they were added.
     */
    List<Integer> mItemsIndex = new ArrayList<>();

    /**
     * -1 means nothing is chosen; any other value is a position in mFbTypeList.
     */
    int mSelectedIndex = -1; // 用户选择项标识
}
