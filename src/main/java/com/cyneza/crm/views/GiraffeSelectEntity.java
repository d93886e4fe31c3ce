/*
 * A tappable form row made of a title, a value text, an optional arrow and an optional title icon.
 * Every one of these child views forwards clicks to the single listener given through
 * setOnClickListener, reporting the entity itself rather than the child. XML attributes control
 * whether the arrow shows and which icon appears.
 */
package com.cyneza.crm.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyneza.crm.R;

public class GiraffeSelectEntity extends BaseEntity{

    private static final String TAG = "GiraffeSelectEntity";

    boolean                 mShowArrow;
    View                    mSelectArrow;
    TextView                mSelectInfo;

    int                     mTitleIconId;
    ImageView               mTileIconView;

    View                    mMarginView;
    TextView                mUpdateTip;
    OnClickListener         mListener;

    public GiraffeSelectEntity(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.GiraffeSelectEntity);
        mShowArrow = ta.getBoolean(R.styleable.GiraffeSelectEntity_sel_showArrow, true);
        // -1 means no icon was given; initViews then hides the icon view and shows the margin view
        // in its place.
        mTitleIconId = ta.getResourceId(R.styleable.GiraffeSelectEntity_sel_titleIcon, -1);
        ta.recycle();
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initViews();
    }

    private void initViews() {
        mMarginView = findViewById(R.id.margin_view);
        mSelectInfo = findViewById(R.id.info);
        mSelectArrow = findViewById(R.id.select_arrow);
        // Arrow visibility comes from sel_showArrow, which is true when the attribute is absent.
        mSelectArrow.setVisibility(mShowArrow?VISIBLE:GONE);
        mSelectInfo.setOnClickListener(new OnClickSelectListener());
        mSelectArrow.setOnClickListener(new OnClickSelectListener());
        mMarginView.setOnClickListener(new OnClickSelectListener());
        mTitleTxt.setOnClickListener(new OnClickSelectListener());

        mTileIconView = findViewById(R.id.title_icon);
        mTileIconView.setOnClickListener(new OnClickSelectListener());
        if (mTitleIconId != -1) {
            mTileIconView.setImageResource(mTitleIconId);
        } else {
            mTileIconView.setVisibility(GONE);
            mMarginView.setVisibility(VISIBLE);
        }

        mUpdateTip = findViewById(R.id.update_tip);
    }

    public void showUpdateTip(boolean b) {
        // mUpdateTip is null until inflation finishes, so the call does nothing before then.
        if (mUpdateTip != null) {
            mUpdateTip.setVisibility(b?VISIBLE:GONE);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.select_entity_layout;
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        this.mListener = l;
    }

    private class OnClickSelectListener implements OnClickListener {

        @Override
        public void onClick(View view) {
            if (mListener!=null) {
                // Passes the entity, not the tapped child, so callers can tell which row was
                // clicked.
                mListener.onClick(GiraffeSelectEntity.this);
            }
        }
    }

}
