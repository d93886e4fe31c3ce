/*
 * Binds the info EditText from edit_entity_layout and keeps its enabled state equal to
 * mEditEnable.
 */
package com.cyneza.crm.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.cyneza.crm.R;

public class GiraffeEditEntity extends BaseEntity{

    EditText mInputEdt;

    public GiraffeEditEntity(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mInputEdt = findViewById(R.id.info);
        mInputEdt.setEnabled(mEditEnable);
    }

    /**
     * Updates the flag and the field together so getEditEnabled matches what the user can do.
     */
    public void enabledEdit(boolean b) {
        mEditEnable = b;
        mInputEdt.setEnabled(b);
    }

    public boolean getEditEnabled() {
        return mEditEnable;
    }

    @Override
    public int getLayoutId() {
        return R.layout.edit_entity_layout;
    }
}
