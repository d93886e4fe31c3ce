/* Stand-in for the Weex SDK (not served by any registry): only the members this app calls. */
package com.taobao.weex.common;

public class WXException extends Exception {
    public WXException(String message) {
        super(message);
    }
}
