/* Stand-in for the Weex SDK (not served by any registry): only the members this app calls. */
package com.taobao.weex;

import android.app.Application;
import android.util.Log;

import com.taobao.weex.common.WXException;
import com.taobao.weex.common.WXModule;
import com.taobao.weex.ui.component.WXComponent;

import java.util.HashMap;
import java.util.Map;

public class WXSDKEngine {
    private static final String TAG = "WXSDKEngine";
    private static final Map<String, Class<?>> sModules = new HashMap<>();
    private static final Map<String, Class<?>> sComponents = new HashMap<>();

    public static void initialize(Application application, InitConfig config) {
        Log.d(TAG, "initialized");
    }

    public static boolean registerModule(String name, Class<? extends WXModule> moduleClass) throws WXException {
        return register(sModules, name, moduleClass);
    }

    public static boolean registerComponent(String type, Class<? extends WXComponent> componentClass) throws WXException {
        return register(sComponents, type, componentClass);
    }

    private static boolean register(Map<String, Class<?>> registry, String name, Class<?> clazz) throws WXException {
        if (name == null || name.isEmpty() || clazz == null) {
            throw new WXException("Invalid registration: " + name + " -> " + clazz);
        }
        registry.put(name, clazz);
        Log.d(TAG, "registered " + name + " -> " + clazz.getName());
        return true;
    }
}
