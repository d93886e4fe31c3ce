/*
 * Wraps android.util.Log behind one global switch. There are three overload families: one takes a
 * String tag, one takes a Class and uses its simple name as the tag, and one takes an Object and
 * uses its runtime class. The Object calls pass to the Class calls, and those pass to the String
 * calls, so every path checks DEBUG once before writing.
 */
package com.cyneza.crm.utils;

import android.util.Log;

public class Logger {
    /**
     * Public and mutable and true by default; setting it false silences every method here and
     * UpdateUtil.log as well.
     */
    public static boolean DEBUG = true;

    public static void i(String tag, String msg){
        if(DEBUG)
            Log.i(tag, msg);
    }

    public static void v(String tag, String msg){
        if(DEBUG)
            Log.v(tag, msg);
    }

    public static void w(String tag, String msg){
        if(DEBUG)
            Log.w(tag, msg);
    }

    public static void e(String tag, String msg){
        if(DEBUG)
            Log.e(tag, msg);
    }

    public static void d(String tag, String msg){
        if(DEBUG)
            Log.d(tag, msg);
    }

    public static void i(Class<?> clazz, String msg){
        i(clazz.getSimpleName(), msg);
    }

    public static void d(Class<?> clazz, String msg){
        d(clazz.getSimpleName(), msg);
    }

    public static void v(Class<?> clazz, String msg){
        v(clazz.getSimpleName(), msg);
    }

    public static void w(Class<?> clazz, String msg){
        w(clazz.getSimpleName(), msg);
    }

    public static void e(Class<?> clazz, String msg){
        e(clazz.getSimpleName(), msg);
    }

    /**
     * The tag is the runtime class of obj, so a subclass logs under its own name; a null obj
     * throws when getClass is called.
     */
    public static void d(Object obj, String msg){
        d(obj.getClass(), msg);
    }

    public static void i(Object obj, String msg){
        i(obj.getClass(), msg);
    }

    public static void v(Object obj, String msg){
        v(obj.getClass(), msg);
    }

    public static void w(Object obj, String msg){
        w(obj.getClass(), msg);
    }

    public static void e(Object obj, String msg){
        e(obj.getClass(), msg);
    }
}
