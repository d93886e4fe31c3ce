/* Stand-in for the Weex SDK (not served by any registry): only the members this app calls. */
package com.taobao.weex.dom;

public enum WXImageQuality {
    ORIGINAL, LOW, NORMAL, HIGH, AUTO
}
