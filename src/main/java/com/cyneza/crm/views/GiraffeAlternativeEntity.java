/*
 * A form field whose choices come from the alt_choices XML attribute and are handed to an
 * AlternativeView. When editing is off, a listener copies each newly checked option into the info
 * text field, and that field starts with the currently selected option. When editing is on, no
 * listener is attached and the text field is left enabled for typing.
 */
package com.cyneza.crm.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.EditText;

import com.cyneza.crm.R;

/**
 * A field with a fixed set of choices taken from its alt_choices attribute. The text field
 * mirrors the chosen option.
 */
public class GiraffeAlternativeEntity extends BaseEntity{

    private final String TAG = "GiraffeAlternativeEntity";

    AlternativeView                 mAlternativeView;
    CharSequence[]                  mAlternativeValues;
    EditText                        mInputTxt;

    public GiraffeAlternativeEntity(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray ta  = context.obtainStyledAttributes(attrs, R.styleable.GiraffeAlternativeEntity);
        mAlternativeValues = ta.getTextArray(R.styleable.GiraffeAlternativeEntity_alt_choices);
        ta.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mAlternativeView = findViewById(R.id.alternative_view);
        mAlternativeView.setAlternativeValues(mAlternativeValues);
        if(!mEditEnable) {
            // The listener is attached before mInputTxt is found, but it only reads mInputTxt when
            // a check change arrives, after inflation has finished.
            mAlternativeView.setOnCheckedChangeListener(new AlternativeView.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(AlternativeView alternativeView, boolean b) {
                    Log.d(TAG,"isChecked: "+b);
                    mInputTxt.setText(alternativeView.getSelectedOpt());
                }
            });
        }

        mInputTxt = findViewById(R.id.info);
        // Calls setEditable only after mInputTxt is found, because setEditable uses that field.
        setEditable(mEditEnable);
        if (!mEditEnable) {
            mInputTxt.setText(mAlternativeValues[mAlternativeView.getSelectedIndex()]);
        }
    }

    /**
     * Only toggles whether the text field is enabled; the listener choice made during inflation
     * stays the same.
     */
    public void setEditable(boolean b) {
        mInputTxt.setEnabled(b);
    }

    public int getSelectedIndex() {
        return mAlternativeView.getSelectedIndex();
    }

    public String getSelectedOpt() {
        return mAlternativeView.getSelectedOpt();
    }

    /**
     * Reads the index back from the AlternativeView, so the text shows whatever index that view
     * actually kept.
     */
    public void setSelected(int i) {
        mAlternativeView.setSelectedIndex(i);
        mInputTxt.setText(mAlternativeValues[mAlternativeView.getSelectedIndex()]);
    }

    @Override
    public int getLayoutId() {
        return R.layout.alternative_entity_layout;
    }
}
