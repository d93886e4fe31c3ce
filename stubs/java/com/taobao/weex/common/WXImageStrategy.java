/* Stand-in for the Weex SDK (not served by any registry): only the members this app calls. */
package com.taobao.weex.common;

public class WXImageStrategy {
    /** 0 means no blur. */
    public int blurRadius;
}
