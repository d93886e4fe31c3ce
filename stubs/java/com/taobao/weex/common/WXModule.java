/* Stand-in for the Weex SDK (not served by any registry): only the members this app calls. */
package com.taobao.weex.common;

import com.taobao.weex.WXSDKInstance;

/** The engine sets mWXSDKInstance to the calling page's instance before a module method runs. */
public abstract class WXModule {
    public WXSDKInstance mWXSDKInstance;
}
