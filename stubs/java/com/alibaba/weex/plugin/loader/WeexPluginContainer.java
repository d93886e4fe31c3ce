/* Stand-in for the Weex plugin loader (not served by any registry): this app ships no plugins. */
package com.alibaba.weex.plugin.loader;

import android.content.Context;
import android.util.Log;

public class WeexPluginContainer {
    public static void loadAll(Context context) {
        Log.d("WeexPluginContainer", "no plugins to load");
    }
}
