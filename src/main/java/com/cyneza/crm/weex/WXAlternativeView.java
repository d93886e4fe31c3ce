/*
 * Wraps AlternativeView as a Weex component. Weex creates the native view through
 * initComponentHostView, then routes the "alterValues" and "txtSize" attributes to the view's
 * setters. getSelectedIndex reads the current choice back from the view.
 */
package com.cyneza.crm.weex;

import android.content.Context;
import android.support.annotation.NonNull;

import com.cyneza.crm.views.AlternativeView;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXComponentProp;
import com.taobao.weex.ui.component.WXVContainer;

public class WXAlternativeView extends WXComponent<AlternativeView> {

    public WXAlternativeView(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicData) {
        super(instance, parent, basicData);
    }

    /**
     * Every setter below reaches this view through getHostView.
     */
    @Override
    protected AlternativeView initComponentHostView(@NonNull Context context) {
        return new AlternativeView(context);
    }

    /**
     * Maps the template attribute "alterValues" to the list of choices the view shows.
     */
    @WXComponentProp(name = "alterValues")
    public void setAlternativeValues(String[] values) {
        getHostView().setAlternativeValues(values);
    }

    @WXComponentProp(name = "txtSize")
    public void setTextSize(int textSize) {
        getHostView().setTextSize(textSize);
    }

    /**
     * Carries no Weex annotation, so only native code can call it.
     */
    public int getSelectedIndex() {
        return getHostView().getSelectedIndex();
    }
}
