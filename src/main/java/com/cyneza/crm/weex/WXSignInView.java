/*
 * Wraps SignInView as a Weex component. Weex creates the native view in initComponentHostView and
 * passes the template attributes "sWidth", "sColor" and "process" to the view's stroke width,
 * stroke colour and process angle setters.
 */
package com.cyneza.crm.weex;

import android.content.Context;
import android.support.annotation.NonNull;

import com.cyneza.crm.views.SignInView;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXComponentProp;
import com.taobao.weex.ui.component.WXVContainer;

public class WXSignInView extends WXComponent<SignInView> {
    public WXSignInView(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicData) {
        super(instance, parent, basicData);
    }

    @Override
    protected SignInView initComponentHostView(@NonNull Context context) {
        return new SignInView(context);
    }

    @WXComponentProp(name = "sWidth")
    public void setStrokeWidth(int width) {
        getHostView().setStrokeWidth(width);
    }

    @WXComponentProp(name = "sColor")
    public void setStrokeColor(int color) {
        getHostView().setStrokeColor(color);
    }

    /**
     * The "process" attribute arrives as an int and is handed to setProcessAngle without
     * conversion.
     */
    @WXComponentProp(name = "process")
    public void setProcessAngle(int angle) {
        getHostView().setProcessAngle(angle);
    }
}
