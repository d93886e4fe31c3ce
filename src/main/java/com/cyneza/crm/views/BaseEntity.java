/*
 * A RelativeLayout row with a title, an info text and two dividers, configured from be_*
 * attributes. The constructor reads the attributes into fields. Once inflation finishes,
 * initEntityLayout inflates getLayoutId() into this view and applies the title, hint, divider
 * style and tip symbol. Subclasses can override getLayoutId to supply another layout. The setters
 * and getEntityText then act on whichever title and info views that layout holds, and do nothing
 * when a view is absent.
 */
package com.cyneza.crm.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyneza.crm.R;

public class BaseEntity extends RelativeLayout {
    private final int START = 1;
    private final int END = 2;
    private final int BOTH = 3;
    private final int NONE = -1;
    private final int NORMAL = 0;

    public Context mContext;
    public int mDivType;
    public boolean mShowTipSymbol;
    boolean mEditEnable;
    public String mTitle, mHintText;

    public View mLayoutView;
    TextView mTitleTxt;
    TextView mInfoTxt;

    public BaseEntity(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BaseEntity);
        mDivType = a.getInt(R.styleable.BaseEntity_be_divType, NORMAL);
        mShowTipSymbol = a.getBoolean(R.styleable.BaseEntity_be_showTipSymbol, false);
        mEditEnable = a.getBoolean(R.styleable.BaseEntity_be_editEnabled, true);
        mHintText = a.getString(R.styleable.BaseEntity_be_hint);
        mTitle = a.getString(R.styleable.BaseEntity_be_title);
        a.recycle();
        // A null hint becomes an empty string, so setHint always receives a non-null value.
        mHintText = mHintText == "" || mHintText == null ? "" : mHintText;
    }

    /**
     * Builds the row once the view has been inflated from XML, after the constructor has already
     * stored the attribute values it applies.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initEntityLayout();
    }

    public void initEntityLayout() {
        // With attachToRoot set to true, inflate returns this BaseEntity itself, so the lookups
        // below search the newly added children.
        mLayoutView = LayoutInflater.from(mContext).inflate(getLayoutId(), this, true);
        mTitleTxt = mLayoutView.findViewById(R.id.title);
        if (mTitleTxt != null) {
            mTitleTxt.setText(mTitle);
        }
        mInfoTxt = mLayoutView.findViewById(R.id.info);
        if (mInfoTxt != null) {
            mInfoTxt.setHint(mHintText);
        }

        // The layout must provide div1 and div2, as both are used without a null check.
        View div1 = mLayoutView.findViewById(R.id.div1);
        View div2 = mLayoutView.findViewById(R.id.div2);

        // START shows both dividers; END hides div1 and stretches div2 to full width; NORMAL hides
        // div1; BOTH shows div1 and stretches div2. NONE and any other value leave both dividers
        // as the layout defines them.
        if (mDivType == START) {
            div1.setVisibility(VISIBLE);
            div2.setVisibility(VISIBLE);
        } else if (mDivType == END) {
            div1.setVisibility(INVISIBLE);
            div2.getLayoutParams().width = LayoutParams.MATCH_PARENT;
            div2.setVisibility(VISIBLE);
        } else if (mDivType == NORMAL) {
            div1.setVisibility(INVISIBLE);
            div2.setVisibility(VISIBLE);
        } else if (mDivType == BOTH) {
            div1.setVisibility(VISIBLE);
            div2.getLayoutParams().width = LayoutParams.MATCH_PARENT;
            div2.setVisibility(VISIBLE);
        }

        View tipSymbol = mLayoutView.findViewById(R.id.tip_symbol);

        // The symbol is only made visible here; when the flag is false, its visibility from the
        // layout is kept.
        if (mShowTipSymbol && tipSymbol != null) {
            tipSymbol.setVisibility(VISIBLE);
        }
    }

    public int getLayoutId() {
        return R.layout.base_entity_layout;
    }

    public void setEntityTitle(String title) {
        if (mTitleTxt == null) {
            return;
        }
        mTitleTxt.setText(title);
    }

    public void setEntityText(String text) {
        if (mInfoTxt == null) {
            return;
        }
        mInfoTxt.setText(text);
    }

    public void setEntityHint(String hint) {

    }

    public void setEntityTextClickListener(OnClickListener listener) {
        if (mInfoTxt == null) {
            return;
        }
        mInfoTxt.setOnClickListener(listener);
    }

    /**
     * Returns null, not an empty string, when the layout has no info view.
     */
    public String getEntityText(){
        if (mInfoTxt == null) {
            return null;
        }
        return mInfoTxt.getText().toString();
    }

}
